/*
 * Exercises the save-state screen from inside a running game. One generated ROM is played, and the
 * game menu opens StateMenu in its save, manage and load modes. Each mode is checked against the
 * state files at StateMenu.getSavePath for slots 0 and 1. The game is held in a field so that the
 * @After method can destroy it even when an assertion fails midway.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.StateMenu;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveStateTest {
    private DraSticEmuActivity game;

    @After
    public void stop() {
        if (game != null) Driver.destroy(game);
    }

    /**
     * Clicks a game-menu button and takes the StateMenu it starts; idling first lets the click's
     * posted work run.
     */
    private static StateMenu open(GameMenu menu, int button) {
        menu.findViewById(button).performClick();
        Driver.idle();
        return Driver.next(menu, StateMenu.class);
    }

    /**
     * Builds the row at a position fresh from the adapter, whatever is currently on screen.
     */
    private static View row(StateMenu states, int position) {
        ListView list = states.findViewById(R.id.state_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * After the click, the main looper's clock is moved on 300 ms so that work posted with a delay
     * up to then runs before the test checks files or results.
     */
    private static void click(StateMenu states, int position) {
        ListView list = states.findViewById(R.id.state_list);
        list.performItemClick(row(states, position), position, position);
        Driver.waitFor(() -> true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** Save into the first free slot, list it with its snapshot, copy it, delete it, load it. */
    @Test
    public void saveListCopyDeleteAndLoad() throws Exception {
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Chess.nds"), "CHES", "Chess");
        game = GameTest.play(rom);
        GameMenu menu = GameMenuTest.openMenu(game);

        StateMenu save = open(menu, R.id.btn_gm_savestate);
        // Row 0 reads "New save" while nothing is saved; picking it writes slot 0.
        assertEquals("New save", ((TextView) row(save, 0).findViewById(R.id.save_info)).getText().toString());
        click(save, 0);
        File slot0 = new File(StateMenu.getSavePath(rom.getAbsolutePath(), 0));
        assertTrue(slot0.exists());
        Driver.destroy(save);

        StateMenu manage = open(menu, R.id.btn_gm_managestate);
        View first = row(manage, 0);
        // Slot numbers show one-based: the file of slot 0 is listed as "Slot 1".
        assertEquals("Slot 1", ((TextView) first.findViewById(R.id.save_slot)).getText().toString());
        Bitmap snapshot = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.save_img_top)).getDrawable()).getBitmap();
        // The mask keeps the top four bits of each channel, so 0xFFF00000 demands full alpha, high
        // red, and green and blue near zero, while small colour rounding still passes.
        assertEquals(0xFFF00000, snapshot.getPixel(snapshot.getWidth() / 2, snapshot.getHeight() / 2) & 0xFFF0F0F0); // the red ROM icon
        click(manage, 0);
        // Copy puts the selected state into slot 1; Delete, once confirmed, removes that copy, and
        // slot 0 remains for the load below.
        manage.findViewById(R.id.btn_state_copy).performClick();
        File slot1 = new File(StateMenu.getSavePath(rom.getAbsolutePath(), 1));
        assertTrue(slot1.exists());
        manage.findViewById(R.id.btn_state_delete).performClick();
        Driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(slot1.exists());
        Driver.destroy(manage);

        StateMenu load = open(menu, R.id.btn_gm_loadstate);
        click(load, 0);
        // Loading ends the state screen with result code 4102 and the slot; after back, the game
        // menu passes the same code on.
        assertEquals(4102, shadowOf(load).getResultCode());
        assertEquals(0, shadowOf(load).getResultIntent().getIntExtra("LOADSLOT", -1));
        Driver.back(load, menu);
        assertEquals(4102, shadowOf(menu).getResultCode());
    }
}
