/*
 * Stores per-source preferences, an on/off switch, a word-filter switch and a word list, and uses
 * them to decide whether a relay message is allowed. Keys are the source id and a suffix joined by
 * a bar.
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceWordFilters {
    private static final String PREF = "pribebex_source_word_filters_v1";

    private SourceWordFilters() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
            PREF, Context.MODE_PRIVATE);
    }

    private static String key(String sourceId, String suffix) {
        return sourceId + "|" + suffix;
    }

    /**
     * A source with no saved value counts as enabled.
     */
    static boolean enabled(Context context, String sourceId) {
        return prefs(context).getBoolean(key(sourceId, "enabled"), true);
    }

    /**
     * The word filter is off unless it has been turned on.
     */
    static boolean filterEnabled(Context context, String sourceId) {
        return prefs(context).getBoolean(key(sourceId, "filter"), false);
    }

    static void setEnabled(Context context, String sourceId, boolean value) {
        prefs(context).edit().putBoolean(key(sourceId, "enabled"), value).apply();
    }

    static void setFilterEnabled(Context context, String sourceId, boolean value) {
        prefs(context).edit().putBoolean(key(sourceId, "filter"), value).apply();
    }

    /**
     * A stored list that cannot be parsed reads as empty instead of throwing.
     */
    static JSONArray words(Context context, String sourceId) {
        try {
            return new JSONArray(prefs(context).getString(key(sourceId, "words"), "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static void saveWords(Context context, String sourceId, JSONArray words) {
        prefs(context).edit().putString(key(sourceId, "words"), words.toString()).apply();
    }

    /**
     * Matching ignores case and looks for each non-empty word as a substring of text_value; for
     * example, the word "Alert" allows "red alert now". With the filter on and an empty word list,
     * every message from that source is refused.
     */
    static boolean allows(Context context, JSONObject message) {
        if (message == null) return false;
        final String sourceId = message.optString("source_id", "").trim();
        if (sourceId.isEmpty()) return true; // messages without a source are always allowed
        if (!enabled(context, sourceId)) return false;
        if (!filterEnabled(context, sourceId)) return true;
        final String text = message.optString("text_value", "").toLowerCase(Locale.ROOT);
        final JSONArray words = words(context, sourceId);
        for (int index = 0; index < words.length(); index++) {
            final String word = words.optString(index, "").trim().toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && text.contains(word)) return true;
        }
        return false;
    }
}
