/*
 * Runs the app's start under Robolectric with native graphics, so that the screen it reaches can
 * be drawn. Storage is reported mounted, the storage and audio permissions are granted, and a
 * DriveServer over target/drive is started. Its rootUrl is written into the app's preferences
 * under _DriveRootUrl before DraSticActivity launches. Activities are followed from one started
 * intent to the next until none is pending. The last one's visible text is printed, then any
 * showing dialog, its decor view is written to target/screen.png, and the drive server is stopped.
 */
package com.aldetro.drastic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host: launches DraSticActivity as the launcher does
 * (with -Drom=PATH as a shortcut's GAMEPATH), grants what it asks, follows the screens it opens,
 * prints the one it reaches and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        drive.server.DriveServer drive = new drive.server.DriveServer(new File("target/drive"), 0);
        // commit writes synchronously, unlike apply, so the URL is stored before the activity is
        // built.
        app.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit().putString("_DriveRootUrl", drive.rootUrl()).commit();
        Intent intent = new Intent(app, DraSticActivity.class);
        // The property defaults to empty, which adds no GAMEPATH; a given path is made absolute
        // first.
        String rom = System.getProperty("rom", "");
        if (!rom.isEmpty()) intent.putExtra("GAMEPATH", new File(rom).getAbsolutePath());
        // setup takes the activity through creation to resumed and visible; the idle that follows
        // runs what those steps posted on the main thread.
        Activity activity = Robolectric.buildActivity(DraSticActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent names its screen class by component, and that screen becomes the
        // current activity, so the loop stops at the first screen that starts nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println(activity.getClass().getSimpleName() + " opens " + screen.getSimpleName());
            activity = Robolectric.buildActivity(screen, next).setup().get();
            // The half-second sleep gives background threads time before the main looper is idled.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, which a decor view that was never laid
        // out has, so each side is at least 1.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        drive.stop();
    }

    private static void print(View v) {
        // A view that is not visible is skipped together with all its children; text views print
        // their text, buttons in brackets, and groups recurse in child order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
