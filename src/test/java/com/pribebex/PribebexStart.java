/*
 * Runs the app's screens in order against a stub server that is started inside the test and
 * stopped in finally, capturing each state with show(). The splash's next intent is reused to
 * build MainActivity. The stub is then fed messages, an image and map events, so the main and map
 * captures have content.
 */
package com.pribebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.PribebexStubServer;

/**
 * Starts the app under Robolectric, its host, with the stub servers: the activation gate, then,
 * behind it, the splash, the main screen with the feed and the map. Prints each screen's texts and
 * writes screenshots to target/screens. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PribebexStart {
    private static void show(String name, Activity activity) throws Exception {
        // Idles the main looper first so pending layout and drawing are done. Bitmap.createBitmap
        // rejects a zero width or height, so the activity must already be laid out.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        // Empty texts are left out of the printed list.
        for (String text : Ui.texts(activity)) if (!text.isEmpty()) System.out.println("   " + text);
    }

    @Test
    public void run() throws Exception {
        PribebexStubServer stub = PribebexStubServer.start();
        try {
            show("1-activation", Robolectric.buildActivity(ClientActivationActivity.class).setup().get());
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show("2-splash", splash);
            // Four seconds of looper time passes the splash delay, after which the splash has
            // recorded its start intent. MainActivity is built from that intent, as if the splash
            // had launched it.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Ui.waitFor("the feed to connect", () -> Ui.texts(main).contains("Сервер PRIBEBEX: підключено"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            // A 320 by 180 picture: rows above 90 get one colour and the rest another. It is
            // served as media 7001 and referenced by the second message as
            // NewsMediaController.PREFIX plus that id.
            for (int x = 0; x < 320; x++) for (int y = 0; y < 180; y++) image.setRGB(x, y, y < 90 ? 0x0057B7 : 0xFFD700);
            ImageIO.write(image, "png", png);
            stub.putMedia(7001, "image/png", png.toByteArray());
            stub.publish(new JSONObject().put("source_id", "nikopol_today").put("display_title", "Нікополь сьогодні")
                    .put("platform", "telegram").put("text_value", "Загроза БПЛА для Нікопольського району. Будьте в укриттях!"));
            stub.publish(new JSONObject().put("source_id", "nikopol_today").put("display_title", "Нікополь сьогодні").put("platform", "telegram")
                    .put("attachments", new JSONArray().put(new JSONObject().put("type", "img").put("media_url", NewsMediaController.PREFIX + "7001").put("mime_type", "image/png"))));
            Ui.waitFor("the cards", () -> Ui.texts(main).contains("Загроза БПЛА для Нікопольського району. Будьте в укриттях!"));
            // Real-time pauses are used because idling the main looper does not wait for work on
            // other threads.
            Thread.sleep(500);
            show("3-main", main);
            // Two map events from different sources are stored before the map is opened, so its
            // first load can show them.
            stub.putMapEvent(new JSONObject().put("source", "KONTUR").put("eventId", "s1").put("lat", 47.45).put("lon", 33.87).put("threatType", "shahed"));
            stub.putMapEvent(new JSONObject().put("source", "NEPTUN").put("eventId", "r7").put("lat", 47.52).put("lon", 34.10).put("threatType", "missile"));
            Ui.click(Ui.described(main.getWindow().getDecorView(), "Карта"));
            MapView map = Ui.find(main.getWindow().getDecorView(), MapView.class).get(0);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Thread.sleep(1500);
            show("4-map", main);
        } finally {
            stub.stop();
        }
    }
}
