/*
 * Fetches an hourly forecast as JSON for one point and model with a blocking HTTP GET. Arguments
 * are checked before any connection opens, and the body is read into memory under a size cap. The
 * parsed object is returned only if it holds an hourly object with a time array, and every failure
 * surfaces as an exception.
 */
package com.pribebex.weather;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Only validated coordinates and approved model values are sent to the API. */
public final class WeatherApiClient {
    private static final String ENDPOINT =
            "https://forecast.example:8443/weather/forecast";

    private WeatherApiClient() {}

    public static JSONObject fetch(double latitude, double longitude, String model)
            throws Exception {
        // Non-finite values are rejected before the range checks because NaN fails every
        // comparison and would otherwise pass them.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || latitude < -90 || latitude > 90
                || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Invalid coordinates");
        }
        if (!"gfs".equals(model) && !"icon".equals(model) && !"aifs".equals(model)) {
            throw new IllegalArgumentException("Invalid model");
        }

        // Locale.US keeps the decimal separator a dot whatever the device locale; with six
        // decimals, latitude 47.5 becomes 47.500000.
        String url = ENDPOINT + String.format(Locale.US,
                "?latitude=%.6f&longitude=%.6f&model=%s",
                latitude, longitude, model);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(35_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(
                        "Weather HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so the buffered body never exceeds
                    // 1,500,000 bytes; a body of exactly that size is still accepted.
                    if (output.size() + read > 1_500_000) {
                        throw new IllegalStateException("Response too large");
                    }
                    output.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(
                        new String(output.toByteArray(), StandardCharsets.UTF_8));
                if (json.optJSONObject("hourly") == null
                        || json.getJSONObject("hourly").optJSONArray("time") == null) {
                    throw new IllegalStateException("Invalid forecast");
                }
                return json;
            }
        } finally {
            // Runs on success and on every exception, including the non-200 and size failures.
            connection.disconnect();
        }
    }
}
