/*
 * Runs the sound and volume rules under Robolectric against the app's real preferences and raw
 * resources. A MediaPlayer shadow hook records every data source a player receives, so soundFor
 * can post one message to NewsSoundController and read back which sound, if any, was chosen. Tests
 * steer behaviour by committing to the same preference files the app reads. Later assertions in a
 * test depend on earlier commits, so the order of the edits matters.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundRulesTest {
    /**
     * Filled by the media info provider set up in recordPlayers and cleared before each message in
     * soundFor.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void recordPlayers() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pribebex_sound_settings", Context.MODE_PRIVATE);
        // Every DataSource given to a shadowed MediaPlayer passes through this provider, which
        // makes it the only record of what played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A 400 ms duration with no preparation delay lets the player prepare instead of
            // failing on an unknown source.
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
    }

    /**
     * Raw sounds are played through android.resource URIs built from the numeric id, so comparing
     * DataSources compares the chosen resource ids.
     */
    private DataSource sound(int raw) { return DataSource.toDataSource("android.resource://com.pribebex/" + raw); }

    private DataSource soundFor(String text) throws Exception {
        played.clear();
        new NewsSoundController(app).onNewMessage(new JSONObject().put("text_value", text));
        // The last recorded source is taken, because one message may create more than one player;
        // null means nothing played.
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    @Test
    public void rulesPickAllClearRadiusKeywordAndIncomingSounds() throws Exception {
        // With default preferences the radius rule is on: a message naming a settlement inside the
        // stored radius picks its sound by kind (all-clear gives alarm_12, a drone gives alarm_5).
        assertEquals(sound(R.raw.alarm_12), soundFor("Відбій тривоги в Осокорівці"));
        assertEquals(sound(R.raw.alarm_5), soundFor("Шахед над Осокорівкою"));
        // The same kinds of message about a city outside the radius stay silent.
        assertEquals(null, soundFor("Шахед над Херсоном"));
        assertEquals(null, soundFor("Відбій тривоги в Херсоні"));
        // Radius off and keyword on, with one enabled rule that maps ракета to alarm_7.
        prefs.edit().putBoolean("radius_alert_enabled", false).putBoolean("keyword_alert_enabled", true)
                .putString("keyword_rules", new JSONArray().put(new JSONObject().put("word", "ракета").put("sound", "alarm_7").put("enabled", true)).toString())
                .commit();
        assertEquals(sound(R.raw.alarm_7), soundFor("Ракета летить на північ"));
        // With the radius rule off, the drone message that sounded before is now silent.
        assertEquals(null, soundFor("Шахед над Осокорівкою"));
        // The incoming sound plays for a message that no other rule matches.
        prefs.edit().putBoolean("incoming_enabled", true).putString("incoming_sound", "alarm_3").commit();
        assertEquals(sound(R.raw.alarm_3), soundFor("Просто новина"));
        // A keyword match still wins over the incoming sound.
        assertEquals(sound(R.raw.alarm_7), soundFor("Ракети над містом"));
    }

    @Test
    public void volumeRulesRaiseTheStreamAndRestoreItAndMuteAtZero() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs.edit().putInt("app_volume_percent", 60).putBoolean("adaptive_volume_enabled", true).commit();
        // The expected value follows the real wall clock: from 20:00 to before 07:00 adaptive
        // volume halves 60% to 30%, so the test checks both paths on different runs.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        float expected = hour >= 20 || hour < 7 ? .30f : .60f;
        assertEquals(expected, PribebexAlertVolume.effective(app), 1e-6);
        MediaPlayer player = new MediaPlayer();
        PribebexAlertVolume.apply(app, player);
        // apply raises STREAM_MUSIC to the rounded share of its maximum, at least 1: if the
        // maximum were 15, 0.60 gives 9 and 0.30 gives 5.
        assertEquals(Math.max(1, Math.round(max * expected)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        PribebexAlertVolume.release(player);
        // release puts back the level that was set before apply (2).
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        prefs.edit().putInt("app_volume_percent", 0).commit();
        // At 0% the effective volume is exactly zero.
        assertEquals(0f, PribebexAlertVolume.effective(app), 0);
        PribebexAlertVolume.apply(app, player);
        // At zero, apply leaves the stream at its earlier level instead of lowering it.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void radiusMatcherFindsSettlementsInsideTheStoredRadiusOnly() {
        // Uses the stored map-monitor centre and default radius; inflected forms of settlement
        // names must still be found.
        assertTrue(PribebexGeoRadiusMatcher.matches(app, "Вибухи у Нововоронцовці"));
        assertTrue(PribebexGeoRadiusMatcher.matches(app, "Обстріл Трудолюбовки"));
        assertTrue(PribebexGeoRadiusMatcher.matches(app, "Рух у напрямку Воронцовка"));
        // Either the inflected phrase or the bare name is accepted, so only one of the two forms
        // needs to match.
        assertTrue(PribebexGeoRadiusMatcher.matches(app, "Над Великою Знам'янкою тихо") || PribebexGeoRadiusMatcher.matches(app, "Велика Знам'янка"));
        assertFalse(PribebexGeoRadiusMatcher.matches(app, "Вибухи в Нікополі"));
        assertFalse(PribebexGeoRadiusMatcher.matches(app, "Обстріл Херсона"));
        // Raising the stored radius to 60 brings Нікополь, rejected above, inside the matched
        // area.
        app.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE).edit().putInt("radius", 60).commit();
        assertTrue(PribebexGeoRadiusMatcher.matches(app, "Вибухи в Нікополі"));
    }
}
