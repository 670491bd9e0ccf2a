/*
 * Builds the background-monitoring settings screen inside a caller-supplied LinearLayout and saves
 * the two monitor switches. show() adds a map-monitor checkbox, a message-monitor checkbox and a
 * battery section. Each checkbox listener writes its flag with a synchronous commit before it
 * starts or stops its service, and flips the box back if the write fails. msgEnabled and
 * mapEnabled read the same preference files and keys, both defaulting to true, so other code sees
 * the state the switches last saved. The battery status is recomputed through
 * BatteryOptimizationHelper whenever the window regains focus, and that focus listener is
 * unregistered once the root detaches.
 */
package com.pribebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemeControls;
import com.pribebex.theme.ThemePalette;

final class BackgroundServiceSettings {
    /**
     * Preference file for the message switch; the map switch is stored in a separate file,
     * MAP_PREF, under the key "enabled" next to settlement_code.
     */
    private static final String MSG_PREF = "pribebex_background_services";
    private static final String MSG_KEY = "msg_enabled";
    private static final String MAP_PREF = "pribebex_map_monitor";

    /**
     * Returns true when the flag has never been written, so message monitoring counts as on by
     * default.
     */
    static boolean msgEnabled(Context context) {
        return context.getSharedPreferences(MSG_PREF, Context.MODE_PRIVATE).getBoolean(MSG_KEY, true);
    }

    /**
     * Also defaults to true and does not look at settlement_code, which only the checkbox listener
     * requires before enabling.
     */
    static boolean mapEnabled(Context context) {
        return context.getSharedPreferences(MAP_PREF, Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    /**
     * Starts the given service in foreground mode; a RuntimeException from the platform is logged
     * and shown as a long toast instead of propagating into the checkbox listener that called it.
     */
    private static void start(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException exception) {
            Log.w("PribebexBackground", "Service start failed", exception);
            Toast.makeText(context, "Не вдалося запустити фонову службу", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends every control after any children root already has. Colours come from the selected
     * palette, except under the "original" palette, which replaces the text, muted and accent
     * colours and the root background with fixed values.
     */
    static void show(Activity activity, LinearLayout root) {
        root.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 16));
        ThemePalette palette = PribebexThemes.selected(activity);
        boolean original = "original".equals(palette.id);
        int text = original ? Color.rgb(245, 245, 245) : palette.text;
        int muted = original ? Color.rgb(163, 180, 195) : palette.muted;
        int accent = original ? 0xFF5CCBFF : palette.accent;
        if (original) root.setBackgroundColor(0xFF212B37);
        CheckBox mapMonitor = new CheckBox(activity);
        mapMonitor.setText("PRIBEBEX MAP — фоновий моніторинг карти");
        mapMonitor.setTextColor(text);
        ThemeControls.applyCheckBox(mapMonitor);
        if (original) mapMonitor.setButtonTintList(ColorStateList.valueOf(accent));
        // Initial state comes from preferences; the change listener is attached only further down,
        // so this setChecked neither starts nor stops a service.
        mapMonitor.setChecked(mapEnabled(activity));
        if (original) styleOriginalRow(activity, mapMonitor);
        root.addView(mapMonitor);
        TextView mapReminder = hint(activity, muted, "Для запуску спочатку виберіть населений пункт і радіус моніторингу.");
        // The reminder is visible only while no settlement_code is stored; it is evaluated once
        // here and is not refreshed when the checkbox is toggled later.
        mapReminder.setVisibility(activity.getSharedPreferences(MAP_PREF, Context.MODE_PRIVATE)
                .getString("settlement_code", "").isEmpty() ? View.VISIBLE : View.GONE);
        root.addView(mapReminder);

        CheckBox msgMonitor = new CheckBox(activity);
        msgMonitor.setText("PRIBEBEX MSG — фоновий моніторинг повідомлень");
        msgMonitor.setTextColor(text);
        ThemeControls.applyCheckBox(msgMonitor);
        if (original) msgMonitor.setButtonTintList(ColorStateList.valueOf(accent));
        msgMonitor.setChecked(msgEnabled(activity));
        if (original) styleOriginalRow(activity, msgMonitor);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 12 dp top margin rounded half-up, e.g. density 2.625 gives 31.5 + 0.5 = 32 px, the same
        // value dp(activity, 12) would return.
        msgParams.topMargin = (int) (12f * activity.getResources().getDisplayMetrics().density + 0.5f);
        root.addView(msgMonitor, msgParams);

        TextView battery = new TextView(activity);
        battery.setText("Акумулятор");
        battery.setTextSize(16);
        battery.setTextColor(text);
        battery.setPadding(0, dp(activity, 22), 0, dp(activity, 8));
        root.addView(battery);

        // Empty placeholder; updateStatus fills in its text.
        TextView status = hint(activity, muted, "");
        status.setPadding(0, 0, 0, dp(activity, 8));
        root.addView(status);

        Button turnOff = new Button(activity);
        turnOff.setText("Налаштувати акумулятор");
        turnOff.setTextColor(text);
        GradientDrawable buttonBackground = new GradientDrawable();
        // The button takes palette.panel and palette.border even under the original palette,
        // unlike the checkbox rows.
        buttonBackground.setColor(palette.panel);
        buttonBackground.setCornerRadius(dp(activity, 10));
        buttonBackground.setStroke(dp(activity, 1), palette.border);
        turnOff.setBackground(buttonBackground);
        turnOff.setOnClickListener(view -> BatteryOptimizationHelper.request(activity));
        root.addView(turnOff);

        // Reports whether the app is exempt from battery optimisation and hides the settings
        // button once it is, since nothing is left to request.
        Runnable updateStatus = () -> {
            boolean ignored = BatteryOptimizationHelper.unrestricted(activity);
            status.setText(ignored
                    ? "Оптимізацію акумулятора для PRIBEBEX вимкнено"
                    : "Android може обмежувати фонову роботу PRIBEBEX");
            turnOff.setVisibility(ignored ? View.GONE : View.VISIBLE);
        };
        // Run once immediately so the status is correct before any focus change happens.
        updateStatus.run();
        // Re-checks whenever the window regains focus, which is when the user returns from the
        // system dialog or settings screen that the button opens.
        ViewTreeObserver.OnWindowFocusChangeListener focusListener = hasFocus -> {
            if (hasFocus) updateStatus.run();
        };
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        // Once root leaves the window, the focus listener is removed so the view tree stops
        // calling into this detached UI. isAlive is checked first because removing from a dead
        // observer throws. The attach listener then removes itself.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(focusListener);
                view.removeOnAttachStateChangeListener(this);
            }
        });

        // Enabling requires a stored settlement_code. Without one the box is reset, which
        // re-enters this listener with false, saves false and stops the service, and then a toast
        // explains why.
        mapMonitor.setOnCheckedChangeListener((button, isChecked) -> {
            SharedPreferences prefs = activity.getSharedPreferences(MAP_PREF, Context.MODE_PRIVATE);
            if (isChecked && prefs.getString("settlement_code", "").isEmpty()) {
                mapMonitor.setChecked(false);
                Toast.makeText(activity, "Спочатку налаштуйте радіус моніторингу карти",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // commit() is synchronous, so the flag is stored before the service is started or
            // stopped; if it fails the box is flipped back and no service call is made.
            if (!prefs.edit().putBoolean("enabled", isChecked).commit()) {
                mapMonitor.setChecked(!isChecked);
                return;
            }
            if (isChecked) {
                start(activity, PribebexMapMonitorService.class);
            } else {
                activity.stopService(new Intent(activity, PribebexMapMonitorService.class));
            }
        });
        // Same pattern as the map switch but with no precondition, and starting goes through
        // PribebexMessageService.startMonitoring instead of start().
        msgMonitor.setOnCheckedChangeListener((button, enabled) -> {
            if (!activity.getSharedPreferences(MSG_PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean(MSG_KEY, enabled).commit()) {
                msgMonitor.setChecked(!enabled);
                return;
            }
            if (enabled) {
                PribebexMessageService.startMonitoring(activity);
            } else {
                activity.stopService(new Intent(activity, PribebexMessageService.class));
            }
        });
    }

    /**
     * Card look used only with the original palette: fixed dark fill, 10 dp corners, a 1 dp
     * outline and 12 dp padding on every side.
     */
    private static void styleOriginalRow(Activity activity, CheckBox checkBox) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF293949);
        background.setCornerRadius(dp(activity, 10));
        background.setStroke(dp(activity, 1), 0xFF465B69);
        checkBox.setBackground(background);
        checkBox.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
    }

    /**
     * Small 12 sp hint text, indented 28 dp on the left, with a 20 dp gap below it.
     */
    private static TextView hint(Activity activity, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(12);
        view.setTextColor(color);
        view.setPadding(dp(activity, 28), 0, 0, dp(activity, 20));
        return view;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.75 is 44 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
