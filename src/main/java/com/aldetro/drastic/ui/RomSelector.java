/*
 * Lets the user browse folders for game ROM files, or pick from recently played games, and then
 * start, continue or load a state for the chosen game, or pin a launcher shortcut to it.
 * RomSelector is the activity. It sets up input and its RomPickerView content view, and it returns
 * the chosen game to its caller as GAMEPATH and LOADSLOT extras with result code 4101. The picker
 * is a ViewAnimator with two pages: child 0 is the list and child 1 is the game detail page. The
 * activity and its inner view share static state: the current folder basePath, the folder listing
 * romList (also retained across configuration changes), the BIOS flags and the saved list scroll
 * position. Key presses are first remapped by ICadeMapper, and external controller buttons and
 * stick moves are turned into platform key events, so that every input path ends in onKeyDown.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.BiosChecker;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ControllerHelper;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nds.swbjldjcz.R;

public class RomSelector extends Activity implements ControllerListener {
    /**
     * List mode values, stored in EmulatorSettings.lastRomlistType; setListMode ignores any other
     * value without changing the view or the setting.
     */
    private static final int RLC_LISTMODE_ALL = 1;
    private static final int RLC_LISTMODE_RECENT = 2;

    /**
     * Folder shown by the All tab, shared by the activity, RomPickerView and RomAdapter, which
     * join entry names to it to build full paths; launchRom copies it into
     * EmulatorSettings.basePath.
     */
    private static String basePath;

    /**
     * Read from BiosChecker in onCreate; classifyRom tests its bit 0 for ROM type 2.
     */
    private static int romFlags = 0;
    /**
     * Detail page items in D-pad focus order; the TV list leaves out the shortcut item, which gets
     * no click listener in the TV layout.
     */
    private static final int[] fullItemIds = {R.id.rom_newgame, R.id.rom_continue, R.id.rom_loadstate, R.id.rom_shortcut};
    private static final int[] tvItemIds = {R.id.rom_newgame, R.id.rom_continue, R.id.rom_loadstate};

    /**
     * Entries of the folder in basePath; null makes the RomPickerView constructor scan basePath
     * again, while a non-null list handed back by onRetainNonConfigurationInstance is reused with
     * its loaded icons.
     */
    private static List<RomEntry> romList;

    /**
     * Recursively searches for a directory containing ROM files.
     */
    private static String findRomDirectory(File root, int depth) {
        // Any exception, such as a permission failure while listing, makes this branch of the
        // search yield null instead of ending the caller's search.
        try {
            // The depth cap stops the search at depth 5, so a search started at depth 0 from "/"
            // looks at most five folder levels down (depths 0 to 4).
            if (depth >= 5 || !root.exists() || !root.isDirectory()) return null;
            // When exactly "/storage/emulated" cannot be read, the search continues in
            // "/storage/emulated/0" in its place.
            if (!root.canRead() && root.getPath().equals("/storage/emulated")) {
                root = new File("/storage/emulated/0");
            }
            File[] entries = root.listFiles();
            // An empty or unlistable folder yields null.
            if (entries == null || entries.length <= 0) return null;
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    String p = entry.getPath();
                    // Only folders whose absolute path starts with one of these prefixes are
                    // entered, so from "/" a folder like "/proc" is skipped; below "/storage" or
                    // "/mnt" every subfolder matches, because child paths keep the prefix.
                    if (p.startsWith("/sd") || p.startsWith("/mnt") || p.startsWith("/storage")
                            || p.startsWith("/extSdCard")) {
                        // Folders ending in these cache names are not searched.
                        if (!p.endsWith("unzip_cache") && !p.endsWith("droid/Temp")) {
                            // Depth-first: the first folder found in listFiles order wins, and the
                            // siblings after it are not searched.
                            String found = findRomDirectory(entry, depth + 1);
                            if (found != null) return found;
                        }
                    }
                } else {
                    String name = entry.getName().toLowerCase(Locale.getDefault());
                    // A file ending in ".nds" (matched in lower case) makes its containing folder
                    // the result, not the file itself.
                    if (name.endsWith(".nds")) return root.getAbsolutePath();
                    // Archives count only when the native check finds an NDS file inside them.
                    if (name.endsWith(".zip") || name.endsWith(".7z") || name.endsWith(".rar")) {
                        if (DraSticJNI.isNdsFile(entry.getAbsolutePath())) {
                            return root.getAbsolutePath();
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first folder holding a ROM, or null. When "/" is readable and lists more than
     * one child, only "/" is searched, and its result is returned even if it is null. Otherwise
     * "/storage" is searched from depth 1 (four levels), then "/storage/emulated/0" from depth 2
     * (three levels). Exceptions leave the result null.
     */
    public static String findRomRoot() {
        File rootDir;
        String result = null;
        try {
            rootDir = new File("/");
            if (rootDir.canRead()) {
                File[] children = rootDir.listFiles();
                if (children != null && children.length > 1) {
                    return findRomDirectory(rootDir, 0);
                }
            }
            result = findRomDirectory(new File("/storage"), 1);
            if (result == null) {
                result = findRomDirectory(new File("/storage/emulated/0"), 2);
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * List scroll state saved in onItemClick when a game is opened; setListMode restores it
     * whenever the All list is rebuilt.
     */
    private static Parcelable savedListState;

    private int selectedIndex;
    /**
     * Absolute path of the game shown on the detail page; the detail buttons and onActivityResult
     * act on it.
     */
    private String selectedRomPath;
    private ViewAnimator pickerAnimator;
    private RomPickerView romPicker;
    private ICadeMapper inputHelper;
    /**
     * Detail page item ids, chosen in onCreate; focusIndex indexes into this array, with -1
     * meaning no item is focused yet.
     */
    private int[] focusIds;
    private Controller controller;

    private int focusIndex;
    /**
     * True while the controller's stick is pushed past 0.5, so each push sends only one D-pad key.
     */
    private boolean stickHeld;

    /**
     * Does nothing for a null path or a ROM that checkRom rejects; otherwise it hands the game
     * back to the caller and closes the activity. Both branches store GAMEPATH, and any negative
     * slot becomes -1: for example, slot -3 is sent as LOADSLOT -1.
     */
    private void launchRom(String romPath, int saveSlot) {
        if (romPath == null) return;
        // checkRom shows a toast or dialog on failure, and the activity stays open on the detail
        // page.
        if (!checkRom(romPath)) return;

        EmulatorSettings.basePath = basePath;

        if (saveSlot >= 0) {
            // The extras are written into the activity's own launch intent, which is then returned
            // as the result data.
            getIntent().putExtra("GAMEPATH", romPath);
            getIntent().putExtra("LOADSLOT", saveSlot);
        } else {
            getIntent().putExtra("GAMEPATH", romPath);
            getIntent().putExtra("LOADSLOT", -1);
        }
        // The caller gets result code 4101 with GAMEPATH and LOADSLOT once finish() returns
        // control to it.
        setResult(4101, getIntent());
        finish();
    }

    /**
     * Loads a ROM icon from disk cache or extracts it from the ROM file.
     */
    public static synchronized boolean loadRomIcon(String romPath, RomEntry entry) {
        try {
            if (romPath != null) {
                int[] palette = new int[16];
                byte[] tile = new byte[1024];
                byte[] title = new byte[256];
                int pixels[] = new int[1024];
                int loaded;

                File rom = new File(romPath);
                // A file name with no dot makes substring throw, which the catch turns into a
                // false result.
                String cacheName = rom.getName().substring(0, rom.getName().lastIndexOf(".")) + ".ico";
                File cacheFile = new File(EmulatorSettings.systemPath + "/icon_cache/" + cacheName);

                // A cache file of any other size is ignored; the icon is extracted again and the
                // file is overwritten.
                if (cacheFile.exists() && cacheFile.length() == 1344) {
                    DataInputStream dis = new DataInputStream(new FileInputStream(cacheFile));
                    try {
                        for (int i = 0; i < 16; i++) palette[i] = dis.readInt();
                        dis.read(tile);
                        dis.read(title);
                    } finally {
                        dis.close();
                    }
                    loaded = 1;
                } else if (DraSticJNI.getRomIconData(romPath, palette, tile, title)) {
                    cacheFile.getParentFile().mkdirs();
                    DataOutputStream dos = new DataOutputStream(new FileOutputStream(cacheFile));
                    try {
                        for (int i = 0; i < palette.length; i++) dos.writeInt(palette[i]);
                        dos.write(tile);
                        dos.write(title);
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                    loaded = 1;
                } else {
                    loaded = 0;
                }

                if (loaded != 0) {
                    // Each tile byte picks one of the 16 palette colours; the 1024 pixels fill the
                    // 32x32 bitmap row by row.
                    for (int i = 0; i < 1024; i++) {
                        pixels[i] = palette[tile[i]];
                    }
                    entry.icon = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
                    // The 256 title bytes are read as UTF-16LE, which gives 128 characters.
                    entry.title = new String(title, Charset.forName("UTF-16LE"));
                    return true;
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the method falls through to return false.
            UiUtils.logDebug(e.getMessage());
        }
        return false;
    }

    /**
     * Validates a ROM and shows error messages for invalid ROMs.
     */
    private boolean checkRom(final String path) {
        RomStatus status = classifyRom(path);

        if (status == RomStatus.RomInvalid) {
            RomSelector.this.runOnUiThread(new Runnable() {

                @SuppressLint("DefaultLocale")
                @Override
                public void run() {
                    // Archives ending in ".7z" get the bad-archive message and all other invalid
                    // files the bad-ROM message; the extension is lowercased with the default
                    // locale.
                    int toastId = path.toLowerCase().endsWith(".7z")
                            ? R.string.str_err_badarc : R.string.str_err_badrom;
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(toastId),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            return Boolean.FALSE;
        }
        else if (status == RomStatus.RomEncryptedNoBios) {
            // The dialog cannot be dismissed by back or by tapping outside it; only its Close
            // button dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.str_err_encrom))
                    .setCancelable(false).setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Maps the native ROM type to a status: types 1 and 3 are accepted; type 2 is accepted unless
     * bit 0 of romFlags is set, which gives RomEncryptedNoBios; any other type, a null path or an
     * exception gives RomInvalid.
     */
    private static RomStatus classifyRom(String path) {
        RomStatus status = RomStatus.RomInvalid;
        if (path == null) return status;

        try {
            int romType = DraSticJNI.getRomType(path);
            if (romType == 1 || romType == 3) {
                // accepted without a BIOS check
            } else if (romType != 2) {
                return status;
            } else if ((romFlags & 1) != 0) {
                return RomStatus.RomEncryptedNoBios;
            }

            status = RomStatus.RomOK;

        } catch (Exception e) {
            status = RomStatus.RomInvalid;
        }
        return status;
    }

    /**
     * Looks for the next enabled item after focusIndex, wrapping past the end to 0 and trying each
     * item at most once; if none is enabled, focusIndex stays the same. For example, with four
     * items, focusIndex 3 and item 0 disabled, the candidates are 0 and then 1, so focusIndex
     * becomes 1. Starting from -1, the search begins at item 0.
     */
    private void moveFocusDown() {
        int next = focusIndex + 1;
        for (int i = 0; i < focusIds.length; i++) {
            if (next >= focusIds.length) next = 0;
            View v = findViewById(focusIds[next]);
            if (v != null && v.isEnabled()) {
                focusIndex = next;
                break;
            }
            next++;
        }
        // Repaints every item so that only the focused one looks highlighted: selected with
        // elevation 4 on API 21 and up, pressed on older versions.
        for (int i = 0; i < focusIds.length; i++) {
            View v = findViewById(focusIds[i]);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    v.setSelected(i == focusIndex);
                    v.setElevation(i == focusIndex ? 4.0f : 0.0f);
                } else {
                    v.setPressed(i == focusIndex);
                }
            }
        }
    }

    /**
     * Mirror of moveFocusDown, stepping backwards and wrapping from 0 to the last item; from
     * focusIndex -1, prev becomes -2 and wraps to the last item.
     */
    public void moveFocusUp() {
        int prev = focusIndex - 1;
        for (int i = 0; i < focusIds.length; i++) {
            if (prev < 0) prev = focusIds.length - 1;
            View v = findViewById(focusIds[prev]);
            if (v != null && v.isEnabled()) {
                focusIndex = prev;
                break;
            }
            prev--;
        }
        // Applies the same highlight as moveFocusDown, so only the focused item stands out.
        for (int i = 0; i < focusIds.length; i++) {
            View v = findViewById(focusIds[i]);
            if (Build.VERSION.SDK_INT >= 21) {
                v.setSelected(i == focusIndex);
                v.setElevation(i == focusIndex ? 4.0f : 0.0f);
            } else {
                v.setPressed(i == focusIndex);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent remapped = inputHelper.remapKeyEvent(event);
        if (remapped != null) return super.dispatchKeyEvent(remapped);
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 3) {
            if (resultCode == 4102 && data != null) {
                int loadSlot = data.getExtras().getInt("LOADSLOT");
                launchRom(selectedRomPath, loadSlot);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is being recreated from saved state but settings were never loaded, it
        // returns result 4113 and closes without building any views.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        // TV mode switches the theme and uses the shorter focus list without the shortcut item.
        boolean tvMode = UiUtils.isTelevision(this);
        focusIds = fullItemIds;
        if (tvMode) {
            setTheme(R.style.AppTvTheme);
            focusIds = tvItemIds;
        }

        // Must run before RomPickerView is built: its constructor only scans basePath when this
        // retained list is null, as it is on a first launch.
        romList = (List<RomEntry>) getLastNonConfigurationInstance();
        romFlags = BiosChecker.getBiosFlags();

        // The launching intent must carry extras; a null, non-folder or unreadable BASEPATH is
        // replaced by "/" or "/storage" in the RomPickerView constructor.
        basePath = getIntent().getExtras().getString("BASEPATH");
        romPicker = new RomPickerView(getApplicationContext(), basePath, tvMode);
        setContentView(romPicker);

        // The animator fades between child 0 (the list) and child 1 (the detail page); onKeyDown
        // and onItemClick switch between them.
        pickerAnimator = (ViewAnimator) RomSelector.this.findViewById(R.id.set_animator_picker);
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        pickerAnimator.setInAnimation(fadeIn);
        pickerAnimator.setOutAnimation(fadeOut);

        // The controller listener is registered only when reconnect succeeds; the Handler made
        // here on the main thread carries the listener callbacks.
        controller = Controller.getInstance(getApplicationContext());
        if (controller != null) {
            if (ControllerHelper.reconnect(controller, getApplicationContext())) {
                controller.setListener(this, new Handler());
            }
        }
        // Input state starts clean: no stick push is held and no detail item has focus.
        stickHeld = false;
        focusIndex = -1;
        inputHelper = ICadeMapper.getInstance();
    }

    /**
     * Stops the controller and recycles the icon bitmaps of romList. Each icon is then set to null
     * with iconFailed still false, so RomAdapter.getView loads it again if the entry is shown
     * later.
     */
    public void onDestroy() {
        if (controller != null) {
            controller.exit();
            controller = null;
        }
        super.onDestroy();
        if (romList != null) {
            for (int i = 0; i < romList.size(); i++) {
                RomEntry e = romList.get(i);
                if (e.icon != null) {
                    e.icon.recycle();
                    e.icon = null;
                }
            }
        }
        // Asks the runtime for a garbage collection once the bitmaps are released.
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        keyCode = keyEvent.getKeyCode();
        boolean handled = false;

        if (pickerAnimator.getDisplayedChild() == 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                handled = true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_BUTTON_L1
                    || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                romPicker.setListMode(RomSelector.RLC_LISTMODE_ALL, false);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_BUTTON_R1
                    || keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                View recentBtn = findViewById(R.id.btn_rom_recent);
                if (recentBtn.isEnabled()) {
                    romPicker.setListMode(RomSelector.RLC_LISTMODE_RECENT, false);
                }
            }
        } else {
            // Detail page navigation (D-pad/gamepad)
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == EmulatorSettings.activeKeyMap[2]) {
                // A focusIndex of -1 (no item focused yet) clicks nothing, but the key is still
                // reported as handled.
                int idx = focusIndex;
                if (idx >= 0 && idx < focusIds.length) {
                    View focusedItem = findViewById(focusIds[idx]);
                    if (focusedItem != null && focusedItem.isEnabled()) {
                        focusedItem.performClick();
                    }
                }
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == EmulatorSettings.activeKeyMap[3]) {
                pickerAnimator.setDisplayedChild(0);
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == EmulatorSettings.activeKeyMap[14]) {
                moveFocusDown();
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == EmulatorSettings.activeKeyMap[12]) {
                moveFocusUp();
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent keyEvent) {
        boolean isDown = keyEvent.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN;

        int gamepadKey = keyEvent.getKeyCode();
        int mapped = -1;

        if (gamepadKey == com.bda.controller.KeyEvent.KEYCODE_DPAD_UP) {
            mapped = KeyEvent.KEYCODE_DPAD_UP;
        } else if (gamepadKey == com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN) {
            mapped = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (gamepadKey == com.bda.controller.KeyEvent.KEYCODE_DPAD_LEFT) {
            mapped = KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (gamepadKey == com.bda.controller.KeyEvent.KEYCODE_DPAD_RIGHT) {
            mapped = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (gamepadKey == com.bda.controller.KeyEvent.KEYCODE_BUTTON_A) {
            mapped = KeyEvent.KEYCODE_ENTER;
        } else if (gamepadKey == com.bda.controller.KeyEvent.KEYCODE_BUTTON_B) {
            // BACK goes through dispatchKeyEvent, so it is remapped like any other key, and
            // onKeyDown and onKeyUp see both halves of the press.
            dispatchKeyEvent(new KeyEvent(isDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_BACK));
            return;
        }

        if (mapped != -1 && isDown) {
            final int code = mapped;
            try {
                new Thread() {
                    public void run() {
                        new Instrumentation().sendKeyDownUpSync(code);
                    }
                }.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Consuming the BACK release keeps the default key-up back handling from running as well as
     * onKeyDown's own back handling; other keys are reported as unhandled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        keyCode = keyEvent.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public void onMotionEvent(com.bda.controller.MotionEvent motionEvent) {
        if (controller == null || controller.getState(4) == 1) {
            float axisX = motionEvent.getAxisValue(com.bda.controller.MotionEvent.AXIS_X);
            float axisY = motionEvent.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y);

            int keyCode = -1;
            if (axisY > 0.5f) {
                if (!stickHeld) {
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    stickHeld = true;
                }
            } else if (axisY < -0.5f) {
                if (!stickHeld) {
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    stickHeld = true;
                }
            } else if (axisX > 0.5f) {
                if (!stickHeld) {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    stickHeld = true;
                }
            } else if (axisX < -0.5f) {
                if (!stickHeld) {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    stickHeld = true;
                }
            } else {
                stickHeld = false;
            }

            if (keyCode != -1) {
                final int code = keyCode;
                try {
                    new Thread() {
                        public void run() {
                            new Instrumentation().sendKeyDownUpSync(code);
                        }
                    }.start();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void onPause() {
        // The controller is paused and resumed together with the activity.
        if (controller != null) controller.onPause();
        super.onPause();
    }

    public void onResume() {
        if (controller != null) controller.onResume();
        super.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return romList;
    }

    @Override
    public void onStateEvent(StateEvent arg0) {
    }

    /**
     * One row of the list. A file entry gets its title and icon only when loadRomIcon succeeds;
     * until then both are null.
     */
    static class RomEntry {
        String fileName;
        /** The full path of a recent game; null for an entry of the folder being browsed. */
        String path;
        String title;
        /**
         * RomAdapter falls back to its third default icon for any kind other than 0 or 1.
         */
        int kind; // 0 = directory, 1 = file
        Bitmap icon;
        /**
         * Set after one failed icon load, so getView does not try to extract the icon again every
         * time the row is shown.
         */
        boolean iconFailed; // avoid re-attempting extraction
    }

    private enum RomStatus {
        RomEncryptedNoBios,
        RomUnsupportedArchive,
        RomInvalid,
        RomOK
    }

    /**
     * The activity's whole content view, holding the list page, the tab buttons and the detail
     * page. As an inner class it calls the activity's checkRom and launchRom and shares its static
     * basePath and romList.
     */
    private class RomPickerView extends TableLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
        private Context context;
        private ListView romListView;
        private TextView pathView;
        private boolean tvMode;

        private int listMode;

        private String[] recentPaths;

        public RomPickerView(Context ctx, String path, boolean tv) {
            super(ctx);
            this.context = ctx;
            // This sets the activity's static basePath, not a field of the view. For example, a
            // path naming a file such as a .nds game falls back to "/", and an unreadable "/" then
            // becomes "/storage".
            basePath = path;
            tvMode = tv;

            if (basePath == null) {
                basePath = "/";
            } else {
                File f = new File(basePath);
                if (!f.isDirectory()) {
                    basePath = "/";
                }
            }

            try {
                File dir = new File(basePath);
                // The readability check runs after the fallback, so even "/" is replaced by
                // "/storage" when it cannot be read.
                if (!dir.canRead()) {
                    basePath = "/storage";
                }
            } catch (Exception e) {
                // ignore
            }

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(tv ? R.layout.game_picker_tv : R.layout.game_picker, this);

            Typeface tf = TypefaceHelper.getDefaultTypeface(ctx);
            ((TextView) findViewById(R.id.romselect_title_detail)).setTypeface(tf);

            pathView = ((TextView) findViewById(R.id.rompath_view));
            pathView.setTypeface(tf);

            ((LinearLayout) findViewById(R.id.btn_settings_back_rompick)).setOnClickListener(this);
            ((LinearLayout) findViewById(R.id.btn_settings_back_romdetail)).setOnClickListener(this);

            // TV tabs get no click listeners; there the tabs change only through D-pad left and
            // right in onKeyDown.
            if (tv) {
                ((TextView) findViewById(R.id.btn_rom_all)).setTypeface(tf);
                ((TextView) findViewById(R.id.btn_rom_recent)).setTypeface(tf);
                // TV mode: tab clicks handled via D-pad only (no click listener for All tab)
            } else {
                ((Button) findViewById(R.id.btn_rom_all)).setTypeface(tf);
                ((Button) findViewById(R.id.btn_rom_recent)).setTypeface(tf);
                ((Button) findViewById(R.id.btn_rom_all)).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        setListMode(RomSelector.RLC_LISTMODE_ALL, false);
                    }
                });
            }
            // Starts from the saved tab, but is forced to All when there are no recent games.
            listMode = EmulatorSettings.lastRomlistType;

            recentPaths = EmulatorSettings.getRecentGamePaths();

            // With no recent paths, the Recent tab is disabled and greyed out; onKeyDown checks
            // isEnabled before switching to it.
            if (recentPaths == null) {
                View recentBtn = findViewById(R.id.btn_rom_recent);
                if (tv) {
                    ((TextView) recentBtn).setEnabled(false);
                    ((TextView) findViewById(R.id.btn_rom_recent)).setTextColor(Color.LTGRAY);
                } else {
                    ((Button) recentBtn).setEnabled(false);
                    ((Button) findViewById(R.id.btn_rom_recent)).setTextColor(Color.LTGRAY);
                }
                listMode = RomSelector.RLC_LISTMODE_ALL;
            } else {
                View recentBtn = findViewById(R.id.btn_rom_recent);
                if (tv) {
                    ((TextView) recentBtn).setTextColor(0xFFFFFFFE);
                } else {
                    ((Button) recentBtn).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            setListMode(RomSelector.RLC_LISTMODE_RECENT, false);
                        }
                    });
                    ((Button) findViewById(R.id.btn_rom_recent)).setTextColor(0xFFFFFFFE);
                }
            }

            // Only scans the folder when no retained list came from a previous instance.
            if (RomSelector.romList == null) {
                RomSelector.romList = listDirectory(basePath);
            }

            this.romListView = ((ListView) findViewById(R.id.romlist));
            this.romListView.setOnItemClickListener(this);

            // On API 21 and up, outside TV mode, the selected row is lifted to elevation 4 and
            // every other visible row is set to 0.
            if (Build.VERSION.SDK_INT >= 21 && !tv) {
                this.romListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        for (int i = 0; i < RomPickerView.this.romListView.getChildCount(); i++) {
                            View child = RomPickerView.this.romListView.getChildAt(i);
                            if (child != null) {
                                child.setElevation(0.0f);
                            }
                        }
                        if (view != null) {
                            view.setElevation(4.0f);
                        }
                    }

                    @TargetApi(21)
                    public void onNothingSelected(AdapterView<?> parent) {
                        for (int i = 0; i < RomPickerView.this.romListView.getChildCount(); i++) {
                            View child = RomPickerView.this.romListView.getChildAt(i);
                            if (child != null) {
                                child.setElevation(0.0f);
                            }
                        }
                    }
                });
            }

            // force is needed because listMode already equals the requested mode, and without it
            // no adapter would be set.
            setListMode(listMode, true);

            ((TextView) findViewById(R.id.rom_newgame)).setOnClickListener(this);
            ((TextView) findViewById(R.id.rom_continue)).setOnClickListener(this);
            ((TextView) findViewById(R.id.rom_loadstate)).setOnClickListener(this);
            // The TV layout has no shortcut item, so no listener is attached there.
            if (!tv) {
                ((TextView) findViewById(R.id.rom_shortcut)).setOnClickListener(this);
            }
        }

        /**
         * Builds entries for the recent paths, in their given order, that still exist. Each entry
         * keeps its full path, so clicks and icon loading do not use basePath. Returns null when
         * there are no recent paths.
         */
        private final List<RomEntry> buildRecentList() {
            if (recentPaths != null) {
                List<RomEntry> files = new ArrayList<>();
                for (int i = 0; i < recentPaths.length; i++) {
                    File rom = new File(recentPaths[i]);
                    if (rom.exists()) {
                        RomEntry entry = new RomEntry();
                        entry.fileName = rom.getName();
                        entry.path = rom.getAbsolutePath();
                        entry.kind = 1;
                        entry.icon = null;
                        entry.iconFailed = false;
                        files.add(entry);
                    }
                }
                return files;
            } else {
                return null;
            }
        }

        /**
         * Does nothing when the mode is unchanged and force is false. All shows the shared romList
         * and restores the saved scroll position. Recent rebuilds its list on every switch, so
         * file existence is checked again and icons are loaded afresh. An unknown mode returns
         * before the setting is saved.
         */
        private void setListMode(int mode, boolean force) {
            if (listMode != mode || force) {
                listMode = mode;
                if (listMode == RLC_LISTMODE_ALL) {
                    findViewById(R.id.romlist_marker_all).setVisibility(View.VISIBLE);
                    findViewById(R.id.romlist_marker_recent).setVisibility(View.INVISIBLE);
                    pathView.setText(basePath);
                    romListView.setAdapter(new RomAdapter(context, RomSelector.romList, tvMode));
                    if (savedListState != null) {
                        romListView.onRestoreInstanceState(savedListState);
                    }
                } else if (listMode == RLC_LISTMODE_RECENT) {
                    findViewById(R.id.romlist_marker_all).setVisibility(View.INVISIBLE);
                    findViewById(R.id.romlist_marker_recent).setVisibility(View.VISIBLE);
                    pathView.setText(basePath);
                    romListView.setAdapter(new RomAdapter(context, buildRecentList(), tvMode));
                } else {
                    return;
                }
                EmulatorSettings.lastRomlistType = listMode;
            }
        }

        /**
         * Skips null paths and ROMs that checkRom rejects. The label is the part between the last
         * "/" and the last ".", so "/sdcard/nds/Game.nds" gives "Game". The icon comes first from
         * a custom ".dic" image named after the game, then from the ROM icon, and last from the
         * app launcher icon. It is scaled without filtering to the platform app icon size.
         */
        private void createShortcut(String gamePath) {
            if (gamePath == null) return;
            if (!checkRom(gamePath)) return;

            String gameName = gamePath.substring(gamePath.lastIndexOf("/") + 1, gamePath.lastIndexOf("."));

            File rom = new File(gamePath);
            if (rom.exists() && !rom.isDirectory()) {
                // The shortcut opens DraSticActivity directly with the game path, clearing any
                // activities above it, and adds the current user name when one is set.
                Intent shortcutIntent = new Intent(context, DraSticActivity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutIntent.putExtra("GAMEPATH", gamePath);
                shortcutIntent.setAction("NULL");

                String user = EmulatorSettings.currentUser;
                if (user != null) {
                    shortcutIntent.putExtra("USERNAME", user);
                }

                int iconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
                Bitmap iconBitmap = null;
                boolean ownsIcon = false;
                RomEntry entry = new RomEntry();

                String iconPath = EmulatorSettings.systemPath + "/shortcut_icons/" + gameName + ".dic";
                File customIcon = new File(iconPath);

                if (customIcon.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(customIcon);
                        iconBitmap = BitmapFactory.decodeStream(fis);
                        // Only a successfully decoded custom image counts as owned by this method,
                        // and only that bitmap is recycled at the end.
                        ownsIcon = iconBitmap != null;
                        fis.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                if (iconBitmap == null) {
                    if (RomSelector.loadRomIcon(gamePath, entry)) {
                        iconBitmap = entry.icon;
                    } else {
                        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
                        iconBitmap = drawable.getBitmap();
                    }
                }

                Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);

                if (Build.VERSION.SDK_INT >= 26) {
                    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                        // The id is a fixed prefix plus the game path, so each path maps to one
                        // shortcut id.
                        String shortcutId = "com.aldetro.drastic-" + gamePath;
                        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                                .setIntent(shortcutIntent)
                                .setIcon(Icon.createWithBitmap(scaledIcon))
                                .setShortLabel(gameName)
                                .build();
                        // On API 26 and up the launcher is asked to pin the shortcut; where
                        // pinning is not supported, only a toast is shown.
                        shortcutManager.requestPinShortcut(shortcut, null);
                    } else {
                        Toast.makeText(context, "Shortcut pinning not supported", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Before API 26 the shortcut is requested through the launcher's
                    // install-shortcut broadcast.
                    Intent launcherIntent = new Intent();
                    launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, gameName);
                    launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledIcon);
                    launcherIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    RomSelector.this.sendBroadcast(launcherIntent);
                }
                // Only the custom-icon bitmap is recycled here; entry.icon belongs to the
                // temporary entry and the launcher icon to the resources.
                if (ownsIcon) {
                    iconBitmap.recycle();
                }
            }
        }

        /**
         * Lists a folder as entries: a ".." entry unless the folder has no parent, every
         * subfolder, and only the files that the native check accepts as NDS content. It sorts
         * them with FileNameComparator. When nothing is listed, it clears the static romList and
         * returns null, which RomAdapter shows as an empty list.
         */
        private final List<RomEntry> listDirectory(String directory) {
            File currDir = new File(directory);
            File[] files = currDir.listFiles();

            List<File> tempList = new ArrayList<File>();

            // Add parent entry
            if (currDir.getParent() != null) {
                tempList.add(new File(".."));
            }

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        tempList.add(files[i]);
                    } else {
                        if (!DraSticJNI.isNdsFile(files[i].getAbsolutePath())) continue;
                        tempList.add(files[i]);
                    }
                }
            }

            if (tempList.size() > 0) {
                Collections.sort(tempList, new FileNameComparator());
                List<RomEntry> entries = new ArrayList<>();
                for (int i = 0; i < tempList.size(); i++) {
                    RomEntry entry = new RomEntry();
                    File tempFile = tempList.get(i);
                    entry.fileName = tempFile.getName();
                    // A regular file gets kind 1 (game) and anything else gets kind 0 (folder).
                    entry.kind = tempFile.isFile() ? 1 : 0;
                    entry.icon = null;
                    entry.iconFailed = false;
                    entries.add(entry);
                }
                return entries;
            }

            RomSelector.romList = null;
            return null;
        }

        /**
         * Back on the list page closes the activity, and back on the detail page returns to the
         * list. New game launches with slot -1, continue launches with the latest save slot, and
         * load state opens StateMenu with request 3, whose result onActivityResult handles.
         */
        public void onClick(View btn) {
            switch (btn.getId()) {
                case R.id.btn_settings_back_rompick:
                    RomSelector.this.finish();
                    break;

                case R.id.btn_settings_back_romdetail:
                    RomSelector.this.pickerAnimator.setDisplayedChild(0);
                    break;

                case R.id.rom_newgame:
                    launchRom(selectedRomPath, -1);
                    break;

                case R.id.rom_continue:
                    launchRom(selectedRomPath, DraSticActivity.findLatestSaveSlot(selectedRomPath));
                    break;

                case R.id.rom_loadstate:
                    Intent browseIntent = new Intent(context, StateMenu.class);
                    browseIntent.putExtra("GAMEPATH", RomSelector.this.selectedRomPath);
                    browseIntent.putExtra("SAVEMENUTYPE", 0);
                    RomSelector.this.startActivityForResult(browseIntent, 3);
                    break;

                case R.id.rom_shortcut:
                    createShortcut(selectedRomPath);
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView lv = (ListView) parent;
            RomAdapter adapter = (RomAdapter) lv.getAdapter();
            // A recent game keeps its own path; other entry names are joined to the static
            // basePath, and a ".." entry makes this the parent directory after canonicalisation.
            String str = adapter.getEntry(position).path != null ? adapter.getEntry(position).path : basePath + "/" + adapter.getFileName(position);

            File f = new File(str);
            if (f.isDirectory()) {
                try {
                    basePath = f.getCanonicalPath();
                } catch (Exception e) {
                    basePath = f.getAbsolutePath().replace("/..", "");
                }
                // The textual fallback can leave an empty string, which is turned into the root
                // folder.
                if (basePath.equals("")) basePath = "/";

                try {
                    if (!new File(basePath).canRead()) {
                        if (!basePath.equals("/")) {
                            if (basePath.equals("/storage/emulated")) {
                                if (!adapter.getFileName(position).equals("..")) {
                                    basePath = "/storage/emulated/0";
                                } else {
                                    basePath = "/storage";
                                }
                            }
                        } else {
                            basePath = "/storage";
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }

                pathView.setText(basePath);
                // The All tab shows the folder browsed to, now and when switched back to.
                RomSelector.romList = listDirectory(basePath);
                // The new listing also replaces the shared romList, so the All tab keeps this
                // folder.
                romListView.setAdapter(new RomAdapter(context, RomSelector.romList, tvMode));
            } else if (f.exists()) {
                RomSelector.this.selectedIndex = position;
                RomSelector.savedListState = romListView.onSaveInstanceState();

                // The detail image and title come from the entry, so they are empty when its icon
                // was never loaded.
                RomEntry entry = adapter.getEntry(position);
                ((ImageView) findViewById(R.id.game_detail_img)).setImageBitmap(entry.icon);
                ((TextView) findViewById(R.id.game_detail_title)).setText(entry.title);
                RomSelector.this.selectedRomPath = f.getAbsolutePath();

                // A negative save slot means there is no save, so continue and load state are
                // disabled and greyed out.
                int saveSlot = DraSticActivity.findLatestSaveSlot(RomSelector.this.selectedRomPath);
                int textColor;
                int disabledColor;
                if (tvMode) {
                    textColor = getResources().getColor(R.color.item_big_tv);
                    disabledColor = getResources().getColor(R.color.item_big_disabled_tv);
                } else {
                    textColor = getResources().getColor(R.color.item_big);
                    disabledColor = getResources().getColor(R.color.item_big_disabled);
                    ((TextView) findViewById(R.id.rom_shortcut)).setEnabled(true);
                    ((TextView) findViewById(R.id.rom_shortcut)).setTextColor(textColor);
                }

                if (saveSlot >= 0) {
                    ((TextView) findViewById(R.id.rom_continue)).setEnabled(true);
                    ((TextView) findViewById(R.id.rom_continue)).setTextColor(textColor);
                    ((TextView) findViewById(R.id.rom_loadstate)).setEnabled(true);
                    ((TextView) findViewById(R.id.rom_loadstate)).setTextColor(textColor);
                } else {
                    ((TextView) findViewById(R.id.rom_continue)).setEnabled(false);
                    ((TextView) findViewById(R.id.rom_continue)).setTextColor(disabledColor);
                    ((TextView) findViewById(R.id.rom_loadstate)).setEnabled(false);
                    ((TextView) findViewById(R.id.rom_loadstate)).setTextColor(disabledColor);
                }

                // In TV mode focus restarts at the first enabled item; elsewhere focusIndex keeps
                // its earlier value.
                if (tvMode) {
                    focusIndex = -1;
                    moveFocusDown();
                }
                // The detail page appears 250 ms after the click.
                RomSelector.this.pickerAnimator.postDelayed(new Runnable() {
                    public void run() {
                        RomSelector.this.pickerAnimator.setDisplayedChild(1);
                    }
                }, 250);
            }
        }

        /**
         * Puts folders before files and compares names within each group in lower case, so a
         * folder "Zelda" sorts before a file "a.nds", and "A.nds" sorts before "b.nds".
         */
        private final class FileNameComparator implements Comparator<File> {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() == f2.isDirectory()) {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
                return f1.isDirectory() ? -1 : 1;
            }
        }

        /**
         * Adapter over a list of RomEntry. A null list gives a count of 0. Each adapter decodes
         * its own three default bitmaps: folder, game, and a fallback for any other kind.
         */
        private final class RomAdapter extends BaseAdapter {
            private List<RomEntry> entries;
            private LayoutInflater inflater;
            private Bitmap[] defaultIcons = new Bitmap[3];
            private Context context;
            private boolean tvMode;

            final class ViewHolder {
                TextView label;
                ImageView icon;
            }

            public RomAdapter(Context context, List<RomEntry> entries, boolean tv) {
                this.context = context;
                tvMode = tv;
                if (entries != null) this.entries = entries;
                inflater = LayoutInflater.from(context);
                defaultIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_black_24dp);
                defaultIcons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.con_ds);
                defaultIcons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mark);
            }

            public String getFileName(int position) {
                RomEntry e = entries.get(position);
                return e.fileName;
            }

            /**
             * Strips the last extension from non-folder names, so "Game.v1.nds" shows as
             * "Game.v1"; folder names are shown in full.
             */
            public String getDisplayName(int position) {
                RomEntry e = entries.get(position);
                if (e.kind != 0 && e.fileName.contains(".")) {
                    return e.fileName.substring(0, e.fileName.lastIndexOf("."));
                }
                return e.fileName;
            }

            public RomEntry getEntry(int position) {
                if (entries != null && entries.size() >= position) {
                    return entries.get(position);
                }
                return null;
            }

            public int getCount() {
                return entries == null ? 0 : entries.size();
            }

            /**
             * Returns the position, not the entry; callers use getEntry to reach the RomEntry.
             */
            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            /**
             * Rows are reused through a ViewHolder stored in the view's tag, so a recycled row
             * gets its text, colour, typeface and icon set again each time.
             */
            public View getView(final int position, View convertView, final ViewGroup parent) {
                final RomEntry entry = entries.get(position);
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(tvMode ? R.layout.list_view_tv : R.layout.list_view, null);
                    holder = new ViewHolder();
                    holder.label = (TextView) convertView.findViewById(R.id.text);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.label.setText(getDisplayName(position));
                if (tvMode) {
                    holder.label.setTextColor(0xFFFFFFFE);
                } else {
                    holder.label.setTextColor(0xFF111111);
                }

                // In the All tab, a row is coloured as selected when "/" plus its file name occurs
                // anywhere in the last played game's path.
                if (listMode == RLC_LISTMODE_ALL) {
                    String selPath = EmulatorSettings.lastGamePath;
                    if (selPath != null && selPath.contains("/" + entry.fileName)) {
                        if (tvMode) {
                            holder.label.setTextColor(0xFF25CC0E);
                        } else {
                            holder.label.setTextColor(RomPickerView.this.getResources().getColor(R.color.item_selection));
                        }
                    }
                }

                holder.label.setTypeface(TypefaceHelper.getDefaultTypeface(context));

                // Load icon on demand if not already cached
                int type = entry.kind;
                // Any kind outside 0 to 2 uses the fallback icon at index 2.
                if (type < 0 || type >= defaultIcons.length) type = 2;

                // Icons are loaded lazily on the UI thread when a row first appears, from the
                // recent game's own path or the static basePath. A failure is remembered so extraction is tried once per entry.
                if (type == 1 && entry.icon == null && !entry.iconFailed) {
                    // Icons load on the UI thread the first time a row is shown, from the recent
                    // game's own path or from the static basePath.
                    String fullPath = entry.path != null ? entry.path : RomSelector.basePath + "/" + entry.fileName;
                    if (!RomSelector.loadRomIcon(fullPath, entry)) {
                        entry.iconFailed = true;
                    }
                }

                // A file row shows its extracted icon when it has one; every other row shows the
                // default icon for its kind.
                if (type == 1 && entry.icon != null && !entry.iconFailed) {
                    holder.icon.setImageBitmap(entry.icon);
                } else {
                    holder.icon.setImageBitmap(defaultIcons[type]);
                }

                return convertView;
            }
        }
    }
}
