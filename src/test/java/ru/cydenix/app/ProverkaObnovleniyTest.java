/*
 * Runs the real update check from MainActivity against SaitObnovleniy, which serves a file written
 * at api/android/version. One test writes correct fields with a signature from a newly generated
 * key and expects the check to reject them. The other makes the site answer 404, 301, an oversized
 * body and non-JSON text in turn. In every case the outcome appears only as a record under the
 * AppUpdate log tag: no dialog opens and the activity keeps running.
 */
package ru.cydenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import example.updates.SaitObnovleniy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Работа 2: проверка обновления через MainActivity и заглушку сайта. */
@RunWith(RobolectricTestRunner.class)
public class ProverkaObnovleniyTest {

    @Rule public TemporaryFolder папка = new TemporaryFolder();
    private SaitObnovleniy сайт;
    private Path версия;

    @Before
    public void сайт() throws Exception {
        сайт = new SaitObnovleniy(папка.getRoot().toPath());
        сайт.настроитьКлиента();
        // The site serves this file for the request path /api/android/version.
        версия = папка.getRoot().toPath().resolve("api/android/version");
        Files.createDirectories(версия.getParent());
    }

    @After
    public void закрыть() throws Exception {
        сайт.close();
    }

    @Test
    public void подписьЧужимКлючомОтклонена() throws Exception {
        // The signed text puts versionCode, versionName, apkUrl, sha256, minSupportedVersionCode
        // and mandatory one per line, with the same values as the JSON below, so only the signing
        // key differs from what the app is expected to accept.
        String подписываемое = "2\n1.1\nhttps://updates.example/apk/app.apk\n" + "ab".repeat(32)
                + "\n1\nfalse";
        KeyPairGenerator генератор = KeyPairGenerator.getInstance("RSA");
        генератор.initialize(2048);
        Signature подпись = Signature.getInstance("SHA256withRSA");
        подпись.initSign(генератор.generateKeyPair().getPrivate());
        подпись.update(подписываемое.getBytes(StandardCharsets.UTF_8));
        Files.writeString(версия, "{\"versionCode\":2,\"versionName\":\"1.1\","
                + "\"apkUrl\":\"https://updates.example/apk/app.apk\",\"sha256\":\"" + "ab".repeat(32)
                + "\",\"minSupportedVersionCode\":1,\"mandatory\":false,\"signature\":\""
                + Base64.getEncoder().encodeToString(подпись.sign()) + "\"}");

        Zapusk.запустить();
        Zapusk.пройтиДоПроверки();
        // Waits, for at most 20 s, for the check's first log record.
        Zapusk.ждать(() -> !ShadowLog.getLogsForTag("AppUpdate").isEmpty());

        // The rejected version info leads to no APK request.
        assertEquals(List.of("/api/android/version"), сайт.запросы);
        assertEquals("подпись сведений о версии не сошлась — обновление отклонено", последняяЗапись());
        assertNull(Zapusk.окно());
    }

    @Test
    public void ошибкиПроверкиТолькоВЖурнале() throws Exception {
        // The file does not exist yet, so the site answers 404.
        проверитьОшибку("сервер ответил 404");
        Files.createDirectories(версия);  // папка: сайт отвечает 301, переход не выполняется
        проверитьОшибку("сервер ответил 301");
        Files.delete(версия);
        // 64 × 1024 + 1 = 65537 bytes, one past 64 KiB, which the test expects to be reported as
        // too large.
        Files.write(версия, new byte[64 * 1024 + 1]);
        проверитьОшибку("ответ слишком большой");
        Files.writeString(версия, "<html>не JSON</html>");
        // The expected reason is the start of the parse error for a body that is not a JSON
        // object.
        проверитьОшибку("Value <html>");
    }

    private void проверитьОшибку(String причина) throws Exception {
        // Clearing the log makes each call wait for its own record rather than an earlier one.
        ShadowLog.clear();
        Activity активность = Zapusk.запустить().get();
        Zapusk.пройтиДоПроверки();
        Zapusk.ждать(() -> !ShadowLog.getLogsForTag("AppUpdate").isEmpty());
        assertTrue(последняяЗапись(), последняяЗапись().startsWith(
                "проверка обновления не удалась: " + причина));
        assertNull(Zapusk.окно());
        // A failed check must not close the activity.
        assertFalse(активность.isFinishing());
    }

    private static String последняяЗапись() {
        List<ShadowLog.LogItem> записи = ShadowLog.getLogsForTag("AppUpdate");
        // Gives an empty string when there is no record, so it is safe to use as an assertion
        // message and with startsWith.
        return записи.isEmpty() ? "" : записи.get(записи.size() - 1).msg;
    }
}
