/*
 * Drives the ROM picker end to end with generated ROM files. A first New game passes through the
 * ROM scan and icon-cache screens before the picker, and a picked ROM's detail page starts the
 * emulator with its path. The Recent tab, Continue and Load state are checked from inside a
 * running game, where the picker answers the game menu with a result instead. The click and
 * browseTo helpers steer the list by visible labels, so both tests rely on rows keeping their
 * label at R.id.text and on the path view reading "/" at the root.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomScanActivity;
import com.aldetro.drastic.ui.RomSelector;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RomPickerTest {
    /** Clicks the row of the list whose label is the given name. */
    static void click(ListView list, String name) {
        // Rows are built fresh with getView rather than read from the screen, so rows outside the
        // visible area are found too; the first row whose label matches exactly is clicked, with
        // its position also passed as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
                Driver.idle();
                return;
            }
        }
        // Reaching here means no row carried the label exactly.
        throw new AssertionError(name + " not listed");
    }

    /** Goes up to the root with "..", then down to the folder. */
    static void browseTo(RomSelector picker, File dir) {
        // Climbs with ".." until the path view reads "/", then opens each part of the absolute
        // path in turn, e.g. /data/files/roms becomes data, files, roms once the leading slash is
        // cut.
        ListView list = picker.findViewById(R.id.romlist);
        while (!((TextView) picker.findViewById(R.id.rompath_view)).getText().toString().equals("/")) click(list, "..");
        for (String part : dir.getAbsolutePath().substring(1).split("/")) click(list, part);
    }

    /** First new game scans for ROMs, builds the icon cache, opens the picker; the chosen ROM starts the game. */
    @Test
    public void firstNewGameScansThenPickerStartsTheChosenRom() throws Exception {
        // The picker labels the row with the file name without .nds ("Puzzle"), while the detail
        // page shows the banner title ("Puzzle Land").
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Puzzle.nds"), "PUZL", "Puzzle Land");
        DraSticActivity launcher = Driver.launch(null);
        Driver.click(launcher, "New game");
        // On this first New game the launcher opens the scan, then the icon cache, then the
        // picker; each helper screen is awaited until finishing and then backed out to the
        // launcher before the next screen is taken.
        RomScanActivity scan = Driver.next(launcher, RomScanActivity.class);
        Driver.waitFor(scan::isFinishing);
        Driver.back(scan, launcher);
        IconCacheActivity cache = Driver.next(launcher, IconCacheActivity.class);
        Driver.waitFor(cache::isFinishing);
        Driver.back(cache, launcher);
        RomSelector picker = Driver.next(launcher, RomSelector.class);
        ListView list = picker.findViewById(R.id.romlist);
        browseTo(picker, rom.getParentFile());
        click(list, "Puzzle");
        assertEquals("Puzzle Land", ((TextView) picker.findViewById(R.id.game_detail_title)).getText().toString().trim());
        // New game on the detail page returns to the launcher, which then starts the emulator with
        // the ROM's absolute path as GAMEPATH and records it as lastGamePath.
        picker.findViewById(R.id.rom_newgame).performClick();
        Driver.back(picker, launcher);
        DraSticEmuActivity game = Driver.next(launcher, DraSticEmuActivity.class);
        assertEquals(rom.getAbsolutePath(), game.getIntent().getStringExtra("GAMEPATH"));
        assertEquals(rom.getAbsolutePath(), EmulatorSettings.lastGamePath);
        Driver.destroy(game);
        Driver.back(game, launcher);

        // The next new game builds the icon cache of the folder the picker was left in.
        Driver.click(launcher, "New game");
        // No scan this time: the next screen expected is the icon cache, whose file for Puzzle
        // lands under systemPath/icon_cache, named after the ROM's base name.
        cache = Driver.next(launcher, IconCacheActivity.class);
        Driver.waitFor(cache::isFinishing);
        assertEquals(1344, new File(EmulatorSettings.systemPath, "icon_cache/Puzzle.ico").length());
        Driver.back(cache, launcher);
        Driver.next(launcher, RomSelector.class);

        Driver.click(launcher, "Exit");
        assertTrue(launcher.isFinishing());
    }

    /**
     * Label of row i, built fresh from the adapter the same way click does.
     */
    private static String label(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString();
    }

    /** A folder's ROMs with icon and title; the Recent tab opens a game from another folder; the detail page's new game, continue and load state. */
    @Test
    public void browseRecentAndDetailPage() throws Exception {
        File alpha = TestRoms.make(new File(Driver.storage(), "roms/Alpha.nds"), "ALPH", "Alpha Quest");
        File beta = TestRoms.make(new File(Driver.storage(), "other/Beta.nds"), "BETA", "Beta Run");
        // Beta is played first, so it is the recent game and owns a save state; Alpha is never
        // started.
        DraSticEmuActivity game = GameTest.play(beta);
        // Entry 18 of the active key map is bound to F5, and F5 is pressed in the game; the
        // assertion after it shows this writes Beta's state for slot 8.
        EmulatorSettings.activeKeyMap[18] = android.view.KeyEvent.KEYCODE_F5;
        game.onKeyDown(android.view.KeyEvent.KEYCODE_F5, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_F5));
        assertTrue(new File(com.aldetro.drastic.ui.StateMenu.getSavePath(beta.getAbsolutePath(), 8)).exists());
        com.aldetro.drastic.ui.GameMenu menu = GameMenuTest.openMenu(game);
        // Change game from the game menu opens the same picker, which later answers the menu with
        // a result rather than starting a game itself.
        menu.findViewById(R.id.btn_gm_changegame).performClick();
        RomSelector picker = Driver.next(menu, RomSelector.class);
        ListView list = picker.findViewById(R.id.romlist);

        browseTo(picker, alpha.getParentFile());
        View row = list.getAdapter().getView(1, null, list); // after ".."
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.text)).getText().toString());
        android.graphics.Bitmap icon = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(32, icon.getWidth()); // the ROM's own icon, not a folder
        click(list, "Alpha");
        assertEquals("Alpha Quest", ((TextView) picker.findViewById(R.id.game_detail_title)).getText().toString().trim());
        // Alpha has no save state, so Continue is disabled; for Beta further down it is enabled.
        assertFalse(picker.findViewById(R.id.rom_continue).isEnabled());

        // The Recent tab lists played games whatever their folder, so Beta from the other folder
        // comes first.
        picker.findViewById(R.id.btn_rom_recent).performClick();
        Driver.idle();
        assertEquals("Beta", label(list, 0));
        click(list, "Beta");
        assertEquals("Beta Run", ((TextView) picker.findViewById(R.id.game_detail_title)).getText().toString().trim());
        assertTrue(picker.findViewById(R.id.rom_continue).isEnabled());
        picker.findViewById(R.id.rom_loadstate).performClick();
        // Load state opens the state screen for Beta; it is closed unused, which leaves the picker
        // on Beta.
        Driver.destroy(Driver.next(picker, com.aldetro.drastic.ui.StateMenu.class));
        picker.findViewById(R.id.btn_rom_all).performClick();
        Driver.idle();
        assertEquals("Alpha", label(list, list.getAdapter().getCount() - 1)); // the folder browsed to, after its ".."
        // Continue ends the picker with result code 4101, Beta's path and LOADSLOT 8, the slot
        // that the F5 press wrote.
        picker.findViewById(R.id.rom_continue).performClick();
        assertEquals(4101, shadowOf(picker).getResultCode());
        assertEquals(beta.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("GAMEPATH"));
        assertEquals(8, shadowOf(picker).getResultIntent().getIntExtra("LOADSLOT", -1));
        Driver.destroy(game);
    }
}
