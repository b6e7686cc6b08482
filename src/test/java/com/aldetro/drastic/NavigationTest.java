package com.aldetro.drastic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;

import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.Help;
import com.aldetro.drastic.ui.Settings;
import com.aldetro.drastic.ui.controller.ICadeMapper;
import com.bda.controller.Controller;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** D-pad keys, an iCade's letters and a MOGA pad's events move the focus in the game menu, settings and help. */
    @Test
    public void keysICadeAndMogaMoveTheFocus() throws Exception {
        DraSticActivity launcher = Driver.launch(null);
        // A gamepad is attached: the menus take keys.
        android.view.InputDevice gamepad = new android.view.InputDevice.Builder().setId(7).setName("Pad").setSources(android.view.InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(launcher.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(gamepad);

        GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent(launcher, GameMenu.class)).setup().get();
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Driver.idle();
        assertTrue(menu.findViewById(R.id.btn_gm_savestate).isSelected()); // load state is passed over: no save yet

        // An iCade pad paired over Bluetooth sends letters: the stick's down is released as 'x'.
        BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(pad).setName("ION iCade Core");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));
        java.lang.reflect.Field instance = ICadeMapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a new process finds the pad
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(launcher, Settings.class)).setup().get();
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        assertTrue(settings.findViewById(R.id.btn_set_audio).isSelected());
        instance.set(null, null);

        org.robolectric.android.controller.ActivityController<Help> screen = Robolectric.buildActivity(Help.class, new Intent(launcher, Help.class)).setup();
        Help help = screen.get();
        com.bda.controller.KeyEvent down = new com.bda.controller.KeyEvent(com.bda.controller.KeyEvent.ACTION_DOWN, com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN);
        Controller.dispatch(down);
        Driver.idle();
        assertTrue(help.findViewById(R.id.btn_help_faq).isSelected());
        assertTrue(Driver.view(launcher, "New game").isPressed()); // the launcher's menu follows the pad too

        // Help closes: the pad still moves the launcher's menu.
        screen.pause().stop().destroy();
        Controller.dispatch(down);
        Driver.idle();
        assertTrue(Driver.view(launcher, "Options").isPressed());
    }
}
