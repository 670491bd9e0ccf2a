/*
 * Reads the weather center point and forecast model from private preferences, and stores a model
 * only when it is one of the three values WeatherApiClient accepts.
 */
package com.pribebex.weather;

import android.content.Context;
import android.content.SharedPreferences;

public final class WeatherSettings {
    private static final String WEATHER_PREF = "pribebex_weather";
    private static final String MONITOR_PREF = "pribebex_map_monitor";

    private WeatherSettings() {}

    public static double[] center(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                WEATHER_PREF, Context.MODE_PRIVATE);
        // Coordinates are stored as raw long bits so doubles round-trip exactly; with nothing
        // stored, fixed default coordinates are returned, latitude first.
        return new double[] {
                Double.longBitsToDouble(preferences.getLong(
                        "latitude", Double.doubleToLongBits(47.44472))),
                Double.longBitsToDouble(preferences.getLong(
                        "longitude", Double.doubleToLongBits(33.696381)))
        };
    }

    public static String model(Context context) {
        String model = context.getSharedPreferences(WEATHER_PREF, Context.MODE_PRIVATE)
                .getString("model", "gfs");
        // Any stored value other than icon or aifs, including an unexpected string, yields gfs.
        return "icon".equals(model) || "aifs".equals(model) ? model : "gfs";
    }

    public static void setModel(Context context, String model) {
        // A null or unknown model is ignored without error, and the previous choice stays in
        // place.
        if ("gfs".equals(model) || "icon".equals(model) || "aifs".equals(model)) {
            context.getSharedPreferences(WEATHER_PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString("model", model)
                    .apply();
        }
    }
}
