package com.pribebex;

import android.app.Notification;

public final class PribebexMapMonitorForeground {
    /**
     * Forwards to the three-argument startForeground, passing the foreground service type through
     * unchanged.
     */
    public static void start(PribebexMapMonitorService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
