/*
 * Watches a map event feed for objects that come within a configured radius of a saved point, and
 * raises a notification and a queued sound for each new arrival. A reader thread keeps an event
 * stream open, and a 5-second poll of the snapshot endpoint runs only while that stream is down.
 * Both paths pass each snapshot to processSnapshot on the single executor thread, so the zone
 * state is only ever touched from that thread. Alert history is kept in a separate preferences
 * file so that an event alerts once even across restarts. The zone-sound queue and the static
 * preview player each have their own lock.
 */
package com.pribebex;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PribebexMapMonitorService extends Service {
    public static final String PREF = "pribebex_map_monitor";
    public static final String ACTION_STOP = "com.pribebex.MAP_MONITOR_STOP";
    static final String URL = "https://map-server.example:8443/pribebex-map/api/map/snapshot";
    private static final String SSE_URL = "https://map-server.example:8443/pribebex-map/api/map/events";
    private static final String SERVICE_CHANNEL = "pribebex_map_monitor_status";
    private static final String ALERT_CHANNEL = "pribebex_map_monitor_alerts_v3_vibrate";
    private static final String ALERT_HISTORY = "pribebex_map_radius_alert_history_v1";
    /**
     * Freshness window for alerts: an event whose firstSeenAt is more than 30 minutes old never
     * alerts.
     */
    private static final long ALERT_WINDOW_MS = 30L * 60L * 1000L;
    /**
     * A single thread runs both the fallback poll and the processing of every stream snapshot,
     * which keeps inside and initialized confined to it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keys of the form source:eventId for the objects that were inside the radius in the previous
     * snapshot.
     */
    private final Set<String> inside = new HashSet<>();
    /**
     * False until the first snapshot is processed with a valid configuration, and reset when the
     * configuration becomes invalid; while false, every object in range counts as a candidate
     * entry.
     */
    private boolean initialized = false;
    private long lastSoundAt = 0L;
    private MediaPlayer player;
    private Thread sseThread;
    private volatile boolean running = false;
    /**
     * True only while a stream response is being read; the poll loop checks it and skips its
     * request while it is set.
     */
    private volatile boolean sseConnected = false;
    /**
     * Held so that onDestroy can disconnect it and unblock a read that has no timeout.
     */
    private volatile HttpURLConnection sseConnection;
    /**
     * Guards the static preview player and its callback, which the settings UI can use without a
     * running service.
     */
    private static final Object PREVIEW_LOCK = new Object();
    private static MediaPlayer previewPlayer;
    private static Runnable previewFinished;
    /**
     * Sound modes waiting to play after the current zone sound; guarded by soundLock.
     */
    private final ArrayDeque<Integer> pendingEntrySounds = new ArrayDeque<>();
    private final Object soundLock = new Object();

    /**
     * Creates a low-importance status channel and a high-importance alert channel that vibrates
     * but has its sound cleared, because alert sounds are played separately through MediaPlayer.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel(
                SERVICE_CHANNEL,
                "PRIBEBEX MAP monitoring",
                NotificationManager.IMPORTANCE_LOW
        );
        status.setDescription("Persistent radius monitoring status");
        nm.createNotificationChannel(status);

        NotificationChannel c = new NotificationChannel(
                ALERT_CHANNEL,
                "PRIBEBEX MAP zone alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        c.enableVibration(true);
        c.setVibrationPattern(new long[]{0L, 250L, 150L, 250L});
        c.setSound(null, null);
        c.setDescription("New objects entering the monitored zone");
        nm.createNotificationChannel(c);
        // Promotes to foreground at once under id 8170, the same id that onStartCommand later
        // re-notifies to refresh the text; if promotion throws, the service stops itself instead
        // of running in the background.
        try {
            Notification notification = buildStatusNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(8170, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(8170, notification);
            }
        } catch (RuntimeException e) {
            Log.e("PribebexMapMonitor", "Initial foreground promotion failed", e);
            stopSelf();
        }
    }

    /**
     * Builds the ongoing status notification, which shows the place and radius only when
     * hasConfiguredRadius passes and a fixed text otherwise. The tap action opens the app's launch
     * activity, or is left unset when the package has no launch intent.
     */
    private Notification buildStatusNotification() {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String place = sp.getString("name", "");
        int radius = sp.getInt("radius", 50);
        boolean configured = hasConfiguredRadius(sp);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = launch == null ? null : PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = new Notification.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_pribebex_notification)
                .setContentTitle("\u0406\u0412\u0410\u041d\u0418\u0427 \u041c\u0410\u041f\u0410")
                .setContentText(configured
                        ? "\u0420\u0430\u0434\u0456\u0443\u0441 \u043c\u043e\u043d\u0456\u0442\u043e\u0440\u0438\u043d\u0433\u0443: " + place + " / " + radius + " \u043a\u043c"
                        : "\u0420\u0430\u0434\u0456\u0443\u0441 \u043d\u0435 \u043d\u0430\u043b\u0430\u0448\u0442\u043e\u0432\u0430\u043d\u043e")
                .setOngoing(true);
        if (pi != null) builder.setContentIntent(pi);
        return builder.build();
    }

    /**
     * The configuration is valid only with a non-blank settlement code and all three keys present.
     * Latitude and longitude are stored as the raw bits of a double in a long, so they are decoded
     * before the range checks. Example: radius 250 or a latitude of 95 returns false.
     */
    private static boolean hasConfiguredRadius(SharedPreferences prefs) {
        if (prefs.getString("settlement_code", "").trim().isEmpty()
                || !prefs.contains("radius") || !prefs.contains("lat") || !prefs.contains("lon")) {
            return false;
        }
        int radius = prefs.getInt("radius", -1);
        double lat = Double.longBitsToDouble(prefs.getLong("lat", 0L));
        double lon = Double.longBitsToDouble(prefs.getLong("lon", 0L));
        return radius > 0
                && radius <= 200
                && Double.isFinite(lat)
                && Double.isFinite(lon)
                && Math.abs(lat) <= 90
                && Math.abs(lon) <= 180;
    }

    /**
     * A stop action or a disabled setting ends the service; a null intent from a sticky restart
     * falls through and starts monitoring again.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("enabled", true)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).notify(8170, buildStatusNotification());
        // The running flag makes sure repeated start commands schedule only one poll task and
        // start only one stream thread per service instance.
        if (!running) {
            running = true;
            executor.scheduleWithFixedDelay(() -> {
                if (!sseConnected) check();
            }, 0, 5, TimeUnit.SECONDS);
            sseThread = new Thread(this::runSse, "pribebex-map-sse");
            sseThread.start();
        }
        return START_STICKY;
    }

    // Polls the snapshot endpoint while the event stream is not connected.
    private void check() {
        // Checked again because the stream may have connected after the scheduled task fired.
        if (!running || sseConnected) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URL).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            StringBuilder sb = new StringBuilder();
            try {
                // A non-200 reply returns inside the try, so the finally block still disconnects.
                if (c.getResponseCode() != 200) return;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }
            } finally {
                c.disconnect();
            }
            // The flags are checked again after the download so that a snapshot fetched while the
            // stream came up is dropped rather than processed twice.
            if (!sseConnected && running) processSnapshot(new JSONObject(sb.toString()));
        } catch (Exception exception) {
            Log.w("PribebexMapMonitor", "HTTP fallback failed", exception);
        }
    }

    /**
     * Reconnect loop for the event stream. Each pass opens a connection, rejects it unless it
     * returns 200 with a text/event-stream content type, and then reads events until the stream
     * ends or fails. After that it clears sseConnected, which lets polling resume, and waits 2
     * seconds before trying again.
     */
    private void runSse() {
        while (running && !Thread.currentThread().isInterrupted()) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(SSE_URL).openConnection();
                sseConnection = c;
                c.setConnectTimeout(8000);
                // A read timeout of zero blocks indefinitely, so shutdown depends on onDestroy
                // disconnecting this connection.
                c.setReadTimeout(0);
                c.setRequestProperty("Accept", "text/event-stream");
                if (c.getResponseCode() != 200
                        || !String.valueOf(c.getContentType()).startsWith("text/event-stream")) {
                    throw new IOException("SSE unavailable");
                }
                sseConnected = true;
                Log.i("PribebexMapMonitor", "SSE CONNECTED");
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    StringBuilder data = new StringBuilder();
                    String event = "";
                    String line;
                    while (running && (line = r.readLine()) != null) {
                        // A blank line ends one event; only events named snapshot with data are
                        // parsed, and the buffers are reset either way. Lines that start with
                        // neither prefix, such as id fields, are ignored.
                        if (line.isEmpty()) {
                            if ("snapshot".equals(event) && data.length() > 0) {
                                JSONObject snapshot = new JSONObject(data.toString());
                                Log.i("PribebexMapMonitor", "SSE SNAPSHOT RECEIVED");
                                // Blocks the reader until the executor has processed the snapshot,
                                // so snapshots are handled in arrival order and never overlap with
                                // a poll.
                                executor.submit(() -> processSnapshot(snapshot)).get();
                            }
                            data.setLength(0);
                            event = "";
                        } else if (line.startsWith("event:")) event = line.substring(6).trim();
                        else if (line.startsWith("data:")) {
                            // Several data lines of one event are joined with newlines before the
                            // JSON is parsed.
                            if (data.length() > 0) data.append('\n');
                            data.append(line.substring(5).trim());
                        }
                    }
                }
            } catch (Exception exception) {
                if (running) Log.w("PribebexMapMonitor", "SSE reconnect", exception);
            } finally {
                sseConnected = false;
                sseConnection = null;
                if (c != null) c.disconnect();
            }
            if (!running) break;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Collects the keys of all accepted events within the radius, and treats a key as an entry
     * only if it is new compared with the previous snapshot and claimFreshAlert accepts it. The
     * inside set is then replaced with the current keys, so an object that leaves and returns
     * becomes a candidate again. A snapshot with no events array leaves the state unchanged.
     */
    private void processSnapshot(JSONObject response) {
        try {
            SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
            if (!sp.getBoolean("enabled", true)) {
                stopSelf();
                return;
            }
            if (!hasConfiguredRadius(sp)) {
                inside.clear();
                initialized = false;
                return;
            }
            double lat = Double.longBitsToDouble(sp.getLong("lat", 0));
            double lon = Double.longBitsToDouble(sp.getLong("lon", 0));
            int radius = sp.getInt("radius", 50);
            JSONArray arr = response.optJSONArray("events");
            if (arr == null) return;
            Set<String> now = new HashSet<>();
            ArrayList<JSONObject> entered = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e == null) continue;
                String src = e.optString("source", "");
                // Events from any source outside this list of six are skipped.
                if (!src.equals("NEPTUN") && !src.equals("KhersonAlarms") && !src.equals("MAPA.UA")
                        && !src.equals("MEGAINET") && !src.equals("KONTUR") && !src.equals("DIMAP")) continue;
                double la = e.optDouble("lat", Double.NaN);
                double lo = e.optDouble("lon", Double.NaN);
                // The radius is in kilometres. Example: one degree of latitude is about 111.2 km,
                // so a 50 km radius reaches roughly 0.45 degrees north or south of the saved
                // point.
                if (!Double.isFinite(la) || !Double.isFinite(lo) || Math.abs(la) > 90 || Math.abs(lo) > 180 || distance(lat, lon, la, lo) > radius) continue;
                String id = e.optString("eventId", "");
                if (id.isEmpty()) continue;
                String key = src + ":" + id;
                now.add(key);
                // The short-circuit means the alert history is read and written only for keys not
                // seen in the previous snapshot.
                boolean entersZone = (!initialized || !inside.contains(key))
                        && claimFreshAlert(key, e, System.currentTimeMillis());
                if (entersZone) {
                    entered.add(e);
                }
            }
            inside.clear();
            inside.addAll(now);
            initialized = true;
            for (JSONObject e : entered) notifyEntry(e);
            if (sp.getBoolean("sound_enabled", true) && allowedMode(sp)) {
                int mode = sp.getInt("sound_kind", 10);
                // Queues one sound per entered event, all of the same configured mode, and only
                // when sound is enabled for the current foreground or background state.
                for (JSONObject ignored : entered) playConfiguredSound(this, mode);
            }
        } catch (Exception exception) {
            Log.w("PribebexMapMonitor", "Snapshot processing failed", exception);
        }
    }

    /**
     * Accepts an instant with a Z suffix or a date-time with an offset; a missing or unparsable
     * value gives 0, which claimFreshAlert rejects.
     */
    private static long eventFirstSeen(JSONObject event) {
        String raw = event.optString("firstSeenAt", "").trim();
        if (raw.isEmpty()) return 0L;
        try {
            return Instant.parse(raw).toEpochMilli();
        } catch (Exception first) {
            try {
                return OffsetDateTime.parse(raw).toInstant().toEpochMilli();
            } catch (Exception ignored) {
                return 0L;
            }
        }
    }

    // Records the alert once per event; entries older than 48 hours are purged.
    private boolean claimFreshAlert(String key, JSONObject event, long nowMs) {
        // Rejects events with no usable time, events more than 60 seconds in the future, and
        // events older than the window. Example: an event first seen 31 minutes ago returns false.
        long firstSeen = eventFirstSeen(event);
        if (firstSeen <= 0L || firstSeen > nowMs + 60000L
                || nowMs - firstSeen > ALERT_WINDOW_MS) {
            return false;
        }
        SharedPreferences history = getSharedPreferences(ALERT_HISTORY, MODE_PRIVATE);
        // The history key is built from the hash and the length of the key. Example: NEPTUN:42
        // gives event_ followed by its hex hash, then _9.
        String alertKey = "event_" + Integer.toHexString(key.hashCode()) + "_" + key.length();
        if (history.contains(alertKey)) return false;
        SharedPreferences.Editor edit = history.edit();
        // Purging happens only when a new alert is being recorded.
        for (Map.Entry<String, ?> entry : history.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long && nowMs - (Long) value > 48L * 60L * 60L * 1000L) {
                edit.remove(entry.getKey());
            }
        }
        edit.putLong(alertKey, nowMs);
        // The result of commit is returned, so if the write fails the event is not reported as
        // entered.
        return edit.commit();
    }

    /**
     * Looks up this process's importance and uses the foreground or the background sound setting;
     * if the process is not listed, the background setting applies.
     */
    private boolean allowedMode(SharedPreferences sp) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p.pid == android.os.Process.myPid()) {
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            ? sp.getBoolean("sound_foreground", true)
                            : sp.getBoolean("sound_background", true);
                }
            }
        }
        return sp.getBoolean("sound_background", true);
    }

    /**
     * Works as a toggle: if a preview is already playing it is stopped, the call returns false and
     * onFinished is dropped without being run. The callback runs outside the lock, and only when
     * playback completes on its own.
     */
    public static boolean togglePreviewSound(Context context, int mode, Runnable onFinished) {
        synchronized (PREVIEW_LOCK) {
            if (previewPlayer != null) { stopPreviewSound(); return false; }
            previewFinished = onFinished;
            MediaPlayer created = createSoundPlayer(context.getApplicationContext(), mode);
            previewPlayer = created;
            if (created == null) { previewFinished = null; return false; }
            created.setLooping(false);
            created.setOnCompletionListener(done -> {
                Runnable callback;
                synchronized (PREVIEW_LOCK) {
                    // A completion from a player that has already been stopped or replaced is
                    // ignored.
                    if (previewPlayer != done) return;
                    previewPlayer = null;
                    callback = previewFinished;
                    previewFinished = null;
                    PribebexAlertVolume.release(done);
                    done.release();
                }
                if (callback != null) callback.run();
            });
            try {
                created.start();
                return true;
            } catch (Exception exception) {
                stopPreviewSound();
                return false;
            }
        }
    }

    /**
     * Clears the fields before releasing the player so that a late completion callback fails its
     * identity check.
     */
    public static void stopPreviewSound() {
        synchronized (PREVIEW_LOCK) {
            MediaPlayer stopping = previewPlayer;
            previewPlayer = null;
            previewFinished = null;
            if (stopping != null) {
                try { stopping.stop(); } catch (Exception ignored) {}
                PribebexAlertVolume.release(stopping);
                stopping.release();
            }
        }
    }

    private void stopZoneSound() {
        synchronized (soundLock) {
            MediaPlayer stopping = player;
            player = null;
            if (stopping != null) {
                try { stopping.stop(); } catch (Exception ignored) {}
                PribebexAlertVolume.release(stopping);
                stopping.release();
            }
        }
    }

    /**
     * Adds the mode to the queue and starts playback only if nothing is playing; otherwise the
     * completion listener of the current player picks it up.
     */
    private void playConfiguredSound(Context c, int mode) {
        synchronized (soundLock) {
            pendingEntrySounds.addLast(mode);
            if (player == null) playNextEntrySound(c.getApplicationContext());
        }
    }

    // Plays queued entry sounds one after another; called with soundLock held.
    private void playNextEntrySound(Context c) {
        // Modes that cannot produce a player are skipped, and a player that fails to start is
        // released so the loop moves to the next queued mode.
        while (player == null && !pendingEntrySounds.isEmpty()) {
            int mode = pendingEntrySounds.removeFirst();
            MediaPlayer created = createSoundPlayer(c, mode);
            if (created == null) {
                continue;
            }
            player = created;
            created.setLooping(false);
            // On completion the listener takes the lock again and starts the next queued sound, so
            // entry sounds play one after another and never overlap.
            created.setOnCompletionListener(done -> {
                synchronized (soundLock) {
                    if (player != done) return;
                    player = null;
                    PribebexAlertVolume.release(done);
                    done.release();
                    playNextEntrySound(c);
                }
            });
            try {
                created.start();
                return;
            } catch (Exception exception) {
                player = null;
                PribebexAlertVolume.release(created);
                created.release();
            }
        }
    }

    private static float appVolume(Context context) {
        return PribebexAlertVolume.effective(context);
    }

    /**
     * Accepts modes 10 through 23 and maps each to a raw resource named alarm_ plus the mode minus
     * 9. Example: mode 10 loads alarm_1 and mode 23 loads alarm_14. Any other mode, or a resource
     * that is missing, returns null.
     */
    private static MediaPlayer createSoundPlayer(Context c, int mode) {
        if (mode < 10 || mode > 23) return null;
        try {
            String resourceName = "alarm_" + (mode - 9);
            int resource = c.getResources().getIdentifier(resourceName, "raw", c.getPackageName());
            if (resource == 0) {
                Log.w("PribebexMapMonitor", "Missing sound: " + resourceName);
                return null;
            }
            MediaPlayer created = MediaPlayer.create(c, resource);
            if (created != null) {
                PribebexAlertVolume.apply(c, created);
            }
            return created;
        } catch (Exception exception) {
            Log.w("PribebexMapMonitor", "Sound open failed", exception);
            return null;
        }
    }

    // Haversine distance in kilometres.
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        // r is the mean Earth radius in kilometres, and Math.max keeps rounding from pushing 1 - h
        // below zero before the square root.
        double r = 6371.0088, x = Math.toRadians(lat2 - lat1), y = Math.toRadians(lon2 - lon1);
        double h = Math.sin(x / 2) * Math.sin(x / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(y / 2) * Math.sin(y / 2);
        return 2 * r * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
    }

    /**
     * The request code and the notification id both come from the source:eventId key, so each
     * event gets its own notification and tap action.
     */
    private void notifyEntry(JSONObject e) {
        String src = e.optString("source", "");
        String typ = e.optString("threatType", "unknown");
        String key = src + ":" + e.optString("eventId", "");
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(this, key.hashCode(), launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_pribebex_notification)
                .setContentTitle("\u0406\u0412\u0410\u041d\u0418\u0427 \u041c\u0410\u041f\u0410: \u041e\u0431\u2019\u0454\u043a\u0442 \u0443 \u0437\u043e\u043d\u0456 \u043c\u043e\u043d\u0456\u0442\u043e\u0440\u0438\u043d\u0433\u0443")
                .setContentText(typ + " / " + src)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // Masking clears the sign bit before the modulo, which places ids between 8200 and 108199,
        // above the status id 8170. Example: a hash of 123456 gives 8200 + 23456 = 31656.
        getSystemService(NotificationManager.class).notify(8200 + (key.hashCode() & 0x7fffffff) % 100000, n);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Clears running first so that both loops exit. Disconnecting the stream unblocks the reader,
     * whose read has no timeout, and shutdownNow stops any pending poll. Queued sounds are then
     * cleared under the lock so that no completion listener can start another one.
     */
    @Override public void onDestroy() {
        running = false;
        sseConnected = false;
        HttpURLConnection connection = sseConnection;
        if (connection != null) connection.disconnect();
        if (sseThread != null) sseThread.interrupt();
        executor.shutdownNow();
        synchronized (soundLock) {
            pendingEntrySounds.clear();
            stopZoneSound();
        }
        super.onDestroy();
    }
}
