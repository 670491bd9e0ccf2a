/*
 * Keeps a local, bounded cache of relay events in shared preferences and keeps it current from a
 * remote relay, rendering it into an attached NewsFeedController. A background loop first pages
 * through missed events from the saved cursor, then holds a server-sent-events stream open and
 * reconnects with growing backoff when it fails. Every write to the cached items and cursor goes
 * through persist under storageLock, which drops anything at or below the accepted cursor. A
 * generation counter ties each loop, page fetch and posted UI task to one start/stop session, so
 * work from an older session stops at its next check. A separate scheduled task re-fetches recent
 * events to refresh changed attachments on cached items.
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayPublicFeed {
    private static final String PREFS = "pribebex_relay_public_feed_v1";
    /**
     * Thirty minutes: how old a publication may be and still raise a sound or notification.
     */
    private static final long ALERT_WINDOW_MS = 30L * 60L * 1000L;
    private static final String BASE =
        "https://relay-server.example:8443/relay-a/public";

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService mediaRefresh =
        Executors.newSingleThreadScheduledExecutor();
    private final Object storageLock = new Object();
    private final NewsSoundController sounds;
    /**
     * Wall-clock time of the first run; events published before it are skipped but still advance
     * the cursor.
     */
    private final long installCutoffMs;
    /**
     * Only read and written in start, so the media refresh task is scheduled at most once per
     * instance.
     */
    private boolean refreshScheduled = false;
    private volatile boolean active;
    private volatile boolean connected = false;
    /**
     * Bumped by start and stop; a session number only stays valid while it equals this value.
     */
    private volatile int generation;
    /**
     * Connection currently being read, so stop can disconnect it and unblock a read on the worker
     * thread.
     */
    private volatile HttpURLConnection liveConnection;
    private NewsFeedController target;
    /**
     * Cursor reached by skipping pre-install events, held in memory and only written to
     * preferences every 50 skips or when a stream ends.
     */
    private long ignoredCursor = 0L;
    private int ignoredSinceSave = 0;

    RelayPublicFeed(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sounds = new NewsSoundController(appContext);
        // On first run the cutoff and an empty item list are committed together; a failed commit
        // throws rather than running without a cutoff.
        if (!prefs.contains("install_cutoff_ms") && !prefs.edit()
            .putLong("install_cutoff_ms", System.currentTimeMillis())
            .putString("items", "[]")
            .commit()) {
            throw new IllegalStateException("First install initialization failed");
        }
        installCutoffMs = prefs.getLong("install_cutoff_ms", System.currentTimeMillis());
    }

    /**
     * Renders the cache at once and pushes the last known connection state, so a newly attached
     * view does not wait for the next event.
     */
    void attach(NewsFeedController controller) {
        target = controller;
        showCached();
        controller.setServerConnected(connected);
    }

    /**
     * Tasks already posted to the main thread read target when they run, so after this they do
     * nothing.
     */
    void detach() {
        target = null;
    }

    /**
     * Repeated calls while active are ignored. The new session number makes any loop left from an
     * earlier session exit at its next running check.
     */
    void start() {
        if (active) return;
        active = true;
        connected = false;
        updateConnection(false);
        final int session = ++generation;
        showCached();
        executor.execute(() -> runLoop(session));
        if (!refreshScheduled) {
            refreshScheduled = true;
            // Each tick reads the current generation instead of capturing one, so this single task
            // serves every later session; it first runs 5 seconds after scheduling and then 20
            // seconds after each run ends. Its failures are swallowed so the schedule continues.
            mediaRefresh.scheduleWithFixedDelay(() -> {
                final int currentSession = generation;
                if (!running(currentSession)) return;
                try {
                    refreshRecentMedia(currentSession);
                } catch (Exception ignored) {
                }
            }, 5, 20, TimeUnit.SECONDS);
        }
    }

    void stop() {
        active = false;
        connected = false;
        // Invalidates the session, so loops, page fetches and posted UI tasks all stop at their
        // next running check.
        generation++;
        sounds.stop();
        final HttpURLConnection connection = liveConnection;
        // Disconnecting breaks a blocked stream read, so the worker notices the stop without
        // waiting out the 45-second read timeout.
        if (connection != null) connection.disconnect();
    }

    private boolean running(int session) {
        return active && generation == session;
    }

    /**
     * Recovery runs only once a cursor has been saved; on a fresh install the first stream
     * connects without an after parameter. A stream that ends normally resets the backoff to 2
     * seconds and loops to reconnect at once.
     */
    private void runLoop(int session) {
        long backoff = 2_000L;
        while (running(session)) {
            try {
                if (prefs.contains("cursor")) fetchRecovery(session);
                if (!running(session)) return;
                readStream(session);
                backoff = 2_000L;
            } catch (Exception ignored) {
                if (!running(session)) return;
                updateConnection(false);
                main.post(() -> {
                    if (running(session)) showError();
                });
                // Retries recovery after a failure so missed events are still stored while the
                // stream is down; its own failure is ignored.
                if (prefs.contains("cursor")) {
                    try { fetchRecovery(session); } catch (Exception ignoredToo) {}
                }
                if (!running(session)) return;
                final long deadline = SystemClock.elapsedRealtime() + backoff;
                // Sleeps in 200 ms slices so a stop is noticed within about 200 ms instead of
                // after the full backoff.
                while (running(session) && SystemClock.elapsedRealtime() < deadline) {
                    try { Thread.sleep(200L); } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // Doubles up to a two-minute cap: 2, 4, 8, 16, 32, 64 seconds, then 120 seconds
                // for every later failure.
                backoff = Math.min(120_000L, backoff * 2L);
            }
        }
    }

    private HttpURLConnection open(String path, int readTimeoutMs)
        throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(BASE + path).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        // Paths starting with /stream ask for an event stream; everything else asks for JSON.
        connection.setRequestProperty(
            "Accept", path.startsWith("/stream") ? "text/event-stream" : "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Falls back to message_timestamp when published_at is missing or cannot be parsed as an
     * offset date-time. Values below 100,000,000,000 are taken as seconds and converted, so
     * 1,000,000,000 becomes 1,000,000,000,000 ms; larger values are taken as milliseconds already.
     * Returns 0 when neither field yields a time.
     */
    private static long publicationTime(JSONObject event) {
        if (event == null) return 0L;
        final String publishedAt = event.optString("published_at", "");
        if (!publishedAt.isEmpty()) {
            try {
                return OffsetDateTime.parse(publishedAt).toInstant().toEpochMilli();
            } catch (Exception ignored) {
            }
        }
        final long messageSeconds = event.optLong("message_timestamp", 0L);
        return messageSeconds > 0L && messageSeconds < 100_000_000_000L
            ? messageSeconds * 1_000L
            : messageSeconds;
    }

    /**
     * True when the event was published at most 30 minutes ago, allowing up to one minute in the
     * future; for example, an event published 31 minutes ago gives false.
     */
    private static boolean isFreshAlert(JSONObject event) {
        final long now = System.currentTimeMillis();
        final long published = publicationTime(event);
        return published > 0L
            && published <= now + 60_000L
            && now - published <= ALERT_WINDOW_MS;
    }

    private boolean predatesInstall(JSONObject event) {
        if (event == null) return false;
        final long published = publicationTime(event);
        // An event with no usable publication time counts as predating the install, so it is
        // skipped.
        return published <= 0L || published < installCutoffMs;
    }

    /**
     * Pages forward from the saved cursor, 100 events per request and at most 1,000 pages, storing
     * each event without per-event popups. At most the five most recent fresh alerts that
     * shouldNotifyRelay accepts are kept and announced together once paging ends.
     */
    private void fetchRecovery(int session) throws Exception {
        if (!running(session)) return;
        final ArrayDeque<JSONObject> fresh = new ArrayDeque<>();
        long cursor = prefs.getLong("cursor", 0L);
        if (cursor <= 0L) return;
        for (int pages = 0; pages < 1_000 && running(session); pages++) {
            HttpURLConnection connection =
                open("/events?after=" + cursor + "&limit=100", 10_000);
            liveConnection = connection;
            try {
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Recovery HTTP " + status);
                }
                updateConnection(true);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    final byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                        // Caps each page body at 1 MiB so a bad response cannot grow memory
                        // without limit.
                        if (bytes.size() > 1_048_576) {
                            throw new IllegalStateException("Recovery response too large");
                        }
                    }
                }
                final JSONObject response = new JSONObject(
                    bytes.toString(StandardCharsets.UTF_8.name()));
                final JSONArray events = response.getJSONArray("events");
                final long nextCursor = response.getLong("next_cursor");
                if (nextCursor < cursor) {
                    throw new IllegalStateException("Recovery cursor regressed");
                }
                for (int i = 0; i < events.length() && running(session); i++) {
                    final JSONObject event = events.getJSONObject(i);
                    // Persisting an event that was not added, whether it is at or below the
                    // cursor, a duplicate or from before the install, also keeps it from being
                    // announced.
                    if (!persist(
                        event, event.optLong("relay_sequence", 0L), session, false)) {
                        continue;
                    }
                    if (isFreshAlert(event)
                        && PribebexMessageService.shouldNotifyRelay(appContext, event)) {
                        fresh.addLast(event);
                        // Drops the oldest entry once more than five are held, so only the newest
                        // five alerts are announced.
                        if (fresh.size() > 5) fresh.removeFirst();
                    }
                }
                // Advances the stored cursor to the page's next_cursor even when none of its
                // events were added.
                if (running(session)) persist(null, nextCursor, session, false);
                // Paging ends on an empty page, an unchanged cursor or a short page; a page with
                // fewer than 100 events is taken as the last one.
                if (events.length() == 0 || nextCursor == cursor) break;
                cursor = nextCursor;
                if (events.length() < 100) break;
                // A full 1,000th page means events are still outstanding, so this throws to put
                // the loop into its error path instead of treating recovery as done.
                if (pages == 999) {
                    throw new IllegalStateException("Recovery pagination limit reached");
                }
            } finally {
                connection.disconnect();
                if (liveConnection == connection) liveConnection = null;
            }
        }
        if (!running(session) || fresh.isEmpty()) return;
        final ArrayList<JSONObject> alerts = new ArrayList<>(fresh);
        main.post(() -> {
            if (!running(session)) return;
            for (JSONObject alert : alerts) {
                // Freshness is checked again because time passes before this runs on the main
                // thread. The word filter decides only the sound; the notification is shown either
                // way.
                if (!isFreshAlert(alert)) continue;
                if (SourceWordFilters.allows(appContext, alert)) {
                    sounds.onNewMessage(alert);
                }
                PribebexMessageService.showRelayNotification(
                    appContext, alert, alert.optLong("relay_sequence", 0L));
            }
        });
    }

    /**
     * Starts just before the smallest positive relay_sequence in the cache and reads up to four
     * pages. Only the attachments of cached items with a matching relay_event_id are changed; the
     * cursor and the item list itself are left alone. Failed or oversized responses end the
     * refresh quietly.
     */
    private void refreshRecentMedia(int session) throws Exception {
        if (!running(session)) return;
        final long after;
        synchronized (storageLock) {
            final JSONArray current = new JSONArray(prefs.getString("items", "[]"));
            if (current.length() == 0) return;
            long minimum = Long.MAX_VALUE;
            for (int index = 0; index < current.length(); index++) {
                final JSONObject event = current.optJSONObject(index);
                if (event == null) continue;
                final long sequence = event.optLong("relay_sequence", 0L);
                if (sequence > 0L) minimum = Math.min(minimum, sequence);
            }
            if (minimum == Long.MAX_VALUE) return;
            // Re-reads events from the oldest cached one and replaces only changed attachments.
            after = Math.max(0L, minimum - 1L);
        }
        long cursor = after;
        for (int pages = 0; pages < 4 && running(session); pages++) {
            HttpURLConnection connection =
                open("/events?after=" + cursor + "&limit=100", 10_000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    final byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                        if (bytes.size() > 1_048_576) return;
                    }
                }
                final JSONObject response = new JSONObject(
                    bytes.toString(StandardCharsets.UTF_8.name()));
                final JSONArray events = response.getJSONArray("events");
                boolean changed = false;
                synchronized (storageLock) {
                    if (!running(session)) return;
                    // The cache is read again under the lock because persist may have changed it
                    // since the starting point was chosen.
                    final JSONArray current = new JSONArray(prefs.getString("items", "[]"));
                    for (int index = 0; index < events.length(); index++) {
                        final JSONObject fresh = events.optJSONObject(index);
                        if (fresh == null) continue;
                        final String id = fresh.optString("relay_event_id", "");
                        if (id.isEmpty()) continue;
                        for (int existingIndex = 0; existingIndex < current.length(); existingIndex++) {
                            final JSONObject stored = current.optJSONObject(existingIndex);
                            if (stored == null || !id.equals(stored.optString("relay_event_id", ""))) {
                                continue;
                            }
                            final JSONArray freshAttachments = fresh.optJSONArray("attachments");
                            final JSONArray storedAttachments = stored.optJSONArray("attachments");
                            // A missing attachments array compares as an empty one, so a missing
                            // array and an empty array do not count as a change.
                            final String freshJson = freshAttachments == null ? "[]"
                                : freshAttachments.toString();
                            final String storedJson = storedAttachments == null ? "[]"
                                : storedAttachments.toString();
                            if (!freshJson.equals(storedJson)) {
                                stored.put("attachments",
                                    freshAttachments == null ? new JSONArray() : freshAttachments);
                                changed = true;
                            }
                            break;
                        }
                    }
                    if (changed && !prefs.edit().putString("items", current.toString()).commit()) {
                        throw new IllegalStateException("Media refresh save failed");
                    }
                }
                if (changed) {
                    main.post(() -> {
                        if (running(session)) showCached();
                    });
                }
                // Stops when a page is empty, the cursor does not advance or fewer than 100 events
                // come back.
                final long responseCursor = response.optLong("next_cursor", cursor);
                if (events.length() == 0 || responseCursor <= cursor
                    || events.length() < 100) return;
                cursor = responseCursor;
            } finally {
                connection.disconnect();
            }
        }
    }

    private void readStream(int session) throws Exception {
        // Starts after whichever is further ahead, the saved cursor or the in-memory skip cursor,
        // so skipped pre-install events are not requested again.
        final long activeCursor = Math.max(prefs.getLong("cursor", 0L), ignoredCursor);
        final String path = activeCursor > 0L
            ? "/stream?after=" + activeCursor : "/stream";
        HttpURLConnection connection = open(path, 45_000);
        liveConnection = connection;
        try {
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("SSE HTTP " + status);
            }
            final String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                .startsWith("text/event-stream")) {
                throw new IllegalStateException("Unexpected SSE content type");
            }
            updateConnection(true);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Parses the event stream by hand: event, id and data fields collect until a blank
                // line dispatches them, then reset to the defaults. Data lines are joined with
                // newlines, and other lines, including colon comments, are ignored.
                String event = "message";
                String id = "";
                final StringBuilder data = new StringBuilder();
                String line;
                while (running(session) && (line = reader.readLine()) != null) {
                    if (line.length() > 1_048_576) {
                        throw new IllegalStateException("SSE line too large");
                    }
                    if (line.isEmpty()) {
                        if (data.length() > 0) {
                            final long sseId = parseId(id);
                            if ("message".equals(event)) {
                                final JSONObject msg = new JSONObject(data.toString());
                                final long serverSequence =
                                    msg.optLong("relay_sequence", 0L);
                                // The stored cursor is the larger of the stream id and the event's
                                // own relay_sequence; this is the only persist call that may sound
                                // or notify.
                                persist(msg, Math.max(sseId, serverSequence), session, true);
                            } else if ("cursor".equals(event)) {
                                // A cursor event takes its position from the stream id, otherwise
                                // from next_cursor in its data, otherwise from cursor, otherwise
                                // 0, which persist then rejects.
                                final long cursor = sseId != 0L ? sseId :
                                    new JSONObject(data.toString())
                                        .optLong("next_cursor",
                                            new JSONObject(data.toString())
                                                .optLong("cursor", 0L));
                                persist(null, cursor, session, false);
                            }
                        }
                        event = "message";
                        id = "";
                        data.setLength(0);
                    } else if (line.startsWith("event:")) {
                        event = line.substring(6).trim();
                    } else if (line.startsWith("id:")) {
                        id = line.substring(3).trim();
                    } else if (line.startsWith("data:")) {
                        if (data.length() > 0) data.append('\n');
                        data.append(line.substring(5).trim());
                        if (data.length() > 1_048_576) {
                            throw new IllegalStateException("SSE data too large");
                        }
                    }
                }
            }
        } finally {
            synchronized (storageLock) {
                final long stored = prefs.getLong("cursor", 0L);
                // Saves any skip cursor that persist had not yet written, so pre-install events
                // skipped in this stream are not fetched again after a restart.
                if (ignoredCursor > stored) {
                    prefs.edit().putLong("cursor", ignoredCursor).commit();
                }
            }
            connection.disconnect();
            if (liveConnection == connection) liveConnection = null;
        }
    }

    /**
     * Non-numeric ids give 0 and negative ids are clamped to 0, so the relay_sequence or the saved
     * cursor takes precedence.
     */
    private long parseId(String raw) {
        try { return Math.max(0L, Long.parseLong(raw)); }
        catch (Exception ignored) { return 0L; }
    }

    /**
     * Rejects any cursor at or below the accepted position, which makes replays from recovery, the
     * stream and retries harmless. A null message only advances the cursor. An event with an empty
     * or already-known relay_event_id is not added, but its cursor is still saved. Returns whether
     * a new item was added.
     */
    private boolean persist(JSONObject msg, long cursor,
                            int session, boolean popup)
        throws Exception {
        synchronized (storageLock) {
            if (!running(session)) return false;
            final long persistedCursor = prefs.getLong("cursor", 0L);
            final long acceptedCursor = Math.max(persistedCursor, ignoredCursor);
            if (cursor <= acceptedCursor) return false;
            if (msg != null && predatesInstall(msg)) {
                ignoredCursor = cursor;
                ignoredSinceSave++;
                // Writing the skip cursor only on every 50th skip limits disk commits during long
                // runs of pre-install events.
                if (ignoredSinceSave >= 50) {
                    if (!prefs.edit().putLong("cursor", cursor).commit()) {
                        throw new IllegalStateException("Cursor save failed");
                    }
                    ignoredSinceSave = 0;
                }
                return false;
            }
            final JSONArray current = new JSONArray(prefs.getString("items", "[]"));
            boolean added = false;
            if (msg != null) {
                final String id = msg.optString("relay_event_id", "");
                final HashSet<String> known = new HashSet<>();
                for (int i = 0; i < current.length(); i++) {
                    known.add(current.getJSONObject(i).optString("relay_event_id", ""));
                }
                if (!id.isEmpty() && known.add(id)) {
                    current.put(msg);
                    added = true;
                }
            }
            final JSONArray bounded = new JSONArray();
            // Keeps only the newest 150 items; for example, 151 items drop the first one.
            final int start = Math.max(0, current.length() - 150);
            for (int i = start; i < current.length(); i++) {
                bounded.put(current.getJSONObject(i));
            }
            if (!running(session)) return false;
            // Items and cursor are committed in one edit so the cache and the position stored
            // after a restart cannot disagree.
            if (!prefs.edit()
                .putString("items", bounded.toString())
                .putLong("cursor", cursor)
                .commit()) {
                throw new IllegalStateException("Local save failed");
            }
            // Both flags need a cursor that existed before this event, so the first event on a
            // fresh install is stored silently. Only stream events pass popup as true.
            final boolean playSound = popup && added && acceptedCursor > 0L
                && isFreshAlert(msg);
            final boolean showNotification = popup && added
                && acceptedCursor > 0L && isFreshAlert(msg);
            if (added) {
                main.post(() -> {
                    if (!running(session)) return;
                    showCached();
                    // Rechecked on the main thread because the event may have aged past the window
                    // before this task runs.
                    if (playSound && isFreshAlert(msg)
                        && SourceWordFilters.allows(appContext, msg)) {
                        sounds.onNewMessage(msg);
                    }
                    if (showNotification && isFreshAlert(msg)) {
                        PribebexMessageService.showRelayNotification(appContext, msg, cursor);
                    }
                });
            }
            return added;
        }
    }

    private void updateConnection(boolean value) {
        // The field is set at once for attach to read; the view is updated on the main thread,
        // whichever view is attached then.
        connected = value;
        main.post(() -> {
            final NewsFeedController view = target;
            if (view != null) view.setServerConnected(value);
        });
    }

    private void showError() {
        final NewsFeedController view = target;
        if (view == null) return;
        // The status is shown only when nothing is cached, so a failed connection does not replace
        // messages already on screen.
        if (prefs.getString("items", "[]").equals("[]")) {
            view.showStatus("Немає з’єднання із сервером. Повторна спроба підключення…");
        }
    }

    private void showCached() {
        final NewsFeedController view = target;
        if (view == null) return;
        try {
            view.render(new JSONArray(prefs.getString("items", "[]")));
        } catch (Exception e) {
            view.showStatus("Не вдалося відкрити збережені повідомлення.");
        }
    }
}
