/*
 * Tests the update offer, the install permission request, the download and the install hand-off in
 * MainActivity under Robolectric. Each test serves a generated APK from a temporary folder through
 * SaitObnovleniy. предложить launches the activity, swaps in an Obnovleniya subclass that reports
 * the given Сведения, and lets 2.5 s pass so the offer dialog opens. The tests then press dialog
 * buttons with нажать and check the dialogs, the started intents, the cached file and the request
 * paths the site recorded. The download result arrives after the click returns, so ждатьЗапуска
 * and загрузитьСОшибкой poll with Zapusk.ждать.
 */
package ru.cydenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import example.updates.SaitObnovleniy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/**
 * Работы 3–5 — за проверкой подписи: проверить у MainActivity подменён так, что сразу
 * отдаёт Сведения; дальше всё идёт через код приложения и заглушку сайта.
 */
@RunWith(RobolectricTestRunner.class)
public class ObnovlenieTest {

    /**
     * Its path /apk/app.apk matches the file the setup writes under the site folder, so the site
     * answers 200 and records exactly this path.
     */
    private static final String АДРЕС_APK = "https://updates.example/apk/app.apk";

    /**
     * A fresh folder for each test; its root is the site's root.
     */
    @Rule public TemporaryFolder папка = new TemporaryFolder();
    private SaitObnovleniy сайт;
    private byte[] apk;

    @Before
    public void сайт() throws Exception {
        сайт = new SaitObnovleniy(папка.getRoot().toPath());
        // Points this JVM's HTTPS proxy settings and default SSL factory at this test's site, so
        // it must run in every setup before the app makes a request.
        сайт.настроитьКлиента();
        apk = new byte[5000];
        // The cast keeps the low 8 bits, so i = 9 gives 279, stored as 23; the content is fixed,
        // and сумма gives its checksum.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        // ответить drops the leading slash of the request path, so /apk/app.apk maps to this file.
        Path файл = папка.getRoot().toPath().resolve("apk/app.apk");
        Files.createDirectories(файл.getParent());
        Files.write(файл, apk);
        // FileProvider помнит корни прошлого теста, а кэш у каждого теста свой
        Field кэш = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        кэш.setAccessible(true);
        ((Map<?, ?>) кэш.get(null)).clear();
    }

    @After
    public void закрыть() throws Exception {
        // Each test opens a new site on a new port, and closing stops its accept loop.
        сайт.close();
    }

    @Test
    public void окноПредложения() throws Exception {
        Obnovleniya.Сведения необязательное = сведения(АДРЕС_APK, сумма(apk));
        необязательное.releaseNotes = "Новое расписание";
        // 3670016 / 1048576 = 3.5, which is the "3.5 МБ" expected in the message below.
        необязательное.sizeBytes = 3670016;
        AlertDialog окно = предложить(необязательное).окно;
        assertEquals("Доступно обновление", shadowOf(окно).getTitle().toString());
        assertEquals("Версия 1.1\n\nНовое расписание\n\nРазмер загрузки: 3.5 МБ",
                shadowOf(окно).getMessage().toString());
        assertEquals("Обновить", окно.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Позже", окно.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The optional offer can be dismissed.
        assertTrue(shadowOf(окно).isCancelable());

        Obnovleniya.Сведения обязательное = сведения(АДРЕС_APK, сумма(apk));
        обязательное.mandatory = true;
        // releaseNotes is empty (from сведения) and sizeBytes is not set, so the message expected
        // below shows the default notes text and has no size line.
        окно = предложить(обязательное).окно;
        assertEquals("Версия 1.1\n\nИсправлены ошибки и улучшена стабильность.",
                shadowOf(окно).getMessage().toString());
        // The negative button exists but is hidden, so the test checks its visibility rather than
        // null.
        assertEquals(View.GONE, окно.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(окно).isCancelable());
    }

    @Test
    public void разрешениеНаУстановку() throws Exception {
        // Installs are not allowed, so pressing "Обновить" opens the permission request instead of
        // starting a download.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        Экран отказ = предложить(сведения(АДРЕС_APK, сумма(apk)));
        нажать(отказ.окно, DialogInterface.BUTTON_POSITIVE);
        // Refusing the request starts nothing and leaves no dialog open.
        нажать(Zapusk.окно(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(отказ.тень.getNextStartedActivity());
        assertNull(Zapusk.окно());

        // A new activity is launched, but the flag set above still denies installs, so the request
        // dialog appears again.
        Экран экран = предложить(сведения(АДРЕС_APK, сумма(apk)));
        нажать(экран.окно, DialogInterface.BUTTON_POSITIVE);
        AlertDialog просьба = Zapusk.окно();
        assertEquals("Нужно одно разрешение", shadowOf(просьба).getTitle().toString());
        нажать(просьба, DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity takes the next intent off the shadow's queue.
        Intent настройки = экран.тень.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, настройки.getAction());
        assertEquals(Uri.parse("package:ru.cydenix.app"), настройки.getData());

        // Разрешение дали в настройках — по возвращении загрузка идёт сама
        shadowOf(экран.управление.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // This lifecycle sequence imitates coming back from the settings screen; the download must
        // start on resume without another click.
        экран.управление.pause().stop().restart().start().resume();
        // окно загрузки могло уже закрыться: на 5 КБ по петле уходят миллисекунды
        assertEquals("Загрузка обновления",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(ждатьЗапуска(экран.тень));
        // The check step is replaced, so the site sees only the APK request, and only once.
        assertEquals(List.of("/apk/app.apk"), сайт.запросы);
    }

    @Test
    public void загрузкаИУстановка() throws Exception {
        Экран экран = предложить(сведения(АДРЕС_APK, сумма(apk)));
        // Installs are allowed before the click, so the download dialog opens directly with no
        // permission request.
        shadowOf(экран.управление.get().getPackageManager()).setCanRequestPackageInstalls(true);
        нажать(экран.окно, DialogInterface.BUTTON_POSITIVE);
        AlertDialog загрузка = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Загрузка обновления", shadowOf(загрузка).getTitle().toString());

        Intent установщик = ждатьЗапуска(экран.тень);
        assertEquals(Intent.ACTION_VIEW, установщик.getAction());
        // The APK goes to the installer as a content URI under the app's FileProvider authority,
        // with the APK MIME type and a read grant.
        assertEquals("content", установщик.getData().getScheme());
        assertEquals("ru.cydenix.app.fileprovider", установщик.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", установщик.getType());
        assertTrue((установщик.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download dialog is closed once the installer has been started.
        assertFalse(загрузка.isShowing());

        // Вернулись из установщика, не поставив: ни новой загрузки, ни второго установщика
        экран.управление.pause().stop().restart().start().resume();
        // After resuming again, the latest dialog is still the old download dialog, no intent was
        // started and there was no second request.
        assertEquals(загрузка, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(экран.тень.getNextStartedActivity());
        assertEquals(List.of("/apk/app.apk"), сайт.запросы);
    }

    @Test
    public void ошибкиЗагрузки() throws Exception {
        // The checksum given is one the test expects to be rejected as a corrupted file.
        Экран испорченный = загрузитьСОшибкой(сведения(АДРЕС_APK, "0".repeat(64)));
        File скачанный = new File(испорченный.управление.get().getCacheDir(), "obnovlenie.apk");
        assertEquals("Обновление не установлено", shadowOf(испорченный.окно).getTitle().toString());
        assertTrue(shadowOf(испорченный.окно).getMessage().toString()
                .startsWith("Файл обновления повреждён, установка отменена"));
        // The rejected download must not stay in the cache under obnovlenie.apk.
        assertFalse(скачанный.exists());
        assertNull(испорченный.тень.getNextStartedActivity());

        Экран нетФайла = загрузитьСОшибкой(
                сведения("https://updates.example/apk/net.apk", сумма(apk)));
        assertTrue(shadowOf(нетФайла.окно).getMessage().toString()
                .startsWith("Не удалось загрузить обновление: сервер ответил 404"));

        // Clearing the list lets the next check show that the foreign address is refused before
        // any request reaches the site.
        сайт.запросы.clear();
        Экран чужой = загрузитьСОшибкой(сведения("https://elsewhere.example/app.apk", сумма(apk)));
        assertTrue(shadowOf(чужой.окно).getMessage().toString()
                .startsWith("Не удалось загрузить обновление: чужой адрес"));
        assertTrue(сайт.запросы.isEmpty());
    }

    /** Открытое окно предложения и то, чем им управлять. */
    private static class Экран {
        /**
         * Drives the activity's lifecycle, for example to resume after settings.
         */
        ActivityController<MainActivity> управление;
        /**
         * Gives the intents the activity started.
         */
        ShadowActivity тень;
        /**
         * The dialog being checked; загрузитьСОшибкой swaps in the error dialog.
         */
        AlertDialog окно;
    }

    /** Запуск как из лаунчера; через 2.5 с подменённая проверка отдаёт сведения. */
    private static Экран предложить(Obnovleniya.Сведения инфо) throws Exception {
        Экран экран = new Экран();
        экран.управление = Zapusk.запустить();
        MainActivity активность = экран.управление.get();
        // The private field is replaced after setup but before пройтиДоПроверки lets the 2.5 s
        // pass, so the check MainActivity then runs is this override.
        Field поле = MainActivity.class.getDeclaredField("obnovleniya");
        поле.setAccessible(true);
        поле.set(активность, new Obnovleniya(активность) {
            @Override
            public void проверить(Obnovleniya.Слушатель слушатель) {
                // Reports the update at once and in the caller's thread, with no network request.
                слушатель.естьОбновление(инфо);
            }
        });
        Zapusk.пройтиДоПроверки();
        экран.тень = shadowOf(активность);
        экран.окно = Zapusk.окно();
        // Fails early if the offer dialog did not open.
        assertNotNull(экран.окно);
        return экран;
    }

    /** С разрешением нажимает «Обновить» и ждёт окна с ошибкой. */
    private Экран загрузитьСОшибкой(Obnovleniya.Сведения инфо) throws Exception {
        Экран экран = предложить(инфо);
        shadowOf(экран.управление.get().getPackageManager()).setCanRequestPackageInstalls(true);
        нажать(экран.окно, DialogInterface.BUTTON_POSITIVE);
        // Other dialogs, such as the download one, may be showing first, so the wait is for the
        // failure title in particular.
        Zapusk.ждать(() -> Zapusk.окно() != null
                && "Обновление не установлено".contentEquals(shadowOf(Zapusk.окно()).getTitle()));
        экран.окно = Zapusk.окно();
        return экран;
    }

    /** Ждёт, пока активность запустит другую, и отдаёт её намерение. */
    private static Intent ждатьЗапуска(ShadowActivity тень) throws InterruptedException {
        Intent[] запуск = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array as soon
        // as it is non-null; the array lets the lambda store it.
        Zapusk.ждать(() -> (запуск[0] = тень.getNextStartedActivity()) != null);
        return запуск[0];
    }

    private static void нажать(AlertDialog окно, int кнопка) {
        окно.getButton(кнопка).performClick();
        // Runs tasks queued on the main looper by the click, so dialogs opened by the handler
        // exist before the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Obnovleniya.Сведения сведения(String адрес, String sha256) {
        Obnovleniya.Сведения инфо = new Obnovleniya.Сведения();
        // The offer message starts with "Версия " followed by this name.
        инфо.versionName = "1.1";
        инфо.versionCode = 2;
        инфо.apkUrl = адрес;
        инфо.sha256 = sha256;
        // An empty value makes the dialog show the default notes text, as the mandatory case
        // expects.
        инфо.releaseNotes = "";
        return инфо;
    }

    private static String сумма(byte[] данные) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Formatter adds 256 to a negative byte for %x, so -1 becomes ff and the result is always
        // 64 lowercase hex characters.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(данные)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
