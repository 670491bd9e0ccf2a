/*
 * Builds the app's whole interface in code and swaps it by replacing the activity's content view:
 * a main screen with a header, a rounded feed panel, a broom overlay and an optional weather
 * panel; named section screens reached through setPanel and showSection; and a drawer that slides
 * over either one. Two optional parts, a map core and a weather panel, are loaded by reflection
 * and treated as absent when loading fails. Shared fields tie everything together. stage is the
 * current root that overlays are added to, screen names the current section for goBack, and lower
 * is the section body (null on the main screen). mapVisible and weatherVisible decide what fills
 * the feed panel, and savedSystemUiFlags holds the decor flags while a landscape immersive mode is
 * active. initialize must run first, because it builds the main screen and sets stage.
 */
package com.pribebex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribebex.contracts.MapCore;
import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemeControls;
import com.pribebex.theme.ThemePalette;

import java.lang.reflect.Constructor;

/**
 * Every colour comes from the selected ThemePalette, either through the static fields or through
 * per-theme helpers keyed on the palette id. The helpers are read again on each build, so a screen
 * reflects the theme that is current when it is built.
 */
final class ServerUiController {
    /**
     * Static, so every instance shares them. Each constructor overwrites them from the selected
     * palette, and the rgb defaults apply only until the first controller is built.
     */
    static int BG = Color.rgb(11, 20, 32), PANEL = Color.rgb(23, 39, 56), TEXT = Color.rgb(241, 245, 249), MUTED = Color.rgb(148, 163, 184), ACCENT = Color.rgb(56, 189, 248);
    final MainActivity activity;
    /**
     * Section key used by goBack and onBack. showMain resets it to "status", and together with
     * lower == null that value marks the main screen.
     */
    String screen = "status";
    /**
     * Root FrameLayout of whatever screen is showing now. showMain and showSection replace it, and
     * the drawer, scrim, map view and landscape buttons are all added to it.
     */
    FrameLayout stage;
    LinearLayout drawer;
    View drawerScrim;
    /**
     * Guards openDrawer against a second open and closeDrawer against a second close.
     */
    boolean drawerOpen;
    TextView serviceIndicator, reserveIndicator, clientIndicator, relayIndicator;
    /**
     * Top system-bar inset plus 10dp, computed in the main screen's insets listener. The drawer
     * head reuses it so both titles sit at the same height. It stays 0 until the first insets
     * pass.
     */
    int headerInsetPx;
    /**
     * Scrollable body of the current section screen, filled by line, showSettings and the other
     * builders. It is null while the main screen is showing.
     */
    LinearLayout lower;
    private LinearLayout mainRoot, mainTop, mainFeedContainer, landscapeActions;
    private View mainTopGap;
    private TextView mainHeading;
    private ImageView mainLeftAction;
    private FrameLayout broomOverlay;
    private NewsFeedController newsFeedView;
    private MapCore mapPanelController;
    private View mapPanelView;
    /**
     * True while the map view is lifted out of the feed panel into stage for the marker menu.
     */
    private boolean markerMenuFullscreen;
    private boolean mapVisible = false;
    /**
     * The value -1 means nothing is saved. Landscape feed and landscape map share this slot, so
     * the first capture keeps the normal flags and only one restore ever happens.
     */
    private int savedSystemUiFlags = -1;
    private Object weatherPanel;
    private View weatherView;
    private boolean weatherVisible = false;
    /**
     * Consecutive heading taps counted toward the weather toggle.
     */
    private int weatherTapCount = 0;
    /**
     * elapsedRealtime of the previous heading tap, used to measure the gap between taps.
     */
    private long weatherLastTap = 0;

    /**
     * Loads the palette once, copies it into the static colours and themes the news feed. No views
     * exist until initialize runs.
     */
    ServerUiController(MainActivity activity) {
        this.activity = activity;
        ThemePalette selected = PribebexThemes.selected(activity);
        BG = selected.background; PANEL = selected.panel; TEXT = selected.text; MUTED = selected.muted; ACCENT = selected.accent;
        NewsFeedController.applyTheme(selected);
    }

    /**
     * Lays a full-screen about page over the section stage built by showSection. Under the
     * original theme it uses white with black text and rule; otherwise it uses the palette
     * background and text colour. It also recolours the system bars to match; goBack restores them
     * through initialize.
     */
    private void showAbout() {
        ThemePalette theme = PribebexThemes.selected(activity);
        boolean original = "original".equals(theme.id);
        int bg = original ? Color.WHITE : theme.background;
        int line = original ? Color.BLACK : theme.text;
        FrameLayout screen = new FrameLayout(activity); screen.setBackgroundColor(bg);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setBackgroundColor(bg); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(31), dp(63), dp(31), dp(31));
        Typeface serifItalic, serifBoldItalic;
        // createFromAsset throws when an asset is missing, so the catch falls back to the built-in
        // serif italic and bold italic faces.
        try {
            serifItalic = Typeface.createFromAsset(activity.getAssets(), "fonts/droid_serif_italic.ttf");
            serifBoldItalic = Typeface.createFromAsset(activity.getAssets(), "fonts/sonet_serif_bold_italic.ttf");
        } catch (Exception e) {
            serifItalic = Typeface.create("serif", Typeface.ITALIC);
            serifBoldItalic = Typeface.create("serif", Typeface.BOLD_ITALIC);
        }
        ImageView logo = new ImageView(activity); logo.setImageResource(R.drawable.logo2);
        logo.setAdjustViewBounds(true); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); content.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Spacers and centred single-line texts are stacked under the logo; the sizes are in sp
        // and the gaps in dp.
        aboutSpace(content,50);
        aboutText(content, "Додаток створено з думками про", 15, serifItalic); aboutSpace(content,24);
        aboutText(content, "ті часи, коли", 18, serifItalic); aboutText(content, "все було по іншому.", 22, serifBoldItalic);
        aboutSpace(content,31); View rule = new View(activity); rule.setBackgroundColor(line); content.addView(rule,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1))); aboutSpace(content,31);
        aboutText(content, "Для кожного, хто береже свої", 16, serifItalic); aboutText(content, "спогади та вірить у краще.", 16, serifItalic);
        scroll.addView(content); screen.addView(scroll,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Returning true consumes every touch, so the scroll view never scrolls by touch, and any
        // finger release leaves the page through goBack.
        scroll.setOnTouchListener((v,e) -> { if (e.getAction()==MotionEvent.ACTION_UP) goBack(); return true; });
        stage.addView(screen,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Pads the page by the system-bar and cutout insets so nothing is drawn under them.
        screen.setOnApplyWindowInsetsListener((v,insets)->{ Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(i.left,i.top,i.right,i.bottom); return insets; });
        screen.requestApplyInsets();
        activity.getWindow().setStatusBarColor(bg); activity.getWindow().setNavigationBarColor(bg);
        int flags=activity.getWindow().getDecorView().getSystemUiVisibility();
        // Dark bar icons are chosen from the background brightness. White has luminance 1.0, which
        // is above 0.5, so both light-bar flags are set; a dark palette background clears them.
        flags=Color.luminance(bg)>.5f?flags|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR:flags&~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR&~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    /**
     * A spacer 1px wide and h dp tall.
     */
    private void aboutSpace(LinearLayout l,int h){l.addView(new View(activity),new LinearLayout.LayoutParams(1,dp(h)));}
    /**
     * A centred single-line label in the given face and size, coloured black under the original
     * theme and in the palette text colour otherwise.
     */
    private void aboutText(LinearLayout l,String s,int size,Typeface f){TextView t=new TextView(activity);t.setText(s);t.setTextColor("original".equals(PribebexThemes.selected(activity).id)?Color.BLACK:PribebexThemes.selected(activity).text);t.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);t.setTypeface(f);t.setGravity(Gravity.CENTER);t.setIncludeFontPadding(false);t.setSingleLine(true);t.setTextScaleX(1f);l.addView(t,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}

    /**
     * Callback from the map core's marker-menu mode. It moves the map view between the feed panel
     * and a full-stage overlay. It returns early until the main views and the map view exist, and
     * when the mode is unchanged, so repeated callbacks do nothing.
     */
    private void setMarkerMenuFullscreen(boolean fullscreen) {
        if (stage == null || mapPanelView == null || mainFeedContainer == null || fullscreen == markerMenuFullscreen) return;
        markerMenuFullscreen = fullscreen;
        // A view may have only one parent, and addView throws if it already has one, so the map is
        // detached before it is re-added.
        if (mapPanelView.getParent() instanceof ViewGroup) ((ViewGroup) mapPanelView.getParent()).removeView(mapPanelView);
        if (fullscreen) {
            if (mainTop != null) mainTop.setVisibility(View.GONE);
            if (mainTopGap != null) mainTopGap.setVisibility(View.GONE);
            stage.addView(mapPanelView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Lifts the map above the main content and the broom overlay already in stage.
            mapPanelView.bringToFront();
        } else {
            if (mainTop != null) mainTop.setVisibility(View.VISIBLE);
            if (mainTopGap != null) mainTopGap.setVisibility(View.VISIBLE);
            mainFeedContainer.addView(mapPanelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Prepares the window once and then builds the main screen. The light theme gets dark status
     * icons and every other theme gets light ones. ADJUST_RESIZE, together with the ime inset read
     * in the listeners, keeps input fields above the keyboard.
     */
    void initialize() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // showMain, which runs next, replaces this with a transparent navigation bar; showSection
        // sets BG again.
        activity.getWindow().setNavigationBarColor(BG);
        activity.getWindow().setNavigationBarDividerColor(BG);
        activity.getWindow().setNavigationBarContrastEnforced(false);
        View root = activity.getWindow().getDecorView();
        root.setSystemUiVisibility(root.getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(PribebexThemes.selected(activity).background);
        if ("light".equals(PribebexThemes.selected(activity).id)) {
            root.setSystemUiVisibility(root.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            root.setSystemUiVisibility(root.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showMain();
    }

    /**
     * Pairs with onPause: reports the foreground and reattaches the existing feed to the message
     * service. A VPN section that was showing is rebuilt so its body is fresh.
     */
    void onResume() {
        PribebexMessageService.foregroundResumed(activity);
        if (newsFeedView != null) PribebexMessageService.attach(newsFeedView);
        if ("vpn".equals(screen) && lower != null) setPanel("vpn");
    }

    void onPause() {
        PribebexMessageService.detach();
    }

    /**
     * The map goes first. updateFeedLandscape restores flags only when landscapeMap is false, so
     * it cannot undo immersive mode that the map call has just applied.
     */
    void onConfigurationChanged() {
        updateMapLandscape();
        updateFeedLandscape();
    }

    /**
     * True only when the map is hidden, the main screen is showing and the device is in
     * landscape.
     */
    private boolean landscapeFeed() {
        return !mapVisible && stage != null && mainRoot != null && lower == null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In landscape the feed runs full screen: the header and gap are hidden, the rounded panel and
     * its clipping are removed, the feed is told it is full screen, and the decor switches to
     * sticky immersive. requestApplyInsets reruns the insets listener so the side padding drops to
     * 0.
     */
    private void updateFeedLandscape() {
        if (mainRoot == null || mainTop == null || mainTopGap == null || mainFeedContainer == null) return;
        boolean landscape = landscapeFeed();
        mainTop.setVisibility(landscape ? View.GONE : View.VISIBLE);
        mainTopGap.setVisibility(landscape ? View.GONE : View.VISIBLE);
        mainFeedContainer.setBackground(landscape ? null : feedPanelBackground());
        mainFeedContainer.setClipToOutline(!landscape);
        if (newsFeedView != null) newsFeedView.setLandscapeFullscreen(landscape);
        mainRoot.requestApplyInsets();
        if (landscape) {
            // Captures only when nothing is saved yet. Moving from landscape map to landscape feed
            // therefore keeps the pre-immersive flags instead of saving immersive ones.
            if (savedSystemUiFlags == -1)
                savedSystemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
            activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiFlags
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (!landscapeMap() && savedSystemUiFlags != -1) {
            activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiFlags);
            savedSystemUiFlags = -1;
        }
    }

    /**
     * A new rounded 12dp fill for each call. setClipToOutline uses its shape to clip the feed's
     * corners.
     */
    private GradientDrawable feedPanelBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(29, 43, 56));
        background.setCornerRadius(dp(12));
        return background;
    }

    /**
     * True only while the map is shown on the main screen and the device is in landscape.
     */
    private boolean landscapeMap() {
        return mapVisible && stage != null && lower == null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Always removes the old landscape button column and detaches the map first, then places the
     * map again. In landscape it goes full stage under immersive flags with buttons at the top
     * left; otherwise it goes back into the feed panel and any saved flags are restored.
     * Visibility and the map's orientation are synced at the end.
     */
    private void updateMapLandscape() {
        if (stage == null || mainFeedContainer == null || mapPanelView == null) return;
        if (landscapeActions != null) { stage.removeView(landscapeActions); landscapeActions = null; }
        if (mapPanelView.getParent() instanceof ViewGroup)
            ((ViewGroup) mapPanelView.getParent()).removeView(mapPanelView);
        if (landscapeMap()) {
            if (savedSystemUiFlags == -1)
                savedSystemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
            activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiFlags
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            stage.addView(mapPanelView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Three 44dp round black buttons in a column: open the drawer, leave the map, and send
            // the map home. They are 8dp apart and 12dp in from the top-left corner.
            landscapeActions = column();
            landscapeActions.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView menu = iconView(R.drawable.iv_icon_layout_list,
                    themedDesktopIcon(Color.rgb(209, 217, 225)));
            menu.setContentDescription("Main menu");
            menu.setBackground(roundLandscapeButton());
            menu.setOnClickListener(v -> openDrawer());
            menu.setPadding(dp(10), dp(10), dp(10), dp(10));
            landscapeActions.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44)));
            ImageView feed = iconView(R.drawable.iv_icon_map, themedDesktopIcon(Color.rgb(209, 217, 225)));
            feed.setContentDescription("Map / feed");
            feed.setBackground(roundLandscapeButton());
            feed.setPadding(dp(10), dp(10), dp(10), dp(10));
            feed.setOnClickListener(v -> toggleMapMode());
            LinearLayout.LayoutParams feedLP = new LinearLayout.LayoutParams(dp(44), dp(44));
            feedLP.topMargin = dp(8);
            landscapeActions.addView(feed, feedLP);
            ImageView house = iconView(R.drawable.iv_map_house,
                    themedDesktopIcon(Color.rgb(209, 217, 225)));
            house.setContentDescription("Home");
            house.setBackground(roundLandscapeButton());
            house.setPadding(dp(10), dp(10), dp(10), dp(10));
            house.setOnClickListener(v -> { if (mapPanelController != null) mapPanelController.goHome(); });
            LinearLayout.LayoutParams homeLP = new LinearLayout.LayoutParams(dp(44), dp(44));
            homeLP.topMargin = dp(8);
            landscapeActions.addView(house, homeLP);
            // The 44dp width matches the buttons, so the column covers only them and the map stays
            // touchable beside it.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    dp(44), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            lp.topMargin = dp(12);
            lp.leftMargin = dp(12);
            stage.addView(landscapeActions, lp);
        } else {
            if (savedSystemUiFlags != -1) {
                activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiFlags);
                savedSystemUiFlags = -1;
            }
            mainFeedContainer.addView(mapPanelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The map may be re-placed while hidden, so its visibility follows mapVisible and not
        // where it was attached.
        mapPanelView.setVisibility(mapVisible ? View.VISIBLE : View.GONE);
        if (mapPanelController != null) mapPanelController.updateOrientation();
    }

    private GradientDrawable roundLandscapeButton() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.BLACK);
        return background;
    }

    /**
     * Converts dp to pixels, rounding halves up. At density 2.75, dp(10) is 27.5 + 0.5, which
     * truncates to 28 px.
     */
    int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * setTextSize(float) treats the value as sp. The text is vertically centred and bold when
     * requested.
     */
    TextView text(String t, int sp, int color, boolean bold) { TextView x = new TextView(activity); x.setText(t); x.setTextSize(sp); x.setTextColor(color); if (bold) x.setTypeface(null, Typeface.BOLD); x.setGravity(Gravity.CENTER_VERTICAL); return x; }
    /**
     * A tinted, fit-centred icon with 4dp padding.
     */
    ImageView iconView(int res, int color) { ImageView v = new ImageView(activity); v.setImageResource(res); v.setColorFilter(color); v.setScaleType(ImageView.ScaleType.FIT_CENTER); v.setPadding(dp(4), dp(4), dp(4), dp(4)); return v; }
    LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    void pad(View v, int d) { v.setPadding(dp(d),dp(d),dp(d),dp(d)); }
    /**
     * A vertical panel in the PANEL colour with 12dp padding on every side.
     */
    LinearLayout card() { LinearLayout c=column(); c.setBackgroundColor(PANEL); pad(c,12); return c; }
    void addSpace(LinearLayout p,int d){p.addView(new View(activity),new LinearLayout.LayoutParams(1,dp(d)));}
    /**
     * Button text keeps its case; ThemeControls styles the button after its click listener is set.
     */
    Button button(String t, View.OnClickListener l) { Button b = new Button(activity); b.setText(t); b.setAllCaps(false); b.setTextSize(13); b.setOnClickListener(l); ThemeControls.applyButton(b); return b; }

    /**
     * Rebuilds the main screen from scratch on every call. Drawer state is reset because any open
     * drawer belongs to the discarded tree. The layout flags and transparent navigation bar let
     * content draw under the bar, and the insets listener then pads for it.
     */
    void showMain() {
        View visualRoot = activity.getWindow().getDecorView();
        visualRoot.setSystemUiVisibility(visualRoot.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
        drawerOpen = false; drawer = null; drawerScrim = null;
        FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(BG);
        LinearLayout content = column(); content.setBackgroundColor(BG); mainRoot = content; content.setPadding(dp(10),0,dp(10),dp(10));
        // Insets listener. Example: top bar 24 px at density 2 gives headerInsetPx = 24 + 20 = 44.
        // The feed receives the larger of the nav-bar and keyboard bottoms. In landscape feed the
        // 10dp side and bottom padding drops to 0. The broom's bottom margin becomes the bar
        // bottom plus 4dp and is relaid out only when it changes.
        LinearLayout top = row(); mainTop = top; content.setOnApplyWindowInsetsListener((view,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());Insets ime=insets.getInsets(WindowInsets.Type.ime());int insetBottom=Math.max(bars.bottom,ime.bottom);headerInsetPx=bars.top+dp(10);boolean landscapeFeed=landscapeFeed();top.setPadding(0,headerInsetPx,0,0);view.setPadding(landscapeFeed?0:dp(10)+bars.left,0,landscapeFeed?0:dp(10)+bars.right,landscapeFeed?0:dp(10));if(newsFeedView!=null)newsFeedView.setNavigationBottomInset(insetBottom);if(broomOverlay!=null){FrameLayout.LayoutParams clp=(FrameLayout.LayoutParams)broomOverlay.getLayoutParams();if(clp!=null){int pad=bars.bottom+dp(4);if(clp.bottomMargin!=pad){clp.bottomMargin=pad;broomOverlay.setLayoutParams(clp);}}}return insets;});
        int blue = Color.rgb(59, 130, 246);
        mainLeftAction = iconView(R.drawable.iv_map_pin_new, themedDesktopIcon(blue));
        // Scaled 1.5 times around its centre; the 48 by 52dp slot itself does not grow.
        mainLeftAction.setScaleX(1.5f);
        mainLeftAction.setScaleY(1.5f);
        mainLeftAction.setContentDescription("Ручна тривога");
        mainLeftAction.setOnClickListener(v -> toggleMapMode());
        top.addView(mainLeftAction, new LinearLayout.LayoutParams(dp(48), dp(52)));
        // Picks the map or feed icon from mapVisible, which is a field and so survives a rebuild.
        updateMainLeftAction();
        mainHeading = text("ІВАНИЧ ТРИВОГА", 19, TEXT, true);
        // Heading taps feed the hidden weather toggle.
        mainHeading.setGravity(Gravity.CENTER); mainHeading.setOnClickListener(v -> onWeatherHeadingTap());
        top.addView(mainHeading, new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        ImageView settings = iconView(R.drawable.iv_icon_layout_list, themedDesktopIcon(blue)); settings.setScaleX(0.7f); settings.setScaleY(0.7f); settings.setContentDescription("Меню"); settings.setOnClickListener(v -> openDrawer());
        top.addView(settings, new LinearLayout.LayoutParams(dp(48), dp(52)));
        // The header has a fixed 120dp height; its top padding is the inset computed above.
        content.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
        mainTopGap = new View(activity); content.addView(mainTopGap, new LinearLayout.LayoutParams(1, dp(8)));
        LinearLayout mainFeed = column(); mainFeedContainer = mainFeed; mainFeed.setBackground(feedPanelBackground()); mainFeed.setClipToOutline(true);
        // Attached to the message service as soon as it is created; onPause and onResume detach
        // and reattach it later.
        newsFeedView = new NewsFeedController(activity); PribebexMessageService.attach(newsFeedView); mainFeed.addView(newsFeedView.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run after mainFeedContainer is set, because the weather view is added into that
        // container. The feed panel takes all height left below the header.
        initializeOptionalWeather(); content.addView(mainFeed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        broomOverlay = new FrameLayout(activity);
        GradientDrawable broomBg = new GradientDrawable();
        boolean originalOverlay = "original".equals(PribebexThemes.selected(activity).id);
        // Keeps the RGB of the chosen colour and replaces its alpha with 0xBF, about 75% opacity.
        broomBg.setColor((originalOverlay ? Color.rgb(70, 101, 126) : PANEL) & 0x00FFFFFF | 0xBF000000);
        broomBg.setCornerRadius(dp(10));
        // Non-original themes draw the border in the accent colour at alpha 0x80, about half
        // opacity.
        broomBg.setStroke(dp(1), originalOverlay ? Color.rgb(70, 91, 105) : (ACCENT & 0x00FFFFFF | 0x80000000));
        broomOverlay.setBackground(broomBg);
        broomOverlay.setElevation(0f);
        broomOverlay.setContentDescription("Мітла");
        broomOverlay.setClickable(true);
        // Clears the feed only while the map is hidden.
        broomOverlay.setOnClickListener(v -> { if (!mapVisible && newsFeedView != null) newsFeedView.clearFeed(); });
        ImageView broomIcon = new ImageView(activity);
        broomIcon.setImageResource(R.drawable.iv_broom_overlay);
        broomIcon.setColorFilter(originalOverlay ? Color.rgb(209, 217, 225) : ACCENT);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER);
        broomOverlay.addView(broomIcon, iconLp);
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(dp(120), dp(30), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        overlayLp.bottomMargin = dp(4);
        root.addView(broomOverlay, overlayLp);
        broomOverlay.setVisibility(mapVisible ? View.GONE : View.VISIBLE);
        // The broom button spans 30% of the screen width.
        root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob) -> {
            if (broomOverlay != null) {
                // Example: a root 1080 px wide gives round(324.0) = 324 px. The width is
                // reassigned only when it changes, which avoids an endless relayout.
                int w = Math.round((r - l) * 0.30f);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) broomOverlay.getLayoutParams();
                if (lp != null && lp.width != w) { lp.width = w; broomOverlay.setLayoutParams(lp); }
            }
        });
        // lower = null together with screen "status" marks the main screen for onBack.
        // setContentView drops the previous tree.
        stage = root; lower = null; screen = "status"; activity.setContentView(root);
        // Moves an existing map view into the new tree and shows what mapVisible asks for, then
        // applies the current orientation at once, so a rebuild while in landscape starts out full
        // screen.
        updateMapLandscape(); updateWeatherFeedVisibility();
        updateFeedLandscape();
    }

    private void updateMainLeftAction() {
        if (mainLeftAction == null) return;
        mainLeftAction.setImageResource(mapVisible ? R.drawable.iv_icon_scroll_feed : R.drawable.iv_map_pin_new);
        mainLeftAction.setContentDescription(mapVisible ? "Стрічка новин" : "Карта");
    }

    /**
     * Loads the map core by name through a public constructor that takes an Activity. A missing
     * class quietly gives null, and any other reflective or linkage failure is logged and also
     * gives null. Every caller must handle null.
     */
    private MapCore createOptionalMapCore() {
        try {
            Class<?> mapClass = Class.forName("com.pribebex.PribebexMapCoreAdapter");
            Constructor<?> constructor = mapClass.getConstructor(Activity.class);
            return (MapCore) constructor.newInstance(activity);
        } catch (ClassNotFoundException missingMap) {
            return null;
        } catch (ReflectiveOperationException | LinkageError error) {
            Log.e("PRIBEBEX_MAP", "Unable to load optional MAP core", error);
            return null;
        }
    }

    /**
     * Same optional loading for the weather panel, which must also expose getView. The view starts
     * hidden inside the feed panel, and so weather mode starts off. Any failure leaves both fields
     * null, so every later check treats weather as absent.
     */
    private void initializeOptionalWeather() {
        try {
            Class<?> weatherClass = Class.forName("com.pribebex.weather.WeatherPanel");
            Constructor<?> constructor = weatherClass.getConstructor(Activity.class);
            weatherPanel = constructor.newInstance(activity);
            weatherView = (View) weatherClass.getMethod("getView").invoke(weatherPanel);
            weatherView.setVisibility(View.GONE); weatherVisible = false;
            mainFeedContainer.addView(weatherView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (ClassNotFoundException missingWeather) {
            weatherPanel = null; weatherView = null;
        } catch (Exception | LinkageError error) {
            Log.e("PRIBEBEX_WEATHER", "Weather panel unavailable", error);
            weatherPanel = null; weatherView = null;
        }
    }

    // Ten taps on the heading within 2.5 s intervals toggle the weather panel.
    private void onWeatherHeadingTap() {
        // While the map shows, taps only reset the count.
        if (mapVisible) {
            weatherTapCount = 0;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A gap longer than 2500 ms restarts the count. Nine quick taps, a 3 s pause and one more
        // tap leave the count at 1, not 10.
        if (now - weatherLastTap > 2500L) weatherTapCount = 0;
        weatherLastTap = now;
        weatherTapCount++;
        if (weatherTapCount < 10) return;
        weatherTapCount = 0;
        // Reached on the tenth tap. The count is already reset, so another ten taps toggle again;
        // without a weather view nothing happens.
        if (weatherView == null || mapVisible) return;
        weatherVisible = !weatherVisible;
        updateWeatherFeedVisibility();
        if (weatherVisible && weatherPanel != null) {
            try {
                // onShown is looked up and invoked by reflection. If it fails the error is only
                // logged and the panel stays visible.
                weatherPanel.getClass().getMethod("onShown").invoke(weatherPanel);
            } catch (Exception refreshError) {
                Log.e("PRIBEBEX_WEATHER", "Refresh failed", refreshError);
            }
        }
    }

    /**
     * Decides what the feed panel shows. With the map visible, feed, weather and broom are all
     * hidden; with weather on, only the weather view shows; otherwise the feed and broom show.
     */
    private void updateWeatherFeedVisibility() {
        if (newsFeedView != null) newsFeedView.getView().setVisibility(mapVisible || weatherVisible ? View.GONE : View.VISIBLE);
        if (weatherView != null) weatherView.setVisibility(!mapVisible && weatherVisible ? View.VISIBLE : View.GONE);
        if (broomOverlay != null) broomOverlay.setVisibility(mapVisible || weatherVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches between the feed and the map. The core is created the first time the map is opened,
     * unless the radius monitor made it already, and wired to the marker-menu callback. If the core
     * or its view is missing, every change is rolled back so the feed shows again. The map is
     * started or stopped, then both landscape updaters run, map first.
     */
    private void toggleMapMode() {
        if (mainFeedContainer == null) return;
        mapVisible = !mapVisible;
        if (broomOverlay != null) broomOverlay.setVisibility(mapVisible ? View.GONE : View.VISIBLE);
        if (mapVisible) {
            if (mapPanelView == null) {
                // A null core means the optional map is not available: mapVisible returns to false
                // and the icons are restored before leaving.
                if (mapPanelController == null) mapPanelController = createOptionalMapCore();
                if (mapPanelController == null) {
                    mapVisible = false;
                    if (broomOverlay != null) broomOverlay.setVisibility(View.VISIBLE);
                    updateWeatherFeedVisibility();
                    updateMainLeftAction();
                    return;
                }
                // Registered when the core's view is first taken, so the listener is attached once.
                mapPanelController.setMarkerMenuModeListener(this::setMarkerMenuFullscreen);
                mapPanelView = mapPanelController.getView();
            }
            if (newsFeedView != null) newsFeedView.getView().setVisibility(View.GONE);
            // A core without a view also rolls back to the feed.
            if (mapPanelView == null) {
                mapVisible = false;
                if (broomOverlay != null) broomOverlay.setVisibility(View.VISIBLE);
                if (newsFeedView != null) newsFeedView.getView().setVisibility(View.VISIBLE);
                updateWeatherFeedVisibility();
                updateMainLeftAction();
                return;
            }
            // updateMapLandscape may already have parented the view, so it is added only when it
            // has no parent.
            if (mapPanelView.getParent() == null)
                mainFeedContainer.addView(mapPanelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mapPanelView.setVisibility(View.VISIBLE);
            if (mapPanelController != null) mapPanelController.start();
            updateMapLandscape();
            updateFeedLandscape();
        } else {
            // Stopping the core before hiding the view lets it release resources while the feed
            // returns.
            if (mapPanelController != null) mapPanelController.stop();
            if (mapPanelView != null) mapPanelView.setVisibility(View.GONE);
            if (newsFeedView != null) newsFeedView.getView().setVisibility(View.VISIBLE);
            updateMapLandscape();
            updateFeedLandscape();
        }
        // Opening the map cancels weather mode and any pending taps, so closing the map always
        // returns to the feed.
        if (mapVisible) { weatherVisible = false; weatherTapCount = 0; }
        updateWeatherFeedVisibility();
        updateMainLeftAction();
    }
    /**
     * Maps section keys to header titles. Keys not listed, including "weather_settings", fall back
     * to the default menu title.
     */
    String panelName(String s) { switch(s){
        case "verified_feed": return "Стрічка сповіщень";
        case "settings": return "Налаштування";
        case "updates": return "Оновлення";
        case "discovery": return "Знайти джерела";
        case "approved_sources": return "Список дозволених джерел";
        case "pending_sources": return "Список джерел на одобрення";
        case "sources": return "Джерела повідомлень";
        case "neptun_alerts": return "NEPTUN.IN.UA - Повітряні тривоги";
        case "theme": return "Тема";
        case "background_services": return "Фонові служби";
        case "sounds": return "Звуки";
        case "status": return "Діагностика";
        case "history": return "Історія тривог";
        case "log": return "Журнал подій";
        case "api_binding": return "Авторизація пристрою";
        case "manual_source": return "Додати джерела вручну";
        case "vpn": return "Pribebex VPN";
        case "about": return "Про додаток";
        case "sound_incoming": return "Звуки вхідних сповіщень";
        case "sound_keywords": return "Звук на вхідне слово";
        case "sound_radius": return "Сповіщення в радіусі";
        case "sound_volume": return "Гучність";
        case "sound_all_clear": return "Звук на відбій";
        default: return "Меню";
    } }
    String u(String s){return s;}

    /**
     * Builds a section screen: a header with a back arrow and title, then a scrollable card body
     * in lower, and then dispatches on name to the builder that fills lower. stage is set before
     * dispatch because the about page adds itself to stage. A name that matches no branch leaves
     * the body empty.
     */
    void showSection(String name) {
        View visualRoot = activity.getWindow().getDecorView();
        // Clearing HIDE_NAVIGATION and painting the bar with BG stops content from drawing under
        // the bar; the listener still pads for bars, cutout and keyboard.
        visualRoot.setSystemUiVisibility(visualRoot.getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        activity.getWindow().setNavigationBarColor(BG);
        activity.getWindow().setNavigationBarDividerColor(BG);
        screen = name; drawerOpen = false; drawer = null; drawerScrim = null;
        FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(BG);
        LinearLayout content = column(); content.setBackgroundColor(BG); content.setOnApplyWindowInsetsListener((view,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());Insets ime=insets.getInsets(WindowInsets.Type.ime());view.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,ime.bottom));return insets;});
        LinearLayout top = row(); top.setBackgroundColor(pribebexHeaderColor(Color.rgb(41, 57, 73))); TextView back=text("←",30,TEXT,false); back.setGravity(Gravity.CENTER); back.setContentDescription("Назад"); back.setOnClickListener(v->goBack()); top.addView(back,new LinearLayout.LayoutParams(dp(60),dp(60)));
        top.addView(text(panelName(name),20,TEXT,true),new LinearLayout.LayoutParams(0,dp(60),1.0f));
        content.addView(top);
        // The sources and settings bodies have no padding, so their rows reach both edges.
        ScrollView s=new ScrollView(activity); lower=card();lower.setBackgroundColor(BG); if ("sources".equals(name) || "settings".equals(name)) lower.setPadding(0,0,0,0); s.setFillViewport(true); s.addView(lower); content.addView(s,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
        root.addView(content,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));stage=root;activity.setContentView(root);
        // Several sections show only a single text line and return.
        if("sources".equals(name)) { line("Джерела доступні лише в ADMIN"); return; }
        if("verified_feed".equals(name)){VerifiedSourcesScreen.show(activity,lower);
            return;}
        if("neptun_alerts".equals(name)){TextView heading=text("NEPTUN.IN.UA",20,TEXT,true);heading.setPadding(dp(16),dp(20),dp(16),dp(8));lower.addView(heading);
            TextView info=text("Повітряні тривоги. Підключення подій буде додано окремо.",15,TEXT,false);info.setPadding(dp(16),dp(8),dp(16),dp(16));lower.addView(info);
            return;}
        if("discovery".equals(name)) { line("Лише ADMIN"); return; }
        if("pending_sources".equals(name)) { line("Лише ADMIN"); return; }
        if("approved_sources".equals(name)) { line("Лише ADMIN"); return; }
        if("settings".equals(name)) { showSettings(); return; }
        // The updates screen gets an extra box added to content under the scroll view, so that box
        // stays outside the scrolling area.
        if("updates".equals(name)) { LinearLayout box=column();content.addView(box,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));PribebexUpdateScreen.show(activity,lower,box,false);return;}
        if("background_services".equals(name)){BackgroundServiceSettings.show(activity,lower);return;}
        if("weather_settings".equals(name)){PribebexWeatherMenu.show(activity,lower);return;}
        if("theme".equals(name)) { showThemeSettings(); return; }
        if("api_binding".equals(name)) { line("Лише ADMIN"); return; }
        // A fresh SoundSettingsController is built on this controller for each visit; it writes
        // into the same lower.
        if("sounds".equals(name)) { new SoundSettingsController(this).showHome(); return; }
        if("sound_incoming".equals(name)) { new SoundSettingsController(this).showIncoming(); return; }
        if("sound_keywords".equals(name)) { new SoundSettingsController(this).showKeywords(); return; }
        if("sound_radius".equals(name)) { new SoundSettingsController(this).showRadius(); return; }
        if("sound_volume".equals(name)) { new SoundSettingsController(this).showVolume(); return; }
        if("sound_all_clear".equals(name)) { new SoundSettingsController(this).showAllClear(); return; }
        if("vpn".equals(name)) { line("VPN доступний лише в ADMIN"); return; }
        if("about".equals(name)){showAbout();return;}
    }

    /**
     * Fills lower with tappable 64dp rows on the drawer background; settingsItem routes each row.
     */
    void showSettings() {
        lower.setBackgroundColor(themedDrawerBackground());
        settingsItem("Звуки", "sound_settings");
        settingsItem("Тема", "theme_settings");
        settingsItem("Фонові служби", "background_services");
        settingsItem("Погода", "weather_settings");
        settingsItem("Радіус моніторингу", "radius_monitor");
    }

    /**
     * Four targets open section screens. The radius target calls the map core directly instead of
     * building a section.
     */
    private void settingsItem(String title, final String target) {
        TextView item = text(title, 16, themedDrawerText(), false);
        item.setBackgroundColor(themedDrawerBackground());
        item.setPadding(dp(16), 0, dp(12), 0);
        lower.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        item.setOnClickListener(v -> {
            if ("sound_settings".equals(target)) setPanel("sounds");
            else if ("theme_settings".equals(target)) setPanel("theme");
            else if ("background_services".equals(target)) setPanel("background_services");
            else if ("weather_settings".equals(target)) setPanel("weather_settings");
            else if ("radius_monitor".equals(target)) openRadiusMonitorFromSettings();
        });
    }

    // Creates the map core on first use and opens its radius monitor.
    private void openRadiusMonitorFromSettings() {
        // The core is created here on first use and kept in the shared field, so later calls reuse
        // it.
        if (mapPanelController == null) mapPanelController = createOptionalMapCore();
        if (mapPanelController != null) {
            mapPanelController.openRadiusMonitor();
        } else {
            // A short toast when no map core could be loaded.
            Toast.makeText(activity, "Карта недоступна", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One card per palette, in the order PribebexThemes.all returns them. desc and colors are
     * indexed by the same position i, so that order must hold and there can be at most seven
     * palettes. The active card gets the header fill, a 2dp green border and a check mark. The
     * others get a hollow ring.
     */
    void showThemeSettings() {
        lower.setBackgroundColor(themedDrawerBackground());
        String selected = PribebexThemes.selected(activity).id;
        String[] desc = {"Класичне оформлення PRIBEBEX", "Темно-сині відтінки", "Світлий інтерфейс",
                "Чорний фон", "Графітові відтінки", "Оливково-зелені відтінки", "Неонові акценти"};
        String[] colors = {"Колір тексту: білий", "Колір тексту: синій", "Колір тексту: темно-синій",
                "Колір тексту: бірюзовий", "Колір тексту: оранжевий", "Колір тексту: оливково-зелений",
                "Колір тексту: яскраво-блакитний"};
        int i = 0;
        for (final ThemePalette palette : PribebexThemes.all()) {
            boolean active = palette.id.equals(selected);
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(12), dp(9), dp(12), dp(9));
            GradientDrawable bg = new GradientDrawable(); bg.setColor(active ? themedDrawerHeader() : themedDrawerCard());
            bg.setCornerRadius(dp(12)); bg.setStroke(dp(active ? 2 : 1), active ? Color.rgb(76,175,80) : themedDrawerBorder());
            item.setBackground(bg);
            LinearLayout texts = new LinearLayout(activity); texts.setOrientation(LinearLayout.VERTICAL); texts.setPadding(0,0,0,0);
            // The first card's name is black under the light theme and white otherwise; every
            // other card uses its own accent.
            int nameColor = i == 0 ? ("light".equals(selected)?Color.BLACK:Color.WHITE) : palette.accent;
            texts.addView(text(palette.name, 16, nameColor, true));
            texts.addView(text(desc[i], 12, themedDrawerMuted(), false));
            texts.addView(text(colors[i], 12, themedDrawerMuted(), false));
            item.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView mark = new ImageView(activity);
            if (active) { mark.setImageResource(R.drawable.pribebex_circle_check); mark.setColorFilter(Color.rgb(76,175,80)); }
            else { GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL); ring.setColor(Color.TRANSPARENT); ring.setStroke(dp(2), themedDrawerMuted()); mark.setBackground(ring); }
            LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(22), dp(22));
            markLp.setMargins(dp(8),0,dp(5),0); item.addView(mark, markLp);
            // Saves the choice and recreates the activity, so the constructor reloads every colour
            // from the new palette.
            item.setOnClickListener(v -> { PribebexThemes.select(activity, palette.id); activity.recreate(); });
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)); itemLp.setMargins(dp(12),dp(5),dp(12),dp(5));
            lower.addView(item, itemLp);
            i++;
        }
    }

    /**
     * Card fill for each known theme id. Any other id, the original theme included, falls back to
     * the drawer background.
     */
    private int themedDrawerCard() {
        String id = PribebexThemes.selected(activity).id;
        if ("graphite".equals(id)) return Color.rgb(59, 68, 78);
        if ("military".equals(id)) return Color.rgb(60, 73, 54);
        if ("dark".equals(id)) return Color.rgb(37, 52, 73);
        if ("amoled".equals(id)) return Color.rgb(25, 25, 25);
        if ("neon".equals(id)) return Color.rgb(27, 37, 64);
        if ("light".equals(id)) return Color.WHITE;
        return themedDrawerBackground();
    }

    private int themedDrawerBorder() {
        return PribebexThemes.selected(activity).border;
    }

    private int themedDrawerMuted() {
        return PribebexThemes.selected(activity).muted;
    }

    /**
     * Back navigation follows a fixed parent chain. Source sub-screens go to sources, sound
     * sub-screens to sounds, and settings sub-screens, status, log and api_binding to settings.
     * The about page sets the window up again; every other name, settings included, rebuilds the
     * main screen.
     */
    void goBack() { if ("about".equals(screen)) { initialize(); return; } if ("neptun_alerts".equals(screen)) { setPanel("sources"); return; } if ("discovery".equals(screen) || "approved_sources".equals(screen) || "pending_sources".equals(screen) || "manual_source".equals(screen)) { setPanel("sources"); return; }
        if("sound_incoming".equals(screen)||"sound_keywords".equals(screen)||"sound_radius".equals(screen)||"sound_volume".equals(screen)||"sound_all_clear".equals(screen)) {setPanel("sounds"); return;}
        if("sounds".equals(screen)||"theme".equals(screen)||"weather_settings".equals(screen)||"background_services".equals(screen)) { setPanel("settings"); return; }
        if("status".equals(screen)||"log".equals(screen)||"api_binding".equals(screen)) { setPanel("settings"); return; }
        showMain(); }
    /**
     * Returns to the feed by closing the map, which also clears weather, or else by turning
     * weather off.
     */
    private void openExistingNewsFeed() { if (mapVisible) toggleMapMode(); else if (weatherVisible) { weatherVisible = false; updateWeatherFeedVisibility(); updateFeedLandscape(); } }

    /**
     * Adds a 170-alpha black scrim, where a tap closes the drawer, and then a right-aligned drawer
     * column with a head and four items. Its width is not known until layout, so the post sets the
     * width, moves the drawer off by that width and slides it in over 220 ms.
     */
    void openDrawer() {
        if(drawerOpen||stage==null)return; drawerOpen=true;
        drawerScrim=new View(activity); drawerScrim.setBackgroundColor(Color.argb(170,0,0,0)); drawerScrim.setOnClickListener(v->closeDrawer());
        stage.addView(drawerScrim,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        drawer=column(); drawer.setBackgroundColor(themedDrawerBackground());
        FrameLayout head=new FrameLayout(activity); head.setBackgroundColor(themedDrawerHeader()); head.setPadding(dp(16),headerInsetPx,dp(12),0);
        TextView title=text("ІВАНИЧ ТРИВОГА",19,themedDrawerText(),true); title.setGravity(Gravity.CENTER);
        head.addView(title,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        drawer.addView(head,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(120)));
        addDrawerItem(R.drawable.iv_icon_scroll_feed,"Стрічка сповіщень",()->setPanel("verified_feed"));
        addDrawerItem(R.drawable.iv_icon_sliders_vertical,"Налаштування",()->setPanel("settings"));
        addDrawerItem(R.drawable.iv_icon_folder_sync,"Оновлення",()->setPanel("updates"));
        addDrawerItem(R.drawable.iv_icon_info,"Про додаток",()->setPanel("about"));
        FrameLayout.LayoutParams drawerParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.RIGHT); stage.addView(drawer,drawerParams);
        // The drawer takes 40% of the width in landscape map mode and 75% otherwise.
        stage.post(()->{if(drawer==null)return;int w=Math.round(stage.getWidth()*(landscapeMap()?0.40f:0.75f));FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)drawer.getLayoutParams();lp.width=w;drawer.setLayoutParams(lp);drawer.setTranslationX(w);drawer.animate().translationX(0).setDuration(220).start();});
    }
    /**
     * One 64dp row with an icon and a label. A tap closes the drawer before running the action, so
     * the slide-out starts even when the action replaces stage.
     */
    void addDrawerItem(int icon,String label,Runnable action){LinearLayout r=row();r.setPadding(dp(16),0,dp(8),0);ImageView i=iconView(icon,"original".equals(PribebexThemes.selected(activity).id)?Color.rgb(185,200,215):themedDrawerText()); if("Стрічка сповіщень".equals(label)){i.setScaleX(1.3f);i.setScaleY(1.3f);} r.addView(i,new LinearLayout.LayoutParams(dp(30),ViewGroup.LayoutParams.MATCH_PARENT));TextView t=text(label,15,themedDrawerText(),false);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);tp.leftMargin=dp(10);r.addView(t,tp);drawer.addView(r,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(64)));r.setOnClickListener(v->{closeDrawer();action.run();});}
    /**
     * Clears the fields at once so the drawer can open again right away. The scrim is removed
     * immediately; the drawer slides out over 180 ms and is removed only if it still belongs to
     * the current stage, since a screen change may have replaced stage meanwhile.
     */
    void closeDrawer(){if(!drawerOpen)return;drawerOpen=false;LinearLayout d=drawer;View scrim=drawerScrim;drawer=null;drawerScrim=null;if(d!=null){d.animate().translationX(d.getWidth()).setDuration(180).withEndAction(()->{if(d.getParent()==stage)stage.removeView(d);}).start();}if(scrim!=null&&scrim.getParent()==stage)stage.removeView(scrim);}
    /**
     * Returns true when it handled back. It returns false only on the main screen with the drawer
     * closed, which leaves back to the activity.
     */
    boolean onBack(){if(drawerOpen){closeDrawer();return true;}if("status".equals(screen)&&lower==null)return false;goBack();return true;}

    /**
     * A tappable card with a label and a value that opens the status section. It returns the value
     * view so the caller can update it later.
     */
    TextView indicator(LinearLayout parent, String label, String value) { LinearLayout c=card(); TextView t=text(label,11,ACCENT,true),v=text(value,18,TEXT,true); t.setGravity(Gravity.CENTER); v.setGravity(Gravity.CENTER); c.addView(t); c.addView(v); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(70),1); lp.setMargins(dp(2),0,dp(2),0); parent.addView(c,lp); c.setOnClickListener(v2->setPanel("status")); return v; }
    /**
     * "main" rebuilds the main screen; every other key builds a section screen.
     */
    void setPanel(String name){ if("main".equals(name)){showMain();return;} showSection(name); }
    /**
     * Needs lower, so it works only after showSection has built a section body.
     */
    void line(String m) { TextView t = text(m, 13, TEXT, false); t.setPadding(0, dp(5), 0, dp(5)); lower.addView(t); }
    void title(String s) { }

    /**
     * Drawer and settings background for each theme id, with a slate default for any other id.
     */
    int themedDrawerBackground() {
        String id = PribebexThemes.selected(activity).id;
        if ("graphite".equals(id)) return Color.rgb(37, 42, 48);
        if ("military".equals(id)) return Color.rgb(37, 45, 35);
        if ("dark".equals(id)) return Color.rgb(17, 24, 39);
        if ("amoled".equals(id)) return Color.BLACK;
        if ("neon".equals(id)) return Color.rgb(9, 14, 28);
        if ("light".equals(id)) return Color.rgb(241, 245, 249);
        return Color.rgb(32, 43, 55);
    }
    /**
     * Drawer head and active-card fill for each theme id; pribebexHeaderColor uses the same values.
     */
    int themedDrawerHeader() {
        String id = PribebexThemes.selected(activity).id;
        if ("graphite".equals(id)) return Color.rgb(53, 60, 68);
        if ("military".equals(id)) return Color.rgb(57, 69, 51);
        if ("dark".equals(id)) return Color.rgb(30, 41, 59);
        if ("amoled".equals(id)) return Color.rgb(16, 16, 16);
        if ("neon".equals(id)) return Color.rgb(23, 17, 45);
        if ("light".equals(id)) return Color.rgb(220, 229, 239);
        return Color.rgb(41, 57, 73);
    }
    /**
     * The original theme uses the static TEXT; other themes use their accent.
     */
    int themedDrawerText() { ThemePalette theme=PribebexThemes.selected(activity); return "original".equals(theme.id)?TEXT:theme.accent; }
    // The original theme keeps the given icon colour; other themes use their accent.
    private int themedDesktopIcon(int originalColor) {
        ThemePalette theme = PribebexThemes.selected(activity);
        return "original".equals(theme.id) ? originalColor : theme.accent;
    }
    /**
     * Same per-theme colours as themedDrawerHeader, but unknown ids return the caller's fallback.
     */
    private int pribebexHeaderColor(int fallback) {
        String id = PribebexThemes.selected(activity).id;
        if ("graphite".equals(id)) return Color.rgb(53, 60, 68);
        if ("military".equals(id)) return Color.rgb(57, 69, 51);
        if ("dark".equals(id)) return Color.rgb(30, 41, 59);
        if ("amoled".equals(id)) return Color.rgb(16, 16, 16);
        if ("neon".equals(id)) return Color.rgb(23, 17, 45);
        if ("light".equals(id)) return Color.rgb(220, 229, 239);
        return fallback;
    }
}
