/*
 * Robolectric tests of the relay news feed on MainActivity, against the stub server from
 * StubServerTest. They cover cards from the stream and from the page fetched on resume, the broom,
 * media tiles, notifications, the background message service and the source list. Each test starts
 * once the status line reads connected and runs the rest of the lifecycle afterwards. Events are
 * published through the stub, and the test waits for their text to appear.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RelayFeedTest extends StubServerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openMain() {
        // Notification permission is granted up front, so posting notifications is not blocked
        // where that runtime permission applies.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Tests publish nothing before the feed reports a connection.
        Ui.waitFor("the feed to connect", () -> Ui.texts(activity).contains("Сервер PRIBEBEX: підключено"));
    }

    @After
    public void closeMain() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds a telegram channel event from the nikopol_today source with the given text; callers
     * may add fields such as attachments.
     */
    static JSONObject event(String text) throws Exception {
        return new JSONObject().put("source_id", "nikopol_today").put("display_title", "Нікополь сьогодні")
                .put("platform", "telegram").put("source_type", "channel").put("text_value", text);
    }

    private void waitForText(String text) { Ui.waitFor("«" + text + "»", () -> Ui.texts(activity).contains(text)); }

    @Test
    public void streamAndRecoveryPagesRenderCardsAndStatusFollowsServer() throws Exception {
        stub.publish(event("Потік: тиша над Покровом"));
        waitForText("Потік: тиша над Покровом");
        // The second event is published while the activity is paused, so it has to come in through
        // the page fetched on resume.
        controller.pause();
        stub.publish(event("Сторінка відновлення: рух БПЛА"));
        controller.resume();
        waitForText("Сторінка відновлення: рух БПЛА");
        // With the stub down, the status line must switch to the no-connection text.
        whileStubDown(() -> Ui.waitFor("the lost connection", () -> Ui.texts(activity).contains("Сервер PRIBEBEX: немає з’єднання")));
    }

    @Test
    public void broomClearsCardsAndANewerEventShowsAgain() throws Exception {
        stub.publish(event("Перед очищенням"));
        waitForText("Перед очищенням");
        // The broom shows a cleared-feed notice and removes the existing cards, while a later
        // event still appears.
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "Мітла"));
        assertTrue(Ui.texts(activity).contains("Стрічку очищено"));
        assertFalse(Ui.texts(activity).contains("Перед очищенням"));
        stub.publish(event("Після очищення"));
        waitForText("Після очищення");
        assertFalse(Ui.texts(activity).contains("Перед очищенням"));
    }

    @Test
    public void imageOnlyCardLoadsTileAndOpensViewerAndVideoOpensPlayer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", png);
        stub.putMedia(101, "image/png", png.toByteArray());
        // A short byte payload is enough here, since the test only checks that a player dialog
        // opens.
        stub.putMedia(102, "video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        JSONArray attachments = new JSONArray()
                .put(new JSONObject().put("type", "img").put("media_url", NewsMediaController.PREFIX + "101").put("mime_type", "image/png"))
                .put(new JSONObject().put("type", "video").put("media_url", NewsMediaController.PREFIX + "102").put("mime_type", "video/mp4"));
        // Empty text plus attachments makes an image-only card.
        stub.publish(event("").put("attachments", attachments));
        View root = activity.getWindow().getDecorView();
        // The tile is told apart by its bitmap width of 16, matching the served 16×12 PNG; once it
        // shows, the loading text must be gone.
        Ui.waitFor("the image tile", () -> Ui.find(root, ImageView.class).stream()
                .anyMatch(view -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 16));
        assertFalse(Ui.texts(activity).contains("Завантаження фото…"));
        ImageView tile = Ui.find(root, ImageView.class).stream()
                .filter(view -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 16).findFirst().get();
        // Tapping the tile opens a viewer dialog; after that is dismissed, the play-symbol view
        // must open a second, different dialog.
        Ui.click(tile);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        viewer.dismiss();
        Ui.click(Ui.withText(root, "\u25b6"));
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player != viewer && player.isShowing());
    }

    @Test
    public void freshEventsNotifyOnlyInsideTheRadiusAndThroughTheWordFilter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Three events are published, but exactly one notification appears: the one for the event
        // naming Осокорівка.
        stub.publish(event("Перша подія після встановлення"));
        waitForText("Перша подія після встановлення");
        stub.publish(event("Шахед над Херсоном"));
        waitForText("Шахед над Херсоном");
        stub.publish(event("Шахед над Осокорівкою"));
        waitForText("Шахед над Осокорівкою");
        Ui.waitFor("one notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("Шахед над Осокорівкою", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        // With the word filter on for nikopol_today and the list holding lower-case ракета, only
        // the event starting with Ракета reaches the feed and a second notification. The Шахед
        // event stays out of the feed.
        SourceWordFilters.setFilterEnabled(app, "nikopol_today", true);
        SourceWordFilters.saveWords(app, "nikopol_today", new JSONArray().put("ракета"));
        stub.publish(event("Шахед над Гаврилівкою"));
        stub.publish(event("Ракета над Гаврилівкою"));
        waitForText("Ракета над Гаврилівкою");
        Ui.waitFor("the filtered notification", () -> shadowOf(manager).getAllNotifications().size() == 2);
        assertFalse(Ui.texts(activity).contains("Шахед над Гаврилівкою"));
    }

    @Test
    public void monitorServiceRunsInForegroundOnlyWhileEnabled() {
        // Started with flags 0 and start id 1, the service runs in the foreground. Once
        // msg_enabled is false in pribebex_background_services, the next start command makes it
        // stop itself.
        ServiceController<PribebexMessageService> service = Robolectric.buildService(PribebexMessageService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        activity.getSharedPreferences("pribebex_background_services", 0).edit().putBoolean("msg_enabled", false).commit();
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void verifiedSourcesListRelaySourcesWithTogglesAndShowFailure() throws Exception {
        stub.publish(event("Джерело для списку"));
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "Меню"));
        Ui.click(activity.getWindow().getDecorView(), "Стрічка сповіщень");
        waitForText("Нікополь сьогодні");
        // At least two source checkboxes are listed, and unchecking the first disables
        // nikopol_today in SourceWordFilters.
        List<CheckBox> toggles = Ui.find(activity.getWindow().getDecorView(), CheckBox.class);
        assertTrue(toggles.size() >= 2);
        toggles.get(0).performClick();
        assertFalse(SourceWordFilters.enabled(activity, "nikopol_today"));
        // With the stub down, reopening the source list must show the Relay A failure text.
        whileStubDown(() -> {
            activity.onBackPressed();
            Ui.click(Ui.described(activity.getWindow().getDecorView(), "Меню"));
            Ui.click(activity.getWindow().getDecorView(), "Стрічка сповіщень");
            waitForText("Не вдалося отримати список джерел через Relay A. Перевірте з’єднання.");
        });
    }
}
