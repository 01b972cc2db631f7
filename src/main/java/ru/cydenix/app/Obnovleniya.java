package ru.cydenix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Самообновление Android-приложения.
 *
 * Алгоритм:
 *  1) скачать сведения о версии с НАШЕГО сайта (https) и проверить их подпись;
 *  2) сравнить код версии с установленным — если свежее, сообщить слушателю;
 *  3) скачать APK с НАШЕГО же сайта, СВЕРИТЬ контрольную сумму SHA-256 —
 *     если не совпала, файл отбрасывается, устанавливать НЕЛЬЗЯ;
 *  4) передать файл системному установщику Android.
 */
public class Obnovleniya {

    private static final String МЕТКА = "AppUpdate";

    // Адреса ТОЛЬКО на наш сайт. Ничего постороннего приложение не пытается скачать.
    private static final String НАШ_ДОМЕН = "updates.example";
    private static final String АДРЕС_ВЕРСИИ = "https://" + НАШ_ДОМЕН + "/api/android/version";

    // Публичный ключ, которым проверяется подпись сведений о версии.
    private static final String ПУБЛИЧНЫЙ_КЛЮЧ =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtivmbNBZh5dDP7Tg2fsOXmHAN1Tqxgk6Y+0+KLUvuguNA/JiszhRIDq2NgRzBe8deCboXf7Cf3lxD2V82rZ0ySDF3igGNqCJ+bD04pHBrrMLPsapQgQnBUmNh4WAAG0p9A4J+7jDLs3nKs9GI1FAZ/UhWlf6QgA/1L/HQV5vvX2hl6uhFtIYwIEKtwanrkFjeEuL07wTxhjLqMtJkSGqsWaQylYQaBUQC+8AA1M+Ly3f54U+4FTXTE03BL42fumcJ0RnuerIGwWiR3Vl0UqmHxeXgEGtiU+n8ijdhA9XlDhkP35tfq9XIiNk8tDAD0Tnj4nCxsjijFifQSPf3bTrBQIDAQAB";

    // Лимит скачивания: 300 МБ. Защита от файла, который ведёт себя
    // как бездонный (отдаёт байты бесконечно и съедает всё место).
    private static final long ПРЕДЕЛ_СКАЧИВАНИЯ = 300L * 1024 * 1024;

    public interface Слушатель {
        void естьОбновление(Сведения info);
        void ходЗагрузки(int проценты);
        void ошибка(String причина);
    }

    /**
     * Instances come only from разобратьИПроверить, after the signature, version, host and hash
     * format checks have passed.
     */
    public static class Сведения {
        public String versionName;
        public int versionCode;
        public boolean mandatory;
        public String apkUrl;
        public String sha256;
        public long sizeBytes;
        public String releaseNotes;
    }

    private final Context контекст;
    private final Handler главныйПоток = new Handler(Looper.getMainLooper());

    public Obnovleniya(Context context) {
        this.контекст = context.getApplicationContext();
    }

    /** Проверить наличие обновления. Тихо ничего не делает, если не вышло. */
    public void проверить(final Слушатель слушатель) {
        // Each call makes its own single-thread executor, shut down so its thread ends after the
        // task. Failures here are only logged and never reach the listener.
        ExecutorService исполнитель = Executors.newSingleThreadExecutor();
        исполнитель.execute(() -> {
            try {
                String ответ = скачатьТекст(АДРЕС_ВЕРСИИ);
                Сведения инфо = разобратьИПроверить(ответ);
                if (инфо != null) {
                    главныйПоток.post(() -> слушатель.естьОбновление(инфо));
                }
            } catch (Exception ex) {
                // Нет интернета/сервер недоступен — только запись в журнал.
                Log.i(МЕТКА, "проверка обновления не удалась: " + ex.getMessage());
            }
        });
        исполнитель.shutdown();
    }

    /** Разбираем ответ сервера и решаем, есть ли что обновлять. */
    private Сведения разобратьИПроверить(String json) throws Exception {
        JSONObject о = new JSONObject(json);
        int версия = о.getInt("versionCode");
        String имя = о.getString("versionName");
        String адрес = о.getString("apkUrl");
        String сумма = о.getString("sha256");
        int минимум = о.optInt("minSupportedVersionCode", 1);
        boolean строго = о.optBoolean("mandatory", false);
        String подпись = о.getString("signature");

        // Подпись охватывает эти поля, построчно и именно в этом порядке.
        String подписываемое = версия + "\n"
                + имя + "\n"
                + адрес + "\n"
                + сумма + "\n"
                + минимум + "\n"
                + (строго ? "true" : "false");
        // The signed text is the six fields joined by "\n" with no trailing newline, e.g.
        // "42\n1.4\n<url>\n<hash>\n1\nfalse"; changing the order, the separator or the boolean
        // spelling makes every issued signature fail.
        if (!подписьВерна(подписываемое, подпись)) {
            Log.w(МЕТКА, "подпись сведений о версии не сошлась — обновление отклонено");
            return null;
        }

        int сейчас = нашКодВерсии();
        // Only a strictly higher code counts; an equal code returns null without calling the
        // listener.
        if (версия <= сейчас) return null; // уже свежее — тихо выходим

        // Жёсткая проверка: файл должен лежать ТОЛЬКО на нашем сайте.
        Uri адрес_uri = Uri.parse(адрес);
        // apkUrl is checked here as well as in открыть, so an address on another host is dropped
        // before the listener sees it.
        if (!"https".equals(адрес_uri.getScheme()) || !НАШ_ДОМЕН.equals(адрес_uri.getHost())) {
            Log.w(МЕТКА, "адрес файла не с нашего сайта — обновление отклонено");
            return null;
        }
        // Only 64 lowercase hex digits pass, the same form суммаФайла produces.
        if (!сумма.matches("[0-9a-f]{64}")) return null;

        Сведения инфо = new Сведения();
        инфо.versionName = имя;
        инфо.versionCode = версия;
        // Mandatory comes either from the flag or from the installed code being below
        // minSupportedVersionCode; e.g. installed 5 with minimum 7 is mandatory even when
        // mandatory is false. The minimum defaults to 1.
        инфо.mandatory = строго || сейчас < минимум;
        инфо.apkUrl = адрес;
        инфо.sha256 = сумма;
        // sizeBytes and releaseNotes are outside the signed text; sizeBytes only feeds the
        // progress estimate when Content-Length is missing.
        инфо.sizeBytes = о.optLong("sizeBytes", 0);
        инфо.releaseNotes = о.optString("releaseNotes", "");
        return инфо;
    }

    /**
     * Проверяем подпись (RSA-SHA256) встроенным публичным ключом.
     * Возвращает true только если подпись сошлась.
     */
    private boolean подписьВерна(String что, String подписьBase64) {
        try {
            byte[] байтыКлюча = android.util.Base64.decode(ПУБЛИЧНЫЙ_КЛЮЧ, android.util.Base64.DEFAULT);
            java.security.PublicKey ключ = java.security.KeyFactory.getInstance("RSA")
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(байтыКлюча));
            java.security.Signature проверка = java.security.Signature.getInstance("SHA256withRSA");
            проверка.initVerify(ключ);
            проверка.update(что.getBytes("UTF-8"));
            byte[] пришедшая = android.util.Base64.decode(подписьBase64, android.util.Base64.DEFAULT);
            return проверка.verify(пришедшая);
        } catch (Exception e) {
            // Any failure, including bad Base64 or an unavailable algorithm, counts as an invalid
            // signature.
            Log.w(МЕТКА, "не удалось проверить подпись: " + e.getMessage());
            return false;
        }
    }

    /** Текущий код версии установленного приложения. */
    public int нашКодВерсии() {
        try {
            PackageInfo pi = контекст.getPackageManager()
                    .getPackageInfo(контекст.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long code carries the major part in its high 32 bits; the cast
                // keeps only the low 32 bits.
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Exception e) {
            // Returning 0 makes any signed versionCode above 0 look newer.
            return 0;
        }
    }

    /** Скачать APK, проверить сумму, передать установщику. */
    public void скачатьИУстановить(final Activity активность,
                                   final Сведения инфо,
                                   final Слушатель слушатель) {
        ExecutorService исполнитель = Executors.newSingleThreadExecutor();
        исполнитель.execute(() -> {
            // Every run uses the same file name in the cache dir. getUriForFile throws unless the
            // provider's path config covers this directory.
            File файл = new File(контекст.getCacheDir(), "obnovlenie.apk");
            try {
                // Освободить прошлую недокачанную/старую загрузку (чтобы не наслаивалось).
                if (файл.exists() && !файл.delete()) {
                    throw new Exception("не удалось очистить прошлую загрузку");
                }
                скачатьФайл(инфо.apkUrl, файл, инфо.sizeBytes, слушатель);
                String получено = суммаФайла(файл);
                // The hash covers the whole finished file; on mismatch the file is deleted and the
                // installer is never started.
                if (!инфо.sha256.equalsIgnoreCase(получено)) {
                    файл.delete();
                    сказатьОшибку(слушатель, "Файл обновления повреждён, установка отменена");
                    return;
                }
                // The installer is started on the main thread; in this method every failure is
                // reported through ошибка.
                главныйПоток.post(() -> запуститьУстановщик(активность, файл, слушатель));
            } catch (Exception ex) {
                файл.delete();
                сказатьОшибку(слушатель, "Не удалось загрузить обновление: " + ex.getMessage());
            }
        });
        исполнитель.shutdown();
    }

    private void запуститьУстановщик(Activity активность, File файл, Слушатель слушатель) {
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    контекст, контекст.getPackageName() + ".fileprovider", файл);
            Intent намерение = new Intent(Intent.ACTION_VIEW);
            намерение.setDataAndType(uri, "application/vnd.android.package-archive");
            // Установщику выдаётся право читать файл через FileProvider.
            намерение.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            активность.startActivity(намерение);
        } catch (Exception ex) {
            сказатьОшибку(слушатель, "Установщик Android не открылся: " + ex.getMessage());
        }
    }

    private static final long ПРЕДЕЛ_ОТВЕТА = 64L * 1024; // 64 КБ — ответ о версии

    private void сказатьОшибку(final Слушатель слушатель, final String что) {
        главныйПоток.post(() -> слушатель.ошибка(что));
    }

    private String скачатьТекст(String адрес) throws Exception {
        HttpURLConnection соединение = открыть(адрес);
        try (InputStream вход = соединение.getInputStream()) {
            java.io.ByteArrayOutputStream рез = new java.io.ByteArrayOutputStream();
            byte[] буфер = new byte[8192];
            int прочитано, итого = 0;
            while ((прочитано = вход.read(буфер)) > 0) {
                итого += прочитано;
                // The total is checked before writing, so at most 64 KB is kept; a body of exactly
                // 65536 bytes still passes.
                if (итого > ПРЕДЕЛ_ОТВЕТА) throw new Exception("ответ слишком большой");
                рез.write(буфер, 0, прочитано);
            }
            return рез.toString("UTF-8");
        } finally {
            соединение.disconnect();
        }
    }

    private void скачатьФайл(String адрес, File куда, long ожидаемо, Слушатель слушатель)
            throws Exception {
        HttpURLConnection соединение = открыть(адрес);
        long всего = соединение.getContentLengthLong();
        // If the server sends no Content-Length, the announced sizeBytes is used; if both are 0,
        // no progress is posted.
        if (всего <= 0) всего = ожидаемо;
        try (InputStream вход = соединение.getInputStream();
             FileOutputStream вывод = new FileOutputStream(куда)) {
            byte[] буфер = new byte[16384];
            long с_начала = 0;
            int прочитано, процент = -1;
            while ((прочитано = вход.read(буфер)) > 0) {
                вывод.write(буфер, 0, прочитано);
                с_начала += прочитано;
                // Защита от бездонного файла: если скачали больше разумного лимита —
                // обрываем, не забивая накопитель мусором.
                if (с_начала > ПРЕДЕЛ_СКАЧИВАНИЯ) {
                    throw new Exception("файл неожиданно большой");
                }
                if (всего > 0) {
                    // A post happens only when the integer percent changes; e.g. 5 MB of 20 MB
                    // gives 25.
                    int сейчас = (int) (с_начала * 100 / всего);
                    if (сейчас != процент) {
                        процент = сейчас;
                        int p = процент;
                        главныйПоток.post(() -> слушатель.ходЗагрузки(p));
                    }
                }
            }
        } finally {
            соединение.disconnect();
        }
    }

    /**
     * Открывает соединение и жёстко проверяет, что оно ведёт ТОЛЬКО на наш сайт.
     * Перенаправления отключены — иначе посторонний файл можно подсунуть через
     * переадресование с нашего домена.
     */
    private HttpURLConnection открыть(String адрес) throws Exception {
        URL url = new URL(адрес);
        if (!"https".equals(url.getProtocol())) throw new Exception("только https");
        if (!НАШ_ДОМЕН.equals(url.getHost())) throw new Exception("чужой адрес");
        HttpURLConnection соединение = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx reply fails the 200 check below instead of being followed.
        соединение.setInstanceFollowRedirects(false);
        соединение.setConnectTimeout(15000);
        соединение.setReadTimeout(60000);
        соединение.setRequestProperty("User-Agent", "AppUpdater-Android");
        // getResponseCode connects here, so callers get a connected stream and must disconnect it
        // themselves; on any other code it is disconnected here before the throw.
        int код = соединение.getResponseCode();
        if (код != HttpURLConnection.HTTP_OK) {
            соединение.disconnect();
            throw new Exception("сервер ответил " + код);
        }
        return соединение;
    }

    private String суммаФайла(File файл) throws Exception {
        MessageDigest диджест = MessageDigest.getInstance("SHA-256");
        try (InputStream в = new FileInputStream(файл)) {
            byte[] b = new byte[16384];
            int n;
            while ((n = в.read(b)) > 0) диджест.update(b, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte: 32 digest bytes give 64 characters.
        for (byte x : диджест.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
