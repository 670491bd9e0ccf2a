/*
 * Checks and requests the app's exemption from Android battery optimisation. unrestricted() asks
 * PowerManager. promptFirstLaunch() shows the explanatory dialog once, as recorded by a preference
 * flag. showDialog() builds a palette-styled AlertDialog whose positive button calls request(),
 * and request() falls back to openSettings(), which tries two system screens before asking the
 * user to go there by hand.
 */
package com.pribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemePalette;

final class BatteryOptimizationHelper {
    private static final String PREFS = "pribebex_battery_onboarding";
    private static final String SHOWN = "first_prompt_shown";

    /**
     * A missing PowerManager counts as restricted, so callers keep offering the request.
     */
    static boolean unrestricted(Context context) {
        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(
                context.getPackageName());
    }

    /**
     * Does nothing if the activity is going away or the exemption is already granted, and in that
     * case the flag stays unset. Otherwise the flag is written before the dialog appears, so
     * dismissing it still counts as shown.
     */
    static void promptFirstLaunch(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || unrestricted(activity)) return;
        if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SHOWN, false)) return;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(SHOWN, true).apply();
        showDialog(activity);
    }

    static void showDialog(Activity activity) {
        ThemePalette palette = PribebexThemes.selected(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), dp(activity, 12));
        TextView description = new TextView(activity);
        description.setText("Android може обмежувати фонові сповіщення PRIBEBEX. "
                + "Дозволити роботу без оптимізації акумулятора?\n\n"
                + "На деяких телефонах є додаткові обмеження виробника.");
        description.setTextSize(15);
        description.setTextColor(palette.text);
        content.addView(description);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("PRIBEBEX — фонова робота")
                .setView(content)
                .setPositiveButton("Дозволити", (dialogInterface, which) -> request(activity))
                .setNegativeButton("Пізніше", (dialogInterface, which) -> {})
                .create();
        // Styling is applied in the show listener because the window, title view and buttons exist
        // only once the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            GradientDrawable windowBackground = new GradientDrawable();
            windowBackground.setColor(palette.panel);
            // cornerRadiusDp is truncated to int before conversion, so 12.5 dp is treated as 12
            // dp.
            windowBackground.setCornerRadius(dp(activity, (int) palette.cornerRadiusDp));
            windowBackground.setStroke(dp(activity, 1), palette.border);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(windowBackground);
            }
            // The title is found through the framework's alertTitle id; if the id or view is not
            // found, the title keeps its default colour.
            TextView title = dialog.findViewById(activity.getResources()
                    .getIdentifier("alertTitle", "id", "android"));
            if (title != null) title.setTextColor(palette.text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(palette.accent);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(palette.accent);
        });
        dialog.show();
    }

    /**
     * Shows a short toast if the app is already exempt. Otherwise it asks the system for this
     * package's exemption directly, and any launch failure, such as no activity handling the
     * intent, falls back to openSettings.
     */
    static void request(Activity activity) {
        if (unrestricted(activity)) {
            Toast.makeText(activity, "Робота без оптимізації вже дозволена", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception exception) {
            openSettings(activity);
        }
    }

    /**
     * Tries the general battery-optimisation list first, then this app's details page, and shows a
     * long toast only if both launches throw.
     */
    static void openSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception first) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception second) {
                Toast.makeText(activity, "Відкрийте налаштування акумулятора вручну", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same rounding conversion as in the settings screen: 10 dp at density 3.0 is 30 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
