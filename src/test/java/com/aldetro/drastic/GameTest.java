/*
 * Robolectric tests that play test ROMs in the emulator activity and check what reaches the core.
 * They cover pad touches, keys, quick save to slot 8, autosave to slot 9, Continue, the shortcut's
 * resume offer and the radial menu. play starts a game as a shortcut does and waits for the core.
 * Tests that destroy the game themselves set the field to null so stop does not destroy it twice.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.TouchRegions;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.StateMenu;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private DraSticEmuActivity game;

    /** Starts the ROM as its home screen shortcut does, and waits until the core runs it. */
    static DraSticEmuActivity play(File rom) {
        // GAMEPATH makes the launcher start the emulator on this ROM.
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), DraSticActivity.class).putExtra("GAMEPATH", rom.getAbsolutePath());
        DraSticActivity launcher = Driver.launch(shortcut);
        DraSticEmuActivity game = Driver.next(launcher, DraSticEmuActivity.class);
        // The performance counters read -1 until the core runs the game.
        Driver.waitFor(() -> DraSticJNI.getPerformanceCounters() != -1);
        // Only peeked, so a screen other than the hint is left for the caller to open.
        Intent next = org.robolectric.Shadows.shadowOf(game).peekNextStartedActivity();
        if (next != null && next.getComponent().getClassName().endsWith(".ContextHelp")) {
            // The first game's one-time hint: read and closed with a touch.
            com.aldetro.drastic.ui.ContextHelp hint = Driver.next(game, com.aldetro.drastic.ui.ContextHelp.class);
            hint.findViewById(R.id.help_box).performClick();
            Driver.destroy(hint);
        }
        return game;
    }

    @After
    public void stop() {
        if (game != null) {
            Driver.destroy(game);
        }
    }

    /** A touch on the on-screen A button reaches the core, whose frame shows it held; the FPS line shows the core's load. */
    @Test
    public void touchOnAButtonReachesTheCore() throws Exception {
        game = play(TestRoms.make(new File(Driver.storage(), "roms/Race.nds"), "RACE", "Race"));
        View view = game.findViewById(R.id.glview);
        // Rebuilt from the view's size and the saved layout to find where the pad's controls sit.
        ScreenLayout layout = new ScreenLayout(game, view.getWidth(), view.getHeight(), false);
        layout.refresh(EmulatorSettings.getScreenLayout(game), true);
        TouchRegions regions = layout.getRegions();
        int size = regions.buttons.width / 3;
        // The block's x and y are its centre, and size is a third of its width, so the touch lands
        // 1.25 sizes right of centre at the same height. A width of 300 gives a size of 100 and a
        // touch 125 px right.
        float x = regions.buttons.x + 1.25f * size, y = regions.buttons.y;
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each screen buffer is 256 by 192 pixels, one int per pixel in row order.
        int[] top = new int[256 * 192], bottom = new int[256 * 192];
        DraSticJNI.getScreenBuffers(top, bottom);
        // Index 10 * 256 + 66 is row 10, column 66. It takes the held value while column 82 beside
        // it keeps the idle one, so the change is limited to that cell.
        assertEquals(0xFF40C040, bottom[10 * 256 + 4 * 16 + 2]);
        assertEquals(0xFF202020, bottom[10 * 256 + 5 * 16 + 2]);
        game.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        DraSticJNI.getScreenBuffers(top, bottom);
        assertEquals(0xFF202020, bottom[10 * 256 + 4 * 16 + 2]);

        // The FPS line shows the core's load figures.
        EmulatorSettings.showFps = true;
        // Focus lets the game show the FPS line, and 300 ms of main-thread time lets it draw. view
        // fails unless a shown text reads exactly the core's figures.
        game.onWindowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Driver.view(game, "100.0%/100.0%");
    }

    /** The menu key opens the game menu; a key mapped to quick save writes slot 8; leaving with autosave on writes slot 9. */
    @Test
    public void menuKeyQuickSaveAndAutosave() throws Exception {
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Maze.nds"), "MAZE", "Maze");
        game = play(rom);
        Thread.sleep(1000); // the game menu opens at most once a second
        game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Driver.next(game, GameMenu.class);

        // Entry 18 of the key map is set to F5, so the F5 press below quick-saves.
        EmulatorSettings.activeKeyMap[18] = KeyEvent.KEYCODE_F5;
        game.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        assertTrue(new File(StateMenu.getSavePath(rom.getAbsolutePath(), 8)).exists());

        EmulatorSettings.autosaveMode = 1;
        // Destroyed here with autosave on, which writes slot 9. The field is cleared so stop does
        // not destroy it again, since Driver.destroy would then find no controller.
        Driver.destroy(game);
        game = null;
        assertTrue(new File(StateMenu.getSavePath(rom.getAbsolutePath(), 9)).exists());
    }

    /** Continue resumes the newest valid slot, passing over a newer corrupted one; a shortcut offers the newest one, the autosave of the last session. */
    @Test
    public void continueAndShortcutResumeTheNewestValidSave() throws Exception {
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Golf.nds"), "GOLF", "Golf");
        DraSticActivity launcher = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), DraSticActivity.class).putExtra("GAMEPATH", rom.getAbsolutePath()));
        game = Driver.next(launcher, DraSticEmuActivity.class);
        Driver.waitFor(() -> DraSticJNI.getPerformanceCounters() != -1);
        EmulatorSettings.activeKeyMap[18] = KeyEvent.KEYCODE_F5;
        game.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        EmulatorSettings.autosaveMode = 1;
        Driver.destroy(game);
        File quick = new File(StateMenu.getSavePath(rom.getAbsolutePath(), 8)), auto = new File(StateMenu.getSavePath(rom.getAbsolutePath(), 9));
        // Slot 8 is made a minute older and slot 9 is cut to 100 bytes, so slot 9 is newer but
        // corrupted and Continue must pick slot 8.
        quick.setLastModified(System.currentTimeMillis() - 60000);
        new java.io.RandomAccessFile(auto, "rw").setLength(100);
        // Hands the finished game's result back to the launcher that started it.
        Driver.back(game, launcher);
        game = null;
        EmulatorSettings.saveSettings(launcher); // as the launcher does when it closes

        launcher = Driver.launch(null);
        Driver.click(launcher, "Continue");
        game = Driver.next(launcher, DraSticEmuActivity.class);
        assertEquals(8, game.getIntent().getIntExtra("LOADSLOT", -1));
        Driver.waitFor(() -> DraSticJNI.getPerformanceCounters() != -1);
        // With autosave still on, this writes a fresh slot 9, the newest save for the shortcut
        // check below.
        Driver.destroy(game);
        game = null;

        EmulatorSettings.shortcutAutoResume = false;
        EmulatorSettings.saveSettings(launcher);
        launcher = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), DraSticActivity.class).putExtra("GAMEPATH", rom.getAbsolutePath()));
        // With auto-resume off the launcher asks first; the positive answer resumes slot 9.
        Driver.answer(android.app.AlertDialog.BUTTON_POSITIVE);
        game = Driver.next(launcher, DraSticEmuActivity.class);
        assertEquals(9, game.getIntent().getIntExtra("LOADSLOT", -1));
    }

    /** An extra button set to the radial menu opens it; its sectors count clockwise from the left, so the right one, sector 4, quick-saves. */
    @Test
    public void radialMenuOpensAndItsRightSectorQuickSaves() throws Exception {
        // Set before the game starts so that the first extra button opens the radial menu.
        RuntimeEnvironment.getApplication().getSharedPreferences("_Dra$t1c_Pref$_", 0).edit().putInt("_ExtraFuncs_0", 6).commit();
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Wheel.nds"), "WHEL", "Wheel");
        game = play(rom);
        View view = game.findViewById(R.id.glview);
        ScreenLayout layout = new ScreenLayout(game, view.getWidth(), view.getHeight(), false);
        layout.refresh(EmulatorSettings.getScreenLayout(game), true);
        com.aldetro.drastic.data.ScreenRegion extra = layout.getRegions().extra1;
        tap(game, extra.x + extra.width / 2, extra.y + extra.height / 2);

        // The radial menu's centre and radius are private, so they are read by reflection.
        Object radial = field(view, "radialMenu");
        int cx = (Integer) field(radial, "centerX"), cy = (Integer) field(radial, "centerY"), r = (Integer) field(radial, "radius");
        // Seven tenths of the radius right of centre, level with it. With a radius of 100 that is
        // 70 px right, inside the right sector, sector 4.
        tap(game, cx + r * 7 / 10, cy);
        assertTrue(new File(StateMenu.getSavePath(rom.getAbsolutePath(), 8)).exists());
        // Choosing a sector closes the menu.
        assertFalse((Boolean) field(view, "radialOpen"));
    }

    /**
     * A down and an up at one point, 50 ms apart.
     */
    private static void tap(DraSticEmuActivity game, float x, float y) {
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
