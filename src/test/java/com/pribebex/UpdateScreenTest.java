package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest extends StubServerTest {
    private static final byte[] PACKAGE = "PK\u0003\u0004 pribebex 1.1 package".getBytes(StandardCharsets.UTF_8);
    private MainActivity activity;

    @Before
    public void openMain() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private void openUpdates() {
        Ui.click(Ui.described(activity.getWindow().getDecorView(), "Меню"));
        Ui.click(activity.getWindow().getDecorView(), "Оновлення");
        assertTrue(Ui.texts(activity).contains("Встановлена версія: 1.0 (1)"));
    }

    private Intent installerIntent() {
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next;
        }
        return null;
    }

    private void waitForText(String text) { Ui.waitFor("«" + text + "»", () -> Ui.texts(activity).contains(text)); }

    @Test
    public void newerPackageIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        stub.publishUpdate(2, "1.1", PACKAGE);
        openUpdates();
        Ui.waitFor("the offer", () -> Ui.texts(activity).contains("Завантажити й встановити"));
        Ui.click(activity.getWindow().getDecorView(), "Завантажити й встановити");
        waitForText("Файл перевірено, відкрито встановлення");
        Intent install = installerIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.pribebex.updates", install.getData().getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertTrue(Arrays.equals(PACKAGE, in.readAllBytes()));
        }
        activity.getApplication().onCreate();
        assertFalse(new File(activity.getFilesDir(), "updates/pribebex-2.apk").exists());
    }

    @Test
    public void samePackageSaysUpToDate() throws Exception {
        stub.publishUpdate(1, "1.0", PACKAGE);
        openUpdates();
        waitForText("Встановлено найновішу версію");
    }

    @Test
    public void corruptedDownloadIsRefused() throws Exception {
        stub.publishUpdate(3, "1.2", PACKAGE);
        byte[] corrupted = PACKAGE.clone();
        corrupted[5] ^= 1;
        stub.replaceUpdateFile(corrupted);
        openUpdates();
        Ui.waitFor("the offer", () -> Ui.texts(activity).contains("Завантажити й встановити"));
        Ui.click(activity.getWindow().getDecorView(), "Завантажити й встановити");
        waitForText("Файл оновлення пошкоджено: розмір або SHA-256 не збігається. Встановлення скасовано.");
        assertNull(installerIntent());
        assertFalse(new File(activity.getFilesDir(), "updates/pribebex-3.apk").exists());
    }

    @Test
    public void unreachableServerShowsTheNetworkText() throws Exception {
        whileStubDown(() -> {
            openUpdates();
            waitForText("Немає зв’єднання із сервером. Перевірте VPN.");
        });
    }
}
