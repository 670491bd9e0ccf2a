/*
 * Robolectric tests for the two entry screens. The activation gate must show a six-digit code and
 * stay locked for each password tried here. The splash must hand over to MainActivity only after
 * about four seconds of main-looper time. Both tests read the view tree through the Ui helper and
 * check started activities through Robolectric shadows.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivationAndSplashTest {
    @Test
    public void gateShowsCodeAndRefusesPasswordsWithoutKey() {
        ClientActivationActivity activity = Robolectric.buildActivity(ClientActivationActivity.class).setup().get();
        // The gate's code is found as any visible text made of exactly six digits.
        assertTrue(Ui.texts(activity).stream().anyMatch(t -> t.matches("\\d{6}")));
        EditText password = Ui.find(activity.getWindow().getDecorView(), EditText.class).get(0);
        Button unlock = Ui.find(activity.getWindow().getDecorView(), Button.class).get(0);
        // An empty password and a six-digit one are both rejected, and each click must leave the
        // wrong-password text on screen.
        for (String attempt : new String[]{"", "123456"}) {
            password.setText(attempt);
            unlock.performClick();
            assertTrue(Ui.texts(activity).contains("Неправильний пароль"));
        }
        // A rejection must not navigate: no activity is started and the stored unlock state stays
        // false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ClientActivation.unlocked(activity));
    }

    @Test
    public void splashOpensMainAfterFourSeconds() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertNotNull(Ui.find(splash.getWindow().getDecorView(), ImageView.class).get(0).getDrawable());
        // Idling 3900 ms and then 200 ms more brackets the splash delay: nothing has started at
        // 3900 ms, and MainActivity has started by 4100 ms.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
