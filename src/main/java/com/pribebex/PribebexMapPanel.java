package com.pribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The threat map: events of the map server's snapshot as markers over a MapLibre map, refreshed on
 * a timer while started, with a style menu, GEO labels, the monitoring centre, a marker card and
 * the radius monitor dialog.
 */
final class PribebexMapPanel {
    private static final String PREFS = "pribebex_map_panel";
    private static final String MARKERS = "pribebex-map-markers";
    private static final String HOME = "pribebex-map-home";
    private static final String STYLE_URI = "https://map-server.example:8443/pribebex-map/styles/";
    private static final String[] STYLES = {"standard", "satellite", "dark", "light", "summer", "terrain", "fiord",
            "winter", "bright", "cycling", "hiking", "mt_dark", "positron", "street"};
    private static final String[] STYLE_NAMES = {"Стандартна", "Супутник", "Темна", "Світла", "Літня", "Рельєф", "Фіорд",
            "Зимова", "Яскрава", "Велосипедна", "Туристична", "Темна MT", "Позитрон", "Вулиці"};
    private static final String[] ICONS = {"iv_map_drone", "iv_map_shahed_group", "iv_map_missile_group",
            "iv_map_plane", "iv_map_fpv_group", "iv_map_house"};
    private static final double DEFAULT_LAT = 47.400078, DEFAULT_LON = 33.743888, HOME_ZOOM = 8.5;
    private static final long REFRESH_MS = 15000;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final SharedPreferences monitor;
    private final FrameLayout root;
    private final MapView mapView;
    private final LinearLayout buttons;
    private final ImageView close;
    private final LinearLayout card;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MapLibreMap map;
    private PribebexGeoOverlay overlay;
    private Consumer<Boolean> markerMenuListener;
    private boolean started;
    private JSONArray events = new JSONArray();
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refreshEvents();
            main.postDelayed(this, REFRESH_MS);
        }
    };

    PribebexMapPanel(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        monitor = activity.getSharedPreferences(PribebexMapMonitorService.PREF, Context.MODE_PRIVATE);
        MapLibre.getInstance(activity);
        root = new FrameLayout(activity);
        mapView = new MapView(activity);
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buttons = new LinearLayout(activity);
        buttons.addView(fab(R.drawable.iv_map_refresh, "Оновити", v -> refreshEvents()));
        buttons.addView(fab(R.drawable.iv_map_settings, "Стиль карти", v -> openSettings()));
        buttons.addView(fab(R.drawable.iv_map_house, "Центр моніторингу", v -> goHome()));
        root.addView(buttons);
        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0172738);
        background.setCornerRadius(dp(14));
        card.setBackground(background);
        card.setVisibility(View.GONE);
        root.addView(card);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || card.getVisibility() != View.VISIBLE) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) closeCard();
            return true;
        });
        close = fab(R.drawable.iv_map_close, "Закрити", v -> closeCard());
        close.setVisibility(View.GONE);
        root.addView(close, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.TOP | Gravity.END));
        updateOrientation();
        mapView.getMapAsync(ready -> {
            map = ready;
            overlay = new PribebexGeoOverlay(activity, ready, prefs);
            ready.addOnCameraIdleListener(() -> overlay.refresh());
            ready.addOnMapClickListener(point -> {
                List<Feature> hit = ready.queryRenderedFeatures(ready.getProjection().toScreenLocation(point), MARKERS);
                if (hit.isEmpty()) return false;
                showCard(hit.get(0));
                return true;
            });
            goHome();
            loadStyle();
        });
    }

    View getView() { return root; }

    void setMarkerMenuModeListener(Consumer<Boolean> listener) { markerMenuListener = listener; }

    void start() {
        if (started) return;
        started = true;
        mapView.onStart();
        main.post(tick);
    }

    void stop() {
        if (!started) return;
        started = false;
        main.removeCallbacks(tick);
        mapView.onStop();
        closeCard();
    }

    void goHome() {
        if (map != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(center(), HOME_ZOOM));
    }

    /**
     * Portrait stacks the buttons at the lower right and the card along the bottom; landscape
     * lines them up and puts the card on the left, clear of the screen's own button column.
     */
    void updateOrientation() {
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        buttons.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        FrameLayout.LayoutParams buttonsLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        buttonsLp.setMargins(dp(8), dp(8), dp(8), dp(12));
        buttons.setLayoutParams(buttonsLp);
        int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.45f);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(landscape ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                landscape ? Gravity.TOP | Gravity.START : Gravity.BOTTOM);
        cardLp.setMargins(dp(landscape ? 64 : 8), dp(8), dp(8), dp(8));
        card.setLayoutParams(cardLp);
    }

    private LatLng center() {
        if (!monitor.contains("lat") || !monitor.contains("lon")) return new LatLng(DEFAULT_LAT, DEFAULT_LON);
        return new LatLng(Double.longBitsToDouble(monitor.getLong("lat", 0L)), Double.longBitsToDouble(monitor.getLong("lon", 0L)));
    }

    private void loadStyle() {
        if (map == null) return;
        String key = prefs.getString("style", "standard");
        map.setStyle(new Style.Builder().fromUri(STYLE_URI + key + ".json"), style -> {
            for (String icon : ICONS) {
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                        activity.getResources().getIdentifier(icon, "drawable", activity.getPackageName()));
                if (bitmap != null) style.addImage(icon, Bitmap.createScaledBitmap(bitmap, dp(34), dp(34), true));
            }
            overlay.install(style, key, prefs.getBoolean("geo_labels", true));
            for (String id : new String[]{HOME, MARKERS}) {
                style.addSource(new GeoJsonSource(id, FeatureCollection.fromFeatures(new ArrayList<>())));
                SymbolLayer layer = new SymbolLayer(id, id);
                layer.setProperties(PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true));
                style.addLayer(layer);
            }
            showMarkers();
        });
    }

    private void refreshEvents() {
        worker.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(PribebexMapMonitorService.URL).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    if (conn.getResponseCode() != 200) throw new IllegalStateException("HTTP " + conn.getResponseCode());
                    try (InputStream in = conn.getInputStream()) {
                        byte[] chunk = new byte[8192];
                        for (int read; (read = in.read(chunk)) != -1; ) body.write(chunk, 0, read);
                    }
                } finally {
                    conn.disconnect();
                }
                JSONArray fresh = new JSONObject(body.toString("UTF-8")).optJSONArray("events");
                main.post(() -> {
                    events = fresh == null ? new JSONArray() : fresh;
                    showMarkers();
                });
            } catch (Exception error) {
                main.post(() -> Toast.makeText(activity, UiStatusText.display(error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void showMarkers() {
        Style style = map == null ? null : map.getStyle();
        if (style == null) return;
        List<Feature> markers = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            double lat = event.optDouble("lat", Double.NaN), lon = event.optDouble("lon", Double.NaN);
            if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) continue;
            Feature feature = Feature.fromGeometry(Point.fromLngLat(lon, lat));
            String type = event.optString("threatType", "unknown");
            feature.addStringProperty("icon", icon(type));
            feature.addStringProperty("threatType", type);
            feature.addStringProperty("source", event.optString("source", ""));
            feature.addStringProperty("firstSeenAt", event.optString("firstSeenAt", ""));
            markers.add(feature);
        }
        ((GeoJsonSource) style.getSourceAs(MARKERS)).setGeoJson(FeatureCollection.fromFeatures(markers));
        LatLng home = center();
        Feature house = Feature.fromGeometry(Point.fromLngLat(home.getLongitude(), home.getLatitude()));
        house.addStringProperty("icon", "iv_map_house");
        ((GeoJsonSource) style.getSourceAs(HOME)).setGeoJson(FeatureCollection.fromFeatures(new Feature[]{house}));
        mapView.invalidate();
    }

    private static String icon(String threatType) {
        String type = threatType.toLowerCase(Locale.ROOT);
        if (type.contains("shahed") || type.contains("geran")) return "iv_map_shahed_group";
        if (type.contains("missile") || type.contains("rocket")) return "iv_map_missile_group";
        if (type.contains("plane") || type.contains("avia") || type.contains("aircraft")) return "iv_map_plane";
        if (type.contains("fpv")) return "iv_map_fpv_group";
        return "iv_map_drone";
    }

    private String targetName(String threatType) {
        String type = threatType.toLowerCase(Locale.ROOT);
        if (type.contains("lancet")) return activity.getString(R.string.iv_map_kontur_lancet);
        if (type.contains("jet")) return activity.getString(R.string.iv_map_kontur_jet_uav);
        if (type.contains("uav") || type.contains("drone") || type.contains("shahed")) return activity.getString(R.string.iv_map_kontur_uav);
        return threatType;
    }

    private void showCard(Feature marker) {
        Point point = (Point) marker.geometry();
        LatLng home = center();
        double distance = PribebexGeoRadiusMatcher.distance(home.getLatitude(), home.getLongitude(), point.latitude(), point.longitude());
        card.removeAllViews();
        cardRow(R.string.iv_map_kontur_target_name, targetName(marker.getStringProperty("threatType")) + " · " + marker.getStringProperty("source"));
        cardRow(R.string.iv_map_kontur_target_coordinates, String.format(Locale.US, "%.5f, %.5f", point.latitude(), point.longitude()));
        cardRow(R.string.iv_map_kontur_reported, reported(marker.getStringProperty("firstSeenAt")));
        TextView nearest = cardRow(R.string.iv_map_kontur_nearest_settlement, "…");
        TextView code = cardRow(R.string.iv_map_kontur_katottg, "…");
        cardRow(R.string.iv_map_kontur_distance, activity.getString(R.string.iv_map_kontur_distance_value, distance));
        cardRow(R.string.iv_map_kontur_geo_heading, heading(home.getLatitude(), home.getLongitude(), point.latitude(), point.longitude()));
        worker.execute(() -> {
            PribebexGeoCatalog.Place best = null;
            try {
                double bestKm = Double.MAX_VALUE;
                for (PribebexGeoCatalog.Place place : PribebexGeoCatalog.load(activity)) {
                    double km = PribebexGeoRadiusMatcher.distance(point.latitude(), point.longitude(), place.lat, place.lon);
                    if (km < bestKm) { bestKm = km; best = place; }
                }
            } catch (Exception ignored) {
            }
            PribebexGeoCatalog.Place found = best;
            main.post(() -> {
                nearest.setText(found == null ? "—" : found.display());
                code.setText(found == null ? "—" : found.code);
            });
        });
        card.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);
        buttons.setVisibility(View.GONE);
        if (markerMenuListener != null) markerMenuListener.accept(true);
        root.requestFocus();
    }

    private void closeCard() {
        if (card.getVisibility() != View.VISIBLE) return;
        card.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        buttons.setVisibility(View.VISIBLE);
        if (markerMenuListener != null) markerMenuListener.accept(false);
    }

    private TextView cardRow(int label, String value) {
        TextView name = new TextView(activity);
        name.setText(label);
        name.setTextSize(12);
        name.setTextColor(Color.rgb(148, 163, 184));
        card.addView(name);
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(15);
        text.setTextColor(Color.rgb(241, 245, 249));
        text.setPadding(0, 0, 0, dp(6));
        card.addView(text);
        return text;
    }

    private static String reported(String firstSeenAt) {
        try {
            return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.parse(firstSeenAt));
        } catch (Exception error) {
            return firstSeenAt == null || firstSeenAt.isEmpty() ? "—" : firstSeenAt;
        }
    }

    /** Initial bearing from the centre to the point, in degrees and as one of eight directions. */
    private static String heading(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double bearing = (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
                Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl))) + 360) % 360;
        String[] names = {"Пн", "ПнСх", "Сх", "ПдСх", "Пд", "ПдЗх", "Зх", "ПнЗх"};
        return String.format(Locale.US, "%.0f° %s", bearing, names[(int) Math.round(bearing / 45) % 8]);
    }

    private void openSettings() {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(8), dp(16), dp(8));
        CheckBox labels = new CheckBox(activity);
        labels.setText("Підписи населених пунктів (GEO)");
        labels.setChecked(prefs.getBoolean("geo_labels", true));
        list.addView(labels);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Стиль карти").setView(scroll).create();
        labels.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("geo_labels", checked).apply();
            loadStyle();
        });
        String current = prefs.getString("style", "standard");
        for (int i = 0; i < STYLES.length; i++) {
            String key = STYLES[i];
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            ImageView preview = new ImageView(activity);
            preview.setImageResource(activity.getResources().getIdentifier("iv_map_style_" + key, "drawable", activity.getPackageName()));
            row.addView(preview, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView name = new TextView(activity);
            name.setText(STYLE_NAMES[i] + (key.equals(current) ? "  ✓" : ""));
            name.setTextSize(16);
            name.setPadding(dp(12), 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(v -> {
                prefs.edit().putString("style", key).apply();
                dialog.dismiss();
                loadStyle();
            });
            list.addView(row);
        }
        dialog.show();
    }

    /**
     * Chooses the monitored settlement, radius and zone sound, stores them in the monitor's
     * preferences and starts the map monitor; the neutral button stops it.
     */
    void openRadiusMonitor() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        TextView chosen = new TextView(activity);
        chosen.setTextSize(15);
        chosen.setText(monitor.getString("name", "").isEmpty() ? "Населений пункт не вибрано" : monitor.getString("name", ""));
        form.addView(chosen);
        EditText search = new EditText(activity);
        search.setHint("Пошук населеного пункту");
        search.setSingleLine(true);
        form.addView(search);
        LinearLayout results = new LinearLayout(activity);
        results.setOrientation(LinearLayout.VERTICAL);
        form.addView(results);
        EditText radius = new EditText(activity);
        radius.setHint("Радіус, км (1–200)");
        radius.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (monitor.contains("radius")) radius.setText(String.valueOf(monitor.getInt("radius", 50)));
        form.addView(radius);
        List<String> soundNames = new ArrayList<>();
        for (int kind = 10; kind <= 23; kind++) soundNames.add("Сигнал " + (kind - 9));
        Spinner sound = new Spinner(activity);
        sound.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, soundNames));
        sound.setSelection(Math.max(0, Math.min(13, monitor.getInt("sound_kind", 10) - 10)));
        form.addView(sound);
        Button preview = new Button(activity);
        preview.setAllCaps(false);
        preview.setText("Прослухати сигнал");
        preview.setOnClickListener(v -> PribebexMapMonitorService.togglePreviewSound(activity, 10 + sound.getSelectedItemPosition(), null));
        form.addView(preview);
        CheckBox soundOn = check(form, "Звук при вході в зону", "sound_enabled");
        CheckBox foreground = check(form, "Звук, коли додаток відкрито", "sound_foreground");
        CheckBox background = check(form, "Звук у фоні", "sound_background");
        PribebexGeoCatalog.Place[] picked = {null};
        List<PribebexGeoCatalog.Place> places = new ArrayList<>();
        worker.execute(() -> {
            try {
                List<PribebexGeoCatalog.Place> loaded = PribebexGeoCatalog.load(activity);
                main.post(() -> places.addAll(loaded));
            } catch (Exception error) {
                main.post(() -> chosen.setText(UiStatusText.display(error)));
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                results.removeAllViews();
                for (PribebexGeoCatalog.Place place : PribebexGeoCatalog.find(places, s.toString(), 8)) {
                    TextView row = new TextView(activity);
                    row.setText(place.display());
                    row.setPadding(0, dp(8), 0, dp(8));
                    row.setOnClickListener(v -> {
                        picked[0] = place;
                        chosen.setText(place.display());
                        results.removeAllViews();
                    });
                    results.addView(row);
                }
            }
        });
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Радіус моніторингу")
                .setView(scroll)
                .setPositiveButton("Зберегти", null)
                .setNegativeButton("Скасувати", null)
                .setNeutralButton("Зупинити", (d, which) -> {
                    monitor.edit().putBoolean("enabled", false).commit();
                    activity.startService(new Intent(activity, PribebexMapMonitorService.class).setAction(PribebexMapMonitorService.ACTION_STOP));
                })
                .create();
        dialog.setOnDismissListener(d -> PribebexMapMonitorService.stopPreviewSound());
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            PribebexGeoCatalog.Place place = picked[0];
            if (place == null && monitor.getString("settlement_code", "").isEmpty()) {
                Toast.makeText(activity, "Виберіть населений пункт", Toast.LENGTH_LONG).show();
                return;
            }
            int km;
            try {
                km = Integer.parseInt(radius.getText().toString().trim());
            } catch (NumberFormatException error) {
                km = 0;
            }
            if (km < 1 || km > 200) {
                Toast.makeText(activity, "Радіус має бути від 1 до 200 км", Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences.Editor edit = monitor.edit();
            if (place != null) {
                edit.putString("settlement_code", place.code).putString("name", place.name)
                        .putLong("lat", Double.doubleToLongBits(place.lat)).putLong("lon", Double.doubleToLongBits(place.lon));
            }
            edit.putInt("radius", km).putInt("sound_kind", 10 + sound.getSelectedItemPosition())
                    .putBoolean("sound_enabled", soundOn.isChecked()).putBoolean("sound_foreground", foreground.isChecked())
                    .putBoolean("sound_background", background.isChecked()).putBoolean("enabled", true).commit();
            activity.startForegroundService(new Intent(activity, PribebexMapMonitorService.class));
            showMarkers();
            goHome();
            dialog.dismiss();
        });
    }

    private CheckBox check(LinearLayout form, String text, String key) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setChecked(monitor.getBoolean(key, true));
        form.addView(box);
        return box;
    }

    private ImageView fab(int icon, String description, View.OnClickListener click) {
        ImageView view = new ImageView(activity);
        view.setImageResource(icon);
        view.setContentDescription(description);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        view.setOnClickListener(click);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(52)));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
