/*
 * Runs an Android activity built on Capacitor's bridge, which asks Obnovleniya for an update
 * shortly after start, offers it in a dialog, and then downloads and installs it behind a
 * horizontal progress dialog. If the app may not install packages yet, the chosen update is kept
 * in ждётУстановки and the user is sent to settings. onResume then continues that update once the
 * permission is on. The progress dialog field also marks a running download: it is set when the
 * dialog is shown and cleared by закрытьОкноЗагрузки.
 */
package ru.cydenix.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private Obnovleniya obnovleniya;
    private Obnovleniya.Сведения ждётУстановки;  // обновление, когда ждём разрешения системы
    /**
     * Non-null only from качатьИСтавить until закрытьОкноЗагрузки; onResume checks it so a second
     * download is not started while one is showing.
     */
    private ProgressDialog окноЗагрузки;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        obnovleniya = new Obnovleniya(this);
        // Проверяем обновления через 2.5 сек
        getWindow().getDecorView().postDelayed(this::проверитьОбновления, 2500);
    }

    // ═══ 1. Проверка обновлений ═══
    private void проверитьОбновления() {
        obnovleniya.проверить(new Obnovleniya.Слушатель() {
            @Override
            public void естьОбновление(Obnovleniya.Сведения info) {
                показатьПредложение(info);
            }
            @Override
            public void ходЗагрузки(int процент) {
                // During the check no download dialog normally exists yet, so the null guard makes
                // progress reports here do nothing.
                if (окноЗагрузки != null) окноЗагрузки.setProgress(процент);
            }
            @Override
            public void ошибка(String причина) {
                закрытьОкноЗагрузки();
                // Check failures are reported only as a long toast; the app carries on without an
                // offer.
                Toast.makeText(MainActivity.this, причина, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ═══ 2. Окно «Доступно обновление» ═══
    private void показатьПредложение(Obnovleniya.Сведения info) {
        // The check runs later and asynchronously, so the activity may already be closing; a
        // dialog must not be shown on a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) return;
        String описание = (info.releaseNotes != null && !info.releaseNotes.isEmpty())
                ? info.releaseNotes
                : "Исправлены ошибки и улучшена стабильность.";
        StringBuilder msg = new StringBuilder();
        msg.append("Версия ").append(info.versionName).append("\n\n").append(описание);
        if (info.sizeBytes > 0) {
            // Example: sizeBytes 15990000 gives 15.249 MB, round(152.49) is 152, shown as 15.2 МБ.
            double mb = info.sizeBytes / (1024.0 * 1024.0);
            msg.append("\n\nРазмер загрузки: ")
               .append(Math.round(mb * 10.0) / 10.0).append(" МБ");
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("Доступно обновление")
            .setMessage(msg.toString())
            .setPositiveButton("Обновить", (d, w) -> начатьОбновление(info));

        // For a mandatory update there is no "Позже" button and the dialog is not cancelable, so
        // back or outside taps cannot close it; only "Обновить" remains.
        if (!info.mandatory) {
            b.setNegativeButton("Позже", (d, w) -> d.dismiss());
            b.setCancelable(true);
        } else {
            // Обязательное обновление — нельзя закрыть, нужно установить
            b.setCancelable(false);
        }
        b.show();
    }

    // ═══ 3. Старт обновления ═══
    private void начатьОбновление(Obnovleniya.Сведения info) {
        if (!можемСтавитьФайлы()) {
            // Remembered only while asking for permission, so onResume continues this update once
            // after the user returns from settings, and not after every return from the installer.
            ждётУстановки = info;
            // Просим разрешение «Установка неизвестных приложений» для нашего пакета
            попроситьРазрешение();
            return;
        }
        качатьИСтавить(info);
    }

    private void качатьИСтавить(Obnovleniya.Сведения info) {
        окноЗагрузки = new ProgressDialog(this);
        окноЗагрузки.setTitle("Загрузка обновления");
        окноЗагрузки.setMessage("Версия " + info.versionName);
        окноЗагрузки.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        окноЗагрузки.setMax(100);
        окноЗагрузки.setCancelable(false);
        окноЗагрузки.show();

        // The dialog is created and shown before the download starts, so progress callbacks have a
        // target from the first report.
        obnovleniya.скачатьИУстановить(this, info, new Obnovleniya.Слушатель() {
            @Override
            public void ходЗагрузки(int процент) {
                if (окноЗагрузки != null) окноЗагрузки.setProgress(процент);
                // При 100% — закрываем окно загрузки
                if (процент >= 100) {
                    закрытьОкноЗагрузки();
                }
            }
            @Override
            public void ошибка(String причина) {
                закрытьОкноЗагрузки();
                // Download failures get a dialog rather than a toast, and the current version
                // keeps running.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Обновление не установлено")
                    .setMessage(причина + "\n\nПриложение продолжит работать в текущей версии.")
                    .setPositiveButton("Понятно", null)
                    .show();
            }
            // Only progress and errors matter during download, so the update-found callback is
            // left empty.
            @Override
            public void естьОбновление(Obnovleniya.Сведения i) {}
        });
    }

    // ═══ 4. Разрешение «Установка из неизвестных источников» ═══
    private boolean можемСтавитьФайлы() {
        // Before Android 8.0 there is no per-app install permission to request, so installing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getPackageManager().canRequestPackageInstalls();
    }

    private void попроситьРазрешение() {
        new AlertDialog.Builder(this)
            .setTitle("Нужно одно разрешение")
            .setMessage("Android спросит, можно ли «Хронике Школе» устанавливать обновления. " +
                "Включите переключатель и вернитесь назад — загрузка продолжится.")
            .setPositiveButton("Открыть настройки", (d, w) -> {
                try {
                    // The package URI opens the toggle for this app directly instead of the list
                    // of all apps.
                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    // Запасной вариант — общий экран настроек без указания пакета
                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivity(i);
                }
            })
            .setNegativeButton("Не сейчас", null)
            .show();
    }

    // Когда пользователь вернулся из настроек — пробуем продолжить
    @Override
    public void onResume() {
        super.onResume();
        // The update continues only if one was kept, the permission is now granted and no download
        // dialog is up. The field is cleared before starting, so later resumes do not restart it.
        // If permission is still off, the update stays kept.
        if (ждётУстановки != null && можемСтавитьФайлы() && окноЗагрузки == null) {
            Obnovleniya.Сведения info = ждётУстановки;
            ждётУстановки = null;
            качатьИСтавить(info);
        }
    }

    private void закрытьОкноЗагрузки() {
        if (окноЗагрузки != null) {
            // dismiss can throw if the window is already gone; the error is ignored so the field
            // is still cleared.
            try { окноЗагрузки.dismiss(); } catch (Exception ignored) {}
            окноЗагрузки = null;
        }
    }

    @Override
    public void onDestroy() {
        // The progress dialog is closed before the activity is torn down, so it does not stay
        // attached to a destroyed window.
        закрытьОкноЗагрузки();
        super.onDestroy();
    }
}
