/*
 * An immutable bundle of one theme's id, display name, six colour ints and a corner radius in dp,
 * read directly through public final fields.
 */
package com.pribebex.theme;

public final class ThemePalette {
    public final String id;
    public final String name;
    public final int background;
    public final int panel;
    public final int text;
    public final int muted;
    public final int accent;
    public final int border;
    public final float cornerRadiusDp;

    public ThemePalette(String id, String name, int background, int panel, int text, int muted,
                 int accent, int border, float radius) {
        this.id = id;
        this.name = name;
        this.background = background;
        this.panel = panel;
        this.text = text;
        this.muted = muted;
        this.accent = accent;
        this.border = border;
        // The radius is stored as given in dp and is not scaled here; ThemeControls converts it to
        // pixels when it builds shapes.
        cornerRadiusDp = radius;
    }
}
