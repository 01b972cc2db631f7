package com.getcapacitor;

import android.app.Activity;

/**
 * Заглушка вместо BridgeActivity из Capacitor (@capacitor/android), нативной оболочки
 * веб-приложения. Capacitor собирается только как модуль Gradle, поэтому здесь от него
 * остаётся лишь жизненный цикл Activity, которым пользуется MainActivity.
 */
public class BridgeActivity extends Activity {
}
