/*
 * Test helpers that walk the visible view tree, click by text or content description, and pump
 * Robolectric's paused main looper. Both click and waitFor idle the main looper, so work posted to
 * the UI thread has run before the next assertion. endProcess uses reflection to clear the static
 * state of PribebexMessageService, so each test starts as a new process would.
 */
package com.pribebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** View lookups and waiting for background work under Robolectric's paused main looper. */
final class Ui {
    private Ui() {}

    /**
     * Depth-first walk in tree order; a view that is not VISIBLE (INVISIBLE or GONE) is skipped
     * together with its whole subtree.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(type.cast(root));
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) out.add(view.getText().toString());
        return out;
    }

    static List<String> texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    /**
     * Returns the first exact match in tree order; the failure message lists every visible text to
     * show what was on screen.
     */
    static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("No view says «" + text + "» in " + texts(root));
    }

    /** Clicks the view or the nearest parent that listens for clicks. */
    static void click(View view) {
        // Climbs to the nearest ancestor with a click listener; if none has one, the topmost view
        // is clicked.
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        // Idling runs the handlers that the click posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, String text) { click(withText(root, text)); }

    static View described(View root, String description) {
        // String.valueOf turns a missing description into "null", so views without a description
        // never equal a real one.
        for (View view : find(root, View.class)) if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("No view described as " + description);
    }

    /** Ends what a real process end would: the message service's shared feed and instance. */
    static void endProcess() {
        try {
            java.lang.reflect.Field feed = PribebexMessageService.class.getDeclaredField("sharedFeed");
            feed.setAccessible(true);
            RelayPublicFeed running = (RelayPublicFeed) feed.get(null);
            // The running feed is stopped before its field is cleared, so its work does not carry
            // into the next test.
            if (running != null) running.stop();
            feed.set(null, null);
            for (String name : new String[]{"instance", "uiVisible"}) {
                java.lang.reflect.Field field = PribebexMessageService.class.getDeclaredField(name);
                field.setAccessible(true);
                // Field.set rejects null for a primitive field, so the boolean flag gets false and
                // the reference field gets null.
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException error) {
            // A renamed or missing field shows up as a test failure instead of a silent skip.
            throw new AssertionError(error);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // 20-second wall-clock limit; each round idles the main looper, checks, then sleeps 50 ms
        // so that background threads can make progress.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}
