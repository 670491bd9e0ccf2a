/*
 * Draws place-name labels from a local catalog onto a MapLibre map in six label groups, each with
 * per-style appearance and zoom thresholds read from SharedPreferences. When enabled, install()
 * hides the base style's settlement symbol layers and adds one GeoJSON source plus six symbol
 * layers filtered by group. updateAppearance() pushes text and halo settings onto those layers,
 * and refresh() recomputes per-group visibility with hysteresis, then builds features on a single
 * background thread and applies them on the UI thread. A shared generation counter drops late
 * results, and groups with a non-default font or bold/italic are drawn as bitmaps registered as
 * style images.
 */
package com.pribebex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

final class PribebexGeoOverlay {
    private static final String SOURCE = "pribebex-geo-labels";

    /**
     * Default text size per group, indexed by group - 1, so group 1 gets 13 and group 6 gets 20.
     */
    private static final int[] SIZES = {13, 16, 18, 18, 18, 20};

    /**
     * Default appear and disappear zoom per group, indexed by group - 1: group 1 needs zoom 9.0
     * while group 6 already shows at 5.0.
     */
    private static final float[] MIN_ZOOM = {9.0f, 8.3f, 7.5f, 6.0f, 5.5f, 5.0f};

    private final Activity activity;
    private final MapLibreMap map;
    private final SharedPreferences prefs;
    /**
     * One thread, so catalog loading and feature building never overlap and queued refreshes run
     * in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by install() and by every refresh(); a UI callback applies its features only if its
     * captured serial still equals the current value, so results from older refreshes are dropped.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Loaded lazily on the worker thread by the first refresh and reused afterwards.
     */
    private volatile List<PribebexGeoCatalog.Place> places;
    private String activeStyle = "";
    private boolean enabled;
    /**
     * Current visibility of each group, kept between refreshes so a group inside its
     * appear/disappear band keeps its previous state.
     */
    private final boolean[] groupVisible = new boolean[6];
    /**
     * NaN means no refresh has run since install(), so visibility is then decided by the appear
     * threshold alone.
     */
    private double lastZoom = Double.NaN;
    /**
     * Image ids already added to the current style; install() clears it because a freshly loaded
     * style holds none of them.
     */
    private final Set<String> imageIds = new HashSet<>();
    /**
     * Typefaces keyed by asset file name, so each font file is loaded once.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Both migrations run before any other use, so later reads find the zoom and size keys for the
     * twelve listed styles.
     */
    PribebexGeoOverlay(Activity activity, MapLibreMap map, SharedPreferences prefs) {
        this.activity = activity;
        this.map = map;
        this.prefs = prefs;

        migrateGeoLabelDefaults();
        migrateGeoZoomV3();
    }

    /**
     * Runs once per flag: writes appear and disappear both equal to MIN_ZOOM and size equal to
     * SIZES for every style and group, replacing any stored values. apply() updates the in-memory
     * preferences at once and saves to disk asynchronously.
     */
    private void migrateGeoLabelDefaults() {
        if (prefs.getBoolean("pribebex_geo_labels_defaults_v2", false)) return;
        final String[] styles = {
                "standard", "satellite", "bright", "positron",
                "fiord", "summer", "winter", "street",
                "light", "mt_dark", "cycling", "hiking"
        };
        final SharedPreferences.Editor edit = prefs.edit();
        for (String style : styles) {
            for (int group = 1; group <= 6; group++) {
                final String base = "geo_edit_" + style + '_' + group + '_';
                edit.putFloat(base + "zoom_appear", MIN_ZOOM[group - 1]);
                edit.putFloat(base + "zoom_disappear", MIN_ZOOM[group - 1]);
                edit.putFloat(base + "size", SIZES[group - 1]);
            }
        }
        edit.putBoolean("pribebex_geo_labels_defaults_v2", true);
        edit.apply();
    }

    /**
     * Rewrites only the zoom keys with the same defaults and leaves sizes alone; on a fresh
     * install both migrations write identical zoom values.
     */
    private void migrateGeoZoomV3() {
        if (prefs.getBoolean("pribebex_geo_zoom_defaults_v3", false)) return;
        final String[] styles = {
                "standard", "satellite", "bright", "positron",
                "fiord", "summer", "winter", "street",
                "light", "mt_dark", "cycling", "hiking"
        };
        final SharedPreferences.Editor edit = prefs.edit();
        for (String style : styles) {
            for (int group = 1; group <= 6; group++) {
                final String base = "geo_edit_" + style + '_' + group + '_';
                edit.putFloat(base + "zoom_appear", MIN_ZOOM[group - 1]);
                edit.putFloat(base + "zoom_disappear", MIN_ZOOM[group - 1]);
            }
        }
        edit.putBoolean("pribebex_geo_zoom_defaults_v3", true);
        edit.apply();
    }

    /**
     * State is reset and the generation bumped before the enabled check, so even a disabled
     * install discards pending results. The refresh inside updateAppearance() is superseded by the
     * final refresh() call, whose later serial is the only one applied.
     */
    void install(Style style, String styleKey, boolean enabledGeo) {
        activeStyle = styleKey;
        enabled = enabledGeo;
        generation.incrementAndGet();
        lastZoom = Double.NaN;
        Arrays.fill(groupVisible, false);
        imageIds.clear();
        if (!enabled) return;

        // Hide the provider's own place/settlement symbol layers; other symbol layers
        // and our own GEO layers stay visible.
        for (Layer existing : style.getLayers()) {
            if (!(existing instanceof SymbolLayer)) continue;
            // Our own label layers carry this prefix and must stay visible.
            if (existing.getId().startsWith("pribebex-geo-")) continue;
            // Lower-casing makes matching case-insensitive, so an id like "Place-City" becomes
            // "place-city" and is hidden.
            final String id = existing.getId().toLowerCase(Locale.ROOT);
            if (id.contains("place") || id.contains("settlement")
                    || id.contains("city") || id.contains("town")
                    || id.contains("village")) {
                existing.setProperties(PropertyFactory.visibility("none"));
            }
        }

        // Starts empty; refresh() fills it with features.
        style.addSource(new GeoJsonSource(SOURCE, FeatureCollection.fromFeatures(new ArrayList<>())));
        for (int group = 1; group <= 6; group++) {
            final SymbolLayer layer = new SymbolLayer("pribebex-geo-label-" + group, SOURCE);
            // Each feature carries a numeric "group", so it lands in exactly one of the six
            // layers.
            layer.setFilter(Expression.eq(Expression.get("group"), Expression.literal(group)));
            style.addLayer(layer);
        }
        updateAppearance();
        refresh();
    }

    /**
     * For style "bright", group 2 and "size" this yields "geo_edit_bright_2_size", the same
     * pattern the migrations write.
     */
    private String key(int group, String property) {
        return "geo_edit_" + activeStyle + '_' + group + '_' + property;
    }

    private float number(int group, String property, float fallback) {
        return prefs.getFloat(key(group, property), fallback);
    }

    /**
     * Also used for non-colour strings such as the font name.
     */
    private String color(int group, String property, String fallback) {
        return prefs.getString(key(group, property), fallback);
    }

    // MapLibre fallback font. User selection is rendered separately as PNG.
    private String[] labelFont(int group) {
        // Same font for every group; the group argument is not used.
        return new String[]{"Noto Sans Regular"};
    }

    private String fontName(int group) {
        return color(group, "font", "Noto Sans");
    }

    // Open Sans asset for GEO text. Bold/italic are derived from the group
    // controls, so Bold is not another independent font choice.
    private Typeface face(int group) {
        final String name = fontName(group);
        // With no stored bold key, a stored weight of 600 or more counts as bold, e.g. weight 700
        // gives bold.
        final boolean bold = prefs.getBoolean(key(group, "bold"), number(group, "weight", 400f) >= 600f);
        final boolean italic = prefs.getBoolean(key(group, "italic"), false);
        // Only the two Open Sans names map to a heavier base file; any other name uses Regular.
        final String weight = name.equals("Open Sans Bold")
                ? "Bold"
                : (name.equals("Open Sans Semibold") ? "Semibold" : "Regular");
        // Bold overrides the base weight; e.g. "Open Sans Semibold", not bold, italic gives
        // "OpenSans-SemiboldItalic.ttf".
        final String fileWeight = bold ? "Bold" : weight;
        final String file = "OpenSans-" + fileWeight + (italic ? "Italic" : "") + ".ttf";
        // Only successful loads are cached, so a failing file is retried on each call.
        Typeface tf = typefaces.get(file);
        if (tf != null) return tf;
        try {
            tf = Typeface.createFromAsset(activity.getAssets(), "pribebex_fonts/" + file);
            typefaces.put(file, tf);
            return tf;
        } catch (Exception ex) {
            Log.e("PRIBEBEX_GEO", "Font load failed: " + file, ex);
            // Falls back to the system sans-serif with matching bold and italic flags.
            return Typeface.create("sans-serif", (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
        }
    }

    // Use generated PNG only when the user changed font or style.
    // Default Noto Sans stays on the MapLibre text path.
    private boolean useBitmap(int group) {
        // True when the font is not "Noto Sans" or the bold or italic key is set; unlike face(),
        // bold here defaults to false without considering weight.
        return !"Noto Sans".equals(fontName(group))
                || prefs.getBoolean(key(group, "bold"), false)
                || prefs.getBoolean(key(group, "italic"), false);
    }

    /**
     * The place name is part of the signature, so each label text gets its own image.
     */
    private String bitmapId(int group, String name) {
        // The id covers the font, size, colours, halo on/off, width and opacity, and bold/italic.
        // Changing any of these yields a new image id instead of reusing an old bitmap.
        final String sig = activeStyle + '|' + group + '|' + name + '|'
                + fontName(group) + '|'
                + number(group, "size", SIZES[group - 1]) + '|'
                + color(group, "color", "#20252A") + '|'
                + color(group, "halo_color", "#FFFFFF") + '|'
                + prefs.getBoolean(key(group, "halo_on"), true) + '|'
                + number(group, "halo_width", 1.5f) + '|'
                + number(group, "halo_opacity", 100f) + '|'
                + prefs.getBoolean(key(group, "bold"), false) + '|'
                + prefs.getBoolean(key(group, "italic"), false);
        // The id ends with the group number, e.g. "_3" for group 3, after the hex hash of the
        // signature.
        return "ivgeo_" + Integer.toHexString(sig.hashCode()) + '_' + group;
    }

    // Dark styles default to white text with a black halo, on the text path and in bitmaps alike.
    private boolean darkStyle() {
        return activeStyle.equals("mt_dark") || activeStyle.equals("fiord") || activeStyle.equals("satellite");
    }

    /**
     * Sizes and halo width are in dp and multiplied by screen density; returns null when the label
     * is too large, and the caller then skips it.
     */
    private Bitmap drawLabel(int group, String name) {
        final boolean dark = darkStyle();
        final float scale = activity.getResources().getDisplayMetrics().density;
        final float size = number(group, "size", SIZES[group - 1]) * scale;
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        text.setTypeface(face(group));
        text.setTextSize(size);
        // Color.parseColor throws on an unparseable string, which falls back to dark grey.
        try { text.setColor(Color.parseColor(color(group, "color", dark ? "#FFFFFF" : "#20252A"))); }
        catch (Exception ignored) { text.setColor(Color.DKGRAY); }

        final boolean haloOn = prefs.getBoolean(key(group, "halo_on"), true);
        final float halo = haloOn ? number(group, "halo_width", 1.5f) * scale : 0f;
        final float textW = text.measureText(name);
        final Paint.FontMetrics fm = text.getFontMetrics();
        // Padding leaves room for the stroke; at density 2 with halo width 1.5 the halo is 3px,
        // pad = ceil(6 + 6) = 12, and the width is ceil(textW) + 24.
        final int pad = Math.max(3, (int) Math.ceil(halo * 2f + scale * 3f));
        final int width = Math.max(1, (int) Math.ceil(textW) + pad * 2);
        final int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent) + pad * 2);
        // Oversized labels get no bitmap rather than a very large allocation.
        if (width > 2048 || height > 256) return null;

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final float x = pad;
        // ascent is negative, so pad - ascent puts the top of the glyphs pad pixels below the top
        // edge.
        final float y = pad - fm.ascent;
        // The stroke is drawn first and the fill on top; the stroke width is halo * 2 because half
        // of it falls inside the glyph outline.
        if (halo > 0f) {
            final Paint stroke = new Paint(text);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(halo * 2f);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            try { stroke.setColor(Color.parseColor(color(group, "halo_color", dark ? "#000000" : "#FFFFFF"))); }
            catch (Exception ignored) { stroke.setColor(Color.WHITE); }
            // Opacity is a percentage mapped to 0..255 and clamped, e.g. 50 gives round(127.5) =
            // 128.
            stroke.setAlpha(Math.max(0, Math.min(255, Math.round(number(group, "halo_opacity", 100f) * 2.55f))));
            canvas.drawText(name, x, y, stroke);
        }
        canvas.drawText(name, x, y, text);
        return bitmap;
    }

    /**
     * Does nothing while disabled or before a style is loaded.
     */
    void updateAppearance() {
        if (!enabled) return;
        final Style style = map.getStyle();
        if (style == null) return;
        final boolean dark = darkStyle();
        for (int group = 1; group <= 6; group++) {
            final SymbolLayer layer = style.getLayerAs("pribebex-geo-label-" + group);
            if (layer == null) continue;
            // Visibility is switched by refresh(), so the layer's own zoom limit is opened fully.
            layer.setMinZoom(0f);
            final float haloWidth = prefs.getBoolean(key(group, "halo_on"), true)
                    ? number(group, "halo_width", 1.5f)
                    : 0f;
            final float haloOpacity = number(group, "halo_opacity", 100f) / 100f;
            final String haloHex = color(group, "halo_color", dark ? "#000000" : "#FFFFFF");
            int c;
            try { c = Color.parseColor(haloHex); } catch (Exception ignored) { c = Color.WHITE; }
            // Percentage opacity becomes the alpha of an rgba string, e.g. "#FFFFFF" at 80 gives
            // "rgba(255,255,255,0.800)"; Locale.US keeps the decimal point a dot.
            final String haloColor = String.format(Locale.US, "rgba(%d,%d,%d,%.3f)",
                    Color.red(c), Color.green(c), Color.blue(c), haloOpacity);
            final String textColor = color(group, "color", dark ? "#FFFFFF" : "#20252A");
            // Default font is MapLibre text; non-default font/style uses a cached bitmap.
            final boolean bitmap = useBitmap(group);
            Log.i("PRIBEBEX_GEO", "font group=" + group + " selected=" + fontName(group)
                    + " bitmap=" + bitmap
                    + " bold=" + prefs.getBoolean(key(group, "bold"), false)
                    + " italic=" + prefs.getBoolean(key(group, "italic"), false));
            // In bitmap mode the text field is empty, so only the icon named by the feature's
            // "icon" property is drawn; features without that property show plain text.
            layer.setProperties(
                    PropertyFactory.textField(bitmap ? Expression.literal("") : Expression.get("name")),
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconAllowOverlap(false),
                    PropertyFactory.iconIgnorePlacement(false),
                    PropertyFactory.textFont(labelFont(group)),
                    PropertyFactory.textSize(number(group, "size", SIZES[group - 1])),
                    PropertyFactory.textColor(textColor),
                    PropertyFactory.textHaloColor(haloColor),
                    PropertyFactory.textHaloWidth(haloWidth),
                    PropertyFactory.textAllowOverlap(false),
                    PropertyFactory.textIgnorePlacement(false),
                    PropertyFactory.textAnchor("center")
                    );
        }
        // Rebuilds features so their "icon" property follows any change in useBitmap().
        refresh();
    }

    /**
     * Camera values and visibility are read on the calling thread; only catalog filtering runs on
     * the worker.
     */
    void refresh() {
        if (!enabled || map.getStyle() == null) return;
        final int serial = generation.incrementAndGet();
        final CameraPosition cam = map.getCameraPosition();
        // The generation was already bumped, so returning here still invalidates any pending
        // result.
        if (cam == null || cam.target == null) return;
        final double lat = cam.target.getLatitude();
        final double lon = cam.target.getLongitude();
        final double zoom = cam.zoom;

        // The small epsilon keeps floating-point jitter from counting as a zoom change.
        final boolean zoomIn = !Double.isNaN(lastZoom) && zoom > lastZoom + 0.0001;
        final boolean zoomOut = !Double.isNaN(lastZoom) && zoom < lastZoom - 0.0001;
        for (int group = 1; group <= 6; group++) {
            // appear is clamped to [5, 10] and disappear to [5, appear], so disappear never
            // exceeds appear.
            final float appear = Math.max(5f, Math.min(10f, number(group, "zoom_appear", MIN_ZOOM[group - 1])));
            final float disappear = Math.max(5f, Math.min(appear, number(group, "zoom_disappear", MIN_ZOOM[group - 1])));
            if (Double.isNaN(lastZoom)) groupVisible[group - 1] = zoom >= appear;
            else if (zoomIn && zoom >= appear) groupVisible[group - 1] = true;
            else if (zoomOut && zoom < disappear) groupVisible[group - 1] = false;
            // Outside the band the thresholds decide outright; inside it the earlier state stays,
            // e.g. with appear 9 and disappear 7 a group shown at 9.2 stays visible at 8, while
            // one hidden at 6 stays hidden at 8.
            if (zoom < disappear) groupVisible[group - 1] = false;
            if (zoom >= appear) groupVisible[group - 1] = true;
            final SymbolLayer layer = map.getStyle().getLayerAs("pribebex-geo-label-" + group);
            if (layer != null) layer.setProperties(PropertyFactory.visibility(groupVisible[group - 1] ? "visible" : "none"));
        }
        lastZoom = zoom;
        // The worker gets a copy, so later refreshes may change groupVisible while it runs.
        final boolean[] visibleSnapshot = groupVisible.clone();

        // Candidate bbox is only a pre-filter; MapLibre still decides collisions.
        final double latSpan = Math.min(90.0, 220.0 / Math.pow(2.0, zoom));
        // Longitude span widens by 1/cos(lat), with cos floored at 0.2, so at latitude 60 and zoom
        // 8 it is about 1.72 degrees.
        final double lonSpan = Math.min(180.0, latSpan / Math.max(0.2, Math.cos(Math.toRadians(lat))));
        worker.execute(() -> {
            try {
                // The catalog is loaded on first use, off the UI thread.
                if (places == null) places = PribebexGeoCatalog.load(activity.getApplicationContext());
                final List<Feature> features = new ArrayList<>();
                for (PribebexGeoCatalog.Place place : places) {
                    // Places not marked present2022 or with a group outside 1..6 are skipped.
                    if (!place.present2022 || place.labelGroup < 1 || place.labelGroup > 6) continue;
                    if (!visibleSnapshot[place.labelGroup - 1]) continue;
                    if (Math.abs(place.lat - lat) > latSpan || Math.abs(place.lon - lon) > lonSpan) continue;
                    final Feature feature = Feature.fromGeometry(Point.fromLngLat(place.lon, place.lat));
                    feature.addStringProperty("name", place.name);
                    feature.addNumberProperty("group", place.labelGroup);
                    // Only bitmap groups get an "icon" id, which the UI callback then renders.
                    if (useBitmap(place.labelGroup)) feature.addStringProperty("icon", bitmapId(place.labelGroup, place.name));
                    features.add(feature);
                }
                final FeatureCollection collection = FeatureCollection.fromFeatures(features);
                Log.i("PRIBEBEX_GEO", "labels=" + features.size() + " zoom=" + zoom + " style=" + activeStyle);
                // Style images and sources are changed on the UI thread.
                activity.runOnUiThread(() -> {
                    // Skips the result if a newer refresh or install has run or the overlay is
                    // disabled.
                    if (serial != generation.get() || !enabled) return;
                    final Style current = map.getStyle();
                    if (current == null) return;
                    final GeoJsonSource source = current.getSourceAs(SOURCE);
                    if (source == null) return;
                    for (Feature feature : features) {
                        if (!feature.hasProperty("icon")) continue;
                        final String id = feature.getStringProperty("icon");
                        // Ids already added to this style are not redrawn; changed appearance
                        // settings produce new ids instead.
                        if (imageIds.contains(id)) continue;
                        final Bitmap bitmap = drawLabel(feature.getNumberProperty("group").intValue(), feature.getStringProperty("name"));
                        if (bitmap == null) continue;
                        current.addImage(id, bitmap);
                        // The bitmap is recycled right after addImage, and its id is recorded so
                        // it is not drawn again.
                        bitmap.recycle();
                        imageIds.add(id);
                    }
                    // The GeoJSON is set only after the images are added, so icon ids resolve when
                    // the features appear.
                    source.setGeoJson(collection);
                });
            } catch (Exception ex) {
                // On failure the source keeps its previous features.
                Log.e("PRIBEBEX_GEO", "Cannot render local GEO labels", ex);
            }
        });
    }
}
