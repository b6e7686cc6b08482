/*
 * Robolectric tests that reach the cheat screens through the game menu and check the result in the
 * core through DraSticJNI. start builds a test ROM with a given game code, plays it and opens the
 * menu. It keeps the game in the field that stop destroys after each test. Choices are checked
 * again after resetDS, so they must outlive the screen that made them.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.CheatEditor;
import com.aldetro.drastic.ui.Cheats;
import com.aldetro.drastic.ui.CheatsCustom;
import com.aldetro.drastic.ui.GameMenu;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
    private DraSticEmuActivity game;

    @After
    public void stop() {
        if (game != null) Driver.destroy(game);
    }

    /**
     * The ROM's code is what the game lines of usrcheat.dat are matched against.
     */
    private GameMenu start(String name, String code) throws Exception {
        File rom = TestRoms.make(new File(Driver.storage(), "roms/" + name + ".nds"), code, name);
        game = GameTest.play(rom);
        return GameMenuTest.openMenu(game);
    }

    /**
     * Flat positions count group rows and the children of open groups in one run: once Lives at 0
     * is open, its cheats sit at 1 and 2. A fresh row view is built for the click, then posted
     * work is run.
     */
    private static void clickFlat(ExpandableListView list, int flat) {
        View v = list.getAdapter().getView(flat, null, list);
        list.performItemClick(v, flat, list.getAdapter().getItemId(flat));
        Driver.idle();
    }

    /** The game's cheats from usrcheat.dat by folder; a single-select folder keeps one on; deselect all; kept by updateCheats. */
    @Test
    public void cheatsByFolderAreToggledAndKept() throws Exception {
        // Launched first because Driver.launch mounts storage and grants the storage permissions
        // before the file is written.
        DraSticActivity launcher = Driver.launch(null);
        try (FileWriter w = new FileWriter(new File(EmulatorSettings.getUserDataPath(), "usrcheat.dat"), true)) {
            // Appended data: FISH has an ungrouped cheat and a Lives folder with two; OTHR's cheat
            // must not show, which leaves two groups. The asserts number the game's cheats in file
            // order: Moon jump 0, 3 lives 1, 9 lives 2.
            w.write("game FISH\ncheat Moon jump\n02000010 00000001\nfolder 0 Lives|pick one\ncheat 3 lives\n02000000 00000003\ncheat 9 lives\n02000000 00000009\ngame OTHR\ncheat Not ours\n02000000 00000001\n");
        }
        GameMenu menu = start("Fish", "FISH");
        menu.findViewById(R.id.btn_gm_cheats).performClick();
        Cheats cheats = Driver.next(menu, Cheats.class);
        ExpandableListView list = cheats.findViewById(R.id.cheatpicker);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount()); // Lives and the other cheats
        clickFlat(list, 0); // open Lives
        clickFlat(list, 1); // 3 lives
        clickFlat(list, 2); // 9 lives: the single-select folder turns 3 lives off
        assertFalse(DraSticJNI.getCheatEnabled(1));
        assertTrue(DraSticJNI.getCheatEnabled(2));
        Driver.destroy(cheats);

        DraSticJNI.resetDS(); // the core reads the game's cheats again
        // Still on after the reset, so closing the screen kept the choice.
        assertTrue(DraSticJNI.getCheatEnabled(2));
        menu.findViewById(R.id.btn_gm_cheats).performClick();
        cheats = Driver.next(menu, Cheats.class);
        // tap fails if the button is hidden or has no size.
        Driver.tap(cheats.findViewById(R.id.btn_cheats_deselect_all));
        Driver.destroy(cheats);
        DraSticJNI.resetDS();
        assertFalse(DraSticJNI.getCheatEnabled(2));
    }

    /**
     * Returns the editor so the caller can tell a saved cheat, whose editor is finishing, from a
     * refused one, whose editor stays open.
     */
    private static CheatEditor edit(CheatsCustom custom, String name, String codes) {
        Driver.tap(custom.findViewById(R.id.btn_cheats_add));
        CheatEditor editor = Driver.next(custom, CheatEditor.class);
        ((EditText) editor.findViewById(R.id.cheat_name)).setText(name);
        ((EditText) editor.findViewById(R.id.cheat_code)).setText(codes);
        editor.findViewById(R.id.btn_cheat_save).performClick();
        Driver.idle();
        return editor;
    }

    /** Add a custom cheat, refuse a duplicate and an odd count of words, toggle it, delete it. */
    @Test
    public void customCheatsAreAddedToggledAndDeleted() throws Exception {
        GameMenu menu = start("Bird", "BIRD");
        menu.findViewById(R.id.btn_gm_cheats_custom).performClick();
        CheatsCustom custom = Driver.next(menu, CheatsCustom.class);

        // Four words over two lines: an even count, so it is accepted.
        CheatEditor editor = edit(custom, "Fly", "02000000 00000001\n02000004 00000002");
        assertTrue(editor.isFinishing());
        Driver.back(editor, custom);
        ListView list = custom.findViewById(R.id.cheatpicker);
        assertEquals(1, list.getAdapter().getCount());

        // The same words on one line under a new name count as a duplicate: the warning dialog
        // shows, and its neutral button dismisses it.
        editor = edit(custom, "Fly again", "02000000 00000001 02000004 00000002");
        assertEquals(custom.getString(R.string.str_gm_custom_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Driver.answer(AlertDialog.BUTTON_NEUTRAL);
        // Three words, an odd count: a toast shows and the editor stays open, so it is destroyed
        // here.
        editor = edit(custom, "Odd", "02000000 00000001 02000004");
        assertFalse(editor.isFinishing());
        assertEquals(custom.getString(R.string.str_gm_custom_invalid), ShadowToast.getTextOfLatestToast());
        Driver.destroy(editor);
        assertEquals(1, DraSticJNI.getCustomCheatCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(DraSticJNI.getCustomCheatEnabled(0));
        // A fresh row shows the new state: the on mark is the background, with no image over it.
        ImageView mark = list.getAdapter().getView(0, null, list).findViewById(R.id.iv_cheatenabled);
        assertNull(mark.getDrawable()); // nothing covers the on mark
        assertEquals(R.drawable.cheat_1, shadowOf(mark.getBackground()).getCreatedFromResId());
        // A long click opens the editor on the existing cheat, where delete asks for confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        CheatEditor existing = Driver.next(custom, CheatEditor.class);
        existing.findViewById(R.id.btn_cheat_delete).performClick();
        Driver.answer(AlertDialog.BUTTON_POSITIVE);
        Driver.back(existing, custom);
        assertEquals(0, list.getAdapter().getCount());
        Driver.destroy(custom);
        // After the reset the core still counts none, so the deletion reached its stored cheats.
        DraSticJNI.resetDS();
        assertEquals(0, DraSticJNI.getCustomCheatCount());
    }
}
