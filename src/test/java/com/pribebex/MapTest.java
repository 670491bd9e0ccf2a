/*
 * Robolectric tests of the map, the radius monitor and the monitor's background service, run
 * against the stub server inherited from StubServerTest, which each test fills with map events.
 * The map test gets the MapLibreMap from the MapView, waits for its style, then reads marker and
 * label features from named GeoJSON sources. The monitor tests fill the pribebex_map_monitor
 * preferences, through the dialog or directly, and the service and the boot receiver read them.
 * Static helpers build events, count markers and send taps.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends StubServerTest {
    /**
     * Builds a map event in the shape the stub server stores: source, event id, coordinates and
     * threat type.
     */
    private static JSONObject mapEvent(String id, double lat, double lon, String type) throws Exception {
        return new JSONObject().put("source", "KONTUR").put("eventId", id).put("lat", lat).put("lon", lon).put("threatType", type);
    }

    private static MapLibreMap mapOf(MapView view) {
        // A one-element array lets the lambda hand the map back, because a captured local must be
        // effectively final. The wait also requires a loaded style, since every later read goes
        // through getStyle().
        MapLibreMap[] map = new MapLibreMap[1];
        view.getMapAsync(ready -> map[0] = ready);
        Ui.waitFor("the map", () -> map[0] != null && map[0].getStyle() != null);
        return map[0];
    }

    private static int markers(MapLibreMap map) {
        GeoJsonSource source = map.getStyle().getSourceAs("pribebex-map-markers");
        // Returns -1 while the marker source or its features are absent, so a wait for a given
        // count cannot pass before the source is filled; otherwise returns the feature count.
        return source == null || source.features() == null ? -1 : source.features().features().size();
    }

    private static String labelIcon(GeoJsonSource labels, String name) {
        return labels.features().features().stream().filter(f -> name.equals(f.getStringProperty("name")))
                .map(f -> f.getStringProperty("icon")).findFirst().orElse(null);
    }

    private static void tap(View view, PointF at) {
        // A DOWN and an UP at the same time and point form a tap; idling afterwards lets the
        // main-looper work triggered by the tap run before the caller checks the screen.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mapShowsServerMarkersAndMarkerCardTakesTheFullScreen() throws Exception {
        stub.putMapEvent(mapEvent("m1", 47.45, 33.87, "shahed"));
        SharedPreferences panel = RuntimeEnvironment.getApplication().getSharedPreferences("pribebex_map_panel", Context.MODE_PRIVATE);
        panel.edit().putString("geo_edit_standard_3_font", "Open Sans Bold").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        Ui.click(Ui.described(screen, "Карта"));
        MapView view = Ui.find(screen, MapView.class).get(0);
        MapLibreMap map = mapOf(view);
        Ui.waitFor("the marker", () -> markers(map) == 1);
        // A second event plus the refresh button must raise the marker count from 1 to 2 without
        // reopening the map.
        stub.putMapEvent(mapEvent("m2", 47.30, 33.99, "missile"));
        Ui.click(Ui.described(screen, "Оновити"));
        Ui.waitFor("the refreshed markers", () -> markers(map) == 2);
        GeoJsonSource labels = map.getStyle().getSourceAs("pribebex-geo-labels");
        Ui.waitFor("GEO labels", () -> labels.features() != null && labels.features().features().stream()
                .anyMatch(f -> "Нововоронцовка".equals(f.getStringProperty("name"))));
        // The label's icon name is kept so that a different name, after the halo preference is
        // turned off and the view recentred, shows the label image was rebuilt. Both names must
        // resolve to images in the style.
        String haloed = labelIcon(labels, "Нововоронцовка");
        assertNotNull(map.getStyle().getImage(haloed));
        panel.edit().putBoolean("geo_edit_standard_3_halo_on", false).commit();
        Ui.click(Ui.described(screen, "Центр моніторингу"));
        Ui.waitFor("the label's image without a halo", () -> !haloed.equals(labelIcon(labels, "Нововоронцовка")));
        assertNotNull(map.getStyle().getImage(labelIcon(labels, "Нововоронцовка")));

        // The tap point is m1's coordinates projected to screen pixels, so the card that opens
        // belongs to that marker. It shows the nearest settlement, the coordinates to five
        // decimals and the settlement code, and the main header is hidden while the card is up.
        tap(view, map.getProjection().toScreenLocation(new LatLng(47.45, 33.87)));
        Ui.waitFor("the nearest settlement", () -> Ui.texts(activity).stream().anyMatch(t -> t.startsWith("Осокорівка  |")));
        assertTrue(Ui.texts(activity).contains("Ціль"));
        assertTrue(Ui.texts(activity).contains("47.45000, 33.87000"));
        assertTrue(Ui.texts(activity).contains("UA65020150050034512"));
        assertFalse(Ui.texts(activity).contains("ІВАНИЧ ТРИВОГА"));
        // A full BACK down/up pair closes the card without finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertFalse(Ui.texts(activity).contains("Ціль"));
        assertTrue(Ui.texts(activity).contains("ІВАНИЧ ТРИВОГА"));

        Ui.click(Ui.described(screen, "Стиль карти"));
        Ui.click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Темна");
        // The dark style replaces the style object, so the wait checks the new URI and that both
        // markers were added to it again; the GEO label layer must also exist in the new style.
        Ui.waitFor("the dark style", () -> map.getStyle() != null && map.getStyle().getUri().endsWith("/dark.json") && markers(map) == 2);
        assertNotNull(map.getStyle().getLayerAs("pribebex-geo-label-3"));

        // Moving the camera far away first means the latitude check proves the centre button moved
        // it; the 1e-9 tolerance demands that exact latitude.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.45, 30.52), 6));
        Ui.click(Ui.described(screen, "Центр моніторингу"));
        assertEquals(47.400078, map.getCameraPosition().target.getLatitude(), 1e-9);

        // In landscape the map screen keeps its Home control, and the MapView is still shown after
        // the configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        assertNotNull(Ui.described(screen, "Home"));
        assertTrue(view.isShown());

        // A section opened over the map keeps the screen when turned, and back shows the map again.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        Ui.click(Ui.described(screen, "Меню"));
        Ui.click(screen, "Налаштування");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        assertFalse(view.isShown());
        activity.onBackPressed();
        assertNotNull(Ui.described(screen, "Home"));
        assertTrue(view.isShown());
    }

    @Test
    public void radiusMonitorRefusesBadInputStoresChoiceAndStartsTheMonitor() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "Меню"));
        Ui.click(activity.getWindow().getDecorView(), "Налаштування");
        Ui.click(activity.getWindow().getDecorView(), "Радіус моніторингу");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = dialog.getWindow().getDecorView();
        // Confirming with no settlement chosen is refused with a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Виберіть населений пункт", ShadowToast.getTextOfLatestToast());
        List<EditText> fields = Ui.find(form, EditText.class);
        // The search text is retyped on each wait round, cleared first so the field registers a
        // change, until the catalog has loaded and a suggestion starting with Осокорівка appears.
        Ui.waitFor("the GEO catalog", () -> {
            fields.get(0).setText("");
            fields.get(0).setText("осокор");
            return Ui.texts(form).stream().anyMatch(t -> t.startsWith("Осокорівка  |"));
        });
        Ui.click(Ui.texts(form).stream().filter(t -> t.startsWith("Осокорівка  |")).findFirst().map(t -> Ui.withText(form, t)).get());
        // 250 km lies outside the accepted 1 to 200 km range, so confirming shows the range toast
        // and writes nothing to pribebex_map_monitor.
        fields.get(1).setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Радіус має бути від 1 до 200 км", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE).contains("settlement_code"));
        fields.get(1).setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid 30 km save writes the settlement code, the name, the latitude as raw double bits
        // in a long, the radius, the sound kind and the enabled flag, then closes the dialog.
        SharedPreferences monitor = app.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE);
        assertEquals("UA65020150050034512", monitor.getString("settlement_code", ""));
        assertEquals("Осокорівка", monitor.getString("name", ""));
        assertEquals(47.448, Double.longBitsToDouble(monitor.getLong("lat", 0)), 1e-9);
        assertEquals(30, monitor.getInt("radius", 0));
        assertEquals(10, monitor.getInt("sound_kind", 0));
        assertTrue(monitor.getBoolean("enabled", false));
        assertFalse(dialog.isShowing());
        Intent started;
        // Skips any other started services until the map monitor's start intent, which must be
        // present.
        do started = shadowOf(app).getNextStartedService(); while (started != null && !PribebexMapMonitorService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);

        activity.onBackPressed();
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "Карта"));
        assertTrue(Ui.find(activity.getWindow().getDecorView(), MapView.class).get(0).isShown());
    }

    @Test
    public void monitorNotifiesAndSoundsOnEntryAndComesBackAfterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<DataSource> played = new ArrayList<>();
        // Each data source handed to a media player is recorded; MediaInfo(400, 0) gives it a 400
        // ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(400, 0); });
        // Seeds an enabled 3 km monitor directly, so the service has a target without going
        // through the dialog.
        app.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE).edit()
                .putString("settlement_code", "UA65020150070041065").putString("name", "Трудолюбівка")
                .putLong("lat", Double.doubleToLongBits(47.400078)).putLong("lon", Double.doubleToLongBits(33.743888))
                .putInt("radius", 3).putInt("sound_kind", 12).putBoolean("enabled", true).commit();
        // The service is created and started with flags 0 and start id 1; it is destroyed in
        // finally even when a wait fails.
        ServiceController<PribebexMapMonitorService> service = Robolectric.buildService(PribebexMapMonitorService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        try {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // far-1 lies roughly 85 km from the stored point. near-1 is about 1.6 km away: 0.0099°
            // of latitude is about 1.1 km and 0.0161° of longitude is about 1.2 km here. Only
            // near-1 is inside the 3 km radius, hence the single KONTUR notification.
            stub.putMapEvent(mapEvent("far-1", 46.64, 32.62, "shahed"));
            stub.putMapEvent(mapEvent("near-1", 47.41, 33.76, "shahed"));
            Ui.waitFor("the zone notification", () -> shadowOf(manager).getAllNotifications().stream()
                    .anyMatch(n -> "shahed / KONTUR".equals(shadowOf(n).getContentText())));
            assertEquals(1, shadowOf(manager).getAllNotifications().stream().filter(n -> String.valueOf(shadowOf(n).getContentText()).contains("KONTUR")).count());
            // The expected sound is the alarm_3 raw resource, addressed by its android.resource
            // URI.
            Ui.waitFor("the zone sound", () -> played.contains(DataSource.toDataSource("android.resource://com.pribebex/" + R.raw.alarm_3)));
        } finally {
            service.destroy();
        }
        // After the recorded starts are drained, the boot receiver must start the monitor service
        // while enabled is true, and start nothing once it is false.
        while (shadowOf(app).getNextStartedService() != null) { }
        new PribebexMapMonitorBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PribebexMapMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        new PribebexMapMonitorBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
