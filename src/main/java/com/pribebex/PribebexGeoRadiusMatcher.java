/*
 * Decides whether a message mentions a settlement within a configured radius of a stored point.
 * matches reads the point and radius from the pribebex_map_monitor preferences and reloads names
 * through loadNames from the shared GEO SQLite database when those settings or the app's last
 * update time change. It then tests each name with matchesName, which accepts exact words, bounded
 * phrases and near forms built from a trimmed stem and checked with editDistanceAtMost. The cache
 * lives in static fields that are touched only inside the synchronized matches.
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ищет в тексте названия населённых пунктов, лежащих в заданном радиусе
 * от сохранённой точки (база PRIBEBEX GEO).
 */
public final class PribebexGeoRadiusMatcher {
    /**
     * Center coordinates are kept as raw double bits, exactly as stored in preferences, so cache
     * checks compare longs rather than doubles.
     */
    private static long cachedLat;
    private static long cachedLon;
    private static int cachedRadius = -1;
    private static long cachedPackageUpdate = -1L;
    private static List<String> names;

    private PribebexGeoRadiusMatcher() {
    }

    public static synchronized boolean matches(Context context, String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("pribebex_map_monitor", Context.MODE_PRIVATE);
        // Coordinates are stored as long bit patterns, so a missing key yields the bits of the
        // default point.
        long lat = prefs.getLong("lat", Double.doubleToLongBits(47.400078D));
        long lon = prefs.getLong("lon", Double.doubleToLongBits(33.743888D));
        int radius = prefs.getInt("radius", 50);
        // An out-of-range radius returns false before the cache is touched, so the previous name
        // list stays.
        if (radius < 0 || radius > 200) {
            return false;
        }
        long update = -1L;
        try {
            // If the package lookup fails, update stays -1, and a later successful lookup changes
            // it and forces a reload.
            update = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) {
        }
        // If loadNames throws, the cache keys are not updated, so the next call retries the load.
        if (names == null || cachedLat != lat || cachedLon != lon || cachedRadius != radius || cachedPackageUpdate != update) {
            names = loadNames(context, Double.longBitsToDouble(lat), Double.longBitsToDouble(lon), radius);
            cachedLat = lat;
            cachedLon = lon;
            cachedRadius = radius;
            cachedPackageUpdate = update;
        }
        // Lowercasing with the Ukrainian locale matches how loadNames lowercases the stored names.
        String text = rawText.toLowerCase(new Locale("uk"));
        for (String name : names) if (matchesName(text, name)) return true;
        return false;
    }

    private static List<String> loadNames(Context context, double centerLat, double centerLon, int radiusKm) {
        List<String> result = new ArrayList<>();
        // A non-finite or out-of-range center gives an empty list, so matches returns false until
        // the settings change.
        if (!Double.isFinite(centerLat) || !Double.isFinite(centerLon) || Math.abs(centerLat) > 90D || Math.abs(centerLon) > 180D) {
            return result;
        }
        File database;
        try {
            database = PribebexGeoDatabase.get(context);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot open shared PRIBEBEX GEO", error);
        }
        // Serves as a set of codes for settlements inside the radius, so aliases can be tied back
        // to them.
        Map<String, Boolean> ids = new HashMap<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("SELECT katottg_code,name_uk,latitude,longitude FROM settlements", null)) {
                while (c.moveToNext()) {
                    if (distance(centerLat, centerLon, c.getDouble(2), c.getDouble(3)) <= radiusKm) {
                        ids.put(c.getString(0), true);
                        result.add(c.getString(1).toLowerCase(new Locale("uk")));
                    }
                }
            }
            // Aliases from the AndroidLegacy source carry the settlement code in source_id. Others
            // resolve it through source_settlement_links, and an alias with no link gets a null
            // code.
            try (Cursor c = db.rawQuery("SELECT CASE WHEN a.source = 'AndroidLegacy' THEN a.source_id ELSE l.katottg_code END AS katottg_code, a.alias FROM settlement_aliases a LEFT JOIN source_settlement_links l ON l.source = a.source AND l.source_id = a.source_id", null)) {
                while (c.moveToNext()) {
                    if (ids.containsKey(c.getString(0))) result.add(c.getString(1).toLowerCase(new Locale("uk")));
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot query PRIBEBEX GEO", error);
        }
        return result;
    }

    /**
     * This is the haversine great-circle distance, and its result is in kilometres because
     * loadNames compares it with radiusKm.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 12742D * Math.asin(Math.min(1D, Math.sqrt(a)));
    }

    private static boolean matchesName(String message, String rawName) {
        if (rawName == null || rawName.trim().isEmpty()) {
            return false;
        }
        String name = rawName.trim().toLowerCase(new Locale("uk"));
        // Название с пробелом ищется целой фразой, ограниченной не-буквами с обеих сторон.
        if (name.indexOf(' ') >= 0) {
            // Every occurrence is checked, advancing one character each time, so a hit inside a
            // longer word does not hide a later bounded one.
            int index = message.indexOf(name);
            while (index >= 0) {
                int end = index + name.length();
                boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(message.charAt(index - 1));
                boolean rightBoundary = end == message.length() || !Character.isLetterOrDigit(message.charAt(end));
                if (leftBoundary && rightBoundary) return true;
                index = message.indexOf(name, index + 1);
            }
            return false;
        }
        // A single-word name is compared with each run of letters and digits.
        for (String word : message.split("[^\\p{L}\\p{N}]+")) {
            if (word.equals(name)) {
                return true;
            }
            // Fuzzy matching needs a name of at least 7 characters and a word of at least 6. For
            // example, the name полтава (7 characters) ends in а, giving stem 6 and prefix полтав,
            // and the word полтаві matches because it starts with that prefix and its length 7 is
            // at most 10.
            if (name.length() < 7 || word.length() < 6) continue;
            int stem = name.length();
            if (name.endsWith("івка") || name.endsWith("ївка")) stem -= 2;
            else if (name.endsWith("ка") || name.endsWith("ки") || name.endsWith("ке")
                    || name.endsWith("ий") || name.endsWith("ий")) stem -= 2;
            else if (name.endsWith("а") || name.endsWith("я") || name.endsWith("е")
                    || name.endsWith("о") || name.endsWith("и") || name.endsWith("і")) stem -= 1;
            stem = Math.max(5, stem);
            String prefix = name.substring(0, stem);
            if (word.startsWith(prefix) && word.length() <= stem + 4) return true;
            // Допускаем одну опечатку в основе слова при сдвиге длины на ±1.
            for (int delta = -1; delta <= 1; delta++) {
                int length = stem + delta;
                // Candidate lengths below 5, longer than the word, or leaving more than 4 trailing
                // characters are skipped.
                if (length < 5 || length > word.length() || word.length() > length + 4) continue;
                String candidate = word.substring(0, length);
                // The first letter must match exactly, so the single allowed edit never falls on
                // it.
                if (candidate.charAt(0) == prefix.charAt(0) && editDistanceAtMost(candidate, prefix, 1)) return true;
            }
        }
        return false;
    }

    /**
     * Computes Levenshtein distance with two rolling rows. It stops early once every cell in a row
     * exceeds the limit, because row minimums never decrease.
     */
    private static boolean editDistanceAtMost(String left, String right, int limit) {
        if (Math.abs(left.length() - right.length()) > limit) return false;
        int[] previous = new int[right.length() + 1], current = new int[right.length() + 1];
        for (int j = 0; j <= right.length(); j++) previous[j] = j;
        for (int i = 1; i <= left.length(); i++) {
            current[0] = i;
            int rowMin = i;
            for (int j = 1; j <= right.length(); j++) {
                int cost = left.charAt(i - 1) == right.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
                rowMin = Math.min(rowMin, current[j]);
            }
            if (rowMin > limit) return false;
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[right.length()] <= limit;
    }
}
