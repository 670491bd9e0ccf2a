/*
 * Keeps one shared relay feed running while the UI is visible or this foreground service exists,
 * and posts alert notifications for relay events. Static fields hold that shared state: the feed,
 * a weakly held controller, the UI-visible flag and the live service instance. The resume, attach
 * and onCreate paths start the feed or reattach it to the controller. The pause path stops the
 * feed only when no service exists, and onDestroy stops it only when the UI is hidden.
 * showRelayNotification filters each event through shouldNotifyRelay before building a titled
 * notification on the high-importance channel.
 */
package com.pribebex;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class PribebexMessageService extends Service {
    /**
     * Channel ids are the keys the system stores user channel settings under, so changing one
     * creates a separate channel.
     */
    private static final String ALERT_CHANNEL = "pribebex_relay_messages_v3_vibrate";
    private static final String CHANNEL = "pribebex_relay_monitor_v1";
    /**
     * The ongoing notification has no tag, so it cannot collide with relay alerts, which use tag
     * plus id 2400.
     */
    private static final int NOTIFICATION_ID = 2317;
    /**
     * Non-null from onCreate until onDestroy. The lifecycle methods read it to decide whether the
     * feed must keep running.
     */
    private static volatile PribebexMessageService instance;
    /**
     * Held weakly so a paused screen's controller is not kept alive by this static field.
     */
    private static WeakReference<NewsFeedController> pendingView =
            new WeakReference<>(null);
    private static RelayPublicFeed sharedFeed;
    private static boolean uiVisible;
    private RelayPublicFeed feed;

    /**
     * Created lazily with the application context, so the shared feed never holds a reference to
     * an activity.
     */
    private static synchronized RelayPublicFeed getFeed(Context context) {
        if (sharedFeed == null) {
            sharedFeed = new RelayPublicFeed(context.getApplicationContext());
        }
        return sharedFeed;
    }

    /**
     * Does nothing when monitoring is disabled. A failed start is logged instead of propagating to
     * the caller.
     */
    static void startMonitoring(Context context) {
        if (!BackgroundServiceSettings.msgEnabled(context)) return;
        Intent intent = new Intent(context, PribebexMessageService.class);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException exception) {
            Log.w("PribebexMessageService", "Unable to start monitoring", exception);
        }
    }

    /**
     * Remembers the controller so a later resume or service creation can reattach it. The feed
     * starts only if the UI is visible or the service is already alive.
     */
    static synchronized void attach(NewsFeedController controller) {
        pendingView = new WeakReference<>(controller);
        RelayPublicFeed relayFeed = getFeed(controller.getView().getContext());
        relayFeed.attach(controller);
        if (uiVisible || instance != null) relayFeed.start();
    }

    static synchronized void foregroundResumed(Context context) {
        uiVisible = true;
        RelayPublicFeed relayFeed = getFeed(context);
        NewsFeedController controller = pendingView.get();
        if (controller != null) relayFeed.attach(controller);
        relayFeed.start();
        if (BackgroundServiceSettings.msgEnabled(context)) {
            startMonitoring(context);
        }
    }

    /**
     * Clears the controller and detaches it from the feed, but leaves the feed running while the
     * service instance exists.
     */
    static synchronized void foregroundPaused() {
        uiVisible = false;
        pendingView.clear();
        if (sharedFeed != null) {
            sharedFeed.detach();
            if (instance == null) sharedFeed.stop();
        }
    }

    static void detach() {
        foregroundPaused();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Low importance keeps the persistent monitoring notification quiet.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Pribebex message monitoring",
                    NotificationManager.IMPORTANCE_LOW));
        }
        if (manager != null) {
            NotificationChannel alerts = new NotificationChannel(ALERT_CHANNEL,
                    "ІВАНИЧ: нові повідомлення",
                    NotificationManager.IMPORTANCE_HIGH);
            alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Alerts vibrate without any sound.
            alerts.setSound(null, null);
            alerts.enableVibration(true);
            // The pattern waits 0 ms, vibrates 250 ms, pauses 150 ms, then vibrates 250 ms.
            alerts.setVibrationPattern(new long[]{0, 250, 150, 250});
            manager.createNotificationChannel(alerts);
        }
        feed = getFeed(getApplicationContext());
        instance = this;
        NewsFeedController controller =
                pendingView.get();
        // Reattaches a controller that was registered before the service existed.
        if (controller != null) feed.attach(controller);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The setting can be switched off between the start request and this call, so the service
        // ends itself instead of showing the notification.
        if (!BackgroundServiceSettings.msgEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes this and the alert tap intent resolve to
        // the same PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_pribebex_notification)
                .setContentTitle("ІВАНИЧ НОВИНИ")
                .setContentText("Моніторинг повідомлень активний")
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification);
            feed.start();
            return START_STICKY;
        } catch (RuntimeException exception) {
            Log.e("PribebexMessageService", "Foreground monitor failed", exception);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Returns false for a null event or one the source word filter rejects. If radius alerts are
     * disabled, every remaining event passes. Otherwise the text must match the configured radius,
     * and a matcher failure suppresses the alert.
     */
    static boolean shouldNotifyRelay(Context context, JSONObject event) {
        if (event == null) return false;
        if (!SourceWordFilters.allows(context, event)) return false;
        if (!context.getSharedPreferences("pribebex_sound_settings",
                Context.MODE_PRIVATE).getBoolean("radius_alert_enabled",
                true)) return true;
        try {
            return PribebexGeoRadiusMatcher.matches(context,
                    event == null ? "" : event.optString("text_value", ""));
        } catch (RuntimeException exception) {
            Log.w("PribebexMessageService", "Radius notification filter failed", exception);
            return false;
        }
    }

    static void showRelayNotification(Context context,
                                      JSONObject event,
                                      long fallbackId) {
        // On Android 13 and later, posting without the runtime permission is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;
        if (!shouldNotifyRelay(context, event)) return;
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Title fallback chain: display_title, then source_name, then platform, then a fixed
        // label. For example, a blank display_title with source_name "News" gives the title
        // "News".
        String title = event.optString("display_title", "");
        if (title.trim().isEmpty()) {
            title = event.optString("source_name", "");
        }
        if (title.trim().isEmpty()) {
            title = event.optString("platform", "");
        }
        if (title.trim().isEmpty()) {
            title = "Relay A";
        }
        // An explicit JSON null, and text that is literally "null", are both treated as an empty
        // body.
        String body = event.isNull("text_value") ? "" : event.optString("text_value", "");
        if (body.trim().isEmpty() || "null".equalsIgnoreCase(body.trim())) {
            // An empty body is replaced by a label for the attached media type, with a generic
            // media label when the type is unrecognised.
            String type = MediaAttachmentLabels.typeForEvent(event);
            if ("video".equals(type)) body = "🎬 Відео";
            else if ("img".equals(type)) body = "📷 Фото";
            else if ("audio".equals(type)) body = "🎵 Аудіофайл";
            else if ("voice".equals(type)) body = "🎤 Голосове повідомлення";
            else if ("document".equals(type)) body = "📎 Документ";
            else body = "📎 Медіафайл";
        }
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_pribebex_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build();
        // Tagging by relay_event_id makes a repeated event replace its earlier notification while
        // different events stack. fallbackId supplies the tag when the event has no id.
        String eventId = event.optString("relay_event_id", "");
        try {
            manager.notify("relay_" + (eventId.isEmpty()
                            ? String.valueOf(fallbackId) : eventId), 2400, notification);
        } catch (RuntimeException exception) {
            Log.w("PribebexMessageService", "Relay notification failed", exception);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only when the field still points at this service, so it never wipes a newer
        // instance.
        if (instance == this) instance = null;
        // The feed keeps running while the UI is visible, because the screen still uses it.
        if (feed != null && !uiVisible) feed.stop();
        super.onDestroy();
    }
}
