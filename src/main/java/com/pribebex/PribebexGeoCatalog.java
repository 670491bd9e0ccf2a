/*
 * Reads every settlement row from the installed SQLite file into an immutable in-memory list and
 * searches it by substring. load fetches the file through PribebexGeoDatabase.get and keeps the
 * result for the life of the process. Each Place prepares its lowercase search string when built,
 * so find only runs contains checks over the list that load returned.
 */
package com.pribebex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PribebexGeoCatalog {
    static final class Place {
        final String code;
        final String name;
        final String region;
        final String raion;
        final String hromada;
        final double lat;
        final double lon;
        final int labelGroup;
        /**
         * True when the row's category is CUSTOM, or when its population exceeds 1 and its label
         * group is 1–6. The SQL CASE computes this.
         */
        final boolean present2022;
        /**
         * Joins the normalized name, region, raion and hromada with the lowercased code, separated
         * by spaces. A query that contains a space can therefore match across two neighbouring
         * fields.
         */
        final String searchText;

        Place(String code, String name, String region, String raion, String hromada,
              double lat, double lon, int labelGroup, boolean present2022) {
            this.code = code; this.name = name; this.region = region; this.raion = raion; this.hromada = hromada;
            this.lat = lat; this.lon = lon; this.labelGroup = labelGroup; this.present2022 = present2022;
            this.searchText = normalize(name) + " " + normalize(region) + " " + normalize(raion) + " " + normalize(hromada) + " " + code.toLowerCase(Locale.ROOT);
        }
        String display() { return name + "  |  " + region + " / " + raion + " / " + hromada; }
    }

    static final String DB_ASSET = "pribebex_geo_android.db";

    /**
     * Set once by load and never cleared, so every later call returns the same list.
     */
    private static volatile List<Place> cache;

    /**
     * Synchronized so that concurrent first calls read the database only once.
     */
    static synchronized List<Place> load(Context context) throws IOException {
        if (cache != null) return cache;
        List<Place> out = new ArrayList<>(30_000);
        File database = PribebexGeoDatabase.get(context);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
            database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(
                 "SELECT katottg_code,name_uk,region,raion,hromada,latitude,longitude,label_group, "
                     + "CASE WHEN category = 'CUSTOM' OR (population_2022 > 1 AND label_group BETWEEN 1 AND 6) "
                     + "THEN 1 ELSE 0 END FROM settlements", null)) {
            while (cursor.moveToNext()) {
                out.add(new Place(
                    cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getDouble(5),
                    cursor.getDouble(6), cursor.getInt(7), cursor.getInt(8) == 1));
            }
        } catch (RuntimeException failure) {
            // Runtime SQLite errors become IOException. The cache stays null, so the next call
            // tries again.
            throw new IOException("Failed to load PRIBEBEX GEO SQLite catalog", failure);
        }
        cache = Collections.unmodifiableList(out);
        return cache;
    }

    /**
     * Returns matches in catalog order and stops at limit. Because the check runs after each add,
     * a limit of zero or less still returns one match. A blank query returns an empty list.
     */
    static List<Place> find(List<Place> source, String query, int limit) {
        String needle = normalize(query);
        ArrayList<Place> out = new ArrayList<>();
        if (needle.isEmpty()) return out;
        for (Place place : source) {
            if (place.searchText.contains(needle)) {
                out.add(place);
                if (out.size() >= limit) break;
            }
        }
        return out;
    }

    private static String normalize(String value) {
        // The Ukrainian locale handles the lowercasing. Both typographic apostrophe forms map to
        // the ASCII one, so names typed either way compare equal.
        return (value == null ? "" : value).toLowerCase(new Locale("uk"))
            .trim().replace('’', '\'').replace('ʼ', '\'');
    }
}
