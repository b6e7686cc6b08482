/*
 * Tests the layout editors: the touch Customizer reached from a running game's menu, and the TV
 * editor built directly with a LAYOUT extra. The touch test edits a screen and a control, saves
 * them for all games, and reloads the stored config through EmulatorSettings.loadLayoutConfig. It
 * then saves a config for this game, reopens it, and deletes it again. The TV test checks movement
 * while a key is held, saving through the end menu, and that closing the editor ends its input
 * thread. Screens are found by id through screen and collect, and their RelativeLayout margins
 * stand for the position.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;
import com.aldetro.drastic.data.TextureState;
import com.aldetro.drastic.data.TouchRegions;
import com.aldetro.drastic.ui.Customizer;
import com.aldetro.drastic.ui.CustomizerTV;
import com.aldetro.drastic.ui.GameMenu;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
    /**
     * Held in a field so the After method can destroy the game even when an assertion fails
     * partway through.
     */
    private DraSticEmuActivity game;

    @After
    public void stop() {
        // Only the touch test sets the game, so the TV test leaves it null.
        if (game != null) Driver.destroy(game);
    }

    /**
     * A tap at (2, 2) in the view's coordinates: down, then up 10 ms later, dispatched to the view
     * itself. Idling afterwards lets the editor act on the selection.
     */
    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 2, 2, 0));
        Driver.idle();
    }

    /**
     * Picks item 0 of the layout list dialog and returns the Customizer started from the menu. The
     * touch test calls it three times on the same menu.
     */
    private static Customizer open(GameMenu menu) {
        menu.findViewById(R.id.btn_gm_layout).performClick();
        ListView layouts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        layouts.performItemClick(null, 0, 0);
        return Driver.next(menu, Customizer.class);
    }

    /** The editor's screens, in the order it adds them: top first. */
    private static RelativeLayout screen(android.app.Activity a, int i) {
        // Throws IndexOutOfBoundsException when fewer than i + 1 screens are found. The cast holds
        // only while each screen image sits directly in a RelativeLayout.
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), found);
        return (RelativeLayout) found.get(i).getParent();
    }

    /**
     * Pre-order walk: a view is checked before its children, and children are visited in index
     * order, which gives screen its ordering.
     */
    private static void collect(View v, java.util.List<View> found) {
        if (v.getId() == R.id.layoutscreenimg) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }

    /** A screen moved and resized and a control hidden, saved for all games and for this game, reloaded, deleted for the game; a background chosen. */
    @Test
    public void touchEditorSavesReloadsAndDeletes() throws Exception {
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Tank.nds"), "TANK", "Tank");
        game = GameTest.play(rom);
        GameMenu menu = GameMenuTest.openMenu(game);
        Customizer editor = open(menu);
        RelativeLayout top = screen(editor, 0);
        // Touching the top screen selects it, so the tools act on it: 1x sets the width to 256,
        // and left moves the left margin to 0.
        touch(top);
        editor.findViewById(R.id.btn_tool_1x).performClick();
        editor.findViewById(R.id.btn_tool_left).performClick();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) top.getLayoutParams();
        assertEquals(0, lp.leftMargin);
        assertEquals(256, lp.width);

        editor.findViewById(R.id.btn_editctrl).performClick();
        touch(editor.findViewById(R.id.layoutctrlimg)); // the d-pad, the first control added
        // Toggling enabled on the selected d-pad hides it, which the reload checks as
        // regions.dpad.visible being false.
        editor.findViewById(R.id.editor_button_enabled).performClick();
        editor.findViewById(R.id.btn_ctrlok).performClick();

        // An 8x8 PNG is written into the backgrounds folder, which is created if needed, so item 0
        // of the background list can be sky.png.
        new File(EmulatorSettings.getBackgroundsPath()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(EmulatorSettings.getBackgroundsPath(), "sky.png"))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.findViewById(R.id.btn_editbg).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Saving as the default also finishes the editor.
        editor.findViewById(R.id.btn_savedefault).performClick();
        assertTrue(editor.isFinishing());
        Driver.back(editor, menu);

        // Fresh state objects are filled from storage, so the values checked are the ones the save
        // wrote and not the editor's live state.
        LayoutState layout = new LayoutState();
        TouchRegions regions = new TouchRegions();
        TextureState texture = new TextureState();
        assertTrue(EmulatorSettings.loadLayoutConfig(0, layout, regions, false, texture));
        assertEquals(0, layout.topRect.x);
        assertEquals(256, layout.topRect.width);
        assertFalse(regions.dpad.visible);
        assertEquals("sky.png", texture.texturePath);

        editor = open(menu);
        touch(screen(editor, 0));
        // Moving right gives the top screen a non-zero left margin, saved only for this game.
        editor.findViewById(R.id.btn_tool_right).performClick();
        editor.findViewById(R.id.btn_saveforgame).performClick();
        Driver.back(editor, menu);
        assertTrue(EmulatorSettings.hasLayoutConfig(0, true));

        editor = open(menu);
        // Reopened, the editor shows the header for a game's own layout and that layout's
        // position.
        assertEquals(editor.getString(R.string.str_cm_forgameheader), ((android.widget.TextView) editor.findViewById(R.id.custom_title)).getText().toString());
        assertNotEquals(0, ((RelativeLayout.LayoutParams) screen(editor, 0).getLayoutParams()).leftMargin);
        editor.findViewById(R.id.btn_deleteforgame).performClick();
        assertFalse(EmulatorSettings.hasLayoutConfig(0, true));
        assertEquals(0, ((RelativeLayout.LayoutParams) screen(editor, 0).getLayoutParams()).leftMargin); // the global one again
    }

    /**
     * Reports whether any live thread has a stack frame from a nested or anonymous class of
     * CustomizerTV, whose names contain $. It stands for the TV editor's input loop running. All
     * threads are scanned, so a frame from any editor instance counts.
     */
    private static boolean tvEditorInputRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(CustomizerTV.class.getName() + "$")) return true;
            }
        }
        return false;
    }

    /** On TV, d-pad keys move the selected screen until released; the end menu saves it; an editor closed by the system stops its input. */
    @Test
    public void tvEditorMovesWithKeysAndSaves() throws Exception {
        DraSticActivity launcher = Driver.launch(null);
        EmulatorSettings.setGamePath(TestRoms.make(new File(Driver.storage(), "roms/Tv.nds"), "TVTV", "Tv").getAbsolutePath(), launcher); // the game the editor is opened from
        // The first editor is built only to be torn down. Once its input thread appears, pause,
        // stop and destroy must leave no CustomizerTV frames on any thread.
        org.robolectric.android.controller.ActivityController<CustomizerTV> closed = Robolectric.buildActivity(CustomizerTV.class, new Intent(launcher, CustomizerTV.class).putExtra("LAYOUT", 3)).setup();
        Driver.waitFor(LayoutEditorTest::tvEditorInputRuns);
        closed.pause().stop().destroy();
        assertFalse(tvEditorInputRuns());
        // A second editor on layout 3 is used for the movement and save checks.
        CustomizerTV editor = Robolectric.buildActivity(CustomizerTV.class, new Intent(launcher, CustomizerTV.class).putExtra("LAYOUT", 3)).setup().get();
        RelativeLayout screen = screen(editor, 0);
        int start = ((RelativeLayout.LayoutParams) screen.getLayoutParams()).topMargin;
        // Key down starts a movement that goes on without further events. The wait idles the main
        // looper on each check and needs the top margin to grow by more than 3.
        editor.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Driver.waitFor(() -> { Driver.idle(); return ((RelativeLayout.LayoutParams) screen.getLayoutParams()).topMargin > start + 3; });
        // After key up, two samples 200 ms apart must agree, which shows the movement has stopped.
        // The first sleep lets a step already in progress land before the first sample.
        editor.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        Thread.sleep(200);
        Driver.idle();
        int stopped = ((RelativeLayout.LayoutParams) screen.getLayoutParams()).topMargin;
        Thread.sleep(200);
        Driver.idle();
        assertEquals(stopped, ((RelativeLayout.LayoutParams) screen.getLayoutParams()).topMargin);

        // Back on key up opens the end menu; saving from it must store the margin where movement
        // stopped as the top rectangle's y.
        editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Driver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // save for all games
        Driver.idle();
        LayoutState saved = new LayoutState();
        assertTrue(EmulatorSettings.loadLayoutConfig(3, saved, new TouchRegions(), false, new TextureState()));
        assertEquals(stopped, saved.topRect.y);
    }
}
