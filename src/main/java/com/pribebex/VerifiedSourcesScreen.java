/*
 * Fetches a JSON list of verified sources over HTTP on a one-off background thread, then on the
 * main thread rebuilds the given layout with one card per source. Each card binds two checkboxes
 * and a word-library button to per-source settings read and written through SourceWordFilters.
 * Tapping the library button opens a themed dialog that lists, adds and removes words; each change
 * saves the list and then redraws both the dialog list and the card's count label. The
 * Telegram-specific defaults are seeded as each card is built, before its checkboxes read their
 * state.
 */
package com.pribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemePalette;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VerifiedSourcesScreen {
    private static final String URL_SOURCES = "https://relay.example:8443/relay-a/public/sources/verified";
    /**
     * Handler on the main looper; the worker thread uses it to post every view change back to the
     * UI thread, since views may only be touched there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int CARD = Color.rgb(32, 45, 57);
    private static final int WHITE = Color.rgb(241, 245, 249);
    private static final int MUTED = Color.rgb(167, 181, 194);
    private static final int ACCENT = Color.rgb(105, 143, 168);

    static void show(Activity activity, LinearLayout root) {
        root.removeAllViews();
        // Placeholder shown while loading; on success it is removed with the other views, and on
        // failure its text is swapped for the error message.
        TextView status = label(activity, "Завантаження джерел…", 16);
        root.addView(status);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            try {
                URL url = new URL(URL_SOURCES);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                // Stays 0 if getResponseCode itself throws, for example on a timeout or refused
                // connection.
                int code = 0;
                byte[] responseBytes;
                try {
                    code = conn.getResponseCode();
                    // Only an exact 200 is accepted; redirects and other 2xx codes go to the error
                    // message too.
                    if (code != 200) throw new Exception("HTTP " + code);
                    try (InputStream in = conn.getInputStream();
                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[4096];
                        for (int read; (read = in.read(chunk)) != -1; ) {
                            // Caps the body at 1 MiB (1,048,576 bytes). The check runs before each
                            // write, so the buffer never holds more than the cap.
                            if (out.size() + read > 1024 * 1024) throw new Exception("Response too large");
                            out.write(chunk, 0, read);
                        }
                        responseBytes = out.toByteArray();
                    }
                } finally { conn.disconnect(); }
                // Parsing is inside the outer try, so malformed JSON or a missing "sources" array
                // ends in the same error message as a network failure.
                JSONObject json = new JSONObject(new String(responseBytes, "UTF-8"));
                JSONArray sources = json.getJSONArray("sources");
                MAIN.post(() -> {
                    // By the time the fetch finishes, the user may have left the screen; drawing
                    // into a finishing activity or a detached layout is skipped.
                    if (activity.isFinishing() || !root.isAttachedToWindow()) return;
                    root.removeAllViews();
                    root.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 16));
                    // Entries that are not objects, or whose source_id is blank after trimming,
                    // produce no card. A missing title falls back to the placeholder string, and a
                    // missing platform to "" (no logo).
                    for (int i = 0; i < sources.length(); i++) {
                        JSONObject source = sources.optJSONObject(i);
                        if (source == null) continue;
                        String id = source.optString("source_id", "").trim();
                        if (id.isEmpty()) continue;
                        root.addView(sourceCard(activity, id, source.optString("display_title", "Без назви"), source.optString("platform", "")));
                    }
                });
            } catch (Exception e) {
                MAIN.post(() -> {
                    if (activity.isFinishing() || !root.isAttachedToWindow()) return;
                    status.setText("Не вдалося отримати список джерел через Relay A. " +
                            "Перевірте з’єднання.");
                });
            }
        });
        // The worker ends once the fetch is done, so no idle thread is left per visit.
        worker.shutdown();
    }

    /**
     * Builds one source card: logo and title header, divider, the receive checkbox, the filter
     * checkbox and the library button. The defaults are seeded before any setting is read, so the
     * card shows any values they just saved.
     */
    private static LinearLayout sourceCard(Activity activity, String sourceId, String title, String channel) {
        initializeNikopolDefaults(activity, sourceId, title, channel);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 16), dp(activity, 15), dp(activity, 16), dp(activity, 14));
        card.setBackground(round(CARD, dp(activity, 15)));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(activity, 10);
        card.setLayoutParams(cardParams);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // 0 means the platform is not recognised; the card then has a title with no icon.
        int logo = logoFor(channel);
        if (logo != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(logo);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34));
            iconParams.rightMargin = dp(activity, 12);
            header.addView(icon, iconParams);
        }
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(17);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(WHITE);
        // Weight 1 with zero width lets the title take all space left after the icon.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(header);

        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(63, 77, 89));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1));
        dividerParams.topMargin = dp(activity, 13);
        dividerParams.bottomMargin = dp(activity, 9);
        card.addView(divider, dividerParams);

        CheckBox receive = new CheckBox(activity);
        receive.setText("Отримувати повідомлення");
        styleCheck(receive);
        receive.setChecked(SourceWordFilters.enabled(activity, sourceId));
        card.addView(receive);

        CheckBox useFilter = new CheckBox(activity);
        useFilter.setText("Фільтр слів і фраз");
        styleCheck(useFilter);
        useFilter.setChecked(SourceWordFilters.filterEnabled(activity, sourceId));
        // The filter option can only be changed while receiving is on. It keeps its own saved
        // value while disabled.
        useFilter.setEnabled(receive.isChecked());
        card.addView(useFilter);

        TextView library = new TextView(activity);
        library.setTextColor(WHITE);
        library.setTextSize(15);
        library.setGravity(Gravity.CENTER_VERTICAL);
        library.setPadding(dp(activity, 12), dp(activity, 13), dp(activity, 12), dp(activity, 13));
        library.setBackground(round(Color.rgb(56, 76, 94), dp(activity, 10)));
        library.setText(libraryText(activity, sourceId));
        LinearLayout.LayoutParams libParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        libParams.topMargin = dp(activity, 10);
        card.addView(library, libParams);

        // Listeners are attached only after the initial setChecked calls, so filling in the saved
        // state does not write it back.
        receive.setOnCheckedChangeListener((button, checked) -> {
            SourceWordFilters.setEnabled(activity, sourceId, checked);
            useFilter.setEnabled(checked);
        });
        useFilter.setOnCheckedChangeListener((button, checked) ->
                SourceWordFilters.setFilterEnabled(activity, sourceId, checked));
        // The library view is passed in so the dialog can refresh its count when words change.
        library.setOnClickListener(view -> editLibrary(activity, sourceId, title, library));
        return card;
    }

    // Seeds the default filter words once for the Nikopol alert Telegram channel.
    private static void initializeNikopolDefaults(Activity activity, String sourceId,
                                                  String title, String channel) {
        // Applies only when the platform contains "telegram" (in any case) and the trimmed title
        // matches exactly; any other source returns at once.
        if (sourceId == null || sourceId.isEmpty() || title == null || channel == null) return;
        if (!channel.toLowerCase(Locale.ROOT).contains("telegram")) return;
        if (!"ТРИВОГА Нікополь DNIPRO".equals(title.trim())) return;
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("pribebex_source_word_filters_v1", Context.MODE_PRIVATE);
        String marker = sourceId + "|nikopol_defaults_v1";
        // The marker key is per source id, so the seeding happens once per source, even though
        // this runs every time the screen is shown.
        if (prefs.getBoolean(marker, false)) return;

        String[] defaults = {"Хрсн:", "Бериславський", "Любимівка", "Любимівку", "Трудолюбівка", "Трудолюбівку"};
        JSONArray words = SourceWordFilters.words(activity, sourceId);
        boolean changed = false;
        // Adds a default only if no stored word matches it case-insensitively after trimming, so
        // words the user already has are not duplicated. If every default exists, nothing is
        // saved.
        for (String item : defaults) {
            boolean exists = false;
            for (int i = 0; i < words.length(); i++) {
                if (item.equalsIgnoreCase(words.optString(i, "").trim())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                words.put(item);
                changed = true;
            }
        }
        if (changed) SourceWordFilters.saveWords(activity, sourceId, words);

        // Writes the filter flag straight to this preferences file under "sourceId|filter". It is
        // set to true only when no value is stored yet, so an earlier user choice is kept.
        String filterKey = sourceId + "|filter";
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(filterKey)) editor.putBoolean(filterKey, true);
        // The marker is written even when no words were added, so later calls return early.
        editor.putBoolean(marker, true).apply();
    }

    /**
     * Matching is case-insensitive and checked in order, so a platform string containing both
     * "telegram" and "viber" gets the Telegram logo.
     */
    private static int logoFor(String channel) {
        String value = channel == null ? "" : channel.toLowerCase(Locale.ROOT);
        if (value.contains("telegram")) return R.drawable.pribebex_telegramlogo2;
        if (value.contains("viber")) return R.drawable.pribebex_viberlogo2;
        if (value.contains("whatsapp")) return R.drawable.pribebex_whatsapplogo2;
        return 0;
    }

    private static void styleCheck(CheckBox box) {
        box.setTextColor(WHITE);
        box.setTextSize(15);
        // The first state set that matches wins. Checked boxes get ACCENT; the empty state set
        // matches everything else and gets MUTED.
        box.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{ACCENT, MUTED}));
        // Gives a 44dp minimum touch height, rounded to the nearest pixel the same way dp() does.
        box.setMinHeight((int) (44 * box.getResources().getDisplayMetrics().density + 0.5f));
    }

    private static GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Label text includes the current word count and is rebuilt on every change so the card stays
     * accurate.
     */
    private static String libraryText(Activity activity, String sourceId) {
        return "Бібліотека слів і фраз для прийому (" +
                SourceWordFilters.words(activity, sourceId).length() + ")  ›";
    }

    /**
     * Mixes two colours channel by channel as a·(1−amount)+b·amount, truncated to int. With amount
     * 0.35, reds of 100 and 200 give about 135; amount 0 returns a unchanged.
     */
    private static int blend(int a, int b, float amount) {
        return Color.rgb(
                (int)(Color.red(a) * (1 - amount) + Color.red(b) * amount),
                (int)(Color.green(a) * (1 - amount) + Color.green(b) * amount),
                (int)(Color.blue(a) * (1 - amount) + Color.blue(b) * amount));
    }

    /**
     * Opens a modal editor for one source's word list. Colours come from the selected theme,
     * except the "original" theme, which uses fixed values.
     */
    private static void editLibrary(Activity activity, String sourceId, String title, TextView linkButton) {
        ThemePalette theme = PribebexThemes.selected(activity);
        boolean original = "original".equals(theme.id);
        int bg = original ? Color.rgb(33,43,55) : theme.panel;
        int input = original
                ? Color.rgb(41,57,73)
                : blend(theme.panel, theme.background, 0.35f);
        int text = original ? Color.rgb(245,245,245) : theme.text;
        int muted = original ? Color.rgb(163,180,195) : theme.muted;
        int stroke = original ? Color.rgb(70,91,105) : theme.border;
        int buttonBlue = original
                ? Color.rgb(70,101,126)
                : blend(theme.panel, theme.accent, 0.23f);
        int closeBlue = original
                ? Color.rgb(64,86,108)
                : blend(theme.panel, theme.accent, 0.17f);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity,18),dp(activity,18),dp(activity,18),dp(activity,16));
        GradientDrawable panelShape = round(bg,dp(activity,18));
        panelShape.setStroke(dp(activity,1),stroke);
        panel.setBackground(panelShape);
        TextView head = new TextView(activity);
        head.setText(title+" — бібліотека слів і фраз");
        head.setTextColor(text);
        head.setTypeface(null,Typeface.BOLD);
        head.setTextSize(20);
        panel.addView(head);
        TextView hint = new TextView(activity);
        hint.setText("Ключове слово або фраза");
        hint.setTextSize(14);
        hint.setTextColor(muted);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(activity,18);
        panel.addView(hint,hintParams);
        EditText editor = new EditText(activity);
        editor.setSingleLine(true);
        editor.setHint("Введіть слово або фразу...");
        editor.setTextColor(text);
        editor.setHintTextColor(muted);
        editor.setTextSize(16);
        editor.setPadding(dp(activity,12),dp(activity,12),dp(activity,12),dp(activity,12));
        GradientDrawable editorShape = round(input,dp(activity,10));
        editorShape.setStroke(dp(activity,1),stroke);
        editor.setBackground(editorShape);
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        editorParams.topMargin = dp(activity,8);
        panel.addView(editor,editorParams);
        TextView add = new TextView(activity);
        add.setText("Додати");
        add.setTextColor(text);
        add.setTextSize(16);
        add.setTypeface(null,Typeface.BOLD);
        add.setGravity(Gravity.CENTER);
        add.setPadding(dp(activity,12),dp(activity,14),dp(activity,12),dp(activity,14));
        add.setBackground(round(buttonBlue,dp(activity,10)));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        addParams.topMargin = dp(activity,12);
        panel.addView(add,addParams);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(list);
        // Zero height with weight 1 makes the scrolling list take the space left between the add
        // button and the close row, so a long list scrolls instead of pushing the close button off
        // the dialog.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
        scrollParams.topMargin = dp(activity,12);
        panel.addView(scroll,scrollParams);
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = dp(activity,16);
        panel.addView(bottom,bottomParams);
        TextView close = new TextView(activity);
        close.setText("Закрити");
        close.setTextColor(text);
        close.setTypeface(null,Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        close.setTextSize(16);
        close.setPadding(dp(activity,12),dp(activity,14),dp(activity,12),dp(activity,14));
        close.setBackground(round(closeBlue,dp(activity,10)));
        bottom.addView(close,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Zero spacing lets the rounded panel fill the dialog, whose own background is made
        // transparent after show().
        dialog.setView(panel,0,0,0,0);

        // One-element array so the add listener, declared later, can call the same refresh;
        // inside, entry listeners call run() on the same object.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = new Runnable() {
            @Override public void run() {
                // Rebuilds the whole list from storage each time rather than patching it, and
                // updates the card's count label in the same pass.
                list.removeAllViews();
                JSONArray words = SourceWordFilters.words(activity,sourceId);
                linkButton.setText(libraryText(activity,sourceId));
                if(words.length()==0){
                    TextView empty = new TextView(activity);
                    empty.setText("Слів і фраз поки немає");
                    empty.setTextColor(muted);
                    empty.setTextSize(15);
                    empty.setPadding(0,dp(activity,12),0,dp(activity,12));
                    list.addView(empty);
                }
                for(int i=0;i<words.length();i++){
                    int index=i;
                    String word=words.optString(i,"");
                    TextView entry=new TextView(activity);
                    entry.setText(word+"     ×");
                    entry.setTextColor(text);
                    entry.setTextSize(16);
                    entry.setGravity(Gravity.CENTER_VERTICAL);
                    entry.setPadding(dp(activity,12),dp(activity,12),dp(activity,12),dp(activity,12));
                    entry.setBackground(round(input,dp(activity,9)));
                    LinearLayout.LayoutParams entryParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    entryParams.bottomMargin=dp(activity,7);
                    list.addView(entry,entryParams);
                    // Removes by position: it rereads the stored list, copies every entry except
                    // the one at the captured index, saves, and redraws.
                    entry.setOnClickListener(view->{
                        JSONArray next=new JSONArray();
                        JSONArray old=SourceWordFilters.words(activity,sourceId);
                        for(int j=0;j<old.length();j++) if(j!=index) next.put(old.optString(j));
                        SourceWordFilters.saveWords(activity,sourceId,next);
                        run();
                    });
                }
            }
        };

        add.setOnClickListener(view->{
            // Input is trimmed, and an empty result is ignored without clearing the field.
            String value = editor.getText().toString().trim();
            if(value.isEmpty()) return;
            JSONArray words=SourceWordFilters.words(activity,sourceId);
            // A word already present, ignoring case, is not saved again; the field is just
            // cleared. So adding "любимівка" next to "Любимівка" changes nothing.
            for(int i=0;i<words.length();i++) if(value.equalsIgnoreCase(words.optString(i))) {
                editor.setText("");
                return;
            }
            words.put(value);
            SourceWordFilters.saveWords(activity,sourceId,words);
            editor.setText("");
            refresh[0].run();
        });
        close.setOnClickListener(view->dialog.dismiss());
        // Fills the list before the dialog first appears, so it never opens empty.
        refresh[0].run();
        dialog.show();
        // The window exists only after show(), so the background and size are set here.
        if(dialog.getWindow()!=null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int dialogWidth = screenWidth - dp(activity,24);
            int preferredHeight = dp(activity,570);
            // Height is 570dp, cut down to leave 100dp of screen. At density 2 on a 1600px-tall
            // screen: min(1140, 1400) = 1140px; on a 1000px screen: min(1140, 800) = 800px.
            int dialogHeight = Math.min(preferredHeight, screenHeight - dp(activity,100));
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    private static TextView label(Activity activity, String text, int sizeSp) {
        TextView tv = new TextView(activity); tv.setText(text); tv.setTextSize(sizeSp);
        tv.setTextColor(WHITE); tv.setPadding(dp(activity,16), dp(activity,12), dp(activity,16), dp(activity,12));
        tv.setGravity(Gravity.CENTER_VERTICAL); return tv;
    }
    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating. At
     * density 2.625, 16dp is 42.0 + 0.5, which gives 42px.
     */
    private static int dp(Activity a, int value) { return (int)(value * a.getResources().getDisplayMetrics().density + .5f); }
}
