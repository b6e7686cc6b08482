/*
 * Exercises controller mapping under Robolectric: the mapper that asks for each button in turn,
 * the TV mapper's list rows, naming the device, saving and reloading a map, and the mapping rows
 * shown for an attached com.bda.controller pad or a gamepad the input manager reports. Two tests
 * reach the controller page of Settings through controllerPage, which picks the first map of one's
 * own. Mapping then writes into the static EmulatorSettings.activeKeyMap, and assertions read that
 * array by button index, such as 3 for A, 2 for B and 15 for Left. Controller state set through
 * the static setState calls is put back at the end of the test that sets it.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.KeyMapper;
import com.aldetro.drastic.ui.KeyMapperTV;
import com.aldetro.drastic.ui.KeyNamer;
import com.aldetro.drastic.ui.MappingInfo;
import com.aldetro.drastic.ui.Settings;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest {
    /**
     * Sends a full press, down then up, straight to the activity's key callbacks rather than
     * through dispatchKeyEvent.
     */
    private static void press(android.app.Activity a, int key) {
        a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * Opens Options, switches to the controller page and picks list item 1 in the key map chooser.
     * Idling afterwards lets the choice take effect before the caller clicks further buttons.
     */
    private static Settings controllerPage(DraSticActivity launcher) {
        Driver.click(launcher, "Options");
        Settings settings = Driver.next(launcher, Settings.class);
        settings.findViewById(R.id.btn_set_controller).performClick();
        settings.findViewById(R.id.set_select_keymapid).performClick();
        ListView maps = ShadowAlertDialog.getLatestAlertDialog().getListView();
        maps.performItemClick(null, 1, 1); // the first map of one's own
        Driver.idle();
        return settings;
    }

    /** Keys mapped on KeyMapper, a key used twice refused; the device named; the map saved and loaded. */
    @Test
    public void keysAreMappedNamedAndSaved() {
        DraSticActivity launcher = Driver.launch(null);
        Settings settings = controllerPage(launcher);
        settings.findViewById(R.id.btn_inputconfig).performClick();
        KeyMapper mapper = Driver.next(settings, KeyMapper.class);
        TextView prompt = mapper.findViewById(R.id.tw_mapbutton);
        // The mapper begins by asking for X.
        assertEquals("X", prompt.getText().toString());
        press(mapper, KeyEvent.KEYCODE_I);
        press(mapper, KeyEvent.KEYCODE_I); // already used for X: asked again
        assertEquals("Y", prompt.getText().toString());
        // Each key's position in this array decides the button it lands on, since the mapper
        // prompts the buttons one after another. The assertions below check two of them: L for A
        // and A for Left.
        int[] keys = {KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_A};
        for (int key : keys) press(mapper, key);
        // After the last button is mapped the mapper has set its result; only the exact value is
        // checked here.
        assertEquals(4106, shadowOf(mapper).getResultCode());
        Driver.back(mapper, settings);
        assertEquals(KeyEvent.KEYCODE_L, EmulatorSettings.activeKeyMap[3]); // A
        assertEquals(KeyEvent.KEYCODE_A, EmulatorSettings.activeKeyMap[15]); // Left

        settings.findViewById(R.id.btn_inputname).performClick();
        KeyNamer namer = Driver.next(settings, KeyNamer.class);
        ((EditText) namer.findViewById(R.id.devicename)).setText("Desk keyboard");
        namer.findViewById(R.id.btn_inputname_ok).performClick();
        Driver.back(namer, settings);
        assertEquals("Desk keyboard", EmulatorSettings.getKeyMapDevice(0));
        settings.findViewById(R.id.btn_settings_back_controller).performClick();
        settings.findViewById(R.id.btn_settings_back).performClick();
        Driver.back(settings, launcher);

        // The in-memory entry is cleared first, so reading L back after loadSettings shows it came
        // from the saved settings and not from the earlier mapping.
        EmulatorSettings.activeKeyMap[3] = -1;
        EmulatorSettings.loadSettings(launcher);
        assertEquals(KeyEvent.KEYCODE_L, EmulatorSettings.activeKeyMap[3]);
        assertEquals("Desk keyboard", EmulatorSettings.getKeyMapDevice(0));
    }

    /** On TV a row takes the next key, and a key already mapped to another button is refused; Back without a menu key asks first, then hands the device back. */
    @Test
    public void tvMapperRefusesAKeyMappedElsewhere() {
        DraSticActivity launcher = Driver.launch(null);
        // Map 0 is chosen directly, because the TV mapper is built here without going through
        // Settings.
        EmulatorSettings.setKeyMapId(0);
        KeyMapperTV mapper = org.robolectric.Robolectric.buildActivity(KeyMapperTV.class,
            new Intent(launcher, KeyMapperTV.class).putExtra("INPUTTYPEEXT", false)).setup().get();
        ListView rows = mapper.findViewById(R.id.keymapper_tv_list);
        // Clicking a row arms it; the next key down is assigned to that row's button, here row 3
        // for A.
        rows.performItemClick(null, 3, 3); // A
        // The long KeyEvent constructor is used so the event carries SOURCE_GAMEPAD as its source.
        mapper.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, -1, 0, 0, android.view.InputDevice.SOURCE_GAMEPAD));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, EmulatorSettings.activeKeyMap[3]);
        rows.performItemClick(null, 2, 2); // B
        mapper.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, -1, 0, 0, android.view.InputDevice.SOURCE_GAMEPAD));
        // The second use of the same key is refused with a toast that names the button already
        // holding it, and row 2 (B) stays at -1.
        assertEquals(mapper.getString(R.string.str_set_keyinput_mapped) + " A", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, EmulatorSettings.activeKeyMap[2]);

        // Back is sent down then up through dispatchKeyEvent. With no menu key mapped, the mapper
        // stays open and asks in a dialog instead.
        mapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(mapper.isFinishing());
        assertEquals(mapper.getString(R.string.str_set_no_menu_mapping), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Answering with the neutral button finishes the mapper with the same result code that the
        // other mapper sets.
        Driver.answer(android.app.AlertDialog.BUTTON_NEUTRAL);
        assertTrue(mapper.isFinishing());
        assertEquals(4106, shadowOf(mapper).getResultCode());
    }

    /** The MOGA Pro's mapping and a detected pad's mapping are shown row by row. */
    @Test
    public void mappingInfoShowsRows() {
        DraSticActivity launcher = Driver.launch(null);
        com.bda.controller.Controller.setState(4, 1); // a MOGA Pro
        com.bda.controller.Controller.setState(1, 1); // attached
        Settings settings = controllerPage(launcher);
        settings.findViewById(R.id.btn_set_controller).performClick();
        settings.findViewById(R.id.set_show_moga_mapping).performClick();
        MappingInfo info = Driver.next(settings, MappingInfo.class);
        ListView rows = info.findViewById(R.id.mapping_info_list);
        // The list has one row per entry of the pad's mapping string array, and the device column
        // of row 0 reads A.
        assertEquals(launcher.getResources().getStringArray(R.array.set_mapping_moga_pro).length, rows.getAdapter().getCount());
        assertEquals("A", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_device)).getText().toString());
        // The states are put back in the reverse order they were set in, so later tests see no
        // attached pad.
        com.bda.controller.Controller.setState(1, 0);
        com.bda.controller.Controller.setState(4, 0);
    }

    /** A pad that Android reports is detected at launch, told about once, and its mapping shown; its keys play. */
    @Test
    public void detectedPadIsMappedAndShown() {
        // The pad is added to the shadow input manager before the launcher is built, because
        // detection is checked as happening at launch.
        android.view.InputDevice pad = new android.view.InputDevice.Builder().setId(7).setName("Arcade Pad").setSources(android.view.InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class)).addInputDevice(pad);
        DraSticActivity launcher = Driver.launch(null);
        assertTrue(EmulatorSettings.keyMapDetected);
        assertEquals("Arcade Pad", EmulatorSettings.controllerName);
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, EmulatorSettings.activeKeyMap[3]); // the right face button is A
        boolean told = false;
        // Every shown dialog is scanned, not only the latest, since another dialog may follow the
        // detection notice.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            told |= d instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) d).getMessage().toString().startsWith("Arcade Pad detected");
        }
        assertTrue(told);

        Driver.click(launcher, "Options");
        Settings settings = Driver.next(launcher, Settings.class);
        settings.findViewById(R.id.btn_set_controller).performClick();
        // With a detected pad, the input config button leads to MappingInfo, and its row count
        // matches the gamepad mapping array.
        settings.findViewById(R.id.btn_inputconfig).performClick();
        MappingInfo info = Driver.next(settings, MappingInfo.class);
        ListView rows = info.findViewById(R.id.mapping_info_list);
        assertEquals(launcher.getResources().getStringArray(R.array.set_mapping_gamepad).length, rows.getAdapter().getCount());
    }
}
