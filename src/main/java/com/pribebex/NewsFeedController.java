/*
 * Builds and updates the feed screen: a rounded scroll list of message cards above a two-line
 * status footer, with an overlay shown after the feed is cleared. render filters the event array
 * by SourceWordFilters and by a cleared-through sequence kept in shared preferences. It then skips
 * the work, prepends only the new cards, or rebuilds the list. Each card combines text, media
 * added through NewsMediaController and a footer with a platform logo and time. Colors come from
 * static fields set by applyTheme, which must run before views are built. A main-thread Handler
 * refreshes the status lines every second while the root is attached.
 */
package com.pribebex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pribebex.theme.ThemePalette;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NewsFeedController {
    /**
     * clearFeed reads a cursor key from this same preference file; CLEARED_THROUGH holds the
     * highest relay_sequence that render hides.
     */
    private static final String FEED_PREFS = "pribebex_relay_public_feed_v1";
    private static final String CLEARED_THROUGH = "cleared_through_sequence";

    private final Activity activity;
    private final NewsMediaController media;
    private final FrameLayout root;
    private final ScrollView scroll;
    private final LinearLayout list;
    private final TextView serverStatusLine;
    private final TextView backgroundStatusLine;
    /**
     * The main looper makes statusRefresh run on the UI thread, where it updates TextViews.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    private boolean serverConnected = false;
    /**
     * Starts true so the server line reads as connecting until setServerConnected is first called.
     */
    private boolean serverConnecting = true;
    /**
     * Reposts itself every 1000 ms only while root is attached, so the loop ends on its own once
     * the view leaves the window.
     */
    private final Runnable statusRefresh = new Runnable() {
        @Override public void run() {
            refreshStatusLines();
            if (root.isAttachedToWindow()) statusHandler.postDelayed(this, 1_000);
        }
    };
    private final LinearLayout clearedNotice;
    /**
     * Set by clearFeed and cleared when a render shows at least one event or showStatus runs;
     * while set, an empty render shows the overlay instead of the waiting text.
     */
    private boolean clearedEmpty = false;
    /**
     * Signature of what is on screen, made of sequence plus attachment JSON per event; null forces
     * the next render to rebuild, and lastSequenceOrder (sequences only) decides whether the
     * scroll position is kept.
     */
    private String lastVisibleIds = null;
    private String lastSequenceOrder = null;

    // Feed palette. Colors are intentionally tied to semantic roles, not individual widgets:
    // FEED = outer feed canvas, CONTAINER = scrolling layer between it and message cards,
    // CARD = message bubble, BODY = nested text/media block. A theme change only swaps these.
    private static int FEED = Color.rgb(0x26, 0x3C, 0x47);
    private static int CONTAINER = Color.rgb(0x26, 0x3C, 0x47);
    private static int CARD = Color.rgb(0x1D, 0x2B, 0x38);
    private static int BODY = Color.rgb(0x34, 0x46, 0x53);
    private static int TEXT = Color.rgb(0xF5, 0xF5, 0xF5);
    private static int MUTED = Color.rgb(0xA3, 0xB4, 0xC3);

    /**
     * Builds the whole view tree once with the current static colors; later applyTheme calls do
     * not recolor these views.
     */
    NewsFeedController(Activity activity) {
        this.activity = activity;
        this.media = new NewsMediaController(activity);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackground(rounded(FEED, 12));
        scroll.setClipToOutline(true);
        // Lets the last card draw into the bottom padding set by setNavigationBottomInset.
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(true);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The list is painted only when CONTAINER differs from FEED; otherwise the scroll
        // background shows through.
        if (CONTAINER != FEED) list.setBackgroundColor(CONTAINER);
        list.setPadding(dp(8), dp(8), dp(8), dp(8));
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root = new FrameLayout(activity);
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bottomStatus = new LinearLayout(activity); bottomStatus.setOrientation(LinearLayout.VERTICAL);
        bottomStatus.setPadding(dp(12), dp(8), dp(12), dp(8)); bottomStatus.setBackgroundColor(CONTAINER);
        serverStatusLine = label("Сервер PRIBEBEX: підключення…", 13, TEXT, false);
        backgroundStatusLine = label("Фонові служби: перевірка…", 13, TEXT, false);
        bottomStatus.addView(serverStatusLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomStatus.addView(backgroundStatusLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll all the space the status footer leaves.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(bottomStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Removing before posting keeps a single refresh loop even if attach fires more than
            // once.
            @Override public void onViewAttachedToWindow(View v) { statusHandler.removeCallbacks(statusRefresh); statusHandler.post(statusRefresh); }
            @Override public void onViewDetachedFromWindow(View v) { statusHandler.removeCallbacks(statusRefresh); }
        });
        // Fills the lines right away, because the handler loop only starts after attach.
        refreshStatusLines();
        clearedNotice = new LinearLayout(activity);
        clearedNotice.setOrientation(LinearLayout.VERTICAL);
        clearedNotice.setGravity(Gravity.CENTER);
        clearedNotice.setPadding(dp(16), dp(16), dp(16), dp(16));
        TextView check = label("✓", 30, Color.rgb(0x5C, 0xCB, 0xFF), true);
        check.setGravity(Gravity.CENTER);
        clearedNotice.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = label("Стрічку очищено", 17, TEXT, true);
        title.setGravity(Gravity.CENTER);
        clearedNotice.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView subtitle = label("Очікування нових повідомлень…", 14, MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(4);
        clearedNotice.addView(subtitle, subtitleParams);
        // Added after the content so it draws above the list in the FrameLayout; it starts hidden.
        root.addView(clearedNotice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        clearedNotice.setVisibility(View.GONE);
    }

    /**
     * Stores colors in static fields shared by every controller. Named presets use fixed values.
     * Any other id copies background, text and muted from the palette, and sets CONTAINER, CARD
     * and BODY all to panel. Only views built afterwards, including cards added later, pick up the
     * change.
     */
    static void applyTheme(ThemePalette theme) {
        // Restores the same values as the field initializers.
        if ("original".equals(theme.id)) {
            FEED = Color.rgb(0x26, 0x3C, 0x47);
            CONTAINER = Color.rgb(0x26, 0x3C, 0x47);
            CARD = Color.rgb(0x1D, 0x2B, 0x38);
            BODY = Color.rgb(0x34, 0x46, 0x53);
            TEXT = Color.rgb(0xF5, 0xF5, 0xF5);
            MUTED = Color.rgb(0xA3, 0xB4, 0xC3);
            return;
        }
        switch (theme.id) {
            case "light":
                FEED = Color.rgb(0xF1, 0xF5, 0xF9);
                CONTAINER = Color.rgb(0xE2, 0xE8, 0xF0);
                CARD = Color.WHITE;
                BODY = Color.rgb(0xF1, 0xF5, 0xF9);
                TEXT = Color.rgb(0x1E, 0x29, 0x3B);
                MUTED = Color.rgb(0x64, 0x74, 0x8B);
                break;
            case "dark":
                FEED = Color.rgb(0x11, 0x18, 0x27);
                CONTAINER = Color.rgb(0x1B, 0x29, 0x3B);
                CARD = Color.rgb(0x25, 0x34, 0x49);
                BODY = Color.rgb(0x33, 0x46, 0x5C);
                TEXT = Color.rgb(0xF1, 0xF5, 0xF9);
                MUTED = Color.rgb(0x94, 0xA3, 0xB8);
                break;
            case "amoled":
                FEED = Color.BLACK;
                CONTAINER = Color.rgb(0x10, 0x10, 0x10);
                CARD = Color.rgb(0x19, 0x19, 0x19);
                BODY = Color.rgb(0x25, 0x25, 0x25);
                TEXT = Color.WHITE;
                MUTED = Color.rgb(0xA3, 0xA3, 0xA3);
                break;
            case "neon":
                FEED = Color.rgb(0x09, 0x0E, 0x1C);
                CONTAINER = Color.rgb(0x14, 0x1B, 0x30);
                CARD = Color.rgb(0x1B, 0x25, 0x40);
                BODY = Color.rgb(0x25, 0x32, 0x51);
                TEXT = Color.rgb(0xE8, 0xF7, 0xFF);
                MUTED = Color.rgb(0x9D, 0xA8, 0xC3);
                break;
            case "military":
                FEED = Color.rgb(0x25, 0x2D, 0x23);
                CONTAINER = Color.rgb(0x30, 0x3B, 0x2C);
                CARD = Color.rgb(0x3C, 0x49, 0x36);
                BODY = Color.rgb(0x4C, 0x5A, 0x43);
                TEXT = Color.rgb(0xE5, 0xE9, 0xD8);
                MUTED = Color.rgb(0xAD, 0xB9, 0x9E);
                break;
            case "graphite":
                FEED = Color.rgb(0x25, 0x2A, 0x30);
                CONTAINER = Color.rgb(0x30, 0x37, 0x40);
                CARD = Color.rgb(0x3B, 0x44, 0x4E);
                BODY = Color.rgb(0x4A, 0x55, 0x61);
                TEXT = Color.rgb(0xE8, 0xED, 0xF2);
                MUTED = Color.rgb(0xAD, 0xB5, 0xBD);
                break;
            default:
                FEED = theme.background;
                CONTAINER = theme.panel;
                CARD = theme.panel;
                BODY = theme.panel;
                TEXT = theme.text;
                MUTED = theme.muted;
                break;
        }
    }

    /**
     * Any call ends the connecting state, so the line then shows either connected or no
     * connection.
     */
    void setServerConnected(boolean connected) {
        serverConnected = connected; serverConnecting = false; refreshStatusLines();
    }

    /**
     * The background line is rebuilt from BackgroundServiceSettings on each call, so a changed
     * setting appears within about a second while attached.
     */
    private void refreshStatusLines() {
        serverStatusLine.setText(serverConnecting ? "Сервер PRIBEBEX: підключення…"
                : serverConnected ? "Сервер PRIBEBEX: підключено"
                : "Сервер PRIBEBEX: немає з’єднання");
        backgroundStatusLine.setText("Фонові служби: MAP — "
                + (BackgroundServiceSettings.mapEnabled(activity) ? "увімкнено" : "вимкнено")
                + ", MSG — " + (BackgroundServiceSettings.msgEnabled(activity) ? "увімкнено" : "вимкнено"));
    }

    View getView() { return root; }
    /**
     * Negative insets are clamped to zero.
     */
    void setNavigationBottomInset(int pixels) {
        // Keep the scrollable frame itself intact; its last message receives the whole inset.
        scroll.setPadding(0, 0, 0, Math.max(0, pixels));
        scroll.setClipToPadding(false);
    }

    void setLandscapeFullscreen(boolean enabled) {
        // In landscape fullscreen use a flat background without the rounded, clipped outline.
        scroll.setBackground(enabled ? null : rounded(FEED, 12));
        if (enabled) scroll.setBackgroundColor(FEED);
        scroll.setClipToOutline(!enabled);
        // Inner padding shrinks from 8 dp to 4 dp in fullscreen.
        int inset = dp(enabled ? 4 : 8);
        list.setPadding(inset, inset, inset, inset);
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
     */
    private int dp(int dp) {
        return (int)(activity.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView t = new TextView(activity); t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD); return t;
    }

    /**
     * Replaces the list with one centered message and nulls lastVisibleIds, so the next render
     * rebuilds cards instead of comparing against this message.
     */
    private void status(String text) { lastVisibleIds = null; list.removeAllViews(); TextView t = label(text, 15, MUTED, false); t.setGravity(Gravity.CENTER); t.setPadding(dp(12), dp(24), dp(12), dp(24)); list.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
    /**
     * Unlike status, this also leaves the cleared state and hides the overlay.
     */
    void showStatus(String text) { clearedEmpty = false; clearedNotice.setVisibility(View.GONE); status(text); }

    /**
     * Hides everything up to the larger of the stored cursor and the previous cleared mark, so the
     * mark never moves backward. commit writes synchronously, so a failed write is reported before
     * the screen changes. On success the list empties and the overlay stays until a render brings
     * newer events.
     */
    void clearFeed() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(FEED_PREFS, Activity.MODE_PRIVATE);
        long cursor = Math.max(prefs.getLong("cursor", 0), prefs.getLong(CLEARED_THROUGH, 0));
        if (!prefs.edit().putLong(CLEARED_THROUGH, cursor).commit()) { showStatus("Unable to clear feed. Please retry."); return; }
        lastVisibleIds = null;
        list.removeAllViews(); scroll.scrollTo(0, 0);
        clearedEmpty = true; clearedNotice.setVisibility(View.VISIBLE);
    }

    /**
     * Events are read from the end of the array to the start, so cards run top to bottom in
     * reverse array order. An event is kept when it is an object, passes SourceWordFilters and has
     * relay_sequence above the cleared mark. With a mark of zero or more, an event without
     * relay_sequence is never shown.
     */
    void render(JSONArray array) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(FEED_PREFS, Activity.MODE_PRIVATE);
        long clearedThrough = prefs.getLong(CLEARED_THROUGH, 0);
        ArrayList<JSONObject> visible = new ArrayList<>(); StringBuilder visibleIds = new StringBuilder();
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject event = array.optJSONObject(i);
            if (event != null && SourceWordFilters.allows(activity, event)
                    && event.optLong("relay_sequence", 0) > clearedThrough) {
                visible.add(event);
                // Attachment JSON is part of the signature, so an event whose attachments change
                // is redrawn even when the sequence list is the same.
                visibleIds.append(event.optLong("relay_sequence", 0)).append(':')
                        .append(event.optJSONArray("attachments") == null ? "[]" : event.optJSONArray("attachments").toString())
                        .append('|');
            }
        }
        String renderIds = visibleIds.toString();
        StringBuilder orderId = new StringBuilder();
        for (JSONObject event : visible) orderId.append(event.optLong("relay_sequence", 0)).append(',');
        String currentOrderIds = orderId.toString();
        // An identical signature means nothing visible changed, so all view work is skipped.
        if (renderIds.equals(lastVisibleIds)) return;
        if (visible.isEmpty()) {
            // The signatures are still recorded so that a repeat of this empty result returns
            // early above.
            if (clearedEmpty) { list.removeAllViews(); clearedNotice.setVisibility(View.VISIBLE); lastVisibleIds = renderIds; lastSequenceOrder = currentOrderIds; return; }
            status("Очікування нових повідомлень…"); lastVisibleIds = renderIds; lastSequenceOrder = currentOrderIds; return;
        }
        clearedEmpty = false; clearedNotice.setVisibility(View.GONE);
        // Prepend path: an old signature that is a suffix of the new one means all new events are
        // at the front. For example, old "5:[]|4:[]|" with 2 cards and new "7:[]|6:[]|5:[]|4:[]|"
        // give missing 2. Inserting visible[1] then visible[0] at index 0 leaves the order 7, 6,
        // 5, 4.
        if (lastVisibleIds != null && !lastVisibleIds.isEmpty() && renderIds.endsWith(lastVisibleIds)) {
            int existing = list.getChildCount(); int missing = visible.size() - existing;
            // With no existing children or nothing missing, this falls through to a full rebuild.
            if (missing > 0 && existing > 0) {
                for (int i = missing - 1; i >= 0; i--) addCard(visible.get(i), 0);
                lastVisibleIds = renderIds; lastSequenceOrder = currentOrderIds; return;
            }
        }
        // Keep the reader position when the sequence order is unchanged; otherwise return to the top.
        int previousOffset = scroll.getScrollY();
        // The captured offset is applied after layout via post; a changed sequence order scrolls
        // back to the top.
        final boolean sameOrder = currentOrderIds.equals(lastSequenceOrder);
        list.removeAllViews();
        for (JSONObject event : visible) addCard(event, -1);
        lastVisibleIds = renderIds; lastSequenceOrder = currentOrderIds;
        scroll.post(() -> scroll.scrollTo(0, sameOrder ? previousOffset : 0));
    }

    /**
     * A trimmed, lowercase match maps to a fixed label, and an empty value or the literal "null"
     * gets a generic label. Anything else is shown as given, without trimming.
     */
    private String typeName(String raw) {
        String v = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (v.equals("group")) return "Група";
        if (v.equals("channel")) return "Канал";
        if (v.equals("community")) return "Спільнота";
        if (v.equals("private") || v.equals("private_chat") || v.equals("chat") || v.equals("dm")) return "Приватний чат";
        return v.isEmpty() || v.equals("null") ? "Джерело" : raw;
    }
    /**
     * Numeric values below 100_000_000_000 are treated as seconds and multiplied by 1000, so 5
     * becomes 5000 ms; larger positive values are taken as milliseconds. The result is formatted
     * in the default locale and time zone. A non-numeric or non-positive value is shown as its
     * string form, and null as empty.
     */
    private String dateTime(Object value) { try { long n=Long.parseLong(String.valueOf(value)); if(n>0&&n<100_000_000_000L) n*=1000; if(n>0) return new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.getDefault()).format(new Date(n)); } catch(Exception ignored) {} return value==null?"":String.valueOf(value); }
    /**
     * Matches three platform names by case-insensitive substring; 0 means no logo, and addCard
     * then skips the icon.
     */
    private int logo(String platform) { String p = platform == null ? "" : platform.toLowerCase(Locale.ROOT); if (p.contains("viber")) return R.drawable.viber1logo; if (p.contains("telegram")) return R.drawable.telegram1logo; if (p.contains("whatsapp")) return R.drawable.whatsapp1logo; return 0; }

    /**
     * A position of -1 appends the card, and 0 or more inserts it at that index, which the prepend
     * path in render uses. The card holds a header with source type and display_title, a body box
     * with text, placeholder and media, then a footer.
     */
    private void addCard(JSONObject e, int position) {
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12), dp(12), dp(12), dp(10)); card.setBackground(rounded(CARD, 12));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cardParams.bottomMargin = dp(8); if (position >= 0) list.addView(card, position, cardParams); else list.addView(card, cardParams);

        LinearLayout title = new LinearLayout(activity); title.setOrientation(LinearLayout.HORIZONTAL); title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(label(typeName(e.optString("source_type", "")), 15, TEXT, true));
        // The separator is added only for a non-empty title; the heading wraps to at most 3 lines
        // and its weight of 1 takes the remaining width.
        String heading = e.optString("display_title", ""); TextView heading_t = label(heading.isEmpty()?"":("  ·  "+heading), 15, TEXT, true); heading_t.setMaxLines(3);
        title.addView(heading_t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); card.addView(title);

        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setBackground(rounded(BODY, 10)); box.setPadding(dp(12), dp(10), dp(12), dp(10));
        // A JSON null is treated as no text.
        String innerText = e.isNull("text_value") ? "" : e.optString("text_value", "");
        if (!innerText.isEmpty()) { TextView tx = label(innerText, 15, TEXT, false); tx.setTextIsSelectable(true); box.addView(tx, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
        JSONArray attachments = e.optJSONArray("attachments");
        boolean hasDownloadedMedia = false;
        // Media counts as downloaded only when its media_url starts with the media files path.
        if (attachments != null) for (int index = 0; index < attachments.length(); index++) { JSONObject attachment = attachments.optJSONObject(index); if (attachment != null && attachment.optString("media_url", "").startsWith(NewsMediaController.PREFIX)) { hasDownloadedMedia = true; break; } }
        // Whitespace-only text counts as empty here, although it is still added to the box above.
        if (!hasDownloadedMedia && innerText.trim().isEmpty()) {
            // Without text or downloaded media, show a loading placeholder for the expected media type.
            String mediaType = MediaAttachmentLabels.typeForEvent(e);
            String placeholderText = "video".equals(mediaType)
                    ? "Завантаження відео…" : "img".equals(mediaType)
                    ? "Завантаження фото…" : ("audio".equals(mediaType) || "voice".equals(mediaType))
                    ? "Завантаження аудіо…" : "Завантаження медіафайлу…";
            TextView mediaState = label(placeholderText, 15, MUTED, false); mediaState.setMinHeight(dp(24));
            box.addView(mediaState, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Media views go into the same box after any text or placeholder.
        media.addAttachments(box, attachments); LinearLayout.LayoutParams box_lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); box_lp.topMargin=dp(8); box_lp.bottomMargin=dp(8); card.addView(box, box_lp);

        LinearLayout footer = new LinearLayout(activity); footer.setOrientation(LinearLayout.HORIZONTAL); footer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        int mark = logo(e.optString("platform", ""));
        if (mark != 0) { ImageView icon = new ImageView(activity); icon.setImageResource(mark); icon.setAdjustViewBounds(true); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setContentDescription(e.optString("platform", "")); LinearLayout.LayoutParams icon_lp=new LinearLayout.LayoutParams(dp(76),dp(26)); icon_lp.rightMargin=dp(8); footer.addView(icon,icon_lp); }
        footer.addView(label(dateTime(e.opt("message_timestamp")), 12, MUTED, false)); card.addView(footer);
    }
}
