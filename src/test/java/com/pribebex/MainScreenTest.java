/*
 * Robolectric tests of MainActivity's main screen, each starting from a freshly set-up activity
 * and ending with Ui.endProcess. The tests move through the drawer and the settings by clicking
 * views found by text or content description. They then check what results: visible texts, stored
 * preferences, started and stopped services, toasts and dialogs. The openDrawerItem helper wraps
 * the shared drawer step, so each test reads as a path through the menus.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.pribebex.theme.PribebexThemes;
import com.pribebex.theme.ThemePalette;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;

    @Before
    public void openMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so the screen is fully built before any test inspects it.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void endProcess() { Ui.endProcess(); }

    private View screen() { return activity.getWindow().getDecorView(); }

    /**
     * Opens the drawer through its content-described menu button, then clicks the item carrying
     * the given label text.
     */
    private void openDrawerItem(String label) {
        Ui.click(Ui.described(screen(), "Меню"));
        Ui.click(screen(), label);
    }

    @Test
    public void mainScreenDrawerAndBackChain() {
        assertTrue(Ui.texts(activity).contains("ІВАНИЧ ТРИВОГА"));
        assertTrue(Ui.texts(activity).stream().anyMatch(t -> t.startsWith("Сервер PRIBEBEX")));
        assertNotNull(Ui.described(screen(), "Мітла"));
        Ui.click(Ui.described(screen(), "Меню"));
        assertTrue(Ui.texts(activity).contains("Про додаток"));
        // Back closes the open drawer rather than leaving the screen; 300 ms of looper time lets
        // the closing work run before the check.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(Ui.texts(activity).contains("Про додаток"));
        openDrawerItem("Налаштування");
        Ui.click(screen(), "Тема");
        assertTrue(Ui.texts(activity).contains("Темно-сині відтінки"));
        // Each back press climbs one level: from the theme list to settings, then from settings to
        // the main screen.
        activity.onBackPressed();
        assertTrue(Ui.texts(activity).contains("Радіус моніторингу"));
        activity.onBackPressed();
        assertTrue(Ui.texts(activity).contains("ІВАНИЧ ТРИВОГА"));
        assertFalse(Ui.texts(activity).contains("Радіус моніторингу"));
        openDrawerItem("Стрічка сповіщень");
        assertTrue(Ui.texts(activity).contains("Завантаження джерел…") || Ui.texts(activity).stream().anyMatch(t -> t.contains("Relay A")));
    }

    @Test
    public void themeChoiceIsStoredAndRecreatesInIt() {
        openDrawerItem("Налаштування");
        Ui.click(screen(), "Тема");
        // After the fourth palette is picked by its shown name, both the stored selection and
        // ServerUiController.BG must match it; BG shows that the recreated UI read the new
        // palette.
        ThemePalette chosen = PribebexThemes.all()[3];
        Ui.click(screen(), chosen.name);
        ShadowLooper.idleMainLooper();
        assertEquals(chosen.id, PribebexThemes.selected(activity).id);
        assertEquals(chosen.background, ServerUiController.BG);
    }

    @Test
    public void backgroundServiceTogglesStartStopAndRefuseMapWithoutRadius() {
        Application app = RuntimeEnvironment.getApplication();
        openDrawerItem("Налаштування");
        Ui.click(screen(), "Фонові служби");
        assertTrue(Ui.texts(activity).contains("Акумулятор"));
        assertTrue(Ui.texts(activity).contains("Налаштувати акумулятор"));
        CheckBox map = (CheckBox) Ui.withText(screen(), "PRIBEBEX MAP — фоновий моніторинг карти");
        CheckBox msg = (CheckBox) Ui.withText(screen(), "PRIBEBEX MSG — фоновий моніторинг повідомлень");
        // Drains the services already recorded as started, so later getNextStartedService calls
        // only see starts caused by the clicks below.
        while (shadowOf(app).getNextStartedService() != null) { }
        // The map box starts checked, so its first click stops the map monitor service. A second
        // click with no monitoring radius stored is refused: the box stays unchecked, a toast is
        // shown and nothing starts.
        map.performClick();
        assertEquals(PribebexMapMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        map.performClick();
        assertFalse(map.isChecked());
        assertEquals("Спочатку налаштуйте радіус моніторингу карти", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // The message box is a plain toggle: turning it off stores msgEnabled false and stops the
        // message service, and turning it on starts the service again.
        msg.performClick();
        assertFalse(BackgroundServiceSettings.msgEnabled(app));
        assertEquals(PribebexMessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        msg.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PribebexMessageService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void batteryPromptShowsOnceOnFirstLaunch() {
        // 1500 ms of looper time lets the first-launch battery prompt appear. Calling
        // promptFirstLaunch again must show no new dialog, so the latest dialog is still the one
        // that was dismissed.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first);
        assertTrue(first.isShowing());
        first.dismiss();
        BatteryOptimizationHelper.promptFirstLaunch(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == first);
    }

    @Test
    public void keywordRulesAddRefuseEmptyToggleEditDelete() throws Exception {
        openDrawerItem("Налаштування");
        Ui.click(screen(), "Звуки");
        Ui.click(screen(), "Звук на вхідне слово");
        Ui.click(screen(), "Додати ключове слово");
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        EditText word = Ui.find(form, EditText.class).get(0);
        // Saving an empty word sets an error on the field instead of storing a rule.
        Ui.click(form, "Зберегти");
        assertEquals("Введіть ключове слово", String.valueOf(word.getError()));
        word.setText("Нікополь");
        Ui.click(form, "Зберегти");
        // Rules are kept as a JSON array under keyword_rules in the pribebex_sound_settings
        // preferences; after one save it holds one object whose word field is the entered text.
        JSONArray rules = new JSONArray(activity.getSharedPreferences("pribebex_sound_settings", 0).getString("keyword_rules", "[]"));
        assertEquals(1, rules.length());
        assertEquals("Нікополь", rules.getJSONObject(0).getString("word"));
        assertTrue(Ui.texts(activity).contains("Нікополь"));
        // The rule's switch is found by its content description, and clicking it writes enabled
        // false into the stored rule.
        Ui.described(screen(), "Увімкнути правило: Нікополь").performClick();
        rules = new JSONArray(activity.getSharedPreferences("pribebex_sound_settings", 0).getString("keyword_rules", "[]"));
        assertFalse(rules.getJSONObject(0).getBoolean("enabled"));
        Ui.click(screen(), "✎  Змінити");
        form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Ui.find(form, EditText.class).get(0).setText("Марганець");
        Ui.click(form, "Зберегти");
        assertTrue(Ui.texts(activity).contains("Марганець"));
        Ui.click(screen(), "Видалити");
        // Deleting asks for confirmation; the positive button removes the rule, and the list then
        // shows its empty text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Ui.texts(activity).contains("Ключових слів немає"));
    }

    @Test
    public void aboutPageShowsAndATapLeavesIt() {
        openDrawerItem("Про додаток");
        assertTrue(Ui.texts(activity).contains("все було по іншому."));
        View page = Ui.withText(screen(), "все було по іншому.");
        while (!(page instanceof android.widget.ScrollView)) page = (View) page.getParent();
        // A single ACTION_UP at (10, 10) is enough to close the page and return to the main
        // screen.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(Ui.texts(activity).contains("все було по іншому."));
        assertTrue(Ui.texts(activity).contains("ІВАНИЧ ТРИВОГА"));
    }
}
