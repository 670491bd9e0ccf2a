/*
 * Drives MainActivity end to end under Robolectric against the stub servers that StubServerTest
 * starts. One test opens the hourly forecast and switches the weather model; the other picks a
 * settlement in the settings dialog and checks what is stored. Network work runs off the main
 * thread, so each check goes through Ui.waitFor, which keeps idling the main looper until the
 * screen or the preferences change.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pribebex.weather.WeatherSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends StubServerTest {
    @Test
    public void tenHeadingTapsShowHourlyCardsAndModelButtonsRefetch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View heading = Ui.withText(activity.getWindow().getDecorView(), "ІВАНИЧ ТРИВОГА");
        // Ten taps in a row open the forecast; performClick does not idle the looper, so the
        // following waitFor is what lets the result appear.
        for (int i = 0; i < 10; i++) heading.performClick();
        Ui.waitFor("hourly cards", () -> Ui.texts(activity).stream().anyMatch(t -> t.endsWith(" °C")));
        assertTrue(Ui.texts(activity).stream().anyMatch(t -> t.startsWith("Схід сонця: ")));
        // The first temperature card under the default model is kept as a baseline for detecting
        // the refetch.
        String gfsFirst = Ui.texts(activity).stream().filter(t -> t.endsWith(" °C")).findFirst().get();
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "ICON"));
        // The model is stored as soon as the button is clicked, before the new forecast arrives.
        assertEquals("icon", WeatherSettings.model(activity));
        // The wait ends only when the first card's text differs from the baseline, so it relies on
        // the stub serving different data for each model.
        Ui.waitFor("the ICON forecast", () -> Ui.texts(activity).stream().anyMatch(t -> t.endsWith(" °C"))
                && !Ui.texts(activity).stream().filter(t -> t.endsWith(" °C")).findFirst().get().equals(gfsFirst));
    }

    @Test
    public void settlementPickerSearchesGeoAndStoresThePlace() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "Меню"));
        Ui.click(activity.getWindow().getDecorView(), "Налаштування");
        Ui.click(activity.getWindow().getDecorView(), "Погода");
        Ui.click(activity.getWindow().getDecorView(), "Змінити населений пункт");
        Dialog picker = ShadowDialog.getLatestDialog();
        Ui.find(picker.getWindow().getDecorView(), EditText.class).get(0).setText("нікоп");
        // Moves the paused looper's clock 300 ms ahead so that work posted with a delay after
        // typing can run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ListView list = Ui.find(picker.getWindow().getDecorView(), ListView.class).get(0);
        // The stub's geo data must return exactly three places for нікоп.
        Ui.waitFor("the search results", () -> list.getAdapter().getCount() == 3);
        // Result order is not assumed: rows are scanned until one shows Нікополь, and that row is
        // clicked.
        int position = 0;
        while (!Ui.texts(list.getAdapter().getView(position, null, list)).contains("Нікополь")) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Ui.waitFor("the stored place", () -> activity.getSharedPreferences("pribebex_weather", 0).getString("settlement_name", "").equals("Нікополь"));
        assertEquals("UA12080070010067114", activity.getSharedPreferences("pribebex_weather", 0).getString("settlement_code", ""));
        // The centre is read back as latitude, then longitude.
        assertEquals(47.5667, WeatherSettings.center(activity)[0], 1e-9);
        assertEquals(34.3950, WeatherSettings.center(activity)[1], 1e-9);
    }
}
