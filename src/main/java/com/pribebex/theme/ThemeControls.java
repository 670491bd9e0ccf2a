/*
 * Builds state-dependent backgrounds and colour lists from the selected palette and installs them
 * on one Button or CheckBox per call. Each public method reads the current selection from
 * preferences, so restyling after a theme change needs another call. When the selection is
 * ORIGINAL, the control keeps whatever styling it already had.
 */
package com.pribebex.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Применяет цвета выбранной темы к базовым системным controls во время явного
 * обращения. Это не автоматическое покрытие всего дерева View.
 */
public final class ThemeControls {
    private ThemeControls() {}

    /** Linearly interpolates each ARGB channel from {@code from} toward {@code to}. */
    private static int blend(int from, int to, float weight) {
        // A weight of 0 returns from and a weight of 1 returns to; for example, blending channel
        // 100 toward 200 at 0.35 gives round(65 + 70) = 135.
        float invertedWeight = 1f - weight;
        int alpha = Math.round(Color.alpha(from) * invertedWeight + Color.alpha(to) * weight);
        int red = Math.round(Color.red(from) * invertedWeight + Color.red(to) * weight);
        int green = Math.round(Color.green(from) * invertedWeight + Color.green(to) * weight);
        int blue = Math.round(Color.blue(from) * invertedWeight + Color.blue(to) * weight);
        return Color.argb(alpha, red, green, blue);
    }

    private static boolean original(ThemePalette theme) {
        return PribebexThemes.ORIGINAL.equals(theme.id);
    }

    private static int dp(Context context, float dp) {
        // Converts dp to whole pixels using the display density of the given context's resources,
        // rounding to the nearest pixel.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()));
    }

    private static GradientDrawable shape(Context context, int fill, int stroke, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // The stroke is at least one pixel, so the border never rounds away to zero width.
        drawable.setStroke(Math.max(1, dp(context, 1f)), stroke);
        return drawable;
    }

    /** Applies the selected theme to a button; the original theme leaves it unchanged. */
    public static void applyButton(Button button) {
        ThemePalette theme = PribebexThemes.selected(button.getContext());
        if (original(theme)) return;
        // StateListDrawable uses the first added state set that matches. Disabled therefore wins
        // over pressed, pressed wins over selected and activated, and the empty set added last is
        // the default for every other state.
        StateListDrawable drawable = new StateListDrawable();
        int disabledFill = blend(theme.panel, theme.background, 0.5f);
        drawable.addState(new int[] {-android.R.attr.state_enabled},
                shape(button.getContext(), disabledFill, theme.border, theme.cornerRadiusDp));
        drawable.addState(new int[] {android.R.attr.state_pressed},
                shape(button.getContext(), blend(theme.accent, theme.panel, 0.35f), theme.accent, theme.cornerRadiusDp));
        drawable.addState(new int[] {android.R.attr.state_selected},
                shape(button.getContext(), theme.accent, theme.accent, theme.cornerRadiusDp));
        drawable.addState(new int[] {android.R.attr.state_activated},
                shape(button.getContext(), theme.accent, theme.accent, theme.cornerRadiusDp));
        drawable.addState(new int[] {}, shape(button.getContext(), theme.panel, theme.border, theme.cornerRadiusDp));
        button.setBackground(drawable);
        // The text colours follow the same first-match order: muted text when disabled, and
        // background-coloured text on the accent fill when selected or activated.
        button.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] {-android.R.attr.state_enabled},
                        new int[] {android.R.attr.state_selected},
                        new int[] {android.R.attr.state_activated},
                        new int[] {}
                },
                new int[] {theme.muted, theme.background, theme.background, theme.text}));
    }

    /** Tints a checkbox with the selected theme; the original theme leaves it unchanged. */
    public static void applyCheckBox(CheckBox box) {
        ThemePalette theme = PribebexThemes.selected(box.getContext());
        if (original(theme)) return;
        // Checked-and-pressed comes before plain checked and plain pressed because a
        // ColorStateList uses the first matching set; in any other order a pressed checked box
        // would show plain accent.
        box.setButtonTintList(new ColorStateList(
                new int[][] {
                        new int[] {-android.R.attr.state_enabled},
                        new int[] {android.R.attr.state_checked, android.R.attr.state_pressed},
                        new int[] {android.R.attr.state_checked},
                        new int[] {android.R.attr.state_pressed},
                        new int[] {}
                },
                new int[] {
                        theme.muted,
                        blend(theme.accent, theme.text, 0.25f),
                        theme.accent,
                        theme.text,
                        theme.muted
                }));
    }
}
