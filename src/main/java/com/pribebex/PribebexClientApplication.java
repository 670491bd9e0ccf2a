/*
 * Runs the update-screen cleanup each time the application process starts.
 */
package com.pribebex;

import android.app.Application;

public final class PribebexClientApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PribebexUpdateScreen.cleanup(this);
    }
}
