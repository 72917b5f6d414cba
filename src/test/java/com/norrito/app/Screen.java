package com.norrito.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds what a person sees in the activity's window and acts on it. */
final class Screen {
    private Screen() {}

    static List<String> texts(Activity activity) {
        List<String> found = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
                found.add(((TextView) view).getText().toString());
            }
        }
        return found;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** The shown view whose text or description equals the given one. */
    static View find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!view.isShown()) continue;
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
            if (shown != null && text.contentEquals(shown)
                    || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
                return view;
            }
        }
        return null;
    }

    /** Taps the control that shows the text, and lets the main thread run what follows. */
    static void tap(Activity activity, String text) {
        press(activity, text);
        idle();
    }

    /** Taps without letting the main thread go on. */
    static void press(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no " + text + " in " + texts(activity), view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static void type(Activity activity, String hint, String value) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText && view.isShown() && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(value);
                idle();
                return;
            }
        }
        throw new AssertionError("no field " + hint + " in " + texts(activity));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, running the main thread's posts in between. */
    static void await(String what, BooleanSupplier done) {
        // Counts 20 ms naps (about 20 s in all) rather than reading System.nanoTime, which this
        // instrumented class gets from Robolectric's clock, and idle() never advances that.
        for (int naps = 0; ; naps++) {
            idle();
            if (done.getAsBoolean()) return;
            if (naps == 1000) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }

    static void awaitText(Activity activity, String text) {
        await(text + " in " + texts(activity), () -> shows(activity, text));
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int index = 0; index < all.size(); index++) {
            if (all.get(index) instanceof ViewGroup group) {
                for (int child = 0; child < group.getChildCount(); child++) all.add(group.getChildAt(child));
            }
        }
        return all;
    }

}
