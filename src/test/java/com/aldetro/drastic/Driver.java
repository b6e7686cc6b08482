package com.aldetro.drastic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Drives the app as its user does: from the launcher, through the screens it opens, and back with their results. */
public final class Driver {
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** The launcher on a device whose storage is mounted and whose user grants what the app asks. */
    public static DraSticActivity launch(Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        if (intent == null) intent = new Intent(app, DraSticActivity.class);
        DraSticActivity a = Robolectric.buildActivity(DraSticActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Opens the screen that the activity started last, as the system does. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A for-result start is looked for first, so the child gets a calling activity and can
        // hand back a result.
        boolean forResult = shadowOf(from).peekNextStartedActivityForResult() != null;
        Intent started = forResult ? shadowOf(from).peekNextStartedActivityForResult().intent : shadowOf(from).peekNextStartedActivity();
        if (started == null || !started.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + started);
        }
        // Takes the start off the queue, so the next call sees the screen after this one.
        shadowOf(from).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(expected, started);
        if (forResult) shadowOf(c.get()).setCallingActivity(from.getComponentName());
        c.setup();
        // Kept for destroy, which works only on screens opened here.
        CONTROLLERS.put(c.get(), c);
        idle();
        return c.get();
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> CONTROLLERS = new java.util.HashMap<>();

    /** Leaves a screen for good, as the system does when it is finished. */
    public static void destroy(Activity a) {
        // finish comes first, so isFinishing holds while the lifecycle runs down.
        a.finish();
        CONTROLLERS.remove(a).pause().stop().destroy();
        idle();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void back(Activity child, Activity parent) {
        Intent request = child.getIntent();
        // Code and data are what the child set. If it set none, the default RESULT_CANCELED is
        // passed.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The shown button or text of the activity that reads the given text. */
    public static android.widget.TextView view(Activity a, String text) {
        android.widget.TextView found = find(a.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no view reads " + text);
        return found;
    }

    private static android.widget.TextView find(android.view.View v, String text) {
        // A hidden view and everything under it are skipped, so only text the user can see is
        // found.
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        // The first match in depth-first order wins.
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) return (android.widget.TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.TextView t = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static void click(Activity a, String text) {
        tap(view(a, text));
    }

    /** Clicks a control as a finger does: one hidden or drawn with no size can't be touched. */
    public static void tap(android.view.View v) {
        // performClick alone would also fire on views a user could not reach.
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) throw new AssertionError("not there to touch: " + v);
        v.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main thread's messages, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 50 ms real sleep plus 50 ms of looper time. The sleep lets other
        // threads progress.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // Checked once more, so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Presses a button of the dialog on top: AlertDialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL. */
    public static void answer(int button) {
        // Only the newest dialog is answered, and it must be an AlertDialog for the cast to hold.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(button).performClick();
        idle();
    }
}
