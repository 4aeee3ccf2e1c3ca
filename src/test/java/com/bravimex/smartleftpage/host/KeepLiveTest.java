package com.bravimex.smartleftpage.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bravimex.smartleftpage.testing.TestActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: TestActivity2 keep-alive, started on screen off and finished on screen on. */
@RunWith(RobolectricTestRunner.class)
public class KeepLiveTest {

    @Test
    public void screenOffStartsTheOnePixelActivityAndScreenOnFinishesIt() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TestActivity2.class.getName(), started.getComponent().getClassName());

        TestActivity2 activity = Robolectric.buildActivity(TestActivity2.class, started).setup().get();
        assertEquals(1, activity.getWindow().getAttributes().width);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
