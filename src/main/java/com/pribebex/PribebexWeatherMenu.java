/*
 * Builds the weather settings screen inside a given LinearLayout: the saved settlement, a button
 * that opens a searchable picker dialog, and a static help panel. Settlements come from a
 * read-only SQLite catalog whose file comes from PribebexGeoDatabase. load reads every row once,
 * sorted by name, into a process-wide cache that show and pick share. The picker filters that list
 * on one background thread, with a 250 ms debounce and a generation counter that drops stale
 * results. It returns the chosen Place through the Selected callback, which updates the panel and
 * writes the choice to the pribebex_weather preferences.
 */
package com.pribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemeControls;
import com.pribebex.theme.ThemePalette;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no instance state. The shared state is the static place cache, the preferences file, and
 * locals that the listeners capture.
 */
final class PribebexWeatherMenu {

    private static final String PREF = "pribebex_weather";
    /**
     * Stays null until the first load succeeds. A failed load leaves it null, so the next call
     * tries the database again.
     */
    private static volatile ArrayList<Place> cachedPlaces;
    /**
     * Settlement code used when nothing has been saved yet. show looks it up in the catalog the
     * same way as a saved code.
     */
    private static final String DEFAULT_CODE =
            "UA65020150070041065";

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the truncating cast. For
     * example, 18 dp at density 2.75 gives 49.5 + 0.5 = 50 px.
     */
    private static int dp(Context c, int v) {
        return (int) (v * c.getResources()
                .getDisplayMetrics().density+.5f);
    }

    /**
     * Mixes each RGB channel linearly from a (p = 0) to b (p = 1). Alpha is dropped, so the result
     * is opaque. For example, black to white at p = 0.09 gives 255 × 0.09 = 22.95, which truncates
     * to 22 per channel.
     */
    private static int blend(int a,int b,float p){
        float q=1f-p;return Color.rgb(
                (int)(Color.red(a)*q+Color.red(b)*p),
                (int)(Color.green(a)*q+Color.green(b)*p),
                (int)(Color.blue(a)*q+Color.blue(b)*p));
    }

    /**
     * Rounded rectangle with a 1 dp border in the stroke color. r is the corner radius in dp and
     * is converted here.
     */
    private static GradientDrawable shape(
            Context c,int bg,int stroke,int r) {

        GradientDrawable d = new GradientDrawable();

        d.setColor(bg);
        d.setCornerRadius(dp(c, r));
        d.setStroke(dp(c, 1), stroke);

        return d;
    }

    /**
     * sp goes straight into the one-argument setTextSize, which reads it as scaled pixels. b
     * chooses bold on the default typeface.
     */
    private static TextView text(
            Context c,
            String s,
            int sp,
            int color,
            boolean b
    ) {

        TextView t =
                new TextView(c);

        t.setText(s);

        t.setTextSize(sp);

        t.setTextColor(color);

        if (b) {
            t.setTypeface(
                    null,
                    Typeface.BOLD
            );
        }

        return t;
        }

    private static LinearLayout column(
            Context c
    ) {

        LinearLayout l =
                new LinearLayout(c);

        l.setOrientation(
                LinearLayout.VERTICAL
        );

        return l;
    }

    /**
     * Appends v at full width and natural height. top is the gap above it, in dp.
     */
    private static void add(
            LinearLayout p,
            View v,
            int top
    ) {

        LinearLayout.LayoutParams params =
                new LinearLayout
                        .LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        params.topMargin = dp(
                p.getContext(),
                top
        );

        p.addView(v, params);
    }

    /**
     * synchronized so that two first callers cannot both read the database, and the cache check
     * has to stay inside the lock. Any failure to open or query propagates to the caller and
     * leaves the cache unset.
     */
    private static synchronized ArrayList<Place>
    load(Context c) throws Exception {

        if (cachedPlaces != null) {
            return cachedPlaces;
        }

        File db =
                PribebexGeoDatabase.get(c);

        ArrayList<Place> list =
                new ArrayList<>();

        // try-with-resources closes the cursor and then the database, even when building a Place
        // throws.
        try (
                SQLiteDatabase d =
                        SQLiteDatabase.openDatabase(
                                db.getAbsolutePath(),
                                null,
                                SQLiteDatabase
                                        .OPEN_READONLY
                        );
                Cursor q =
                        d.rawQuery(
                                "SELECT " +
                                    "katottg_code," +
                                    "name_uk," +
                                    "region," +
                                    "raion," +
                                    "hromada," +
                                    "latitude," +
                                    "longitude " +
                                "FROM settlements " +
                                "ORDER BY name_uk",
                                null
                        )
        ) {

            while (q.moveToNext()) {
                // The column order in the SELECT must match the indexes 0–6 that the Place
                // constructor reads.
                list.add(new Place(q));
            }
        }

        cachedPlaces = list;
        return cachedPlaces;
    }

    /**
     * Replaces null with a dash. The same value serves display and the search keys, so those keys
     * are never null.
     */
    private static String safe(
            String s
    ) {

        return s == null ? "—" : s;
    }

    /**
     * Clears the panel and fills it with three lines: the name in bold, then hromada, then raion
     * and region. Missing values show as the dash from safe.
     */
    private static void showPlace(
            LinearLayout p,
            Place pl,
            Style st
    ) {

        p.removeAllViews();

        add(
                p,
                text(
                        p.getContext(),
                        "⌖  " + pl.name,
                        20,
                        st.text,
                        true
                ),
                0
        );

       add(
    p,
    text(
            p.getContext(),
            "Громада: " +
                    safe(pl.hromada),
            14,
            st.muted,
            false
    ),
                9
        );

        add(
                p,
                text(
                        p.getContext(),
                        "Район: " +
                                safe(pl.raion) +
                                " · Область: " +
                                safe(pl.region),
                        14,
                        st.muted,
                        false
                ),
                5
        );
    }

    /**
     * Clears root and rebuilds it on every call, so calling it again never stacks duplicate views.
     * It finds the saved code (or DEFAULT_CODE) in the catalog and shows that place. The button
     * below opens pick, and its result updates both the panel and the preferences.
     */
    static void show(
            Activity a,
            LinearLayout root
    ) {

        Style st =
                new Style(a);

        SharedPreferences p =
                a.getSharedPreferences(
                        PREF,
                        Context.MODE_PRIVATE
                );

        root.removeAllViews();

        root.setBackgroundColor(st.bg);

        LinearLayout box =
                column(a);

        box.setPadding(
                dp(a, 18),
                dp(a, 20),
                dp(a, 18),
                dp(a, 24)
        );

        root.addView(box);

        add(
                box,
                text(
                        a,
                        "Погода",
                        22,
                        st.text,
                        true
                ),
                0
        );

        add(
                box,
                text(
                        a,
                        "Населений пункт",
                        15,
                        st.muted,
                        true
                ),
                26
        );

        LinearLayout panel =
                column(a);

        panel.setPadding(
                dp(a, 16),
                dp(a, 16),
                dp(a, 16),
                dp(a, 16)
        );

        panel.setBackground(
                shape(
                        a,
                        st.panel,
                        st.stroke,
                        12
                )
        );

        add(
                box,
                panel,
                10
        );

       // One-element array so the picker lambda below can replace the current place, because
       // captured locals must be effectively final.
       final Place[] chosen =
    new Place[1];

// A catalog that fails to load is ignored here. The screen then falls back to the name-only
// display below instead of failing as a whole.
try {

    for (Place item : load(a)) {

        if (item.code.equals(
                p.getString(
                        "settlement_code",
                        DEFAULT_CODE
                )))
            {

            chosen[0] = item;
            break;
        }
    }

} catch (Exception ignored) {

   }

// Reached when the catalog failed to load or has no row with the saved code. Only the stored name
// is shown, or a fixed fallback name when none is stored or it is blank.
if (chosen[0] == null) {

    String name =
            p.getString(
                    "settlement_name",
                    ""
            );

    if (name == null
            || name.trim().isEmpty()) {

        name = "Трудолюбівка";
    }

    panel.addView(
            text(
                    a,
                    name,
                    20,
                    st.text,
                    true
            )
    );

} else {

    showPlace(
            panel,
            chosen[0],
            st
    );

    // Writes hromada and raion from the catalog row again, so the stored copies match the row for
    // the saved code.
    p.edit()
     .putString(
             "settlement_hromada",
             chosen[0].hromada
     )
     .putString(
             "settlement_raion",
             chosen[0].raion
     )
     .apply();
}

        Button b =
                new Button(a);

        b.setText(
                "Змінити населений пункт"
        );

        b.setTextSize(13);

        b.setAllCaps(false);

        b.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        b.setMinHeight(
                dp(a, 48)
        );

        b.setPadding(
                dp(a, 8),
                0,
                dp(a, 8),
                0
        );

        b.setTextColor(
                0xFFD1D9E1
        );

        b.setBackground(
                shape(
                        a,
                        0xFF46657E,
                        0xFF465B69,
                        10
                )
        );

        // applyButton may restyle the button for the active theme. For the original theme the
        // fixed colours from above are then set again, so that theme always ends up with them.
        ThemeControls
                .applyButton(b);

        if ("original".equals(
                PribebexThemes
                        .selected(a)
                        .id)
        ) {

            b.setTextColor(
                    0xFFD1D9E1
            );

            b.setBackground(
                    shape(
                            a,
                            0xFF46657E,
                            0xFF465B69,
                            10
                    )
            );
        }

        // Fixed 48 dp height, the same as the minimum height set above.
        LinearLayout.LayoutParams bp =
                new LinearLayout
                        .LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(a, 48)
                );

        bp.topMargin =
                dp(a, 10);

        box.addView(
                b,
                bp
        );

        // pick calls this callback when a row is tapped, before it dismisses the dialog. Latitude
        // and longitude are stored as the raw bits of the double through doubleToLongBits, because
        // SharedPreferences has no double type.
        b.setOnClickListener(v ->
                pick(a, st, pl -> {

                    chosen[0] = pl;
                
                    showPlace(panel, pl, st);

                    p.edit()
                            .putString("settlement_code", pl.code)
                            .putString("settlement_name", pl.name)
                            .putString("settlement_hromada", pl.hromada)
                            .putString("settlement_raion", pl.raion)
                            .putLong("latitude", Double.doubleToLongBits(pl.lat))
                            .putLong("longitude", Double.doubleToLongBits(pl.lon))
                            .apply();
                }));

        // Help panel styled like the settlement panel. It holds text only, with no listeners.
        LinearLayout notify =
                column(a);

        notify.setPadding(
                dp(a, 16),
                dp(a, 16),
                dp(a, 16),
                dp(a, 16)
        );

        notify.setBackground(
                shape(
                        a,
                        st.panel,
                        st.stroke,
                        12
                )
        );

        add(
                box,
                notify,
                22
        );

        add(
                notify,
                text(
                        a,
                        "Як активувати погоду у стрічці сповіщень",
                        16,
                        st.text,
                        true
                ),
                0
        );

        add(
                notify,
                text(
                        a,
                        "Щоб увімкнути відображення погоди у "
                                + "стрічці сповіщень, натисніть 10 разів "
                                + "на напис «ІВАНИЧ ТРИВОГА» у верхній "
                                + "частині стрічки.",
                        14,
                        st.muted,
                        false
                ),
                10
        );

    }

    /**
     * Opens the search dialog over the cached catalog. If loading fails, a toast shows the
     * exception message and no dialog opens. The list starts empty and stays empty for a blank
     * query. A tapped row is passed to done and the dialog closes.
     */
    private static void pick(
            Activity a,
            Style st,
            Selected done
    ) {

        ArrayList<Place> items;

        try {

            items =
                    load(a);

        } catch (Exception e) {

            Toast.makeText(
                    a,
                    "Не вдалося відкрити PRIBEBEX GEO: " +
                            e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();

            return;
    }

        LinearLayout box =
                column(a);

        box.setPadding(
                dp(a, 18),
                dp(a, 20),
                dp(a, 18),
                dp(a, 14)
        );

        box.setBackground(
                shape(
                        a,
                        st.bg,
                        st.stroke,
                        18
                )
        );

        add(
                box,
                text(
                        a,
                        "Вибір населеного пункту",
                        21,
                        st.text,
                        true
                ),
                0
        );

        EditText e =
                new EditText(a);

        e.setSingleLine(true);

        e.setHint(
                "Введіть назву населеного пункту"
        );

        e.setTextColor(
                st.text
        );

        e.setHintTextColor(
                st.muted
        );

        e.setBackgroundTintList(
                ColorStateList
                        .valueOf(
                                st.accent
                        )
        );

        add(
                box,
                e,
                22
        );

        // Placeholder label before any search finishes. Each completed search replaces it with the
        // match count and the catalog size.
        TextView count =
                text(
                        a,
                        "Знайдено: 0 (показано до 60) · " +
                                "Каталог: " +
                                items.size(),
                        12,
                        st.muted,
                        false
                );

        add(
                box,
                count,
                8
        );

        ListView list =
                new ListView(a);

        list.setDividerHeight(
                dp(a, 1)
        );

        list.setDivider(
                new ColorDrawable(
                        st.stroke
                )
        );

        // Zero height with weight 1 gives the list whatever height the fixed rows leave, so it
        // scrolls inside the popup.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                );

        lp.topMargin =
                dp(a, 12);

        box.addView(
                list,
                lp
        );

        TextView action =
                text(
                        a,
                        "ЗАКРИТИ",
                        15,
                        st.accent,
                        true
                );

        action.setGravity(
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        );

        action.setPadding(
                dp(a, 12),
                dp(a, 16),
                dp(a, 4),
                dp(a, 6)
        );

        add(
                box,
                action,
                8
        );

        // The window background is made transparent so that only the rounded shape on box shows.
        // After show, the window gets its size and the same settings again.
        AlertDialog d =
                new AlertDialog.Builder(a)
                        .create();

        d.setView(box);

        if (
                d.getWindow() !=
                        null
        ) {
            d.getWindow()
                    .setBackgroundDrawableResource(
                            android.R.color.transparent
                    );

            // Keeps the keyboard hidden when the dialog opens, and resizes the window when the
            // keyboard appears.
            d.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams
                                    .SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                    WindowManager.LayoutParams
                                            .SOFT_INPUT_ADJUST_RESIZE
                    );
        }

        action.setOnClickListener(
                v ->
                        d.dismiss()
        );

        // Backing list for the adapter. It is only changed on the main thread, in the search
        // result callback, and each change is followed by notifyDataSetChanged.
        ArrayList<Place> shown =
                new ArrayList<>();

        ArrayAdapter<Place> adapter =
                new ArrayAdapter<Place>(
                        a,
                        android.R.layout
                                .simple_list_item_1,
                        shown
                ) {

                    // Each row is a vertical LinearLayout with exactly three TextViews: title,
                    // hromada and area. A recycled view of that shape is reused, and anything else
                    // is replaced by a newly built row.
                    @Override
                    public View getView(
                            int i,
                            View v,
                            ViewGroup pr
                    ) {

                       TextView sub;
TextView area;

if (
        v instanceof LinearLayout &&
                ((LinearLayout) v)
                        .getChildCount() == 3
) {

    LinearLayout row =
            (LinearLayout) v;

    sub =
            (TextView)
                    row.getChildAt(1);

    area =
            (TextView)
                    row.getChildAt(2);

} else {

    LinearLayout row =
            column(a);

    row.setPadding(
            dp(a, 8),
            dp(a, 11),
            dp(a, 8),
            dp(a, 11)
    );

    TextView title =
            text(
                    a,
                    "",
                    17,
                    st.text,
                    true
            );

    sub =
            text(
                    a,
                    "",
                    13,
                    st.muted,
                    false
            );

    area =
            text(
                    a,
                    "",
                    12,
                    st.muted,
                    false
            );

    PribebexWeatherMenu.add(
            row,
            title,
            0
    );

    PribebexWeatherMenu.add(
            row,
            sub,
            4
    );

    PribebexWeatherMenu.add(
            row,
            area,
            3
    );

    v = row;

   }

                        Place p =
                                getItem(
                                        i
                                );

                       // The title is read back from the row in both branches, because the new-row
                       // branch keeps its title in a local that is out of scope here.
                       TextView title =
    (TextView)
            ((LinearLayout) v)
                    .getChildAt(0);

title.setText(
        p.name
);

sub.setText(
        "Громада: " +
                safe(p.hromada)
);

area.setText(
        "Район: " +
                safe(p.raion) +
                " · Область: " +
                safe(p.region)
);

                        return v;
                    }
                };

        list.setAdapter(
                adapter
        );

        // Runs the debounce timer on the main thread.
        Handler h =
                new Handler(
                        Looper.getMainLooper()
                );

        // A single worker, so searches run one at a time off the main thread. Dismissing the
        // dialog shuts it down.
        ExecutorService ex =
                Executors
                        .newSingleThreadExecutor();

        // Generation counter. Every keystroke and the dismiss increment it, and a search whose
        // captured filterId no longer equals it is stale and quits.
        AtomicInteger gen =
                new AtomicInteger();

        // Holds the latest scheduled debounce runnable, so the next keystroke or the dismiss can
        // cancel it.
        Runnable[] pending =
                new Runnable[1];

        // Dismiss marks any running search as stale, cancels a queued debounce, and interrupts the
        // worker through shutdownNow.
        d.setOnDismissListener(
    drop ->
            {

                gen.incrementAndGet();

                if (pending[0] != null) {
                    h.removeCallbacks(pending[0]);
                }

                ex.shutdownNow();
            }
        );

        e.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int a,
                            int b,
                            int c
                    ) {
                        // не потрібно
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int added
                    ) {

                        // The query is trimmed and lowercased with Ukrainian locale rules, the
                        // same rules used to build the Place search keys.
                        String q =
                                s.toString()
                                        .trim()
                                        .toLowerCase(
                                                new Locale(
                                                        "uk"
                                                )
                                        );

                        // Taken at once on each change, so an older search is already stale before
                        // the new delay even fires.
                        int filterId =
                                gen.incrementAndGet();

                        if (pending[0] != null) {
                            h.removeCallbacks(pending[0]);
                        }

                        pending[0] =
                                () -> {

                                    // After dismiss the executor is shut down and nothing is
                                    // submitted. The catch below covers a shutdown that happens
                                    // just after this check.
                                    if (ex.isShutdown()) {
                                        return;
                                    }

                                    try {

                                        ex.execute(
                                                () -> {

                                                    ArrayList<Place> r =
                                                            new ArrayList<>();

                                                    // A blank query skips the scan, so r stays empty and
                                                    // the count shows 0.
                                                    boolean all =
                                                            q.isEmpty();

                                                    int total =
                                                            0;

                                                    if (!all) {

                                                        for (Place p : items) {

                                                            // Checked for every row, so a long scan stops soon
                                                            // after a newer keystroke or after the interrupt
                                                            // from shutdownNow.
                                                            if (
                                                                    Thread.currentThread()
                                                                            .isInterrupted()
                                                                            ||
                                                                            filterId !=
                                                                                    gen.get()
                                                            ) {
                                                                return;
                                                            }

                                                            // Substring match on any of four keys. A query that
                                                            // appears only in a district name still matches
                                                            // through searchRaion. total counts the same rows
                                                            // that r holds.
                                                            if (
                                                                    p.searchName.contains(q) ||
                                                                            p.searchHromada.contains(q) ||
                                                                            p.searchRaion.contains(q) ||
                                                                            p.searchCode.contains(q)
                                                            ) {
                                                                total++;
                                                                r.add(p);
                                                            }
                                                        }
                                                    }

                                                    int finalTotal =
                                                            total;

                                                    // The results are applied on the UI thread. The
                                                    // generation is checked again here because a newer
                                                    // keystroke may arrive while this callback waits in
                                                    // the queue. The isShowing check skips views of a
                                                    // closed dialog.
                                                    a.runOnUiThread(
                                                            () -> {

                                                                if (
                                                                        filterId !=
                                                                                gen.get() ||
                                                                                !d.isShowing()
                                                                ) {
                                                                    return;
                                                                }

                                                                // Replaces the adapter's backing list in place,
                                                                // because the adapter holds a reference to shown
                                                                // itself.
                                                                shown.clear();
                                                                shown.addAll(
                                                                        r
                                                                );

                                                                count.setText(
                                                                        "Знайдено: " +
                                                                                finalTotal +
                                                                                " · Каталог: " +
                                                                                items.size()
                                                                );

                                                                adapter
                                                                        .notifyDataSetChanged();
                                                            }
                                                    );
                                                }
                                        );

                                    } catch (
                                            RejectedExecutionException ignored
                                    ) {
                                        // виконавець уже зупинено
                                    }
                                };

                        // 250 ms debounce. If three letters are typed quickly, the first two
                        // scheduled runnables are removed and only one search runs.
                        h.postDelayed(
                                pending[0],
                                250
                        );
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s
                    ) {
                        // не потрібно
                    }
                }
        );

        // pos indexes shown, the adapter's own list, so the tapped row maps to the matching Place.
        list.setOnItemClickListener(
                (
                        parent,
                        view,
                        pos,
                        id
                ) -> {

                    done.onSelected(
                            shown.get(
                                    pos
                            )
                    );

                    d.dismiss();
                }
        );

        // The window is sized after show.
        d.show();

        if (
                d.getWindow() !=
                        null
        ) {
            Window w =
                    d.getWindow();

            // Leaves 14 dp on each side. For example, 1080 px wide at density 3 gives 1080 − 84 =
            // 996 px.
            int popupWidth =
                    a.getResources()
                            .getDisplayMetrics().widthPixels
                            - dp(a, 28);

            // Starts at 76% of the screen height, so 2400 px gives 1824 px. The fit listener never
            // goes above this.
            int popupMaxHeight =
                    (int)
                            (
                                    a.getResources()
                                            .getDisplayMetrics().heightPixels
                                            * .76f
                            );

            w.setLayout(
                    popupWidth,
                    popupMaxHeight
            );

            w.setBackgroundDrawableResource(
                    android.R.color.transparent
            );

            View decor =
                    w.getDecorView();

            // Runs on every layout pass and recomputes the height, so the dialog shrinks when the
            // keyboard takes up space.
            ViewTreeObserver.OnGlobalLayoutListener fit =
                    () -> {

                        if (!d.isShowing()) {
                            return;
                        }

                        Rect visible =
                                new Rect();

                        decor.getWindowVisibleDisplayFrame(
                                visible
                        );

                        // Starts from the height of the visible frame around the decor view.
                        int available =
                                visible.height();

                        // On API 30 and later the keyboard height comes from insets. The IME
                        // bottom inset minus the system-bar part, clamped at zero, is taken from
                        // the full screen height, and the smaller of that and the visible frame is
                        // used.
                        if (
                                Build.VERSION.SDK_INT
                                        >= Build.VERSION_CODES.R
                        ) {

                            WindowInsets insets =
                                    decor.getRootWindowInsets();

                            if (
                                    insets != null &&
                                            insets.isVisible(
                                                    WindowInsets.Type.ime()
                                            )
                            ) {

                                Insets ime =
                                        insets.getInsets(
                                                WindowInsets.Type.ime()
                                        );

                                Insets bars =
                                        insets.getInsets(
                                                WindowInsets.Type.systemBars()
                                        );

                                int keyboard =
                                        Math.max(
                                                0,
                                                ime.bottom - bars.bottom
                                        );

                                available =
                                        Math.min(
                                                available,
                                                a.getResources()
                                                        .getDisplayMetrics().heightPixels -
                                                        keyboard
                                        );
                            }
                        }

                        // Example: max height 1824, available 1300, density 3. min(1824, 1300 −
                        // 36) = 1264, then max(660, 1264) = 1264. The 220 dp floor sets the lowest
                        // height the popup can shrink to.
                        int target =
                                Math.max(
                                        dp(a, 220),
                                        Math.min(
                                                popupMaxHeight,
                                                available - dp(a, 12)
                                        )
                                );

                        ViewGroup.LayoutParams params =
                                w.getAttributes();

                        // Resizes only when the size differs, because setLayout causes another
                        // layout pass, which runs this listener again.
                        if (
                                params.height != target ||
                                        params.width != popupWidth
                        ) {
                            w.setLayout(
                                    popupWidth,
                                    target
                            );
                        }
                    };

            decor.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            fit
                    );

            // Replaces the earlier dismiss listener, so this one repeats that cleanup and also
            // detaches fit from the decor view.
            d.setOnDismissListener(
    drop ->
            {

                gen.incrementAndGet();

                if (pending[0] != null) {
                    h.removeCallbacks(pending[0]);
                }

                ex.shutdownNow();

                // Removing a listener from an observer that is no longer alive throws, hence the
                // isAlive check.
                if (
                        decor.getViewTreeObserver()
                                .isAlive()
                ) {

                    decor.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(
                                    fit
                            );
                }
            }
            );

          // Applied again after show, together with the new window size.
          w.setSoftInputMode(
              WindowManager.LayoutParams
                 .SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams
                         .SOFT_INPUT_ADJUST_RESIZE
    );
    }
}

    /**
     * Callback from pick to show, invoked from the list click listener with the tapped place.
     */
    private interface Selected {
        void onSelected(
                Place p
        );
    }

    /**
     * One catalog row. Display fields hold null when the column is null. The search keys are
     * non-null lowercase strings built once here, so filtering does no conversion per keystroke.
     */
    private static final class Place {
        String code;
        String name;
        String region;
        String raion;
        String hromada;
        double lat;
        double lon;
        final String searchName;
        final String searchHromada;
        final String searchRaion;
        final String searchCode;

        Place(
                Cursor q
        ) {

            // The indexes follow the column order of the SELECT in load.
            code =
                    q.getString(
                            0
                    );

            name =
                    q.getString(
                            1
                    );

            region =
                    q.getString(
                            2
                    );

            raion =
                    q.getString(
                            3
                    );

            hromada =
                    q.getString(
                            4
                    );

            lat =
                    q.getDouble(
                            5
                    );

            lon =
                    q.getDouble(
                            6
                    );

            // The same locale as the query lowercasing, so case folding is the same on both sides
            // of contains.
            Locale ukrainian =
                    new Locale(
                            "uk"
                    );

            searchName =
                    safe(
                            name
                    )
                            .toLowerCase(
                                    ukrainian
                            );

            searchHromada =
                    safe(
                            hromada
                    )
                            .toLowerCase(
                                    ukrainian
                            );

            searchRaion =
                    safe(
                            raion
                    )
                            .toLowerCase(
                                    ukrainian
                            );

            // The code is lowercased with Locale.ROOT, not the Ukrainian locale.
            searchCode =
                    safe(
                            code
                    )
                            .toLowerCase(
                                    Locale.ROOT
                            );
        }
    }

    /**
     * Colours shared by the screen and the picker. The original theme uses a fixed palette. Every
     * other theme derives panel, muted and stroke by mixing its background toward its text colour.
     */
    private static final class Style {
        final int bg;
        final int panel;
        final int text;
        final int muted;
        final int accent;
        final int stroke;

        Style(
                Context c
        ) {

            ThemePalette t =
                    PribebexThemes
                            .selected(
                                    c
                            );

            if (
                    "original".equals(
                            t.id
                    )
            ) {

                bg =
                        0xFF212B37;

                panel =
                        0xFF293949;

                text =
                        0xFFF5F5F5;

                muted =
                        0xFFA3B4C3;

                accent =
                        0xFF5CCBFF;

                stroke =
                        0xFF465B69;

       } else {

    bg =
            t.background;

    // Panel is background mixed 9% toward text. A black background with white text gives rgb(22,
    // 22, 22).
    panel =
            blend(
                    t.background,
                    t.text,
                    0.09f
            );

    text =
            t.text;

    // Muted text sits 65% of the way from background to text. With a black background and white
    // text that gives rgb(165, 165, 165).
    muted =
            blend(
                    t.background,
                    t.text,
                    0.65f
            );

    accent =
            t.accent;

    // The stroke is taken from the already derived panel, 19% toward text, so the border always
    // stands out a little from the panel fill.
    stroke =
            blend(
                    panel,
                    text,
                    0.19f
            );
}
        }
    }
}
