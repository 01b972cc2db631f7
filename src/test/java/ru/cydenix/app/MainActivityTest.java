/*
 * Launches MainActivity from its launch intent and checks that it reaches RESUMED with the
 * app_name string as its title.
 */
package ru.cydenix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void запускИзЛаунчера() {
        Activity активность = Zapusk.запустить().get();
        // Zapusk.запустить calls setup() on the controller, which runs the activity through to
        // resume.
        assertEquals(Stage.RESUMED,
                ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(активность));
        assertEquals(активность.getString(R.string.app_name), активность.getTitle().toString());
    }
}
