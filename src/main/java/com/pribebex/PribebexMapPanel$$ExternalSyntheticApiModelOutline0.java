package com.pribebex;

import android.app.Notification;

public final /* synthetic */ class PribebexMapPanel$$ExternalSyntheticApiModelOutline0 {
    /**
     * Forwards to the four-argument startForeground, passing the foreground service type through
     * unchanged.
     */
    public static /* synthetic */ void m(PribebexMapMonitorService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
