/*
 * Works out how loud alerts should play from saved sound settings, and where it can, sets the
 * device music stream to that level while alert players run. It puts the level back once the last
 * player is released. effective turns the stored percent and the night rule into a 0–1 fraction.
 * apply either drives the stream or, as a fallback, scales the player itself. release restores the
 * saved stream level. The static fields are shared state guarded by the class lock, so each apply
 * that registers a player has to be matched by a release of the same player.
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.Calendar;
import java.util.IdentityHashMap;

public final class PribebexAlertVolume {
    /**
     * Keyed by object identity, so the same player object can never be counted twice. The saved
     * stream level is restored only when this set becomes empty again.
     */
    private static final IdentityHashMap<MediaPlayer, Boolean> ACTIVE = new IdentityHashMap<>();
    private static AudioManager audio;
    /**
     * -1 means no level has been saved, and release then skips the restore.
     */
    private static int previousVolume = -1;

    private PribebexAlertVolume() {}

    public static synchronized float effective(Context context) {
        SharedPreferences p = context.getSharedPreferences("pribebex_sound_settings", Context.MODE_PRIVATE);
        // Clamps the stored value to 0..100, with 50 as the default.
        int percent = Math.max(0, Math.min(100, p.getInt("app_volume_percent", 50)));
        if (percent == 0) return 0f;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The night window runs from 20:00 to 06:59 and wraps past midnight.
        boolean night = hour >= 20 || hour < 7;
        // At night, adaptive mode forces 0.30 whatever percent is set, but a percent of 0 has
        // already returned mute above.
        if (p.getBoolean("adaptive_volume_enabled", false) && night) return .30f;
        return percent / 100f;
    }

    public static synchronized void apply(Context context, MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) return;
        float effective = effective(context);
        if (effective <= 0f) {
            mediaPlayer.setVolume(0f, 0f);
            return;
        }
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                mediaPlayer.setVolume(effective, effective);
                return;
            }
            // Only the first registered player takes the snapshot, so overlapping alerts don't
            // overwrite the user's level with an already boosted one.
            if (ACTIVE.isEmpty()) {
                audio = am;
                previousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // For example, max 15 at 0.5 gives round(7.5)=8. At 0.03 it gives round(0.45)=0, which
            // the floor raises to 1 so a nonzero setting never silences the stream.
            int target = Math.max(1, Math.min(max, Math.round(max * effective)));
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
            ACTIVE.put(mediaPlayer, Boolean.TRUE);
            // The stream already carries the level, so the player runs at full scale.
            mediaPlayer.setVolume(1f, 1f);
        } catch (SecurityException | IllegalArgumentException ignored) {
            mediaPlayer.setVolume(effective, effective);
        }
    }

    public static synchronized void release(MediaPlayer mediaPlayer) {
        // The restore happens only when this player was registered and was the last one still
        // active.
        if (mediaPlayer != null && ACTIVE.remove(mediaPlayer) != null && ACTIVE.isEmpty()) {
            try {
                if (audio != null && previousVolume >= 0) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
            audio = null;
            previousVolume = -1;
        }
    }
}
