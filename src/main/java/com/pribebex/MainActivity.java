/*
 * Starts the main screen. On Android 13 and later it first asks for the notification permission if
 * it is not yet granted. It then builds a ServerUiController, calls initialize on it, and
 * schedules the battery-optimization prompt. The configuration-change, back, pause and resume
 * callbacks are each passed on to that controller, and a null check guards each one.
 */
package com.pribebex;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MainActivity extends Activity {

    private ServerUiController ui;

    public void onCreate(Bundle s) {

        super.onCreate(s);

        // The notification permission only has to be requested at runtime from API 33 (TIRAMISU),
        // so older versions skip this block. Request code 909 marks this request.
        if (
                Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.TIRAMISU
                        &&
                        checkSelfPermission(
                                Manifest.permission
                                        .POST_NOTIFICATIONS
                        )
                                !=
                                PackageManager
                                        .PERMISSION_GRANTED
        ) {

            requestPermissions(
                    new String[]{
                            Manifest.permission
                                    .POST_NOTIFICATIONS
                    },
                    909
            );
        }

        // The controller gets this activity and is created before initialize is called. The
        // forwarding methods below depend on this field.
        ui =
                new ServerUiController(
                        this
                );

        ui.initialize();

        /*
         * Запит вимикання battery optimization
         * показуємо із затримкою після старту.
         */
        new Handler(
                Looper.getMainLooper()
        ).postDelayed(
                () ->
                        BatteryOptimizationHelper
                                .promptFirstLaunch(
                                        this
                                ),
                1400
        );
    }

    public void onConfigurationChanged(
            Configuration newConfig
    ) {

        super
                .onConfigurationChanged(
                        newConfig
                );

        // ui is only assigned in onCreate, so this guard covers any callback that runs before that
        // assignment.
        if (ui != null) {

            ui
                    .onConfigurationChanged();
        }
    }

    public void onBackPressed() {

        // If the controller returns true it has handled back and the event stops here. Otherwise
        // the default behaviour runs, which finishes the activity.
        if (
                ui != null &&
                        ui.onBack()
        ) {

            return;
        }

        super.onBackPressed();
    }

    protected void onPause() {

        // The controller pauses before the framework's own pause work. onResume uses the opposite
        // order: super resumes first, then the controller.
        if (ui != null) {

            ui
                    .onPause();
        }

        super.onPause();
    }

    protected void onResume() {

        super.onResume();

        if (ui != null) {

            ui
                    .onResume();
        }
    }
}
