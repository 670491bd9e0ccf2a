/*
 * Stand-in for the outside servers the client calls, which cannot be reached here: relay A
 * (events, event stream, verified sources), the media files server, the map server (snapshot and
 * snapshot stream), the forecast server and the update server. One HTTPS server on
 * 127.0.0.1:8443 serves them all; stubs/hosts maps their names to this machine and the build's
 * trust store holds its certificate. It serves only what is given to it through its own calls.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PribebexStubServer {
    private static final String[] MODELS = {"gfs", "icon", "aifs"};
    private final HttpsServer server;
    private final List<JSONObject> relayEvents = new ArrayList<>();
    private final Map<Long, Object[]> media = new HashMap<>();
    private final Map<String, JSONObject> mapEvents = new LinkedHashMap<>();
    private JSONObject update;
    private byte[] updateFile;
    private long sequence;
    private long mapVersion;
    private volatile boolean open = true;

    private PribebexStubServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("pribebex.stub.keystore", "target/stub-tls/stub.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "pribebex-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static PribebexStubServer start() throws Exception { return new PribebexStubServer(8443); }

    public void stop() {
        open = false;
        synchronized (this) { notifyAll(); }
        server.stop(0);
    }

    /** Publishes a relay event: numbers it and stamps published_at now. Returns the stored copy. */
    public synchronized JSONObject publish(JSONObject event) throws Exception {
        JSONObject stored = new JSONObject(event.toString());
        sequence++;
        stored.put("relay_sequence", sequence).put("relay_event_id", "relay-a-" + sequence)
                .put("published_at", Instant.now().toString());
        relayEvents.add(stored);
        notifyAll();
        return stored;
    }

    public synchronized void putMedia(long id, String contentType, byte[] bytes) { media.put(id, new Object[]{contentType, bytes}); }

    /** Sets a map event under source and eventId, stamping firstSeenAt when it is new. */
    public synchronized void putMapEvent(JSONObject event) throws Exception {
        String key = event.optString("source") + ":" + event.optString("eventId");
        JSONObject stored = new JSONObject(event.toString());
        JSONObject old = mapEvents.get(key);
        stored.put("firstSeenAt", old != null ? old.getString("firstSeenAt") : Instant.now().toString());
        mapEvents.put(key, stored);
        mapVersion++;
        notifyAll();
    }

    /** Offers a package: the manifest's size and SHA-256 are computed from these bytes. */
    public synchronized void publishUpdate(long versionCode, String versionName, byte[] apk) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format(Locale.US, "%02x", b));
        update = new JSONObject().put("version_code", versionCode).put("version_name", versionName).put("size", apk.length)
                .put("sha256", hex.toString()).put("download_path", "/pribebex-update/files/pribebex-" + versionCode + ".apk");
        updateFile = apk.clone();
    }

    /** Serves other bytes for the offered package, leaving its manifest as it was. */
    public synchronized void replaceUpdateFile(byte[] bytes) { updateFile = bytes.clone(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if (host.equals("relay-server.example") && path.equals("/relay-a/public/events")) {
                relayPage(exchange, Long.parseLong(query.getOrDefault("after", "0")), Integer.parseInt(query.getOrDefault("limit", "100")));
            } else if (host.equals("relay-server.example") && path.equals("/relay-a/public/stream")) {
                relayStream(exchange, Long.parseLong(query.getOrDefault("after", "0")));
            } else if (host.equals("relay.example") && path.equals("/relay-a/public/sources/verified")) {
                json(exchange, 200, verifiedSources());
            } else if (host.equals("media.example") && path.matches("/media/files/\\d{1,18}")) {
                Object[] file;
                synchronized (this) { file = media.get(Long.parseLong(path.substring(13))); }
                if (file == null) json(exchange, 404, new JSONObject().put("error", "not found"));
                else send(exchange, 200, (String) file[0], (byte[]) file[1]);
            } else if (host.equals("map-server.example") && path.equals("/pribebex-map/api/map/snapshot")) {
                json(exchange, 200, mapSnapshot());
            } else if (host.equals("map-server.example") && path.equals("/pribebex-map/api/map/events")) {
                mapStream(exchange);
            } else if (host.equals("forecast.example") && path.equals("/weather/forecast")) {
                forecast(exchange, query);
            } else if (host.equals("update.example") && path.equals("/pribebex-update/latest")) {
                JSONObject latest;
                synchronized (this) { latest = update; }
                if (latest == null) json(exchange, 404, new JSONObject().put("error", "no package"));
                else json(exchange, 200, latest);
            } else if (host.equals("update.example") && path.startsWith("/pribebex-update/files/")) {
                byte[] file;
                synchronized (this) { file = update != null && path.equals(update.getString("download_path")) ? updateFile : null; }
                if (file == null) json(exchange, 404, new JSONObject().put("error", "not found"));
                else send(exchange, 200, "application/vnd.android.package-archive", file);
            } else {
                json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (NumberFormatException error) {
            sendQuietly(exchange, 400, error.toString());
        } catch (Exception error) {
            sendQuietly(exchange, 500, error.toString());
        } finally {
            exchange.close();
        }
    }

    private void relayPage(HttpExchange exchange, long after, int limit) throws Exception {
        JSONArray page = new JSONArray();
        long next = after;
        synchronized (this) {
            for (JSONObject event : relayEvents) {
                if (event.getLong("relay_sequence") <= after || page.length() >= Math.max(1, Math.min(limit, 500))) continue;
                page.put(event);
                next = event.getLong("relay_sequence");
            }
        }
        json(exchange, 200, new JSONObject().put("events", page).put("next_cursor", next));
    }

    /** Sends the events after the cursor, then each new one as it is published, until the client leaves. */
    private void relayStream(HttpExchange exchange, long after) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long cursor = after;
        while (open) {
            List<JSONObject> fresh = new ArrayList<>();
            synchronized (this) {
                for (JSONObject event : relayEvents) if (event.getLong("relay_sequence") > cursor) fresh.add(event);
                if (fresh.isEmpty()) wait(10_000);
            }
            StringBuilder chunk = new StringBuilder(fresh.isEmpty() ? ":\n\n" : "");
            for (JSONObject event : fresh) {
                cursor = event.getLong("relay_sequence");
                chunk.append("id: ").append(cursor).append("\ndata: ").append(event).append("\n\n");
            }
            out.write(chunk.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private synchronized JSONObject verifiedSources() throws Exception {
        Map<String, JSONObject> sources = new LinkedHashMap<>();
        for (JSONObject event : relayEvents) {
            String id = event.optString("source_id", "");
            if (id.isEmpty()) continue;
            sources.put(id, new JSONObject().put("source_id", id)
                    .put("display_title", event.optString("display_title", event.optString("source_name", id)))
                    .put("platform", event.optString("platform", "")));
        }
        return new JSONObject().put("sources", new JSONArray(sources.values()));
    }

    private synchronized JSONObject mapSnapshot() throws Exception {
        return new JSONObject().put("events", new JSONArray(mapEvents.values()));
    }

    /** A snapshot on connect and after every change. */
    private void mapStream(HttpExchange exchange) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long sent = -1;
        while (open) {
            JSONObject snapshot = null;
            synchronized (this) {
                if (sent == mapVersion) wait(10_000);
                if (sent != mapVersion) {
                    sent = mapVersion;
                    snapshot = mapSnapshot();
                }
            }
            String chunk = snapshot == null ? ":\n\n" : "event: snapshot\ndata: " + snapshot + "\n\n";
            out.write(chunk.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Hourly values from the current Kyiv hour on, computed from the place, the model and the hour. */
    private void forecast(HttpExchange exchange, Map<String, String> query) throws Exception {
        double lat = Double.parseDouble(query.getOrDefault("latitude", "x"));
        double lon = Double.parseDouble(query.getOrDefault("longitude", "x"));
        int model = List.of(MODELS).indexOf(query.getOrDefault("model", ""));
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180 || model < 0) {
            json(exchange, 400, new JSONObject().put("error", "bad latitude, longitude or model"));
            return;
        }
        String[] fields = {"temperature_2m", "relative_humidity_2m", "dew_point_2m", "apparent_temperature", "precipitation",
                "rain", "showers", "snowfall", "weather_code", "pressure_msl", "surface_pressure", "cloud_cover", "wind_speed_10m",
                "wind_speed_80m", "wind_direction_10m", "wind_direction_80m", "sunshine_duration", "is_day",
                "wet_bulb_temperature_2m", "surface_temperature", "snowfall_water_equivalent"};
        String[] units = {"°C", "%", "°C", "°C", "mm", "mm", "mm", "cm", "wmo code", "hPa", "hPa", "%", "km/h", "km/h", "°", "°",
                "s", "", "°C", "°C", "mm"};
        int[] codes = {0, 1, 2, 3, 45, 61, 80, 95};
        JSONObject hourly = new JSONObject();
        JSONObject hourlyUnits = new JSONObject();
        JSONArray time = new JSONArray();
        Map<String, JSONArray> columns = new LinkedHashMap<>();
        for (int f = 0; f < fields.length; f++) {
            columns.put(fields[f], new JSONArray());
            hourlyUnits.put(fields[f], units[f]);
        }
        LocalDateTime hour = LocalDateTime.now(ZoneId.of("Europe/Kyiv")).truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 48; i++, hour = hour.plusHours(1)) {
            int h = hour.getHour();
            boolean day = h >= 7 && h < 17;
            double temperature = round(14 - (lat - 45) * 0.9 + 7 * Math.sin((h - 9) * Math.PI / 12) + model * 0.6);
            double humidity = Math.round(60 - 20 * Math.sin((h - 9) * Math.PI / 12) + Math.abs(lon) % 10);
            int code = codes[(int) Math.abs((Math.floor(lat * 10) + Math.floor(lon * 10) + i / 6 + model) % codes.length)];
            double rain = code >= 61 ? round(0.4 + (i % 5) * 0.3) : 0;
            double wind = round(8 + 6 * Math.abs(Math.sin((h + lon) / 5.0)) + model);
            double pressure = round(1016 - (lat - 47) * 2 + Math.cos(i / 8.0) * 3);
            Object[] values = {temperature, humidity, round(temperature - (100 - humidity) / 5), round(temperature - wind / 10),
                    rain, rain, 0, 0, code, pressure, round(pressure - 8), (code >= 3 ? 90 : code * 30), wind, round(wind * 1.4),
                    Math.round((lon * 10 + h * 15) % 360), Math.round((lon * 10 + h * 15 + 20) % 360), day ? 3600 : 0, day ? 1 : 0,
                    round(temperature - 2), round(temperature + (day ? 3 : -2)), 0};
            time.put(hour.toString());
            for (int f = 0; f < fields.length; f++) columns.get(fields[f]).put(values[f]);
        }
        hourly.put("time", time);
        for (Map.Entry<String, JSONArray> column : columns.entrySet()) hourly.put(column.getKey(), column.getValue());
        json(exchange, 200, new JSONObject().put("latitude", lat).put("longitude", lon).put("model", MODELS[model])
                .put("hourly_units", hourlyUnits).put("hourly", hourly));
    }

    private static double round(double value) { return Math.round(value * 10) / 10.0; }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq), java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static void sendQuietly(HttpExchange exchange, int status, String message) {
        try { send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
    }
}
