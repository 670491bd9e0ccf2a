/*
 * Gate activity shown before the rest of the app. If the device is already unlocked it hands
 * straight over to SplashActivity; otherwise it builds, in code, a screen showing the activation
 * code and a password field. The button passes the entry to ClientActivation.unlock, which either
 * leads on to SplashActivity or shows an error and clears the field.
 */
package com.pribebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ClientActivationActivity extends Activity {
    /**
     * Fixed colours, independent of the selectable theme palettes used by the other screens.
     */
    private static final int BG = Color.rgb(11, 20, 32);
    private static final int PANEL = Color.rgb(23, 39, 56);
    private static final int TEXT = Color.rgb(241, 245, 249);
    private static final int MUTED = Color.rgb(148, 163, 184);
    private static final int ACCENT = Color.rgb(56, 189, 248);

    /**
     * Converts dp to pixels with rounding, e.g. 12 at density 2.0 gives 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded 12 dp rectangle; a stroke value of 0 means no outline, so fully transparent black
     * cannot be used as an outline colour.
     */
    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlocked users never see this layout, because returning here skips setContentView
        // entirely.
        if (ClientActivation.unlocked(this)) {
            openMain();
            return;
        }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(0xFF000000);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BG);
        root.setPadding(dp(22), dp(20), dp(22), dp(20));

        root.addView(label("ІВАНИЧ ТРИВОГА", 23, TEXT, true),
                new LinearLayout.LayoutParams(-1, dp(55)));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(24), dp(18), dp(24));
        panel.setBackground(shape(PANEL, Color.rgb(44, 67, 87)));
        // Full width, with the height wrapping its content (-2).
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.topMargin = dp(22);
        root.addView(panel, panelParams);

        panel.addView(label("Код активації", 15, MUTED, false));
        // code() creates and stores the code on the first run, so the same code is shown on every
        // later visit until the device is unlocked.
        TextView code = label(ClientActivation.code(this), 42, ACCENT, true);
        code.setLetterSpacing(0.12f);
        panel.addView(code, new LinearLayout.LayoutParams(-1, dp(80)));

        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setHint("Пароль");
        password.setHintTextColor(MUTED);
        password.setTextColor(TEXT);
        password.setTextSize(24);
        password.setGravity(Gravity.CENTER);
        // Numeric keypad with masked input; the length filter matches the six characters
        // password() returns, so longer entries cannot be typed.
        password.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        password.setBackground(shape(BG, ACCENT));
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(-1, dp(58));
        passwordParams.topMargin = dp(12);
        panel.addView(password, passwordParams);

        // Starts empty but still takes its 35 dp of height, so showing an error does not shift the
        // button.
        TextView error = label("", 14, 0xFFFF7D7D, false);
        panel.addView(error, new LinearLayout.LayoutParams(-1, dp(35)));

        Button unlock = new Button(this);
        unlock.setAllCaps(false);
        unlock.setText("РОЗБЛОКУВАТИ");
        unlock.setTextColor(BG);
        unlock.setTextSize(16);
        unlock.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        unlock.setBackground(shape(ACCENT, 0));
        // On failure only the field is cleared; the displayed code stays the same because code()
        // reuses the stored one.
        unlock.setOnClickListener(value -> {
            if (ClientActivation.unlock(this, password.getText().toString())) {
                openMain();
            } else {
                error.setText("Неправильний пароль");
                password.setText("");
            }
        });
        panel.addView(unlock, new LinearLayout.LayoutParams(-1, dp(56)));

        setContentView(root);
    }

    /**
     * finish() removes this screen from the back stack, so Back from the splash screen does not
     * return to the activation form.
     */
    private void openMain() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
