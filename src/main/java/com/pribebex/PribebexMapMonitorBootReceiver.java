/*
 * Checks that the broadcast is BOOT_COMPLETED and that the enabled flag is set in the preferences
 * file the geo matcher also reads, then asks for PribebexMapMonitorService in the foreground.
 */
package com.pribebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Возвращает службу мониторинга после перезагрузки, если она включена в настройках. */
public final class PribebexMapMonitorBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!context.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE).getBoolean("enabled", false)) return;
        // If the start is refused, the error is only logged and the receiver returns normally,
        // leaving the service stopped.
        try {
            context.startForegroundService(new Intent(context, PribebexMapMonitorService.class));
        } catch (Exception error) {
            Log.w("PribebexMapMonitor", "Boot start blocked", error);
        }
    }
}
