/*
 * Shows a black splash screen with a logo and a red title for four seconds, then opens
 * MainActivity and closes itself. Views are built in code, and two layout-change listeners move
 * them with translations after each layout pass. A main-thread handler holds the delayed launch,
 * and onDestroy removes it.
 */
package com.pribebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SplashActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This runs on the main thread. The finishing/destroyed check skips the launch if the activity
     * is already going away, and passing 0,0 to overridePendingTransition suppresses the exit
     * animation.
     */
    private final Runnable openMain = () -> {
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // A value of 0 clears all visibility flags, so both system bars stay shown on the black
        // colours set above.
        getWindow().getDecorView().setSystemUiVisibility(0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.pribebex_splash_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        center.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("");
        title.setTextColor(Color.rgb(255, 0, 0));
        title.setTextSize(26f);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/dejavu_serif_condensed_bold_italic.ttf");
        title.setTypeface(tf);
        title.setGravity(Gravity.CENTER);
        center.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Centre the title at three quarters of the screen width.
        title.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // getLeft and getRight ignore translation, so the shift is recomputed from scratch on
            // every layout. For example, a root 1000 wide with the title spanning 0..1000 gives a
            // target of 750 and a current centre of 500, so the shift is +250.
            float targetCenterX = root.getWidth() * 0.75f;
            float currentCenterX = (title.getLeft() + title.getRight()) * 0.5f;
            title.setTranslationX(targetCenterX - currentCenterX);
        });

        root.addView(center, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Lift the content by 15% of the root height.
        root.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // A root 2000 px tall moves center up by 300 px. Because t and b are the new bounds, a
            // resize recomputes the shift.
            int h = (b - t);
            center.setTranslationY(-0.15f * h);
        });

        setContentView(root);
        // The Runnable is kept in a field so that removeCallbacks in onDestroy can match this
        // exact instance.
        handler.postDelayed(openMain, 4000L);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
