/*
 * Builds an Android forecast panel in code: a status line, a horizontally scrolling row of hourly
 * cards and a row of model buttons. refresh reads the map centre and chosen model from
 * WeatherSettings, then on one background thread resolves a location title from shared preferences
 * and fetches JSON through WeatherApiClient. The result returns to the UI thread, where show turns
 * each hour from the current Kyiv hour onward into a card. A generation counter lets only the
 * newest request update the views, and close stops further work. Layout listeners and
 * updateOrientation switch between portrait and landscape layouts.
 */
package com.pribebex.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherPanel {
    /**
     * Model identifiers stored through WeatherSettings; index i also selects the button at child i
     * + 1 of modelButtons and the FlagView type i.
     */
    private static final String[] MODELS = {"gfs", "icon", "aifs"};
    private static final String[] FLAGS = {"🇺🇸", "🇩🇪", "🇪🇺"};
    private static final String[] FIELDS = {
        "temperature_2m", "relative_humidity_2m", "dew_point_2m", "apparent_temperature",
        "precipitation", "rain", "showers", "snowfall", "weather_code", "pressure_msl",
        "surface_pressure", "cloud_cover", "wind_speed_10m", "wind_speed_80m",
        "wind_direction_10m", "wind_direction_80m", "sunshine_duration", "is_day",
        "wet_bulb_temperature_2m", "surface_temperature", "snowfall_water_equivalent"
    };
    /**
     * Indexes into FIELDS and LABELS, which are parallel arrays of 21 entries; for example 3 picks
     * apparent_temperature, shown as "Відчуття". Temperature, weather code and is_day are not
     * listed because each card shows them separately as its header value, icon and day/night
     * choice.
     */
    private static final int[] DISPLAY_ORDER = {3, 19, 12, 14, 13, 15, 11, 10, 1, 2, 4, 5, 6, 7};
    private static final String[] LABELS = {
        "Температура", "Вологість", "Точка роси", "Відчуття",
        "Опади", "Дощ", "Зливи", "Сніг",
        "Код погоди", "Тиск (морський рівень)", "Тиск", "Хмарність",
        "Вітер 10 м", "Вітер 80 м", "Напр. вітру 10 м", "Напр. вітру 80 м",
        "Сонячне сяйво", "День/ніч", "Температура вологого термометра", "Темп. поверхні",
        "Водний еквівалент снігу"
    };

    private final Activity activity;
    private final LinearLayout root;
    private final TextView status;
    private final HorizontalScrollView horizontal;
    private final LinearLayout cards;
    private final LinearLayout modelButtons;
    /**
     * A single thread, so fetches run strictly one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Request token. Every refresh that starts a fetch, every refresh without a valid centre and
     * close increment it. A finished fetch touches the views only if its captured id still equals
     * it, so stale or late results are dropped.
     */
    private int generation = 0;
    /**
     * Centre and model of the last started fetch. refresh(false) compares against them, and show
     * reuses the coordinates for sunrise and sunset.
     */
    private double lastLat = Double.NaN, lastLon = Double.NaN;
    private String lastModel = "";

    private void updateButtons() {
        String active = WeatherSettings.model(activity);
        for (int i = 0; i < MODELS.length; i++) {
            // Child 0 of modelButtons is the title text, so button i sits at i + 1. The active
            // model gets a green border and the others a cyan one, all on the same dark fill.
            LinearLayout b = (LinearLayout) modelButtons.getChildAt(i + 1);
            boolean on = MODELS[i].equals(active);
            b.setBackground(background(Color.rgb(29, 51, 67), on ? Color.rgb(74, 222, 128) : Color.rgb(32, 197, 197), 8));
            b.setAlpha(1f);
        }
    }

    /**
     * Corner radius and the 2 dp stroke are given in dp and converted to pixels here.
     */
    private GradientDrawable background(int fill, int border, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(dp(radius)); d.setStroke(dp(2), border);
        return d;
    }

    public WeatherPanel(Activity activity) {
        this.activity = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(18, 32, 47));

        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setTextSize(13);
        status.setPadding(dp(10), dp(8), dp(8), dp(8));
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout forecastArea = new FrameLayout(activity);
        // Zero height with weight 1 makes the forecast area take all vertical space left between
        // the status line and the buttons.
        root.addView(forecastArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        horizontal = new HorizontalScrollView(activity);
        // With fillViewport off, the row is only as wide as its cards, so it scrolls once they
        // overflow.
        horizontal.setHorizontalScrollBarEnabled(false); horizontal.setFillViewport(false);
        cards = new LinearLayout(activity);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        cards.setPadding(dp(3), dp(4), dp(3), dp(4));
        horizontal.addView(cards, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        forecastArea.addView(horizontal, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        modelButtons = new LinearLayout(activity);
        modelButtons.setOrientation(LinearLayout.HORIZONTAL); modelButtons.setGravity(Gravity.CENTER_VERTICAL); modelButtons.setPadding(dp(4), dp(6), dp(4), dp(42));
        root.addView(modelButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(activity); title.setText("Виберіть\nметеослужбу:"); title.setTextColor(Color.WHITE); title.setTextSize(10); title.setIncludeFontPadding(false); title.setGravity(Gravity.CENTER_VERTICAL); title.setMaxLines(2);
        modelButtons.addView(title, new LinearLayout.LayoutParams(dp(105), dp(44)));
        for (int i = 0; i < MODELS.length; i++) {
            final String model = MODELS[i];
            // A click stores the model, repaints the borders, reapplies the layout mode and forces
            // a new fetch even when the centre is unchanged.
            LinearLayout b = new LinearLayout(activity); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER); b.setPadding(dp(1), dp(2), dp(1), dp(2)); b.setContentDescription(model.toUpperCase(Locale.ROOT)); b.setClickable(true); b.setFocusable(true); b.setOnClickListener(v -> { WeatherSettings.setModel(activity, model); updateButtons(); updateOrientation(); refresh(true); });
            b.addView(new FlagView(activity, i), new LinearLayout.LayoutParams(dp(30), dp(19)));
            TextView t = new TextView(activity); t.setText(model.toUpperCase(Locale.ROOT)); t.setTextColor(Color.WHITE); t.setTypeface(null, Typeface.BOLD); t.setTextSize(10); t.setIncludeFontPadding(false); t.setGravity(Gravity.CENTER);
            b.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.leftMargin = dp(2);
            modelButtons.addView(b, lp);
        }

        // Only a width change of the scroller rescales cards, because the portrait card width is
        // derived from that width.
        horizontal.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or2, ob) -> { if (r - l != or2 - ol) resizeCards(); });
        // A root size change runs the full orientation switch only when the landscape test differs
        // from the one last applied, or none was applied yet. Ordinary relayouts therefore do not
        // toggle visibility or layout params.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or2, ob) -> { boolean sizeChanged = (r - l != or2 - ol) || (b - t != ob - ot); if (sizeChanged && (lastAppliedLandscape == null || lastAppliedLandscape != isLandscape())) updateOrientation(); });
        updateButtons(); updateOrientation();
        status.setText("Прогноз ще не завантажено");
    }

    public View getView() { return root; }

    /**
     * Each time the panel is shown, the layout mode is re-evaluated and a fetch is forced.
     */
    public void onShown() {
        updateOrientation();
        refresh(true);
    }

    public void refresh(boolean force) {
        // After close no new request starts, since the executor is already shut down.
        if (closed) return;
        double[] centre = WeatherSettings.center(activity); String selectedModel = WeatherSettings.model(activity);
        // A non-finite coordinate is treated as no centre. Bumping generation here also discards
        // any fetch still in flight, and the old cards are cleared.
        if (!Double.isFinite(centre[0]) || !Double.isFinite(centre[1])) {
            generation++; status.setText("Встановіть центр радіуса моніторингу на карті"); cards.removeAllViews(); return;
        }
        // Without force, a repeat call for the same centre and model is skipped while cards are on
        // screen; an empty row always refetches.
        if (!force && centre[0] == lastLat && centre[1] == lastLon && selectedModel.equals(lastModel) && cards.getChildCount() > 0) return;
        // The id is captured by the lambda below. A later refresh or close changes generation,
        // which makes this request's result ignored.
        lastLat = centre[0]; lastLon = centre[1]; lastModel = selectedModel; int requestId = ++generation;
        status.setText("Завантаження прогнозу…"); cards.removeAllViews();
        worker.execute(() -> {
            try {
                // Title and forecast are both prepared off the UI thread. Any exception from
                // either is reported in the status line with its message.
                String title = resolveLocationTitle(activity);
                JSONObject forecast = WeatherApiClient.fetch(centre[0], centre[1], selectedModel);
                // Views are touched only on the UI thread, and only if the panel is open and no
                // newer request has started. locationTitle is set just before show reads it.
                activity.runOnUiThread(() -> { if (!closed && requestId == generation) { locationTitle = title; show(forecast); } });
            } catch (Exception error) {
                activity.runOnUiThread(() -> { if (!closed && requestId == generation) status.setText("Не вдалося завантажити прогноз: " + error.getMessage()); });
            }
        });
    }

    /**
     * Emoji fallback used when no drawable is found for a code. The ranges cover whole code
     * groups, so a code inside a range but missing from weatherDrawable still gets a group emoji.
     * A -1 (missing) or unlisted code reaches the last return.
     */
    private String icon(int code, boolean day) {
        if (code == 0) return day ? "☀️" : "🌙";
        if (code > 0 && code <= 3) return day ? "⛅" : "☁️";
        if (code == 45 || code == 48) return "🌫️";
        if (code >= 51 && code <= 67) return "🌧️";
        if (code >= 71 && code <= 77) return "🌨️";
        if (code >= 80 && code <= 82) return "🌦️";
        if (code >= 85 && code <= 86) return "❄️";
        if (code >= 95) return "⛈️";
        return "🌤️";
    }

    private int weatherDrawable(int code, boolean day) {
        String kind;
        switch (code) {
            case 0: kind = "clear"; break;
            case 1: kind = "mainly_clear"; break;
            case 2: kind = "partly_cloudy"; break;
            case 3: kind = "overcast"; break;
            case 45: kind = "fog"; break;
            case 48: kind = "rime_fog"; break;
            case 51: kind = "drizzle_light"; break;
            case 53: kind = "drizzle_moderate"; break;
            case 55: kind = "drizzle_heavy"; break;
            case 56: kind = "freezing_drizzle_light"; break;
            case 57: kind = "freezing_drizzle_heavy"; break;
            case 61: kind = "rain_light"; break;
            case 63: kind = "rain_moderate"; break;
            case 65: kind = "rain_heavy"; break;
            case 66: kind = "freezing_rain_light"; break;
            case 67: kind = "freezing_rain_heavy"; break;
            case 71: kind = "snow_light"; break;
            case 73: kind = "snow_moderate"; break;
            case 75: kind = "snow_heavy"; break;
            case 77: kind = "snow_grains"; break;
            case 80: kind = "shower_light"; break;
            case 81: kind = "shower_moderate"; break;
            case 82: kind = "shower_heavy"; break;
            case 85: kind = "snow_shower_light"; break;
            case 86: kind = "snow_shower_heavy"; break;
            case 95: kind = "thunderstorm"; break;
            case 96: kind = "thunderstorm_hail_light"; break;
            case 99: kind = "thunderstorm_hail_heavy"; break;
            default: return 0;
        }
        // The resource name joins code, day/night and kind; for example code 61 by day gives
        // wmo_61_day_rain_light. getIdentifier returns 0 when no such drawable exists, the same as
        // the default branch, and show then uses the emoji from icon.
        String name = "wmo_" + code + (day ? "_day_" : "_night_") + kind;
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    /**
     * Zero-padded HH:mm strings sort like times, so compareTo works. For example 07:00 with
     * sunrise 06:12 and sunset 19:40 is day, while 19:40 itself is night. If the time is short, or
     * either solar value is "—", the fallback (the service's is_day flag) decides.
     */
    private boolean isDayAtHour(String time, String[] solarTimes, boolean fallback) {
        if (time == null || time.length() < 16 || solarTimes == null) return fallback;
        // In an ISO local date-time, characters 11 to 15 hold the HH:mm part.
        String hour = time.substring(11, 16);
        if (!hour.matches("[0-9]{2}:[0-9]{2}") || !solarTimes[0].matches("[0-9]{2}:[0-9]{2}") || !solarTimes[1].matches("[0-9]{2}:[0-9]{2}")) return fallback;
        return hour.compareTo(solarTimes[0]) >= 0 && hour.compareTo(solarTimes[1]) < 0;
    }
    /**
     * The measured size of the panel is preferred because it reflects the actual window. Before
     * the first layout, when the size is zero, the device configuration decides.
     */
    private boolean isLandscape() {
        int width = root.getWidth(), height = root.getHeight();
        if (width > 0 && height > 0) return width > height;
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Landscape hides the buttons and stretches the card row to full height; portrait lets the row
     * wrap its content. Params are reassigned only when they differ, to avoid needless relayouts.
     */
    private void updateOrientation() {
        boolean landscape = isLandscape();
        lastAppliedLandscape = landscape;
        modelButtons.setVisibility(landscape ? View.GONE : View.VISIBLE);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cards.getLayoutParams();
        int wantedHeight = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (p.height != wantedHeight) { p.height = wantedHeight; cards.setLayoutParams(p); }
        resizeCards();
    }

    /**
     * A landscape card is as wide as its widest text row measured with that row's paint, plus
     * paddings and 14 dp of slack, but never below 130 dp. At density 1, a 150 px row plus 5 + 5
     * content padding plus 14 gives 174 px. A card without the expected LinearLayout falls back to
     * 130 dp.
     */
    private int landscapeCardWidth(ScrollView card) {
        if (card.getChildCount() == 0) return dp(130);
        View maybeContent = card.getChildAt(0);
        if (!(maybeContent instanceof LinearLayout)) return dp(130);
        LinearLayout content = (LinearLayout) maybeContent;
        float widest = 0f;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                float width = text.getPaint().measureText(text.getText().toString()) + text.getPaddingLeft() + text.getPaddingRight();
                widest = Math.max(widest, width);
            }
        }
        return Math.max(dp(130), (int) Math.ceil(widest) + content.getPaddingLeft() + content.getPaddingRight() + dp(14));
    }

    /**
     * Guards against recursion: scrolling the other cards fires their own scroll listeners, which
     * would call back here.
     */
    private boolean syncingVerticalScroll = false;
    /**
     * In landscape each card scrolls vertically on its own. This copies one card's offset to all
     * the others so their rows stay aligned.
     */
    private void syncVerticalScroll(ScrollView source, int y) {
        if (!isLandscape() || syncingVerticalScroll) return;
        syncingVerticalScroll = true;
        try {
            for (int i = 0; i < cards.getChildCount(); i++) {
                View other = cards.getChildAt(i);
                if (other != source && other instanceof ScrollView && other.getScrollY() != y) other.scrollTo(0, y);
            }
        } finally { syncingVerticalScroll = false; }
    }

    /**
     * Skipped until the scroller has a width. Portrait width fits two cards across: at density 1
     * and 400 px, (400 − 6 − 32) / 2 = 181 px, with an 80 dp minimum.
     */
    private void resizeCards() {
        int available = horizontal.getWidth();
        if (available <= 0) return;
        boolean landscape = isLandscape();
        int portraitWidth = Math.max(dp(80), (available - dp(3) * 2 - dp(8) * 4) / 2);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) card.getLayoutParams();
            // The cast holds because show wraps every card in a ScrollView.
            int wantedWidth = landscape ? landscapeCardWidth((ScrollView) card) : portraitWidth;
            int wantedHeight = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (p.width != wantedWidth || p.height != wantedHeight) {
                p.width = wantedWidth;
                p.height = wantedHeight;
                card.setLayoutParams(p);
            }
        }
    }


    /**
     * setTextSize(int) takes sp, so sizes passed here are scaled sp values.
     */
    private TextView label(String text, int size, boolean bold) { TextView t = new TextView(activity); t.setText(text); t.setTextSize(size); t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER_HORIZONTAL); if (bold) t.setTypeface(null, Typeface.BOLD); return t; }

    /**
     * Runs on the UI thread with one parsed response. When the hourly block or the time array is
     * missing, only the status line shows an error.
     */
    private void show(JSONObject forecast) {
        JSONObject hourly = forecast.optJSONObject("hourly");
        JSONObject units = forecast.optJSONObject("hourly_units");
        if (hourly == null) { status.setText("Некоректні погодні дані"); return; }
        JSONArray times = hourly.optJSONArray("time");
        if (times == null) { status.setText("Немає погодинних даних"); return; }
        status.setText(locationTitle.isEmpty() ? "Населений пункт не визначено" : locationTitle);
        // The title is kept to one ellipsized line so a long settlement path does not push the
        // cards down.
        status.setSingleLine(true); status.setEllipsize(TextUtils.TruncateAt.END); status.post(this::fitTitle);
        cards.removeAllViews();
        JSONArray codes = hourly.optJSONArray("weather_code");
        JSONArray dayFlags = hourly.optJSONArray("is_day");
        JSONArray temperatures = hourly.optJSONArray("temperature_2m");
        // The current Kyiv hour is truncated so the hour in progress still counts as upcoming.
        // Forecast times are compared as zone-less local times.
        LocalDateTime currentHour = LocalDateTime.now(ZoneId.of("Europe/Kyiv")).truncatedTo(ChronoUnit.HOURS);
        // Skip hours that are already past; unparsable entries do not move the start.
        int firstFutureIndex = 0;
        for (int index = 0; index < times.length(); index++) {
            // Each parsed time before the current hour pushes the start past it, and the first
            // time that is not earlier ends the search. With 10:00, 11:00 and 12:00 at current
            // hour 11:00 the start becomes 1. If every hour is past, it equals the array length
            // and no cards are made.
            try { if (!LocalDateTime.parse(times.optString(index, "").replace(' ', 'T')).isBefore(currentHour)) { firstFutureIndex = index; break; } firstFutureIndex = index + 1; }
            catch (Exception ignored) { }
        }
        for (int i = firstFutureIndex; i < times.length(); i++) {
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(5), dp(10), dp(5), dp(10));
            String time = times.optString(i, "");
            card.addView(label(time.replace('T', ' '), 12, true));
            // -1 marks a missing code; it has no drawable and maps to the default emoji.
            int code = codes == null ? -1 : codes.optInt(i, -1);
            // Sunrise and sunset are computed on the device for the date part of this time and the
            // last requested centre.
            String[] daylight = solarTimes(time, lastLat, lastLon);
            // With no is_day array, or no value at this index, the fallback is day.
            boolean day = isDayAtHour(time, daylight, dayFlags == null || dayFlags.optInt(i, 1) == 1);
            int iconRes = weatherDrawable(code, day);
            if (iconRes != 0) { ImageView iv = new ImageView(activity); iv.setImageResource(iconRes); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setPadding(0, dp(8), 0, dp(3)); card.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64))); }
            else { TextView iconView = label(icon(code, day), 43, false); iconView.setPadding(0, dp(12), 0, dp(6)); card.addView(iconView); }
            // isNull is also true for an index past the array end, so a short array shows a dash
            // rather than failing.
            TextView tv = label((temperatures == null || temperatures.isNull(i) ? "—" : String.valueOf(temperatures.opt(i))) + " °C", 23, true); tv.setPadding(0, 0, 0, dp(14)); card.addView(tv);
            for (int fieldIndex : DISPLAY_ORDER) {
                JSONArray values = hourly.optJSONArray(FIELDS[fieldIndex]);
                // A missing array, a short array or JSON null all show a dash; other values print
                // as delivered.
                String value = values == null || i >= values.length() || values.isNull(i) ? "—" : String.valueOf(values.opt(i));
                // Units come from hourly_units under the same field key. Without one, the value
                // prints with no unit.
                String unit = units == null ? "" : units.optString(FIELDS[fieldIndex], "");
                // Wind speeds are shown in m/s whatever unit the service reports.
                if ((fieldIndex == 12 || fieldIndex == 13) && !"—".equals(value)) {
                    try {
                        // Example: 18 km/h becomes 18 / 3.6 = 5.0, printed with Ukrainian
                        // formatting as "5,0 м/с". km/h is tested first, then mph, then knots;
                        // unit text matching none keeps the number as is. A value that is not a
                        // number keeps its original text and unit.
                        double kmh = Double.parseDouble(value); String u=unit.toLowerCase(Locale.ROOT); double ms=kmh; if(u.contains("km/h")||u.contains("км/год")) ms=kmh/3.6; else if(u.contains("mph")) ms=kmh*.44704; else if(u.contains("kn")) ms=kmh*.514444; value=String.format(Locale.forLanguageTag("uk-UA"),"%.1f",ms); unit="м/с";
                    } catch (NumberFormatException ignored) {}
                }
                TextView row = label(LABELS[fieldIndex] + ": " + value + (unit.isEmpty() ? "" : " " + unit), 12, false);
                row.setPadding(dp(2), dp(4), dp(2), dp(4));
                card.addView(row);
            }
            // Every card repeats the day's sunrise and sunset, with "—" when the sun does not
            // cross the horizon or the date did not parse.
            TextView sunrise = label("Схід сонця: " + daylight[0], 12, false); sunrise.setPadding(dp(2), dp(4), dp(2), dp(4)); card.addView(sunrise);
            TextView sunset = label("Захід сонця: " + daylight[1], 12, false); sunset.setPadding(dp(2), dp(4), dp(2), dp(4)); card.addView(sunset);
            // Each card sits in its own vertical ScrollView so long cards can scroll in landscape.
            // Only real vertical moves are forwarded for syncing.
            ScrollView vertical = new ScrollView(activity); vertical.setFillViewport(false); vertical.setVerticalScrollBarEnabled(false); vertical.setOnScrollChangeListener((view, x, y, ox, oy) -> { if (y != oy) syncVerticalScroll((ScrollView) view, y); }); vertical.setBackground(background(Color.rgb(29, 51, 67), Color.rgb(0, 205, 205), 9)); vertical.addView(card);
            // Cards start at 130 dp with wrapped height. The updateOrientation posted below
            // replaces this with sizes for the current mode once the row is laid out.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(130), ViewGroup.LayoutParams.WRAP_CONTENT); cardParams.leftMargin = dp(4); cardParams.rightMargin = dp(4); cards.addView(vertical, cardParams);
        }
        // New data always starts from the first card.
        horizontal.scrollTo(0, 0);
        horizontal.post(this::updateOrientation);
    }

    /**
     * Set on the UI thread together with each accepted forecast; empty until the first one
     * arrives.
     */
    private String locationTitle = "";
    /**
     * The first ten characters are read as an ISO date. Short or unparsable input yields two
     * dashes, so the result always has two entries, which isDayAtHour relies on.
     */
    private static String[] solarTimes(String dayDate, double latitude, double longitude) {
        try {
            if (dayDate.length() < 10) return new String[]{"—", "—"};
            LocalDate day = LocalDate.parse(dayDate.substring(0, 10));
            return new String[]{solarEvent(day, latitude, longitude, true), solarEvent(day, latitude, longitude, false)};
        } catch (Exception ignored) { return new String[]{"—", "—"}; }
    }
    // Approximate sunrise/sunset time (local Kyiv time), or "—" when the sun does not rise or set that day.
    private static String solarEvent(LocalDate day, double lat, double lon, boolean rising) {
        // Approximate event time as a fractional day of year: 6 h for rising or 18 h for setting,
        // moved earlier by the longitude in hours (lon / 15, so 30° gives 2 h).
        int n = day.getDayOfYear(); double lngHour = lon / 15.0, t = n + ((rising ? 6.0 : 18.0) - lngHour) / 24.0;
        double m = 0.9856 * t - 3.289;
        // Angle l is derived from m and kept in 0 to 360° by norm360.
        double l = norm360(m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(m) * 2.0) + 282.634);
        double ra = norm360(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))));
        // atan can return an angle in a different quadrant than l. Adding the difference of their
        // 90° quadrant bases moves ra into l's quadrant, and /15 turns degrees into hours.
        ra = (ra + (Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0)) / 15.0;
        double sinDec = 0.39782 * Math.sin(Math.toRadians(l)), cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(Math.toRadians(lat))) / (cosDec * Math.cos(Math.toRadians(lat)));
        // A cosH outside −1 to 1, or non-finite near the poles, means no crossing on that day.
        if (!Double.isFinite(cosH) || cosH < -1.0 || cosH > 1.0) return "—";
        // Rising takes the hour angle from the other side of the meridian (360 − h), and /15
        // converts it to hours.
        double h = Math.acos(cosH); h = rising ? 360.0 - Math.toDegrees(h) : Math.toDegrees(h); h /= 15.0;
        // The result is in UTC hours. Java's remainder may be negative, so the next line wraps it
        // into 0 to 24 before converting to seconds.
        double ut = (h + ra - t * 0.06571 - 6.622 - lngHour) % 24.0;
        long seconds = Math.round((ut < 0.0 ? ut + 24.0 : ut) * 3600.0);
        // Seconds are added to UTC midnight of the given day and shown in Kyiv local time, so the
        // event may land on the neighbouring Kyiv date while still printing only HH:mm.
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds(seconds).atZone(ZoneId.of("Europe/Kyiv")).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
    }
    /**
     * Java's % keeps the sign of the dividend, so −30 % 360 is −30, which becomes 330.
     */
    private static double norm360(double value) { double r = value % 360.0; return r < 0 ? r + 360.0 : r; }
    /**
     * Posted from show after the title is set; it resets the status text to 13 sp once the view
     * has been laid out.
     */
    private void fitTitle() {
        status.setTextSize(13);
    }

    /**
     * Case-insensitively trims a trailing "громада" (optionally preceded by "територіальна") or
     * "район", then appends the suffix for the requested kind. For example "Xyz район" with
     * hromada false gives "Xyz р-н". Null, or text that ends up empty, gives "", which the caller
     * skips.
     */
    private static String shortArea(String value, boolean hromada) {
        if (value == null) return "";
        String s = value.trim()
                .replaceAll("(?iu)\\s+(територіальна\\s+)?громада$", "")
                .replaceAll("(?iu)\\s+район$", "");
        if (s.isEmpty()) return "";
        return s + (hromada ? " гр." : " р-н");
    }

    /**
     * Reads the settlement saved in the "pribebex_weather" preferences, using a fixed default name
     * when it is blank. Non-empty hromada and raion parts are appended with " · " separators, so
     * the title may be just the name.
     */
    private static String resolveLocationTitle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pribebex_weather", Context.MODE_PRIVATE);
        String location = prefs.getString("settlement_name", "");
        if (location == null || location.trim().isEmpty()) location = "Трудолюбівка";
        String hromada = shortArea(prefs.getString("settlement_hromada", ""), true);
        String raion = shortArea(prefs.getString("settlement_raion", ""), false);
        StringBuilder title = new StringBuilder(location == null ? "" : location);
        if (!hromada.isEmpty()) title.append(" · ").append(hromada);
        if (!raion.isEmpty()) title.append(" · ").append(raion);
        return title.toString();
    }

    /**
     * Bumping generation makes pending UI posts ignore their results. shutdownNow interrupts the
     * running fetch and drops queued ones, so the panel cannot be reused after this.
     */
    public void close() { closed = true; generation++; worker.shutdownNow(); }
    /**
     * Rounds to whole pixels; at density 2.0, dp(130) is 260.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Null until the first updateOrientation; the root layout listener compares against it.
     */
    private Boolean lastAppliedLandscape = null;
    /**
     * Checked by refresh and by every UI-thread callback posted from the worker.
     */
    private boolean closed = false;
    // Small vector flags for the model buttons: 0 = USA, 1 = Germany, otherwise EU.
    private static final class FlagView extends View { private final int type; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); FlagView(Context c,int t){super(c);type=t;} private void fillRect(Canvas canvas,int color,float left,float top,float right,float bottom){p.setColor(color);p.setStyle(Paint.Style.FILL);canvas.drawRect(left,top,right,bottom,p);} @Override protected void onDraw(Canvas c){super.onDraw(c);int save=c.save(); c.scale(getWidth()/30f,getHeight()/19f); if(type==0){fillRect(c,Color.WHITE,0,0,30,19);for(int i=0;i<7;i++)fillRect(c,0xFFB22234,0,i*2*19f/13f,30,(i*2+1)*19f/13f);fillRect(c,0xFF3C3B6E,0,0,12.5f,10.25f);p.setColor(Color.WHITE);for(int y=0;y<5;y++)for(int x=0;x<6;x++)c.drawCircle(1.1f+x*2.05f,1f+y*2.05f,.37f,p);} else if(type==1){fillRect(c,0xFF000000,0,0,30,19/3f);fillRect(c,0xFFDD0000,0,19/3f,30,2*19/3f);fillRect(c,0xFFFFCE00,0,2*19/3f,30,19f);} else{fillRect(c,0xFF003399,0,0,30,19);p.setColor(0xFFFFCC00);float cx=15,cy=9.5f,big=6;for(int k=0;k<12;k++){double a=-Math.PI/2+k*Math.PI/6;float sx=cx+(float)Math.cos(a)*big,sy=cy+(float)Math.sin(a)*big;Path s=new Path();for(int j=0;j<10;j++){double aa=-Math.PI/2+j*Math.PI/5;float rad=(j%2==0)?1.35f:.56f;float x=sx+(float)Math.cos(aa)*rad,y=sy+(float)Math.sin(aa)*rad;if(j==0)s.moveTo(x,y);else s.lineTo(x,y);}s.close();c.drawPath(s,p);}}c.restoreToCount(save);} }
}
