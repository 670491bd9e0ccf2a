/*
 * Keeps a per-device activation code and an unlocked flag in a private preference file. code()
 * creates a random six-digit code once and reuses it afterwards. password() looks up the matching
 * six-byte password in a bundled asset, and unlock() compares the user's entry with it and saves
 * the unlocked flag on success.
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public final class ClientActivation {
    private static final String PREF = "pribebex_client_activation_v1";

    private ClientActivation() {}

    public static boolean unlocked(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("unlocked", false);
    }

    public static String code(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String existing = prefs.getString("code", null);
        // A stored value is reused only if it is exactly six digits; anything else is replaced.
        if (existing != null && existing.matches("\\d{6}")) return existing;
        // Codes range from 000000 to 086399, the same range that password() accepts.
        String created = String.format(Locale.US, "%06d", new SecureRandom().nextInt(86400));
        prefs.edit().putString("code", created).commit();
        return created;
    }

    public static String password(Context context, String code) {
        if (code == null || !code.matches("\\d{6}")) return null;
        int seconds = Integer.parseInt(code);
        if (seconds >= 86400) return null;
        byte[] password = new byte[6];
        // The asset holds one six-byte record per code: code 000002 skips 12 bytes and reads bytes
        // 12 to 17.
        try (InputStream input = context.getAssets().open("activation_passwords.dat")) {
            long skipped = 0;
            long target = seconds * 6L;
            while (skipped < target) {
                long current = input.skip(target - skipped);
                // skip() may return 0 before the end of the stream; reading one byte then either
                // advances by one or hits end of file, which returns null.
                if (current <= 0) {
                    if (input.read() == -1) return null;
                    current = 1;
                }
                skipped += current;
            }
            int offset = 0;
            while (offset < password.length) {
                int count = input.read(password, offset, password.length - offset);
                // read() may return fewer bytes than asked for, so this loops until all six are
                // filled; end of file first gives null.
                if (count < 0) return null;
                offset += count;
            }
            return new String(password, StandardCharsets.US_ASCII);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean unlock(Context context, String entered) {
        // A null lookup or a mismatch returns false and leaves the flag unchanged; on a match the
        // result is whether the commit succeeded.
        String expected = password(context, code(context));
        if (expected == null || !expected.equals(entered)) return false;
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("unlocked", true).commit();
    }
}
