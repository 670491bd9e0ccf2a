/*
 * Builds the sound-settings screens inside ui.lower: a home menu, a volume panel and melody
 * pickers for incoming, keyword, radius and all-clear alerts. Each choice is written at once to a
 * private SharedPreferences file. One shared MediaPlayer previews the raw sounds, and stop() must
 * run before any new screen or preview so that only one player lives at a time. Keyword rules are
 * kept as a JSON array string, edited in a custom dialog and rewritten whole on every save, toggle
 * or delete. The radius and keyword alert switches turn each other off when one is enabled.
 */
package com.pribebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemeControls;
import com.pribebex.theme.ThemePalette;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every screen method clears ui.lower and rebuilds it from scratch, so no view state survives
 * between panels; the stored preferences are the only state that does.
 */
final class SoundSettingsController {
    /**
     * Raw resource names, looked up by name at play time. Index i is shown as "Alarm i+1", and the
     * single-choice dialog uses this order to map the picked position back to a name.
     */
    private static final String[] FILES = {
            "alarm_1", "alarm_2", "alarm_3", "alarm_4", "alarm_5", "alarm_6", "alarm_7",
            "alarm_8", "alarm_9", "alarm_10", "alarm_11", "alarm_12", "alarm_13", "alarm_14"
    };

    private final ServerUiController ui;
    /**
     * The single preview player shared by every panel. It is null when nothing plays, and stop()
     * resets it to null.
     */
    private MediaPlayer player;
    /**
     * The play label that currently shows "■" for the running preview. stop() turns it back to
     * "▶". It stays null for previews started through preview().
     */
    private TextView activePreviewButton;
    private final SharedPreferences prefs;
    /**
     * The colour fields are resolved once here from the theme selected at construction. themed()
     * and originalTheme() read the theme again on every call instead.
     */
    private final int BG;
    private final int CARD;
    private final int FIELD;
    private final int TEXT;
    private final int SECONDARY;
    private final int BUTTON;
    private final int DIALOG_BUTTON;
    private final int DIALOG;
    private final int ACCENT;
    private final int BORDER;
    private final int CHECK_ON;
    private final int CHECK_OFF;

    /**
     * The theme with id "original" gets fixed RGB colours. Every other theme maps onto its
     * palette, and several colours are mixed with blend(). For example, FIELD keeps 65% of the
     * panel colour and takes 35% of the background.
     */
    SoundSettingsController(ServerUiController ui) {
        this.ui = ui;
        ThemePalette theme = PribebexThemes.selected(ui.activity);
        boolean original = "original".equals(theme.id);
        BG = original ? Color.rgb(15, 24, 33) : theme.background;
        CARD = original ? Color.rgb(29, 43, 56) : theme.panel;
        FIELD = original ? 0xFF293949 : blend(theme.panel, theme.background, .35f);
        TEXT = original ? Color.rgb(245, 245, 245) : theme.text;
        SECONDARY = original ? Color.rgb(163, 180, 195) : theme.muted;
        BUTTON = original ? Color.rgb(70, 101, 126) : blend(theme.panel, theme.accent, .23f);
        DIALOG_BUTTON = original ? Color.rgb(64, 86, 108) : blend(theme.panel, theme.accent, .17f);
        DIALOG = original ? Color.rgb(33, 43, 55) : theme.panel;
        ACCENT = original ? Color.rgb(92, 203, 255) : theme.accent;
        BORDER = original ? Color.rgb(70, 91, 105) : theme.border;
        CHECK_ON = original ? Color.rgb(82, 127, 152) : theme.accent;
        CHECK_OFF = original ? Color.rgb(109, 132, 148) : theme.muted;
        // Every key this controller reads or writes lives in this one preferences file.
        prefs = ui.activity.getSharedPreferences("pribebex_sound_settings", Context.MODE_PRIVATE);
        // Runs the sound migration on the preferences before any panel reads a sound key from
        // them.
        NewsSoundController.migrateSounds(prefs);
    }

    /**
     * For non-original themes the role picks the colour: "background" and "header" come from the
     * ui drawer colours, "muted" maps to the palette's muted colour, and "text" or any other role
     * maps to the accent colour. The original theme always gets the fallback.
     */
    private int themed(int fallback, String role) {
        ThemePalette theme = PribebexThemes.selected(ui.activity);
        if ("original".equals(theme.id)) return fallback;
        if ("background".equals(role)) return ui.themedDrawerBackground();
        if ("header".equals(role)) return ui.themedDrawerHeader();
        if ("text".equals(role)) return theme.accent;
        if ("muted".equals(role)) return theme.muted;
        return theme.accent;
    }

    /**
     * Mixes each channel linearly and returns an opaque colour, so any alpha in the inputs is
     * lost. For example, a red channel of 100 on base and 200 on top with amount .25 gives
     * 100*.75+200*.25 = 125.
     */
    private static int blend(int base, int top, float amount) {
        float keep = 1f - amount;
        return Color.rgb(Math.round(Color.red(base) * keep + Color.red(top) * amount),
                Math.round(Color.green(base) * keep + Color.green(top) * amount),
                Math.round(Color.blue(base) * keep + Color.blue(top) * amount));
    }

    private boolean originalTheme() {
        return "original".equals(PribebexThemes.selected(ui.activity).id);
    }

    /**
     * A selected row is the card colour moved 24% toward the accent; an unselected row uses the
     * plain field colour.
     */
    private int rowColor(boolean active) {
        return active ? blend(CARD, ACCENT, .24f) : FIELD;
    }

    private int dp(int value) { return ui.dp(value); }

    /**
     * Creates a new drawable on each call. Views must not share one, because setStroke and
     * setColor change it in place.
     */
    private GradientDrawable bg(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(ui.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String text, int sp, boolean bold) {
        TextView view = new TextView(ui.activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(TEXT);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Appends the rounded card straight to ui.lower. Callers clear ui.lower first, or cards from
     * the last screen would stay above it.
     */
    private LinearLayout section() {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(bg(CARD, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(12), dp(8), dp(12), dp(8));
        ui.lower.addView(card, params);
        return card;
    }

    /**
     * A 1px-wide empty view used only for its height, as vertical spacing inside a column.
     */
    private void space(LinearLayout parent, int dpHeight) {
        parent.addView(new View(ui.activity), new LinearLayout.LayoutParams(1, dp(dpHeight)));
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(ui.activity);
        button.setText(text);
        button.setAllCaps(false);
        // The theme is checked again here rather than taken from a field, so a button built after
        // a theme switch picks the light grey text only while the original theme is active.
        button.setTextColor(originalTheme() ? Color.rgb(209, 217, 225) : TEXT);
        button.setTextSize(14);
        button.setBackground(bg(BUTTON, 10));
        button.setMinHeight(dp(48));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void buttonRow(LinearLayout parent, String text, Runnable action) {
        parent.addView(button(text, action), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * The states are matched in order, so the checked state must come first. The empty set matches
     * every state, so if it came first the unchecked colour would always win.
     */
    private ColorStateList tint(int checked, int unchecked) {
        return new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{checked, unchecked});
    }

    /**
     * The dialog is shown first because its window, title, message, buttons and list are only
     * built once it is shown. getButton returns null before that, so styling them earlier would do
     * nothing.
     */
    private void styleDialog(AlertDialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable background = bg(DIALOG, 18);
            background.setStroke(dp(1), BORDER);
            window.setBackgroundDrawable(background);
        }

        // The title is looked up through the platform's internal "alertTitle" id; the null check
        // covers a dialog where that view is not found.
        TextView title = dialog.findViewById(ui.activity.getResources().getIdentifier("alertTitle", "id", "android"));
        if (title != null) {
            title.setTextColor(TEXT);
            title.setTypeface(null, Typeface.BOLD);
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(TEXT);

        // A button that was never set on the builder comes back null and is skipped. The rest get
        // the same text colour, background, height and padding.
        for (Button button : new Button[]{dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog.getButton(AlertDialog.BUTTON_NEUTRAL)}) {
            if (button == null) continue;
            button.setTextColor(originalTheme() ? Color.rgb(209, 217, 225) : TEXT);
            button.setAllCaps(false);
            button.setBackground(bg(DIALOG_BUTTON, 10));
            button.setMinHeight(dp(48));
            button.setPadding(dp(14), 0, dp(14), 0);
        }

        // getListView is null for dialogs without list items, such as plain message dialogs.
        ListView list = dialog.getListView();
        if (list != null) {
            list.setBackgroundColor(DIALOG);
            list.setDivider(new ColorDrawable(BORDER));
            list.setDividerHeight(dp(1));
            list.setSelector(new ColorDrawable(FIELD));
            list.setPadding(0, dp(4), 0, dp(4));
        }
    }

    private void showStyled(AlertDialog.Builder builder) { styleDialog(builder.create()); }

    /**
     * The local checked and unchecked tint is set first, and ThemeControls.applyCheckBox then runs
     * on the same box.
     */
    private void styleCheckBox(CheckBox box) {
        box.setButtonTintList(tint(CHECK_ON, CHECK_OFF));
        ThemeControls.applyCheckBox(box);
    }

    /**
     * Returns 0 when the package has no raw resource with that name. Callers treat 0 as "sound
     * unavailable" before they touch MediaPlayer.
     */
    private int resource(String name) {
        return ui.activity.getResources().getIdentifier(name, "raw", ui.activity.getPackageName());
    }

    /**
     * Safe to call repeatedly. MediaPlayer.stop() can throw in some player states; the exception
     * is swallowed so that both releases still run. PribebexAlertVolume.release is called before
     * player.release().
     */
    private void stop() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            PribebexAlertVolume.release(player);
            player.release();
            player = null;
        }
        // Clearing the label reference as well lets the next tap on the same button start playback
        // instead of being read as a "stop" toggle.
        if (activePreviewButton != null) {
            activePreviewButton.setText("▶");
            activePreviewButton = null;
        }
    }

    /**
     * Always stops any current preview first. On a missing resource it only shows a message. It
     * never sets activePreviewButton, so buttons that call it keep showing "▶" while the sound
     * plays.
     */
    private void preview(String name) {
        stop();
        int id = resource(name);
        if (id == 0) {
            showStyled(new AlertDialog.Builder(ui.activity).setMessage(
                    "Аудіоресурс недоступний: " + name).setPositiveButton("Гаразд", null));
            return;
        }
        try {
            player = MediaPlayer.create(ui.activity, id);
            if (player == null) throw new IllegalStateException("MediaPlayer.create returned null");
            // The listener checks that the finished player is still the current one, so a late
            // completion from a replaced player cannot stop the newer preview.
            player.setOnCompletionListener(done -> {
                if (player == done) stop();
            });
            setPlayerVolume(player);
            player.start();
        } catch (Exception error) {
            // Releases a player that was created but then failed in setPlayerVolume or start,
            // before the error message is shown.
            stop();
            showStyled(new AlertDialog.Builder(ui.activity).setMessage(
                    "Не вдалося відтворити звук: " + (error.getMessage() == null
                            ? "невідома помилка" : error.getMessage())).setPositiveButton("Гаразд", null));
        }
    }

    /**
     * Strips the six-character prefix, so "alarm_7" becomes "Alarm 7.mp3". null or any name
     * without the prefix falls back to "Alarm 1.mp3".
     */
    private String displayName(String sound) { return sound != null && sound.startsWith("alarm_") ? "Alarm " + sound.substring(6) + ".mp3" : "Alarm 1.mp3"; }
    /**
     * Clamps the index into range: -3 gives "alarm_1" and 20 gives "alarm_14".
     */
    private String soundAt(int index) { return FILES[Math.max(0, Math.min(FILES.length - 1, index))]; }
    /**
     * Unknown or null names map to index 0, so the result is never negative.
     */
    private int soundIndex(String sound) { for (int i=0;i<FILES.length;i++) if (FILES[i].equals(sound)) return i; return 0; }

    /**
     * Opens a single-choice list preselected at the current sound. Picking a row passes
     * FILES[which] to target and closes the dialog; cancelling never calls target.
     */
    private void choose(String title, String sound, Consumer<String> target) {
        String[] labels = new String[FILES.length];
        for (int i=0;i<FILES.length;i++) labels[i] = displayName(FILES[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ui.activity, android.R.layout.simple_list_item_single_choice, labels) {
            // Rows are restyled every time the adapter hands out a view, because the list may
            // recycle row views.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof CheckedTextView) {
                    CheckedTextView text = (CheckedTextView) view;
                    text.setTextColor(TEXT);
                    text.setTextSize(15);
                    text.setPadding(dp(20), dp(12), dp(16), dp(12));
                    text.setCheckMarkTintList(tint(ACCENT, SECONDARY));
                    text.setBackgroundColor(DIALOG);
                    text.setMinHeight(dp(48));
                }
                return view;
            }
        };
        styleDialog(new AlertDialog.Builder(ui.activity).setTitle(title)
                .setSingleChoiceItems(adapter, soundIndex(sound), (dialog,which)->{ target.accept(FILES[which]);dialog.dismiss();})
                .setNegativeButton("Скасувати",null).create());
    }

    /**
     * Stops any preview before the views that own its play button are removed, then lists the five
     * panels. Each item passes its panel key to ui.setPanel, which does the routing.
     */
    void showHome() {
        stop(); ui.lower.removeAllViews(); ui.lower.setBackgroundColor(themed(Color.rgb(32, 43, 55), "background"));
        menuItem("Звуки вхідних сповіщень","sound_incoming");
        menuItem("Звук на вхідне слово","sound_keywords");
        menuItem("Сповіщення в радіусі","sound_radius");
        menuItem("Звук на відбій","sound_all_clear");
        menuItem("Гучність","sound_volume");
    }

    /**
     * With a non-original theme the label colour comes from the "text" role, which themed() maps
     * to the accent colour.
     */
    private void menuItem(String text,String panel){ TextView item=label(text,16,false); item.setTextColor(themed(Color.rgb(241,245,249),"text")); item.setGravity(Gravity.CENTER_VERTICAL); item.setBackgroundColor(themed(Color.rgb(32,43,55),"background")); item.setPadding(dp(16),0,dp(12),0); ui.lower.addView(item,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(64))); item.setOnClickListener(v->ui.setPanel(panel)); }

    private static float appVolume(Context context) {
        return PribebexAlertVolume.effective(context);
    }

    /**
     * The volume is applied before start(), so the first audible frame already uses it.
     */
    private void setPlayerVolume(MediaPlayer target) {
        PribebexAlertVolume.apply(ui.activity, target);
    }

    /**
     * The volume level is held in a one-element array so the bar, mute and refresh lambdas can all
     * change and read the same value.
     */
    void showVolume() {
        stop(); ui.lower.removeAllViews(); ui.lower.setBackgroundColor(BG);
        LinearLayout card=section(); card.addView(label("Гучність звуків додатка",18,true)); space(card,16);
        TextView valueLabel=label("",18,true); valueLabel.setGravity(Gravity.CENTER); card.addView(valueLabel); space(card,12);
        LinearLayout bars=new LinearLayout(ui.activity); bars.setGravity(Gravity.BOTTOM); card.addView(bars,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(126)));
        // The stored percent is clamped to 0..100 and defaults to 50.
        int[] value={Math.max(0,Math.min(100,prefs.getInt("app_volume_percent",50)))};
        View[] levels=new View[20];
        // Bar i is lit when the value reaches (i+1)*5. At 50, bars 0 to 9 light up (10*5 = 50) and
        // bar 10 needs 55. A stored 52 still lights only 10 bars.
        Runnable refresh=()->{ valueLabel.setText(value[0]+"%"); for(int i=0;i<20;i++) levels[i].setBackground(bg(value[0]>=(i+1)*5?ACCENT:FIELD,3)); };
        // Bar i is 18+5i dp tall, from 18 up to 113 dp, which fits the 126 dp row. A tap stores
        // (i+1)*5, so bars can only set 5 to 100 in steps of 5; 0 comes only from the mute button.
        for(int i=0;i<20;i++){ LinearLayout bar=new LinearLayout(ui.activity); bar.setGravity(Gravity.BOTTOM); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); params.setMargins(dp(1),0,dp(1),0); bars.addView(bar,params); levels[i]=new View(ui.activity); bar.addView(levels[i],new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(18+i*5))); final int item=i; bar.setOnClickListener(v->{value[0]=(item+1)*5;prefs.edit().putInt("app_volume_percent",value[0]).apply();refresh.run();}); }
        // The first refresh paints the stored value. After that every bar tap or mute tap saves
        // the value first and then repaints.
        refresh.run(); space(card,10); card.addView(button("Вимкнути звук (0%)",()->{value[0]=0;prefs.edit().putInt("app_volume_percent",0).apply();refresh.run();}),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48))); space(card,18);
        // The adaptive switch defaults to off and is saved on every change.
        CheckBox adaptive=new CheckBox(ui.activity); adaptive.setText("Адаптивний звук"); adaptive.setTextColor(TEXT); adaptive.setTextSize(16); adaptive.setChecked(prefs.getBoolean("adaptive_volume_enabled",false)); styleCheckBox(adaptive); adaptive.setOnCheckedChangeListener((b,on)->prefs.edit().putBoolean("adaptive_volume_enabled",on).apply()); card.addView(adaptive);
        TextView note=label("20:00–07:00 — фіксовані 30% від максимальної гучності. В інший час — рівень на діаграмі. Системна гучність телефона не змінюється.",14,false); note.setTextColor(SECONDARY); card.addView(note);
    }

    /**
     * Incoming alerts default to off. The row and radio arrays are filled during the loop so that
     * each row's click handler can repaint all rows, including those built after it.
     */
    void showIncoming() { stop(); ui.lower.removeAllViews(); ui.lower.setBackgroundColor(BG); LinearLayout card=section(); CheckBox checkbox=new CheckBox(ui.activity); styleCheckBox(checkbox); checkbox.setText("Звук нових сповіщень"); checkbox.setTextColor(TEXT); checkbox.setChecked(prefs.getBoolean("incoming_enabled",false)); checkbox.setOnCheckedChangeListener((b,on)->prefs.edit().putBoolean("incoming_enabled",on).apply()); card.addView(checkbox); space(card,12); View line=new View(ui.activity); line.setBackgroundColor(BORDER); card.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1))); space(card,12); TextView melodyTitle=label("Мелодія сповіщення",14,true); melodyTitle.setTextColor(SECONDARY); card.addView(melodyTitle); space(card,10); LinearLayout[] rowsHolder=new LinearLayout[FILES.length]; TextView[] radiosHolder=new TextView[FILES.length];
        // The play button toggles: tapping the button that is already playing only stops, and any
        // other tap stops the current preview first. A missing resource falls back to preview()
        // just to show its message. A row tap saves "incoming_sound" and repaints every row.
        for(int i=0;i<FILES.length;i++){ String sound=FILES[i]; LinearLayout row=new LinearLayout(ui.activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12),dp(5),dp(8),dp(5)); LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(62)); rowParams.bottomMargin=dp(6); card.addView(row,rowParams); rowsHolder[i]=row; TextView radio=label("○",24,false); radio.setGravity(Gravity.CENTER); radio.setTextColor(SECONDARY); row.addView(radio,new LinearLayout.LayoutParams(dp(34),ViewGroup.LayoutParams.MATCH_PARENT)); radiosHolder[i]=radio; LinearLayout info=column(); info.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams infoParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); infoParams.leftMargin=dp(8); row.addView(info,infoParams); TextView title=label("Alarm "+(i+1),16,true); info.addView(title); TextView meta=label("MP3",12,false); meta.setTextColor(SECONDARY); info.addView(meta); TextView play=label("▶",20,false); play.setGravity(Gravity.CENTER); play.setContentDescription("Прослухати "+title.getText()); play.setBackground(bg(FIELD,9)); row.addView(play,new LinearLayout.LayoutParams(dp(48),dp(48))); play.setOnClickListener(v->{ if(player!=null&&activePreviewButton==play){stop();return;} stop(); int id=resource(sound); if(id==0){preview(sound);return;} try{ player=MediaPlayer.create(ui.activity,id); if(player==null) throw new IllegalStateException("Audio unavailable"); activePreviewButton=play; play.setText("■"); player.setOnCompletionListener(done->{ if(player==done) stop(); }); setPlayerVolume(player); player.start(); }catch(Exception error){ stop(); showStyled(new AlertDialog.Builder(ui.activity).setMessage("Не вдалося відтворити звук").setPositiveButton("OK",null)); }}); row.setOnClickListener(v->{prefs.edit().putString("incoming_sound",sound).apply();refreshIncomingRows(rowsHolder,radiosHolder);}); }
        // The initial paint marks the stored choice before the user taps anything.
        refreshIncomingRows(rowsHolder,radiosHolder); }

    /**
     * The default is "alarm_1". A stored name that is not in FILES leaves every row unselected.
     */
    private void refreshIncomingRows(LinearLayout[] rows,TextView[] radios){ String selected=prefs.getString("incoming_sound",FILES[0]); for(int i=0;i<FILES.length;i++){ boolean active=FILES[i].equals(selected); rows[i].setBackground(bg(rowColor(active),9)); radios[i].setText(active?"◉":"○"); radios[i].setTextColor(active?ACCENT:SECONDARY); }}

    /**
     * A missing key gives "[]". Text that does not parse as a JSON array gives an empty array
     * instead of an error.
     */
    private JSONArray rules(){ try{return new JSONArray(prefs.getString("keyword_rules","[]"));}catch(Exception ignored){}return new JSONArray(); }
    /**
     * Replaces the whole stored list with the given array.
     */
    private void save(JSONArray array){ prefs.edit().putString("keyword_rules",array.toString()).apply(); }

    /**
     * An index below 0 means a new rule. Saving rebuilds the list from the rules read here when
     * the dialog opens, not from a fresh read. The sound defaults to "alarm_1".
     */
    private void editRule(int index){ stop(); JSONArray rules=rules(); JSONObject source=index>=0?rules.optJSONObject(index):null; String[] selected={source==null?FILES[0]:source.optString("sound",FILES[0])}; if(soundIndex(selected[0])<0) selected[0]=FILES[0];
        // A new rule starts with an empty word and the enabled box checked. An existing rule
        // without an "enabled" value is also shown as enabled.
        LinearLayout form=column(); form.setPadding(dp(16),dp(14),dp(16),dp(14)); form.setBackground(bg(DIALOG,18)); form.addView(label(index<0?"Додати ключове слово":"Змінити правило",21,true)); space(form,14); TextView wordLabel=label("Ключове слово або фраза",13,false); wordLabel.setTextColor(SECONDARY); form.addView(wordLabel); space(form,6); EditText word=new EditText(ui.activity); word.setSingleLine(true); word.setTextSize(16); word.setTextColor(TEXT); word.setHintTextColor(SECONDARY); word.setHint("Введіть слово..."); word.setText(source==null?"":source.optString("word","")); GradientDrawable wordBackground=bg(FIELD,10); wordBackground.setStroke(dp(1),BORDER); word.setBackground(wordBackground); word.setPadding(dp(12),dp(10),dp(12),dp(10)); word.setMinHeight(dp(48)); form.addView(word,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52))); space(form,12); CheckBox enabled=new CheckBox(ui.activity); styleCheckBox(enabled); enabled.setText("Звукове сповіщення увімкнено"); enabled.setTextSize(14); enabled.setTextColor(TEXT); enabled.setChecked(source==null||source.optBoolean("enabled",true)); form.addView(enabled); space(form,10); View divider=new View(ui.activity); divider.setBackgroundColor(BORDER); form.addView(divider,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1))); space(form,10); TextView title=label("Вибір мелодії",15,true); form.addView(title); space(form,8);
        // The melody list is held at 260 dp and scrolls, so 14 rows fit inside the dialog.
        ScrollView scroll=new ScrollView(ui.activity); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(true); LinearLayout list=column(); scroll.addView(list); form.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(260)));
        TextView[] radios=new TextView[FILES.length]; LinearLayout[] choices=new LinearLayout[FILES.length];
        // The play logic matches the incoming panel: a second tap on the active button stops,
        // other taps switch the preview, and the message reads "Гаразд".
        for(int i=0;i<FILES.length;i++){ final String sound=FILES[i]; LinearLayout row=new LinearLayout(ui.activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10),dp(4),dp(6),dp(4)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56)); params.bottomMargin=dp(5); list.addView(row,params); choices[i]=row; TextView radio=label("○",23,false); radio.setGravity(Gravity.CENTER); row.addView(radio,new LinearLayout.LayoutParams(dp(32),ViewGroup.LayoutParams.MATCH_PARENT)); radios[i]=radio; TextView soundTitle=label("Alarm "+(i+1),15,true); LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); titleParams.leftMargin=dp(8); row.addView(soundTitle,titleParams); TextView play=label("▶",19,false); play.setGravity(Gravity.CENTER); play.setBackground(bg(FIELD,9)); play.setContentDescription("Прослухати "+soundTitle.getText()); row.addView(play,new LinearLayout.LayoutParams(dp(44),dp(44))); play.setOnClickListener(v->{ if(player!=null&&activePreviewButton==play){stop();return;} stop(); int id=resource(sound); if(id==0){preview(sound);return;} try{ player=MediaPlayer.create(ui.activity,id); if(player==null) throw new IllegalStateException("Audio unavailable"); activePreviewButton=play; play.setText("■"); player.setOnCompletionListener(done->{ if(player==done) stop(); }); setPlayerVolume(player); player.start(); }catch(Exception error){ stop(); showStyled(new AlertDialog.Builder(ui.activity).setMessage("Не вдалося відтворити звук").setPositiveButton("Гаразд",null)); } });
            // A row tap only updates selected[0] and repaints; nothing is stored until Save.
            row.setOnClickListener(v->{selected[0]=sound;for(int j=0;j<FILES.length;j++){ boolean active=FILES[j].equals(selected[0]); choices[j].setBackground(bg(rowColor(active),9)); radios[j].setText(active?"◉":"○"); radios[j].setTextColor(active?ACCENT:SECONDARY);}});}
        // Paints the preselected melody before the dialog is shown.
        for(int j=0;j<FILES.length;j++){ boolean active=FILES[j].equals(selected[0]); choices[j].setBackground(bg(rowColor(active),9)); radios[j].setText(active?"◉":"○"); radios[j].setTextColor(active?ACCENT:SECONDARY); }
        // The buttons are built with empty actions and get their real listeners after the dialog
        // exists, since both must dismiss it. Dismissing stops any preview. On Save, a trimmed
        // empty word is refused. Otherwise the rule replaces position index, or is appended when
        // index is -1: with 3 rules, index 1 gives [r0,new,r2] and -1 gives [r0,r1,r2,new]. The
        // list is then rebuilt.
        space(form,12); LinearLayout actions=new LinearLayout(ui.activity); actions.setOrientation(LinearLayout.HORIZONTAL); Button cancel=button("Скасувати",()->{}); Button save=button("Зберегти",()->{}); cancel.setBackground(bg(FIELD,10)); save.setBackground(bg(BUTTON,10)); LinearLayout.LayoutParams left=new LinearLayout.LayoutParams(0,dp(48),1);left.rightMargin=dp(6); actions.addView(cancel,left); LinearLayout.LayoutParams right=new LinearLayout.LayoutParams(0,dp(48),1);right.leftMargin=dp(6); actions.addView(save,right); form.addView(actions); AlertDialog dialog=new AlertDialog.Builder(ui.activity).setView(form).create(); styleDialog(dialog); dialog.setOnDismissListener(d->stop()); Window dialogWindow=dialog.getWindow(); if(dialogWindow!=null){dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);dialogWindow.setLayout(ui.activity.getResources().getDisplayMetrics().widthPixels-dp(24),WindowManager.LayoutParams.WRAP_CONTENT);} cancel.setOnClickListener(v->dialog.dismiss()); save.setOnClickListener(v->{String value=word.getText().toString().trim(); if(value.isEmpty()){word.setError("Введіть ключове слово");word.requestFocus();return;} try{JSONObject item=new JSONObject();item.put("word",value);item.put("sound",selected[0]);item.put("enabled",enabled.isChecked());JSONArray next=new JSONArray();for(int i=0;i<rules.length();i++)next.put(i==index?item:rules.opt(i));if(index<0)next.put(item);save(next);dialog.dismiss();showKeywords();}catch(Exception ignored){word.setError("Не вдалося зберегти правило");}}); }

    /**
     * The all-clear sound defaults to enabled. Its play buttons call preview() directly, so they
     * neither toggle nor show "■".
     */
    void showAllClear() { stop(); ui.lower.removeAllViews(); ui.lower.setBackgroundColor(BG); LinearLayout card=section(); CheckBox enabled=new CheckBox(ui.activity); styleCheckBox(enabled); enabled.setText("Увімкнути звук на відбій"); enabled.setTextColor(TEXT); enabled.setChecked(prefs.getBoolean("all_clear_enabled",true)); enabled.setOnCheckedChangeListener((b,on)->prefs.edit().putBoolean("all_clear_enabled",on).apply()); card.addView(enabled); space(card,12); TextView note=label("Сигнал один раз, коли повідомлення містить слово «відбій» та назву населеного пункту в радіусі моніторингу.",13,false); note.setTextColor(SECONDARY); card.addView(note); space(card,12); TextView title=label("Мелодія сповіщення",14,true); title.setTextColor(SECONDARY); card.addView(title); space(card,10);
        LinearLayout[] rows=new LinearLayout[FILES.length]; TextView[] radios=new TextView[FILES.length];
        for(int i=0;i<FILES.length;i++){ final String sound=FILES[i]; LinearLayout row=new LinearLayout(ui.activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12),dp(5),dp(8),dp(5)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(62)); params.bottomMargin=dp(6); card.addView(row,params); rows[i]=row; TextView radio=label("○",24,false); radio.setGravity(Gravity.CENTER); row.addView(radio,new LinearLayout.LayoutParams(dp(34),ViewGroup.LayoutParams.MATCH_PARENT)); radios[i]=radio; TextView soundTitle=label("Alarm "+(i+1),16,true); LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); titleParams.leftMargin=dp(8); row.addView(soundTitle,titleParams); TextView play=label("▶",20,false); play.setGravity(Gravity.CENTER); play.setContentDescription("Прослухати "+soundTitle.getText()); play.setBackground(bg(FIELD,9)); row.addView(play,new LinearLayout.LayoutParams(dp(48),dp(48))); play.setOnClickListener(v->preview(sound)); row.setOnClickListener(v->{prefs.edit().putString("all_clear_sound",sound).apply();refreshAllClearRows(rows,radios);}); }
        // Paints the stored choice once after all rows exist.
        refreshAllClearRows(rows,radios); }

    /**
     * With nothing stored, "alarm_12" shows as selected.
     */
    private void refreshAllClearRows(LinearLayout[] rows,TextView[] radios){ String selected=prefs.getString("all_clear_sound","alarm_12"); for(int i=0;i<FILES.length;i++){ boolean active=FILES[i].equals(selected); rows[i].setBackground(bg(rowColor(active),9)); radios[i].setText(active?"◉":"○"); radios[i].setTextColor(active?ACCENT:SECONDARY); }}

    /**
     * Runs the mode migration before the radius switch reads its stored value.
     */
    void showRadius() {
        NewsSoundController.migrateDualModes(prefs);
        // Turning radius alerts on also writes keyword_alert_enabled as false. Turning them off
        // writes back the current keyword value, so keyword alerts are never switched on from
        // here.
        stop(); ui.lower.removeAllViews(); ui.lower.setBackgroundColor(BG); LinearLayout card=section(); CheckBox enabled=new CheckBox(ui.activity); styleCheckBox(enabled); enabled.setText("Увімкнути сповіщення в радіусі"); enabled.setTextColor(TEXT); enabled.setChecked(prefs.getBoolean("radius_alert_enabled",true)); enabled.setOnCheckedChangeListener((b,on)->prefs.edit().putBoolean("radius_alert_enabled",on).putBoolean("keyword_alert_enabled",on?false:prefs.getBoolean("keyword_alert_enabled",false)).apply()); card.addView(enabled); space(card,12); View line=new View(ui.activity); line.setBackgroundColor(BORDER); card.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1))); space(card,12); TextView title=label("Мелодія сповіщення",14,true); title.setTextColor(SECONDARY); card.addView(title); space(card,10);
        LinearLayout[] rows=new LinearLayout[FILES.length]; TextView[] radios=new TextView[FILES.length];
        // The rows work as in the incoming panel, but a row tap stores "radius_sound".
        for(int i=0;i<FILES.length;i++){ final String sound=FILES[i]; LinearLayout row=new LinearLayout(ui.activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12),dp(5),dp(8),dp(5)); LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(62)); rowParams.bottomMargin=dp(6); card.addView(row,rowParams); rows[i]=row; TextView radio=label("○",24,false); radio.setGravity(Gravity.CENTER); radio.setTextColor(SECONDARY); row.addView(radio,new LinearLayout.LayoutParams(dp(34),ViewGroup.LayoutParams.MATCH_PARENT)); radios[i]=radio; LinearLayout info=column(); info.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams metaParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); metaParams.leftMargin=dp(8); row.addView(info,metaParams); TextView soundTitle=label("Alarm "+(i+1),16,true); info.addView(soundTitle); TextView meta=label("MP3",12,false); meta.setTextColor(SECONDARY); info.addView(meta); TextView play=label("▶",20,false); play.setGravity(Gravity.CENTER); play.setContentDescription("Прослухати "+soundTitle.getText()); play.setBackground(bg(FIELD,9)); row.addView(play,new LinearLayout.LayoutParams(dp(48),dp(48))); play.setOnClickListener(v->{ if(player!=null&&activePreviewButton==play){stop();return;} stop(); int id=resource(sound); if(id==0){preview(sound);return;} try{ player=MediaPlayer.create(ui.activity,id); if(player==null) throw new IllegalStateException("Audio unavailable"); activePreviewButton=play; play.setText("■"); player.setOnCompletionListener(done->{ if(player==done) stop(); }); setPlayerVolume(player); player.start(); }catch(Exception error){ stop(); showStyled(new AlertDialog.Builder(ui.activity).setMessage("Не вдалося відтворити звук").setPositiveButton("OK",null)); }}); row.setOnClickListener(v->{prefs.edit().putString("radius_sound",sound).apply();refreshRadiusRows(rows,radios);}); }
        refreshRadiusRows(rows,radios); }

    /**
     * With nothing stored, "alarm_5" shows as selected.
     */
    private void refreshRadiusRows(LinearLayout[] rows,TextView[] radios){ String selected=prefs.getString("radius_sound","alarm_5"); for(int i=0;i<FILES.length;i++){ boolean active=FILES[i].equals(selected); rows[i].setBackground(bg(rowColor(active),9)); radios[i].setText(active?"◉":"○"); radios[i].setTextColor(active?ACCENT:SECONDARY); }}

    /**
     * Runs the mode migration before the keyword switch reads its stored value.
     */
    void showKeywords() {
        NewsSoundController.migrateDualModes(prefs);
        // Turning keyword alerts on writes radius_alert_enabled as false. Turning them off
        // rewrites the radius value, using true when none is stored, so radius alerts can end up
        // stored as on even though the user never touched them.
        stop(); ui.lower.removeAllViews(); ui.lower.setBackgroundColor(BG); LinearLayout card=section(); CheckBox enabled=new CheckBox(ui.activity); styleCheckBox(enabled); enabled.setText("Увімкнути сповіщення за ключовими словами"); enabled.setTextColor(TEXT); enabled.setChecked(prefs.getBoolean("keyword_alert_enabled",false)); card.addView(enabled); enabled.setOnCheckedChangeListener((b,on)->prefs.edit().putBoolean("keyword_alert_enabled",on).putBoolean("radius_alert_enabled",on?false:prefs.getBoolean("radius_alert_enabled",true)).apply()); space(card,8); LinearLayout header=new LinearLayout(ui.activity); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); card.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58))); LinearLayout titles=column(); header.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); titles.addView(label("Ключові слова",17,true)); TextView sub=label("Індивідуальні звукові сповіщення",12,false); sub.setTextColor(SECONDARY); titles.addView(sub); space(card,8);
        // Entries that are not JSON objects are skipped, but i still counts them, so edit, toggle
        // and delete address the stored positions. A toggle reads the rules again and saves only
        // that entry's flag. If that fails, the listener is removed and the box reverts without
        // firing again, and it stays unwired afterwards. Delete copies every other entry from a
        // fresh read and rebuilds the screen.
        JSONArray rules=rules(); for(int i=0;i<rules.length();i++){ JSONObject item=rules.optJSONObject(i); if(item==null)continue; LinearLayout rulePanel=column(); rulePanel.setPadding(dp(12),dp(12),dp(12),dp(12)); rulePanel.setBackground(bg(FIELD,10)); LinearLayout.LayoutParams rulePanelParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rulePanelParams.bottomMargin=dp(10); card.addView(rulePanel,rulePanelParams); LinearLayout ruleHeader=new LinearLayout(ui.activity); ruleHeader.setOrientation(LinearLayout.HORIZONTAL); ruleHeader.setGravity(Gravity.CENTER_VERTICAL); rulePanel.addView(ruleHeader,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView note=label("♪",23,true); note.setTextColor(ACCENT); ruleHeader.addView(note,new LinearLayout.LayoutParams(dp(34),ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout meta=column(); ruleHeader.addView(meta,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); meta.addView(label(item.optString("word"),16,true)); TextView sound=label(displayName(item.optString("sound",FILES[0])),12,false); sound.setTextColor(SECONDARY); meta.addView(sound); CheckBox state=new CheckBox(ui.activity); styleCheckBox(state); state.setButtonTintList(tint(CHECK_ON,CHECK_OFF)); state.setChecked(item.optBoolean("enabled",true)); state.setContentDescription("Увімкнути правило: "+item.optString("word")); ruleHeader.addView(state,new LinearLayout.LayoutParams(dp(48),dp(48))); final int index=i; state.setOnCheckedChangeListener((b,on)->{JSONArray next=rules(); JSONObject target=next.optJSONObject(index); if(target==null)return; try{target.put("enabled",on); save(next);}catch(Exception ignored){state.setOnCheckedChangeListener(null);state.setChecked(!on);}}); space(rulePanel,10); LinearLayout actions=new LinearLayout(ui.activity); actions.setOrientation(LinearLayout.HORIZONTAL); rulePanel.addView(actions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44))); Button edit=button("✎  Змінити",()->editRule(index)); LinearLayout.LayoutParams editParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); editParams.rightMargin=dp(8); actions.addView(edit,editParams); actions.addView(button("Видалити",()->showDeleteDialog(new AlertDialog.Builder(ui.activity).setMessage("Видалити правило «"+item.optString("word")+"»?").setNegativeButton("Скасувати",null).setPositiveButton("Видалити",(d,w)->{JSONArray next=new JSONArray();JSONArray old=rules();for(int j=0;j<old.length();j++)if(j!=index)next.put(old.opt(j));save(next);showKeywords();}))),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); }
        // The empty note appears only when the array has no entries at all, not when every entry
        // was skipped. The add button goes in a footer two levels above ui.lower, so clearing
        // ui.lower leaves it in place. Here it is found by tag and replaced, so repeated calls
        // keep only one footer.
        if(rules.length()==0){TextView empty=label("Ключових слів немає",14,false); empty.setTextColor(SECONDARY); card.addView(empty); space(card,12);} View parent=(View)ui.lower.getParent(); if(parent!=null&&parent.getParent() instanceof LinearLayout){LinearLayout outer=(LinearLayout)parent.getParent(); View oldFooter=outer.findViewWithTag("pribebex_keyword_fixed_footer"); if(oldFooter!=null) outer.removeView(oldFooter); LinearLayout footer=column(); footer.setTag("pribebex_keyword_fixed_footer"); footer.setPadding(dp(12),dp(8),dp(12),dp(12)); footer.setBackgroundColor(BG); buttonRow(footer,"Додати ключове слово",()->editRule(-1)); outer.addView(footer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));} }

    /**
     * Runs after styleDialog has shown the dialog, so both buttons exist. Delete gets a red
     * background, and each side gets a 6 dp margin only when its layout params are LinearLayout
     * params.
     */
    private void showDeleteDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        styleDialog(dialog);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (cancel != null) {
            ViewGroup.LayoutParams params = cancel.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) params;
                layout.rightMargin = dp(6);
                cancel.setLayoutParams(layout);
            }
        }
        if (delete != null) {
            delete.setBackground(bg(Color.rgb(142, 64, 69), 10));
            ViewGroup.LayoutParams params = delete.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) params;
                layout.leftMargin = dp(6);
                delete.setLayoutParams(layout);
            }
        }
    }

    /**
     * Lets the owner free the preview player and reset its button without opening any panel.
     */
    void release() { stop(); }
}
