/*
 * Holds a fixed table of seven palettes, keyed by the string constants below, and stores the
 * chosen id in private SharedPreferences. byId maps an id to a palette and falls back to the first
 * entry. selected and select both go through byId, so a stored id with no match still yields a
 * usable palette, while select refuses unknown ids before writing.
 */
package com.pribebex.theme;

import android.content.Context;
import android.content.SharedPreferences;

/** Центральный реестр цветовых тем и выбранной темы. */
public final class PribebexThemes {
    public static final String ORIGINAL = "original";
    public static final String DARK = "dark";
    public static final String LIGHT = "light";
    public static final String AMOLED = "amoled";
    public static final String GRAPHITE = "graphite";
    public static final String MILITARY = "military";
    public static final String NEON = "neon";

    private static final String PREFS = "pribebex_theme";
    private static final String KEY = "selected_theme";

    /**
     * Order matters: index 0 is the fallback for null or unknown ids, so ORIGINAL must stay first.
     */
    private static final ThemePalette[] THEMES = new ThemePalette[] {
            new ThemePalette(ORIGINAL, "Оригінальна",
                    rgb(11, 20, 32), rgb(23, 39, 56), rgb(241, 245, 249), rgb(148, 163, 184),
                    rgb(56, 189, 248), rgb(55, 74, 91), 12f),
            new ThemePalette(DARK, "Темна", rgb(17, 24, 39), rgb(31, 41, 55), rgb(249, 250, 251),
                    rgb(156, 163, 175), rgb(96, 165, 250), rgb(75, 85, 99), 12f),
            new ThemePalette(LIGHT, "Світла", rgb(248, 250, 252), rgb(255, 255, 255), rgb(15, 23, 42),
                    rgb(71, 85, 105), rgb(2, 132, 199), rgb(203, 213, 225), 12f),
            new ThemePalette(AMOLED, "AMOLED", rgb(0, 0, 0), rgb(10, 10, 10), rgb(255, 255, 255),
                    rgb(170, 170, 170), rgb(0, 200, 220), rgb(55, 55, 55), 8f),
            new ThemePalette(GRAPHITE, "Графіт", rgb(28, 30, 34), rgb(45, 48, 53), rgb(244, 244, 245),
                    rgb(161, 161, 170), rgb(251, 146, 60), rgb(82, 82, 91), 10f),
            new ThemePalette(MILITARY, "Мілітарі", rgb(29, 35, 27), rgb(49, 58, 42), rgb(240, 239, 222),
                    rgb(174, 181, 153), rgb(181, 198, 111), rgb(100, 111, 79), 5f),
            new ThemePalette(NEON, "Неон", rgb(5, 13, 32), rgb(12, 29, 55), rgb(228, 250, 255),
                    rgb(132, 175, 202), rgb(0, 229, 255), rgb(32, 112, 150), 14f)
    };

    private PribebexThemes() {}

    /**
     * A copy of the array is returned, so callers cannot reorder or replace entries in the shared
     * table; the palette objects themselves are shared.
     */
    public static ThemePalette[] all() {
        return THEMES.clone();
    }

    public static ThemePalette byId(String id) {
        if (id != null) {
            for (ThemePalette theme : THEMES) {
                if (theme.id.equals(id)) return theme;
            }
        }
        return THEMES[0];
    }

    public static ThemePalette selected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key defaults to ORIGINAL, and an unmatched stored string also ends at ORIGINAL
        // through the byId fallback.
        return byId(prefs.getString(KEY, ORIGINAL));
    }

    public static void select(Context context, String id) {
        ThemePalette theme = byId(id);
        // byId never returns null, so an unknown id is detected by comparing the resolved id with
        // the request; for example "blue" resolves to ORIGINAL, whose id differs, and is rejected.
        if (id == null || !theme.id.equals(id)) throw new IllegalArgumentException("Unknown theme: " + id);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, theme.id)
                .apply();
    }

    private static int rgb(int red, int green, int blue) {
        // Packs the channels into an opaque ARGB int, so rgb(11, 20, 32) gives 0xFF0B1420;
        // channels are not masked, and each must stay within 0..255 or it spills into neighbouring
        // bits.
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
