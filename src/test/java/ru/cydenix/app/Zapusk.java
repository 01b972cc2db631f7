package ru.cydenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import example.updates.SaitObnovleniy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Запуск приложения, как его запускает телефон (здесь телефон — Robolectric): заглушка
 * сайта обновлений отдаёт папку -Dpapka (по умолчанию stubs/updates.example), MainActivity
 * стартует из лаунчера, проходят 2.5 с, проверка обновления дожидается ответа, и печатается
 * то, что видно на экране. Ничего не проверяет и в набор тестов не входит; команда — в README.
 */
@RunWith(RobolectricTestRunner.class)
public class Zapusk {

    @Test
    public void телефон() throws Exception {
        ShadowLog.stream = System.out;
        try (SaitObnovleniy сайт = new SaitObnovleniy(
                Paths.get(System.getProperty("papka", "stubs/updates.example")))) {
            сайт.настроитьКлиента();
            запустить();
            пройтиДоПроверки();
            ждать(() -> !ShadowLog.getLogsForTag("AppUpdate").isEmpty() || окно() != null);
            System.out.println("Запросы к " + SaitObnovleniy.ДОМЕН + ": " + сайт.запросы);
            AlertDialog окно = окно();
            if (окно == null) {
                System.out.println("Открытых окон нет");
                return;
            }
            System.out.println("Окно: " + shadowOf(окно).getTitle() + "\n" + shadowOf(окно).getMessage());
            for (int кнопка : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button б = окно.getButton(кнопка);
                if (б != null && б.isShown()) System.out.println("[" + б.getText() + "]");
            }
        }
    }

    /** MainActivity, запущенная так, как её запускает лаунчер. */
    static ActivityController<MainActivity> запустить() {
        Intent запуск = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.cydenix.app");
        return Robolectric.buildActivity(MainActivity.class, запуск).setup();
    }

    /** Проходят 2.5 с после onCreate: MainActivity начинает проверку обновления. */
    static void пройтиДоПроверки() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    /** Открытое сейчас окно или null. */
    static AlertDialog окно() {
        AlertDialog окно = ShadowAlertDialog.getLatestAlertDialog();
        return окно != null && окно.isShowing() ? окно : null;
    }

    /** Крутит главный поток, пока условие не выполнится, но не дольше 20 с. */
    static void ждать(BooleanSupplier условие) throws InterruptedException {
        long конец = System.currentTimeMillis() + 20_000;
        while (!условие.getAsBoolean() && System.currentTimeMillis() < конец) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
