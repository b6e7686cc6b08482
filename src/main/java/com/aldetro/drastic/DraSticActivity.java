/*
 * Runs the menu screen that comes before the emulator. onCreate loads settings and builds a scaled
 * layout whose buttons stay hidden behind a loading image. It then works through the runtime
 * permission queue, and once that queue is empty initAfterPermissions runs native init and
 * checkInstallFiles, which settles EmulatorSettings.systemPath and installs the support files.
 * After that it either shows the menu or resumes a game path taken from the intent. Touch, view
 * keys, gamepad buttons and the analog stick all move the shared selectedButton. onActivityResult
 * chains ROM scan, icon cache and ROM selection into startGame, which opens DraSticEmuActivity.
 */
package com.aldetro.drastic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.data.DeviceInfo;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.AddUser;
import com.aldetro.drastic.ui.Help;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomScanActivity;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.Settings;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.SystemMigrationActivity;
import com.aldetro.drastic.ui.TypefaceHelper;
import com.aldetro.drastic.ui.UiUtils;
import com.aldetro.drastic.ui.controller.ControllerHelper;
import com.aldetro.drastic.ui.controller.ICadeMapper;
import com.example.utils.UnzipAssets;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

/**
 * The activity is both the key listener for its root layout and the gamepad listener, so every
 * input path shares one selection state.
 */
public class DraSticActivity extends Activity implements View.OnKeyListener, ControllerListener
{
    
    // Menu buttons
    private Button continueButton;
    private Button newGameButton;
    private Button optionsButton;
    private Button exitButton;
    private Button helpButton;
    private Button userButton;
    /**
     * Keyboard and gamepad order is 0 continue, 1 new game, 2 options, 3 exit. The help and user
     * buttons are touch only and are not in this array.
     */
    private Button[] menuButtons;
    
    // Layout
    private RelativeLayout rootLayout;
    /**
     * Index into menuButtons, or -1 when nothing is selected. layoutButtons resets it to -1 each
     * time it runs.
     */
    private int selectedButton;
    /**
     * Left offset for landscape in the 800x480 design space. createLayout sets 232/72 for the
     * phone layout and 236/74 for TV. In portrait, layoutButtons reads buttonTopBase as the left
     * offset.
     */
    private float buttonLeftBase = 232;
    private float buttonTopBase = 72;
    
    /**
     * Placed in the new-game slot and shown while startup runs. It is hidden when
     * initAfterPermissions reveals the buttons.
     */
    private ImageView loadingImage;
    
    /**
     * Read only by the result for request code 8, which starts lastGamePath with this slot. -1 is
     * the same no-state value other callers pass to startGame.
     */
    private int pendingLoadSlot = -1;
    
    // Gamepad control
    private Controller controller;
    /**
     * Latch that makes one push of the stick past ±0.5 move the selection once. It is cleared when
     * the stick returns inside that band.
     */
    private boolean stickHeld;
    /**
     * Selects the TV layout and theme, keeps the help and user icons hidden, skips the shortcut
     * offer and enables X as the help key.
     */
    private boolean tvMode;
    
    // iCade
    private ICadeMapper keyFilter;
    
    // State
    private boolean ready;
    /**
     * Newest usable save slot for EmulatorSettings.lastGamePath, or -1. It enables the continue
     * button and is the slot that button loads. It is recomputed on window focus and on a user
     * switch.
     */
    private int saveSlot;
    /**
     * Game path from the launch intent, kept only when the file exists. When it is set the menu
     * stays hidden and initAfterPermissions goes straight to offerResume.
     */
    private String pendingGamePath;
    /**
     * Static, so the low-memory dialog appears at most once per process, even across activity
     * instances.
     */
    public static boolean lowMemoryWarned;
    
    /**
     * requestNextPermission removes requests from the front of this list. When it finds the list
     * empty it calls initAfterPermissions.
     */
    ArrayList<PermissionRequest> permissionQueue = new ArrayList<>();
    
    /**
     * One runtime permission prompt. requestCode must match the cases in
     * onRequestPermissionsResult: 0 for the storage pair, 1 for the microphone. Any other code
     * returns there without moving the queue on.
     */
    class PermissionRequest
    {
        String[] permissions;
        String rationale;
        int requestCode;
    }
    
    // User profiles
    private List<String> userNames = null;
    
    public static int mLicError = -1;
    
    /**
     * Created in onCreate on the main thread and handed to the gamepad's setListener.
     */
    private Handler uiHandler;
    
    /**
     * Returns the slot whose savestate file is newest, or -1. A file counts only if it exists and
     * passes isSaveCompatible and isValidHeader. Slots 0 to 7 are scanned in order with a
     * strictly-newer test, so of two equal timestamps the lower slot wins. Slots 9 and then 8 are
     * checked afterwards and must also be strictly newer. Example: slots 2 and 9 both modified at
     * time 100 gives 2.
     */
    public static int findLatestSaveSlot(String gamePath)
    {
        int latestSlot = -1;
        long newest = 0;
        // A missing user data path, a null or empty path, or a game file that no longer exists all
        // give -1 before the savestate folder is looked at.
        if (EmulatorSettings.getUserDataPath() == null ||
                gamePath == null ||
                gamePath.length() == 0 ||
                new File(gamePath).exists() == false)
            return latestSlot;
        File dir = new File(EmulatorSettings.getUserDataPath() + "/savestates");
        // The base is the text from the last '/' up to the last '.', plus an underscore. Slot s is
        // then looked for as that base followed by s and ".dss" inside the savestates folder.
        String baseName = gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf(".")) + "_";
        if (dir.exists() == false)
            return latestSlot;
        for (int s = 0; s < 8; s++)
        {
            File f = new File(dir.getAbsolutePath() + "/" + baseName + s + ".dss");
            if (f.exists() && StateMenu.isSaveCompatible(f) && UiUtils.isValidHeader(f) && f.lastModified() > newest)
            {
                newest = f.lastModified();
                latestSlot = s;
            }
        }
        // Slots 9 and 8 come after the regular ones and win only by being strictly newer than
        // everything found so far.
        File f = new File(dir.getAbsolutePath() + "/" + baseName + 9 + ".dss");
        if (f.exists() && f.lastModified() > newest && StateMenu.isSaveCompatible(f) && UiUtils.isValidHeader(f))
        {
            newest = f.lastModified();
            latestSlot = 9;
        }
        f = new File(dir.getAbsolutePath() + "/" + baseName + 8 + ".dss");
        if (f.exists() && f.lastModified() > newest && StateMenu.isSaveCompatible(f) && UiUtils.isValidHeader(f))
        {
            newest = f.lastModified();
            latestSlot = 8;
        }
        return latestSlot;
    }
    
    /**
     * Inflates the phone or TV root layout, sets the per-mode left/top bases that layoutButtons
     * reads, and adds the menu buttons. Any exception yields null, which makes onCreate finish the
     * activity.
     */
    private RelativeLayout createLayout(int width, int height)
    {
        try
        {
            RelativeLayout rl = null;
            if (tvMode)
            {
                rl = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.activity_drastic_tv, null, false);
                buttonLeftBase = 236;
                buttonTopBase = 74;
            }
            else
            {
                rl = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.activity_drastic, null, false);
                buttonLeftBase = 232;
                buttonTopBase = 72;
            }
            
            layoutButtons(rl, width, height, false);
            
            return rl;
        }
        catch (Exception ex)
        {
        }
        return null;
    }
    
    /**
     * Removes the notification that onPause posts under the same id. It is called from the exit
     * button and from the emulator's finish result, and failures are ignored.
     */
    private final void cancelNotification()
    {
        try
        {
            NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(45054);
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Shifts selectedButton by diff with wrap-around over menuButtons, steps past a disabled
     * continue button, then marks only the selected button as pressed. A diff of 0 just reapplies
     * the highlight. Example: with 4 buttons, selection 3 and diff +1 give 4, which wraps to 0; if
     * continue is disabled the selection becomes 1.
     */
    private void moveSelection(int diff)
    {
        selectedButton += diff;
        if (selectedButton < 0)
        {
            selectedButton = menuButtons.length - 1;
        }
        if (selectedButton >= menuButtons.length)
        {
            selectedButton = 0;
        }
        // The skip only applies to index 0. Moving up from 1 wraps to 3, so a disabled
        // continue is never selected.
        if (selectedButton == 0 && continueButton.isEnabled() == false)
        {
            selectedButton = diff < 0 ? menuButtons.length - 1 : 1;
        }
        
        for (int i = 0; i < menuButtons.length; i++)
        {
            menuButtons[i].setPressed(i == selectedButton);
        }
    }
    
    /**
     * Positions the six buttons and the loading image on an 800x480 design grid (480x800 in
     * portrait) scaled to width x height. With rotate false it first inflates the buttons, fills
     * menuButtons, wires the click handlers and adds the views to rl. With rotate true it only
     * replaces the layout params of the existing buttons, so a rotate=false call must come first.
     * Exceptions are swallowed, and the selection ends at -1 either way.
     */
    private void layoutButtons(RelativeLayout rl, int width, int height, boolean rotate)
    {
        // Size and position
        try
        {
            if (rotate == false)
            {
                continueButton = (Button)this.getLayoutInflater().inflate(R.layout.layout_btn_continue, null, false);
                exitButton = (Button)this.getLayoutInflater().inflate(R.layout.layout_btn_exit, null, false);
                newGameButton = (Button)this.getLayoutInflater().inflate(R.layout.layout_btn_newgame, null, false);
                optionsButton = (Button)this.getLayoutInflater().inflate(R.layout.layout_btn_options, null, false);
                helpButton = (Button)this.getLayoutInflater().inflate(R.layout.layout_btn_help, null, false);
                userButton = (Button)this.getLayoutInflater().inflate(R.layout.layout_btn_user, null, false);
                
                loadingImage = (ImageView)rl.findViewById(R.id.main_loading);
                
                menuButtons = new Button[4];
                menuButtons[0] = continueButton;
                menuButtons[1] = newGameButton;
                menuButtons[2] = optionsButton;
                menuButtons[3] = exitButton;
                
                // Events
                continueButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // startGame ignores this click until ready is set or while lastGamePath is
                        // null.
                        startGame(EmulatorSettings.lastGamePath, saveSlot);
                    }
                });
                
                final Activity activity = this;
                
                exitButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // The notification is removed first so it does not outlive the menu.
                        cancelNotification();
                        activity.finish();
                    }
                });
                optionsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Option, help, user and new-game clicks do nothing until
                        // initAfterPermissions has set ready.
                        if (ready == false)
                        {
                            return;
                        }
                        Intent settingsIntent = new Intent(activity, Settings.class);
                        // Request code 5. Its result only saves settings.
                        startActivityForResult(settingsIntent, 5);
                    }
                });
                helpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        if (ready == false)
                        {
                            return;
                        }
                        Intent helpIntent = new Intent(activity, Help.class);
                        startActivity(helpIntent);
                    }
                });
                userButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        if (ready == false)
                        {
                            return;
                        }
                        String title = getResources().getString(R.string.str_user_title) + " ";
                        if (EmulatorSettings.currentUser == null)
                        {
                            title += getResources().getString(R.string.str_default_user);
                        }
                        else
                        {
                            title += EmulatorSettings.currentUser;
                        }
                        // Item layout: index 0 adds a user. When users exist, 1 is the default
                        // profile and 2 onward are user folder names. With no users only the add
                        // entry exists, so which can only be 0.
                        String items[] = null;
                        if (userNames == null || userNames.size() <= 0)
                        {
                            items = new String[1];
                            items[0] = getResources().getString(R.string.str_add_user);
                        }
                        else
                        {
                            items = new String[userNames.size() + 2];
                            items[0] = getResources().getString(R.string.str_add_user);
                            items[1] = getResources().getString(R.string.str_default_user);
                            int c = 2;
                            for (String s : userNames)
                            {
                                items[c++] = s;
                            }
                        }
                        final String options[] = items;
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(title).setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == 0)
                                {
                                    // Add user selected
                                    Intent addUserIntent = new Intent(activity, AddUser.class);
                                    // Request code 20, whose result reloads the user list.
                                    startActivityForResult(addUserIntent, 20);
                                }
                                else
                                {
                                    String userName = null;
                                    if (which == 1)
                                    {
                                        // Already on the default profile, so there is nothing to
                                        // save or reload.
                                        if (EmulatorSettings.currentUser == null)
                                        {
                                            return;
                                        }
                                        // The leaving user's settings, and the system path of a first
                                        // run, are stored before the switch reloads them.
                                        EmulatorSettings.saveSettings(getApplicationContext());
                                        EmulatorSettings.currentUser = null;
                                        EmulatorSettings.setCurrentUser(getApplicationContext(), EmulatorSettings.currentUser);
                                        EmulatorSettings.loadSettings(getApplicationContext());
                                        // loadUserDirectory points the native side and the user
                                        // label at the new profile's folder. The save slot and the
                                        // continue button are then recomputed for that profile's
                                        // last game.
                                        loadUserDirectory();
                                        saveSlot = DraSticActivity.findLatestSaveSlot(EmulatorSettings.lastGamePath);
                                        continueButton.setEnabled(saveSlot >= 0);
                                    }
                                    else
                                    {
                                        // Guards the index against the options array. Picking the
                                        // user who is already current is a no-op.
                                        if (options == null || which < 2 || which >= options.length)
                                        {
                                            return;
                                        }
                                        userName = options[which];
                                        if (userName.equals(EmulatorSettings.currentUser))
                                        {
                                            return;
                                        }
                                        EmulatorSettings.saveSettings(getApplicationContext());
                                        EmulatorSettings.currentUser = options[which];
                                        EmulatorSettings.setCurrentUser(getApplicationContext(), EmulatorSettings.currentUser);
                                        EmulatorSettings.loadSettings(getApplicationContext());
                                        loadUserDirectory();
                                        saveSlot = DraSticActivity.findLatestSaveSlot(EmulatorSettings.lastGamePath);
                                        continueButton.setEnabled(saveSlot >= 0);
                                    }
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
                newGameButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        if (ready == false)
                        {
                            return;
                        }
                        // With no last game it first scans for a game folder (code 17); otherwise
                        // it opens the icon cache (code 19) with the known base path. Both routes
                        // lead on to the ROM selector through onActivityResult.
                        if (EmulatorSettings.lastGamePath == null)
                        {
                            UiUtils.logDebug("Scanning for game directory...");
                            Intent romScanIntent = new Intent(activity, RomScanActivity.class);
                            DraSticActivity.this.startActivityForResult(romScanIntent, 17);
                        }
                        else
                        {
                            Intent romScanIntent = new Intent(activity, IconCacheActivity.class);
                            romScanIntent.putExtra("BASEPATH", EmulatorSettings.basePath);
                            DraSticActivity.this.startActivityForResult(romScanIntent, 19);
                        }
                    }
                });
            }
            // Runs for both a fresh layout and a relayout, so continue always reflects the current
            // saveSlot.
            continueButton.setEnabled(saveSlot >= 0);
            // The design space is 800x480 in landscape, with buttons at top 188 and left
            // buttonLeftBase. Portrait swaps it to 480x800, with buttons at top 434 and left taken
            // from buttonTopBase.
            float dpiHeight = 480.0f;
            float dpiWidth = 800.0f;
            float baseLeft = 232.0f;
            float baseTop = 72.0f;
            if (width < height)
            {
                dpiHeight = 800.0f;
                dpiWidth = 480.0f;
                baseLeft = buttonTopBase;
                baseTop = 434.0f;
            }
            else
            {
                baseLeft = buttonLeftBase;
                baseTop = 188.0f;
            }
            // Worked example, phone layout in landscape at 1600x960: both scales are 2, buttons
            // are 676x104, left is 464 and continue's top is 376. New game then sits at 481,
            // options at 586 and exit at 691, each one button height plus 1 below the last.
            float horizontalScale = (float)width / dpiWidth;
            float verticalScale = (float)height / dpiHeight;
            float buttonScaledWidth = 338.0f * horizontalScale;
            int buttonHeight = (int)(52.0f * verticalScale);
            int startLeft = (int)(baseLeft * horizontalScale);
            int startTop = (int)(baseTop * verticalScale);
            RelativeLayout.LayoutParams continueParams = new RelativeLayout.LayoutParams((int)buttonScaledWidth, buttonHeight);
            RelativeLayout.LayoutParams exitParams = new RelativeLayout.LayoutParams((int)buttonScaledWidth, buttonHeight);
            RelativeLayout.LayoutParams newgameParams = new RelativeLayout.LayoutParams((int)buttonScaledWidth, buttonHeight);
            RelativeLayout.LayoutParams optionsParams = new RelativeLayout.LayoutParams((int)buttonScaledWidth, buttonHeight);
            // The help and user icons are square, 40 design units per side, and are sized from the
            // horizontal scale only.
            RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams((int)(40 * horizontalScale), (int)(40 * horizontalScale));
            RelativeLayout.LayoutParams userParams = new RelativeLayout.LayoutParams((int)(40 * horizontalScale), (int)(40 * horizontalScale));
            // Loading
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams((int)buttonScaledWidth, buttonHeight);
            
            // The loading image takes the new-game slot, one pixel below continue.
            loadingParams.topMargin = startTop + buttonHeight + 1;
            loadingParams.leftMargin = startLeft;
            loadingImage.setLayoutParams(loadingParams);
            
            continueParams.topMargin = startTop;
            newgameParams.topMargin = startTop + buttonHeight + 1;
            optionsParams.topMargin = startTop + (buttonHeight + 1) * 2;
            exitParams.topMargin = startTop + (buttonHeight + 1) * 3;
            continueParams.leftMargin = startLeft;
            newgameParams.leftMargin = startLeft;
            optionsParams.leftMargin = startLeft;
            exitParams.leftMargin = startLeft;
            // Help is placed 50 design units in from the right edge. In landscape the user icon
            // sits below it; in portrait it sits to its left at the same height.
            helpParams.leftMargin = width - (int)(50 * horizontalScale);
            helpParams.topMargin = (int)(18 * horizontalScale);
            if (width > height)
            {
                userParams.leftMargin = helpParams.leftMargin;
                userParams.topMargin = (int)(76 * horizontalScale);
            }
            else
            {
                userParams.leftMargin = width - (int)(100 * horizontalScale);
                userParams.topMargin = helpParams.topMargin;
            }
            
            // A relayout only swaps params, because adding views that already have a parent to rl
            // again would throw.
            if (rotate == true)
            {
                continueButton.setLayoutParams(continueParams);
                newGameButton.setLayoutParams(newgameParams);
                optionsButton.setLayoutParams(optionsParams);
                exitButton.setLayoutParams(exitParams);
                helpButton.setLayoutParams(helpParams);
                userButton.setLayoutParams(userParams);
            }
            else
            {
                rl.addView(continueButton, continueParams);
                rl.addView(newGameButton, newgameParams);
                rl.addView(optionsButton, optionsParams);
                rl.addView(exitButton, exitParams);
                rl.addView(helpButton, helpParams);
                rl.addView(userButton, userParams);
            }
        }
        catch (Exception ex)
        {
        }
        // Any layout pass drops the keyboard selection. Callers that want a highlight must set
        // selectedButton afterwards.
        selectedButton = -1;
    }
    
    /**
     * Records path as the current game with EmulatorSettings.setGamePath, then starts the emulator
     * with GAMEPATH and LOADSLOT extras under request code 6. Does nothing with a null path or
     * before ready. Callers pass -1 as the slot when no state should be loaded.
     */
    private final void startGame(String path, int slot)
    {
        if (path == null || ready == false)
        {
            return;
        }
        
        EmulatorSettings.setGamePath(path, getApplicationContext());
        
        // Load last game
        Intent i = new Intent(this, DraSticEmuActivity.class);
        i.putExtra("GAMEPATH", path);
        i.putExtra("LOADSLOT", slot);
        DraSticActivity.this.startActivityForResult(i, 6);
    }
    
    /**
     * Recursively copies an asset folder into to, creating target folders as needed. Files are
     * written only when they are absent or when overwrite is set. The first exception ends the
     * whole copy with no report.
     */
    private void copyAssetDir(String from, String to, boolean overwrite)
    {
        try
        {
            File f = new File(to);
            f.mkdirs();
            
            File f2;
            String files[] = getAssets().list(from);
            for (String fileName : files)
            {
                f2 = new File(f.getAbsolutePath() + "/" + fileName);
                // An entry is treated as a folder when the target already is a folder, or when the
                // target is missing and the name contains no dot. Any other entry is copied as a
                // file.
                if (f2.isDirectory() || f2.exists() == false && fileName.contains(".") == false)
                {
                    copyAssetDir(from + "/" + fileName, to + "/" + fileName, overwrite);
                }
                else if (f2.exists() == false || overwrite == true)
                {
                    UiUtils.copyStream(getAssets().open(from + "/" + fileName), new FileOutputStream(f2));
                }
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Posts an ErrorDialogRunnable to the UI thread, so it can be called from any thread. With
     * finish true, the dialog's OK button closes this activity.
     */
    private void showErrorDialog(String message, boolean finish)
    {
        runOnUiThread(new ErrorDialogRunnable(DraSticActivity.this, this, message, finish));
    }
    
    /**
     * Queues storage (code 0) when either storage permission is missing. It then queues the
     * microphone (code 1) only when the mic setting is on and not yet granted, and starts draining
     * the queue. With nothing queued this leads straight to initAfterPermissions.
     */
    private void queuePermissions()
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            PermissionRequest r = new PermissionRequest();
            r.permissions = new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
            r.rationale = this.getString(R.string.str_perm_stor_rationale);
            r.requestCode = 0;
            permissionQueue.add(r);
        }
        if (EmulatorSettings.micEnabled)
        {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                PermissionRequest r = new PermissionRequest();
                r.permissions = new String[] { android.Manifest.permission.RECORD_AUDIO };
                r.rationale = this.getString(R.string.str_perm_mic_rationale);
                r.requestCode = 1;
                permissionQueue.add(r);
            }
        }
        
        requestNextPermission();
    }
    
    /**
     * Starts the game given by the intent. If a valid save slot exists it either asks whether to
     * load it (Yes loads the slot, No starts with -1) or, when shortcutAutoResume is set, loads it
     * directly. Without a save it starts fresh. A null path returns at once.
     */
    private void offerResume(final String path)
    {
        if (path == null) return;
        
        try
        {
            final int loadSlot = findLatestSaveSlot(path);
            if (loadSlot >= 0)
            {
                if (EmulatorSettings.shortcutAutoResume == false)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DraSticActivity.this);
                    builder.setMessage(getResources().getString(R.string.str_menu_loadorresume)).setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            startGame(path, loadSlot);
                            dialog.cancel();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            startGame(path, -1);
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                else
                {
                    startGame(path, loadSlot);
                    return;
                }
            }
            startGame(path, -1);
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Second half of startup, run once the permission queue is empty. It makes a one-time shortcut
     * offer, shows the device warning, runs native init with the package version code and checks
     * the support files. Then it sets ready and shows either the resume flow or the menu buttons.
     * Last, it warns when developer options has "always finish activities" turned on.
     */
    private void initAfterPermissions()
    {
        final Intent launchIntent = getIntent();
        
        // The offer is made at most once, because shortcutInfoShown is set and saved whether or
        // not the launcher can pin shortcuts.
        if (tvMode == false && EmulatorSettings.shortcutInfoShown == false)
        {
            boolean shortcutsSupported = true;
            // Below API 26 pinning support is assumed, and the legacy install broadcast is used
            // instead.
            if (Build.VERSION.SDK_INT >= 26)
            {
                ShortcutManager sm = getSystemService(ShortcutManager.class);
                shortcutsSupported = sm.isRequestPinShortcutSupported();
            }
            if (shortcutsSupported)
            {
                final Activity activity = this;
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(DraSticActivity.this.getResources().getString(R.string.str_menu_shortcut)).setCancelable(false).setPositiveButton(DraSticActivity.this.getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The shortcut copies the launch intent, so any extras present at
                                // launch carry over into it.
                                Intent shortcutIntent = new Intent(launchIntent);
                                shortcutIntent.setAction("NULL");
                                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= 26)
                                {
                                    ShortcutManager sm = getSystemService(ShortcutManager.class);
                                    ShortcutInfo info = new ShortcutInfo.Builder(activity, "com.aldetro.drastic-main-shortcut").setIntent(shortcutIntent).setIcon(Icon.createWithResource(activity, R.drawable.ic_launcher)).setShortLabel(getString(R.string.app_name)).build();
                                    sm.requestPinShortcut(info, null);
                                }
                                else
                                {
                                    Intent addIntent = new Intent();
                                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                    
                                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, DraSticActivity.this.getResources().getString(R.string.app_name));
                                    int dimension = (int)DraSticActivity.this.getResources().getDimension(android.R.dimen.app_icon_size);
                                    // The legacy broadcast needs a bitmap icon, scaled here to the
                                    // launcher's icon size.
                                    BitmapDrawable bmDrawable = (BitmapDrawable)DraSticActivity.this.getResources().getDrawable(R.drawable.ic_launcher);
                                    Bitmap bmIcon = bmDrawable.getBitmap();
                                    bmIcon = Bitmap.createScaledBitmap(bmIcon, dimension, dimension, false);
                                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmIcon);
                                    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    DraSticActivity.this.sendBroadcast(addIntent);
                                }
                            }
                        }).setNegativeButton(DraSticActivity.this.getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            EmulatorSettings.shortcutInfoShown = true;
            EmulatorSettings.saveSettings(getApplicationContext());
        }
        
        DeviceInfo.showDeviceWarning(this);
        
        int versionCode = 0;
        try
        {
            PackageManager manager = this.getPackageManager();
            if (manager != null)
            {
                PackageInfo pInfo = manager.getPackageInfo(this.getPackageName(), 0);
                if (pInfo != null)
                {
                    // versionCode stays 0 if the package lookup fails.
                    versionCode = pInfo.versionCode;
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        DraSticJNI.onInit(this, versionCode, Build.VERSION.SDK_INT, DraSticJNI.initFlags);
        
        checkInstallFiles();
        // ready is set even when checkInstallFiles stopped at an error dialog; that dialog
        // finishes the activity once it is dismissed.
        ready = true;
        
        // A game path from the intent skips the menu: the buttons stay hidden over the black
        // background and offerResume starts the game.
        if (pendingGamePath != null)
        {
            offerResume(pendingGamePath);
        }
        else
        {
            loadingImage.setVisibility(View.INVISIBLE);
            continueButton.setVisibility(View.VISIBLE);
            newGameButton.setVisibility(View.VISIBLE);
            optionsButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
            // The help and user icons are never shown in TV mode.
            if (tvMode == false)
            {
                helpButton.setVisibility(View.VISIBLE);
                userButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (Build.VERSION.SDK_INT >= 17)
        {
            try
            {
                int alwaysFinish = android.provider.Settings.Global.getInt(this.getContentResolver(), android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES);
                int developerEnabled = android.provider.Settings.Global.getInt(this.getContentResolver(), android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
                // The warning needs both settings at 1. A missing setting throws
                // SettingNotFoundException, which skips the warning.
                if (developerEnabled == 1 && alwaysFinish == 1)
                {
                    final Activity activity = this.getActivity();
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getResources().getString(R.string.str_warn_activities)).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            catch (android.provider.Settings.SettingNotFoundException e)
            {
            }
        }
    }
    
    /**
     * Takes the GAMEPATH extra, or else the path of the intent's data URI, and returns it only if
     * that file exists. When neither is present, new File(null) throws and the catch returns null.
     */
    private String getGamePathFromIntent()
    {
        try
        {
            // Check if GAMEPATH was passed as intent
            String path = null;
            if (this.getIntent().getExtras() != null)
            {
                path = this.getIntent().getExtras().getString("GAMEPATH");
            }
            
            if (path == null && this.getIntent().getData() != null)
            {
                path = this.getIntent().getData().getPath();
                UiUtils.logDebug("Data: " + path);
            }
            
            File f = new File(path);
            if (f.exists() == false)
            {
                return null;
            }
            return path;
        }
        catch (Exception ex)
        {
        }
        return null;
    }
    
    private final DraSticActivity getActivity()
    {
        return this;
    }
    
    /**
     * Settles EmulatorSettings.systemPath and makes sure the emulator's files are present. A first
     * run uses the app folder on external storage and installs everything. On later runs, if the
     * folder has vanished it searches each /mnt entry for a copy holding gdb.dat, then reinstalls
     * the game database unless the first 8 bytes of gdb.dat match the bundled asset. Afterwards it
     * tops up cheats, LC_default, BIOS files, shaders and virtual controller files, loads users
     * and may offer migration. Fatal failures show a finishing error dialog and return.
     */
    private void checkInstallFiles()
    {
        boolean installGameDb = false;
        
        if (EmulatorSettings.systemPath == null)
        {
            boolean mnt = false;
            // Setting this means a first run never reaches the migration offer further down.
            EmulatorSettings.moveSystemDirInfoShown = true;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                EmulatorSettings.systemPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/nds.swbjldjcz/DraStic";
                try
                {
                    File sysDataFolder = new File(EmulatorSettings.systemPath);
                    if (sysDataFolder.exists() == false)
                    {
                        sysDataFolder.mkdirs();
                    }
                    mnt = true;
                    installGameDb = true;
                }
                catch (Exception ex)
                {
                }
            }
            if (mnt == false)
            {
                String msg = getResources().getString(R.string.str_err_nomount);
                // No mounted external storage on first run is fatal.
                showErrorDialog(msg, true);
                return;
            }
        }
        else
        {
            File sysDataFolder = new File(EmulatorSettings.systemPath);
            if (sysDataFolder.exists() == false)
            {
                try
                {
                    // Cleared first, so a failed search leaves it null and reaches the error
                    // below. So does a /mnt listing that returns null, since the loop then throws.
                    EmulatorSettings.systemPath = null;
                    File mntPoint = new File("/mnt");
                    File[] contents = mntPoint.listFiles();
                    for (File f : contents)
                    {
                        File testFolder = new File(f.getAbsolutePath() + "/Android/data/nds.swbjldjcz/DraStic/gdb.dat");
                        if (testFolder.exists())
                        {
                            EmulatorSettings.systemPath = testFolder.getParentFile().getAbsolutePath();
                            
                            runOnUiThread(new Runnable()
                            {
                                @SuppressLint("InlinedApi")
                                public void run()
                                {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_menu_rootmoved)
                                            + EmulatorSettings.systemPath, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    EmulatorSettings.systemPath = null;
                }
                if (EmulatorSettings.systemPath == null)
                {
                    // Settings are saved with the path cleared before the finishing error dialog.
                    EmulatorSettings.saveSettings(getApplicationContext());
                    String msg = getResources().getString(R.string.str_err_rootpath);
                    showErrorDialog(msg, true);
                    return;
                }
            }
            
            boolean resetFile = false;
            File testFolder = new File(EmulatorSettings.systemPath + "/gdb.dat");
            if (testFolder.exists())
            {
                try
                {
                    InputStream assetStream = getAssets().open("gdb.dat");
                    
                    FileInputStream fis = new FileInputStream(testFolder);
                    long assetFileAsNumber = 0;
                    long externalAsNumber = 0;
                    int counter = 0;
                    // Reads up to 8 bytes from both files, stopping at the first end of stream or
                    // the first mismatch. Only matching bytes are packed, little-endian, into the
                    // two numbers, so the outcome depends on counter reaching 64. Example: a
                    // 5-byte file ends the loop with counter at 40 and forces a reinstall.
                    for (int i = 0; i < 8; i++)
                    {
                        int assetChar = assetStream.read();
                        int externalChar = fis.read();
                        if (assetChar == -1 || externalChar == -1)
                        {
                            break;
                        }
                        if (externalChar != assetChar)
                        {
                            break;
                        }
                        assetFileAsNumber |= (long)((assetChar & 0xFF)) << counter;
                        externalAsNumber |= (long)((externalChar & 0xFF)) << counter;
                        counter += 8;
                    }
                    assetStream.close();
                    fis.close();
                    
                    resetFile = externalAsNumber != assetFileAsNumber || counter != 64;
                }
                catch (Exception ex)
                {
                    // Any read failure also leads to a reinstall.
                    resetFile = true;
                }
            }
            else
            {
                resetFile = true;
            }
            
            installGameDb = resetFile;
        }
        
        if (installGameDb == true)
        {
            // A failed database install is fatal, while a failed cheat install further down is
            // only logged.
            boolean success = installGameDatabase();
            if (success == false)
            {
                String msg = getResources().getString(R.string.str_err_install).replace("$path$", EmulatorSettings.systemPath);
                showErrorDialog(msg, true);
                return;
            }
            else
            {
                UiUtils.logDebug("Tried installing new game_database.xml; successful: " + success);
            }
        }
        boolean usrCheatFileExists = new File(EmulatorSettings.systemPath + "/usrcheat.dat").exists();
        if (usrCheatFileExists == false)
        {
            if (installUsrCheat())
            {
                UiUtils.logDebug("usrcheat.dat successfully installed");
            }
            else
            {
                UiUtils.logDebug("error installing usrcheat.dat");
            }
        }
        
        File lcFile = new File(EmulatorSettings.systemPath + "/config/LC_default.dat");
        // Reinstalled when the stored config version is below 2 or the file is missing.
        if (EmulatorSettings.defaultConfigVersion < 2 || lcFile.exists() == false)
        {
            // Need to update
            installLcDefault();
        }
        
        File arm7File = new File(EmulatorSettings.systemPath + "/system/drastic_bios_arm7.bin");
        File arm9File = new File(EmulatorSettings.systemPath + "/system/drastic_bios_arm9.bin");
        // The BIOS files are rewritten when the recorded version is below 3 or either binary is
        // missing. Failure shows the finishing dialog, but unlike the database case the remaining
        // steps still run.
        if (EmulatorSettings.biosVersion < 3 || arm7File.exists() == false || arm9File.exists() == false)
        {
            // Need to update
            if (installBios() == false)
            {
                String msg = getResources().getString(R.string.str_err_install).replace("$path$", EmulatorSettings.systemPath);
                showErrorDialog(msg, true);
                UiUtils.logDebug("error installing free bios");
            }
        }
        
        // Make sure shader data is up to date
        installShaders();
        
        installVirtualController();
        
        try
        {
            // Deletes the Simple folder's direct children and then the folder itself. Errors are
            // ignored.
            File f = new File(EmulatorSettings.systemPath + "/virtual_controller/Simple");
            if (f.exists() && f.isDirectory())
            {
                File[] files = f.listFiles();
                for (File ff : files)
                    ff.delete();
                f.delete();
            }
        }
        catch (Exception ex)
        {
        }
        
        
        // Make sure the backgrounds folder exists
        if (EmulatorSettings.systemPath != null)
        {
            File bgsFolder = new File(EmulatorSettings.systemPath + "/backgrounds");
            if (bgsFolder.exists() == false)
            {
                bgsFolder.mkdirs();
            }
        }
        
        // Get usernames
        userNames = null;
        // userNames was reset just before this call, so it stays null when loadUserList has to
        // create the users folder.
        loadUserList();
        loadUserDirectory();
        
        // Offer migration if necessary
        if (EmulatorSettings.moveSystemDirInfoShown == false)
        {
            // Check if a move would be necessary
            File f = this.getApplicationContext().getFilesDir();
            // Falls back to the internal files folder when no external one is available. The offer
            // appears only when the system path is exactly that app-specific folder.
            File f_ext = this.getApplicationContext().getExternalFilesDir(null);
            
            if (f_ext == null)
            {
                f_ext = f;
            }
            
            if (f_ext != null &&
                    f_ext.getAbsolutePath().equals(EmulatorSettings.systemPath))
            {
                offerMoveSystemFolder();
            }
            // Set in memory only; this method does not save it.
            EmulatorSettings.moveSystemDirInfoShown = true;
        }
    }
    
    /**
     * Resolves EmulatorSettings.userBasePath for the current user and passes it to the native
     * side. The default profile, or a user without a folder, gets systemPath. A user folder is
     * used as the base unless its path.cfg names an existing folder. Nothing happens while
     * systemPath is null. The user label is updated on the UI thread and hidden for the default
     * profile.
     */
    private void loadUserDirectory()
    {
        final String userName = EmulatorSettings.currentUser;
        String userPath = EmulatorSettings.systemPath;
        if (EmulatorSettings.systemPath != null)
        {
            if (EmulatorSettings.currentUser != null)
            {
                File dir = new File(EmulatorSettings.systemPath + "/users/" + EmulatorSettings.currentUser);
                if (dir.exists())
                {
                    File f = new File(dir, "path.cfg");
                    if (f.exists())
                    {
                        // Custom path for this user; a readable path.cfg naming a missing folder keeps the system path
                        try
                        {
                            BufferedReader br = new BufferedReader(new FileReader(f));
                            String content = br.readLine();
                            br.close();
                            File testDir = new File(content);
                            if (testDir.exists())
                            {
                                userPath = testDir.getAbsolutePath();
                            }
                        }
                        catch (Exception ex)
                        {
                            // An unreadable path.cfg falls back to the user folder. So does an
                            // empty one, because the null first line makes new File throw.
                            userPath = dir.getAbsolutePath();
                        }
                    }
                    else
                    {
                        userPath = dir.getAbsolutePath();
                    }
                }
            }
            EmulatorSettings.userBasePath = userPath;
            if (EmulatorSettings.userBasePath != null)
            {
                DraSticJNI.setUserDirectory(EmulatorSettings.userBasePath);
            }
            // The TV layout is not given a user label here.
            if (tvMode == false)
            {
                DraSticActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (userName == null)
                        {
                            ((TextView)findViewById(R.id.tw_user)).setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            ((TextView)findViewById(R.id.tw_user)).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.tw_user)).setText(getResources().getString(R.string.str_user_info)
                                    + " " + userName);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Fills userNames with the names of the subfolders of systemPath/users. If that folder does
     * not exist it is created, and userNames is left as it was, which after checkInstallFiles is
     * null. An exception partway through the scan keeps the names gathered so far.
     */
    private void loadUserList()
    {
        if (EmulatorSettings.systemPath == null)
        {
            return;
        }
        else
        {
            File usersDir = new File(EmulatorSettings.systemPath + "/users");
            if (usersDir.exists() == false)
            {
                usersDir.mkdirs();
            }
            else
            {
                userNames = new ArrayList<>();
                try
                {
                    File[] files = usersDir.listFiles();
                    for (File check : files)
                    {
                        if (check.isDirectory())
                        {
                            userNames.add(check.getName());
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
    
    /**
     * Overwrites config/LC_default.dat with the bundled copy each time it is called, creating
     * config first. IO errors are ignored.
     */
    private void installLcDefault()
    {
        if (EmulatorSettings.systemPath != null)
        {
            try
            {
                File outPath = new File(EmulatorSettings.systemPath + "/config");
                if (outPath.exists() == false)
                {
                    outPath.mkdirs();
                }
                InputStream is = getAssets().open("LC_default.dat");
                UiUtils.copyStream(is, new FileOutputStream(EmulatorSettings.systemPath + "/config/LC_default.dat"));
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /**
     * Copies the two BIOS binaries into system/ and the zip into the system root. The copies are
     * joined with the non-short-circuit &, so every copy runs even after one returns false. An
     * IOException, such as a missing asset, returns false at once.
     */
    private boolean installBios()
    {
        boolean success = false;
        if (EmulatorSettings.systemPath != null)
        {
            try
            {
                File outPath = new File(EmulatorSettings.systemPath + "/system");
                
                if (outPath.exists() == false)
                {
                    outPath.mkdirs();
                }
                success = (UiUtils.copyStream(getAssets().open("drastic_bios_arm7.bin"),
                        new FileOutputStream(EmulatorSettings.systemPath + "/system/drastic_bios_arm7.bin"))
                        & UiUtils.copyStream(getAssets().open("drastic_bios_arm9.bin"),
                                new FileOutputStream(EmulatorSettings.systemPath + "/system/drastic_bios_arm9.bin")))
                        & UiUtils.copyStream(getAssets().open("drastic_bios.zip"),
                                new FileOutputStream(EmulatorSettings.systemPath + "/drastic_bios.zip"));
            }
            catch (IOException e)
            {
                return false;
            }
        }
        return success;
    }
    
    /**
     * Writes game_database.xml and gdb.dat into the system folder. Both copies run because of &,
     * and success needs both to succeed. A null systemPath returns false.
     */
    private boolean installGameDatabase()
    {
        boolean success = false;
        if (EmulatorSettings.systemPath != null)
        {
            try
            {
                success = UiUtils.copyStream(getAssets().open("game_database.xml"),
                        new FileOutputStream(EmulatorSettings.systemPath + "/game_database.xml"))
                        & UiUtils.copyStream(getAssets().open("gdb.dat"),
                                new FileOutputStream(EmulatorSettings.systemPath + "/gdb.dat"));
            }
            catch (IOException e)
            {
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Copies the bundled shaders. Existing files are overwritten only when shaderVersion is below
     * 2; otherwise only missing files are added.
     */
    private void installShaders()
    {
        if (EmulatorSettings.systemPath != null)
        {
            boolean overwrite = false;
            if (EmulatorSettings.shaderVersion < 2)
            {
                overwrite = true;
            }
            copyAssetDir("shaders", EmulatorSettings.systemPath + "/shaders", overwrite);
        }
    }
    
    /**
     * Copies any missing bundled virtual_controller entries, then moves each subfolder aside: its
     * files get a .bak suffix and the folder gets a _backup suffix. Folders already ending in
     * _backup are skipped, so a later run does not rename them twice. Any error stops the work
     * without a report.
     */
    private void installVirtualController()
    {
        if (EmulatorSettings.systemPath != null)
        {
            try
            {
                File outDir = new File(EmulatorSettings.systemPath + "/virtual_controller");
                outDir.mkdirs();
                
                String files[] = getAssets().list("virtual_controller");
                for (String s : files)
                {
                    File check = new File(outDir.getAbsolutePath() + "/" + s);
                    if (check.exists() == false)
                    {
                        UiUtils.copyStream(getAssets().open("virtual_controller/" + s), new FileOutputStream(check));
                    }
                }
                File[] dirFiles = outDir.listFiles();
                for (File f : dirFiles)
                {
                    if (f.isDirectory() && f.getName().endsWith("_backup") == false)
                    {
                        File[] controllerConfigFiles = f.listFiles();
                        for (File ff : controllerConfigFiles)
                        {
                            ff.renameTo(new File(ff.getAbsolutePath() + ".bak"));
                        }
                        f.renameTo(new File(f.getAbsolutePath() + "_backup"));
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    /**
     * Copies the bundled usrcheat.dat. checkInstallFiles calls it only when the file is missing,
     * so an existing file is not replaced.
     */
    private boolean installUsrCheat()
    {
        boolean success = false;
        if (EmulatorSettings.systemPath != null)
        {
            try
            {
                success = UiUtils.copyStream(getAssets().open("usrcheat.dat"),
                        new FileOutputStream(EmulatorSettings.systemPath + "/usrcheat.dat"));
            }
            catch (IOException ex)
            {
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Pops the head of permissionQueue; an empty queue ends the chain by calling
     * initAfterPermissions. If any permission in the request wants a rationale, the explanation
     * dialog comes first and its OK button makes the request. Otherwise the system prompt appears
     * at once. Either way the answer comes back through onRequestPermissionsResult, which calls
     * this method again.
     */
    private void requestNextPermission()
    {
        if (permissionQueue.size() == 0)
        {
            initAfterPermissions();
            return;
        }
        else
        {
            PermissionRequest r = permissionQueue.get(0);
            permissionQueue.remove(0);
            boolean rationale = false;
            
            for (String s : r.permissions)
            {
                if (shouldShowRequestPermissionRationale(s))
                {
                    rationale = true;
                    break;
                }
            }
            
            if (rationale)
            {
                runOnUiThread(new PermissionRationaleRunnable(this, this, r));
            }
            else
            {
                requestPermissions(r.permissions, r.requestCode);
            }
        }
    }
    
    /**
     * Asks on the UI thread whether to migrate. Yes starts SystemMigrationActivity under code 22,
     * and that result finishes this activity.
     */
    private void offerMoveSystemFolder()
    {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getResources().getString(R.string.str_menu_movesysfolder)).setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent moveIntent = new Intent(activity, SystemMigrationActivity.class);
                        startActivityForResult(moveIntent, 22);
                        dialog.cancel();
                    }
                }).setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    
    /**
     * Every key goes through the iCade mapper first. A null result means the mapper consumed the
     * key, so the event is reported as handled without reaching views or onKey.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        KeyEvent filteredEvent = keyFilter.remapKeyEvent(event);
        if (filteredEvent != null)
        {
            return super.dispatchKeyEvent(filteredEvent);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Routes results by request code. 19 (icon cache) opens the ROM selector as 2. 2 with result
     * 4101 starts the chosen game. 17 (ROM scan) saves settings and opens the icon cache. 20
     * reloads users, 5 saves settings, 6 handles the emulator's exit, and 8 starts lastGamePath at
     * pendingLoadSlot. Code 22 finishes before anything else runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 22)
        {
            this.finish();
            return;
        }
        // Restores the pressed highlight on the keyboard-selected button when a child activity
        // returns.
        if (selectedButton >= 0 && selectedButton < menuButtons.length)
        {
            for (int i = 0; i < menuButtons.length; i++)
            {
                menuButtons[i].setPressed(i == selectedButton);
            }
        }
        switch (requestCode)
        {
            case 19:
            {
                // Ignores the result code, so leaving the icon cache in any way still opens the
                // selector.
                Intent romScanIntent = new Intent(DraSticActivity.this, RomSelector.class);
                romScanIntent.putExtra("BASEPATH", EmulatorSettings.basePath);
                DraSticActivity.this.startActivityForResult(romScanIntent, 2);
            }
                break;
            case 2:
                if (resultCode == 4101 && data != null) // Play game
                {
                    String path = data.getExtras().getString("GAMEPATH");
                    // GAMEPATH and LOADSLOT come from the selector's result; a missing LOADSLOT
                    // reads as 0.
                    int loadSlot = data.getExtras().getInt("LOADSLOT");
                    startGame(path, loadSlot);
                }
                break;
            case 17:
                // Select ROM directory
                if (EmulatorSettings.basePath != null)
                {
                    // Settings are saved only when the scan produced a base path, but the icon
                    // cache opens either way.
                    EmulatorSettings.saveSettings(getApplicationContext());
                }
                Intent romScanIntent = new Intent(DraSticActivity.this, IconCacheActivity.class);
                romScanIntent.putExtra("BASEPATH", EmulatorSettings.basePath);
                DraSticActivity.this.startActivityForResult(romScanIntent, 19);
                break;
            case 20:
                // Reload list of users
                loadUserList();
                break;
            case 5:
                EmulatorSettings.saveSettings(getApplicationContext());
                break;
            case 6:
                // 0x1009 ends the app the same way the exit button does. 0x1011 shows an
                // explanation once, whose form depends on autosaveMode. Any other code just
                // returns to the menu.
                if (resultCode == 0x1009)
                {
                    cancelNotification();
                    finish();
                    break;
                }
                else if (resultCode == 0x1011)
                {
                    // Reload
                    if (EmulatorSettings.restartInfoShown == false)
                    {
                        EmulatorSettings.restartInfoShown = true;
                        EmulatorSettings.saveSettings(getApplicationContext());
                        Runnable r = null;
                        // With autosaveMode 1 only a notice appears. Otherwise the dialog offers
                        // to switch autosaveMode to 1 and saves that choice on Yes.
                        if (EmulatorSettings.autosaveMode == 1)
                        {
                            final Activity activity = this;
                            r = new Runnable() {
                                public void run()
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(getResources().getString(R.string.str_err_reload)).setCancelable(false).setNeutralButton(getResources().getString(R.string.str_menu_close), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            };
                        }
                        else
                        {
                            final Activity activity = this;
                            r = new Runnable() {
                                public void run()
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(getResources().getString(R.string.str_err_reload_auto)).setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            EmulatorSettings.autosaveMode = 1;
                                            EmulatorSettings.saveSettings(getApplicationContext());
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            };
                        }
                        runOnUiThread(r);
                        break;
                    }
                }
                break;
            case 8:
                // Uses the current lastGamePath with whatever pendingLoadSlot holds.
                String path = EmulatorSettings.lastGamePath;
                int loadSlot = this.pendingLoadSlot;
                startGame(path, loadSlot);
                break;
        }
    }
    
    /**
     * Unpacks bundled data, creates the notification channel and loads settings, switching to a
     * shortcut's user when needed. It then reads the intent game path and builds the layout with
     * every button hidden, stopping with a dialog if the native library failed to load. Otherwise
     * it sets the first selection, attaches the gamepad and the iCade mapper, and starts the
     * permission chain (API 23+) or init directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        UnzipAssets.releaseData(this, "data.zip");
        
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The channel id matches the one onPause passes to its notification builder.
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Create channel
            String id = "drastic_channel";
            CharSequence name = getString(R.string.str_drastic_channel_name);
            String description = getString(R.string.str_drastic_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        
        tvMode = UiUtils.isTelevision(this);
        ready = false;
        UiUtils.ScreenSize size = UiUtils.getScreenSize(this);
        EmulatorSettings.loadSettings(getApplicationContext());
        // A shortcut made by a user starts as that user, while the user's folder exists.
        String shortcutUser = getIntent().getStringExtra("USERNAME");
        if (shortcutUser != null && !shortcutUser.equals(EmulatorSettings.currentUser)
                && new File(EmulatorSettings.systemPath + "/users/" + shortcutUser).isDirectory())
        {
            EmulatorSettings.setCurrentUser(getApplicationContext(), shortcutUser);
            EmulatorSettings.loadSettings(getApplicationContext());
        }
        
        pendingGamePath = getGamePathFromIntent();
        // Computed after any user switch, so it reflects the active profile's last game.
        saveSlot = findLatestSaveSlot(EmulatorSettings.lastGamePath);
        
        if (tvMode)
        {
            // Use TV theme
            setTheme(R.style.AppTvTheme);
        }
        
        rootLayout = createLayout(size.width, size.height);
        if (rootLayout != null)
        {
            setContentView(rootLayout);
            
            // In TV mode the newest save supplies a greyscale 256x192 image of the top screen;
            // snapshot holds one ARGB pixel per int.
            if (saveSlot >= 0 && tvMode)
            {
                // Get preview image
                int[] snapshot = new int[256 * 192];
                DraSticJNI.getSnapshots16TopGreyscale(StateMenu.getSavePath(EmulatorSettings.lastGamePath, saveSlot), snapshot);
                
                Bitmap bm = Bitmap.createBitmap(snapshot, 256, 192, Bitmap.Config.ARGB_8888);
                ((ImageView)findViewById(R.id.main_screen)).setImageBitmap(bm);
            }
            ((TextView)findViewById(R.id.tw_version)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
            ((TextView)findViewById(R.id.tw_user)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
            
            // The version string is the first native call made here; an UnsatisfiedLinkError marks
            // the library as unusable.
            boolean loadFailed = false;
            
            try
            {
                ((TextView)findViewById(R.id.tw_version)).setText(DraSticJNI.getVersionString(0));
            }
            catch (UnsatisfiedLinkError ex)
            {
                loadFailed = true;
            }
            
            rootLayout.setKeepScreenOn(true);
            rootLayout.setFocusableInTouchMode(true);
            rootLayout.setOnKeyListener(this);
            
            // Everything stays hidden until initAfterPermissions reveals it.
            loadingImage.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.INVISIBLE);
            newGameButton.setVisibility(View.INVISIBLE);
            optionsButton.setVisibility(View.INVISIBLE);
            exitButton.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
            userButton.setVisibility(View.INVISIBLE);
            if (pendingGamePath != null)
            {
                // A direct game launch shows a black screen instead of the menu.
                rootLayout.setBackgroundColor(0xFF000000);
            }
            
            // On failure only the dialog is set up. ready stays false and the permission and init
            // steps never run, so OK simply finishes the activity.
            if (DraSticJNI.libraryLoadFailed == true || loadFailed == true)
            {
                final Activity activity = this;
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getResources().getString(R.string.str_err_jniload)).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                return;
            }
            
            // Devices flagged for fallback, and TVs, start with a highlighted button: continue if
            // it is enabled, otherwise new game.
            if (EmulatorSettings.deviceRequiresFallback == true || tvMode == true)
            {
                selectedButton = continueButton.isEnabled() ? 0 : 1;
                moveSelection(0);
            }
            
            uiHandler = new Handler();
            
            // Gamepad support
            controller = Controller.getInstance(getApplicationContext());
            if (controller != null)
            {
                // The listener is attached only when reconnect reports success.
                if (ControllerHelper.reconnect(controller, getApplicationContext()))
                {
                    controller.setListener(this, uiHandler);
                }
            }
            stickHeld = false;
            
            // iCade support
            keyFilter = ICadeMapper.getInstance();
            
            // From API 23 the storage and mic permissions are requested at run time before init.
            // Older versions go straight to init.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                queuePermissions();
            }
            else
            {
                initAfterPermissions();
            }
        }
        else
        {
            finish();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false suppresses the options menu.
        return false;
    }
    
    /**
     * Releases the gamepad and saves settings. When the activity is finishing, System.exit then
     * ends the whole process, native state included.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (controller != null)
        {
            controller.exit();
            controller = null;
        }
        EmulatorSettings.saveSettings(this.getApplicationContext());
        System.runFinalization();
        if (this.isFinishing())
        {
            System.exit(0);
        }
    }
    
    /**
     * Keyboard navigation on the root layout. Down and up (the DPAD, or mapped keys at indices 14
     * and 12 of the active key map) move the selection. Enter, button A or mapped index 2 clicks
     * it, and back, button B or index 3 finishes. The first down press highlights continue, or new
     * game if continue is disabled.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        int action = event.getAction();
        int code = event.getKeyCode();
        try
        {
            Thread.sleep(1);
        }
        catch (InterruptedException ex)
        {
        }
        
        if (action == KeyEvent.ACTION_DOWN)
        {
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == EmulatorSettings.activeKeyMap[14])
            {
                if (selectedButton == -1)
                {
                    selectedButton = continueButton.isEnabled() ? 0 : 1; // Skip "Continue" button when not possible
                    moveSelection(0);
                }
                else
                {
                    moveSelection(1);
                }
                return true;
            }
            
            // Up with nothing selected starts at 0 or 1 and then steps back. Either way it lands
            // on exit: from 0 it wraps to 3, and from 1 it skips the disabled continue to 3.
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == EmulatorSettings.activeKeyMap[12])
            {
                if (selectedButton == -1)
                {
                    selectedButton = continueButton.isEnabled() ? 0 : 1; // Skip "Continue" button when not possible
                }
                moveSelection(-1);
                return true;
            }
            
            if (code == KeyEvent.KEYCODE_ENTER || code == EmulatorSettings.activeKeyMap[2] ||
                    code == KeyEvent.KEYCODE_BUTTON_A)
            {
                // Only the four list buttons can be clicked this way.
                if (selectedButton >= 0 && selectedButton <= 3)
                {
                    menuButtons[selectedButton].performClick();
                }
                return true;
            }
            
            if (code == KeyEvent.KEYCODE_BACK || code == EmulatorSettings.activeKeyMap[3] ||
                    code == KeyEvent.KEYCODE_BUTTON_B)
            {
                this.finish();
                // Returns false after finishing, so the key still goes on to default handling.
                return false;
            }
            
            if (tvMode && code == KeyEvent.KEYCODE_BUTTON_X)
            {
                // Launch help
                Intent helpIntent = new Intent(this, Help.class);
                this.startActivity(helpIntent);
            }
        }
        else if (action == KeyEvent.ACTION_UP)
        {
            // Key-ups for the keys handled on key-down are consumed as well.
            if (code == EmulatorSettings.activeKeyMap[14] || code == EmulatorSettings.activeKeyMap[12] ||
                    code == EmulatorSettings.activeKeyMap[3] || code == EmulatorSettings.activeKeyMap[2] ||
                    code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_BUTTON_A ||
                    code == KeyEvent.KEYCODE_BUTTON_X)
            {
                return true; // Handled
            }
        }
        return false;
    }
    
    /**
     * Gamepad buttons follow the same rules as onKey: DPAD moves the selection, A clicks it and B
     * finishes. Only key-down events are acted on.
     */
    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                if (selectedButton == -1)
                {
                    selectedButton = continueButton.isEnabled() ? 0 : 1; // Skip "Continue" button when not possible
                    moveSelection(0);
                }
                else
                {
                    moveSelection(1);
                }
            }
            else if (code == KeyEvent.KEYCODE_DPAD_UP)
            {
                if (selectedButton == -1)
                {
                    selectedButton = continueButton.isEnabled() ? 0 : 1; // Skip "Continue" button when not possible
                }
                moveSelection(-1);
            }
            else if (code == KeyEvent.KEYCODE_BUTTON_A)
            {
                if (selectedButton >= 0 && selectedButton <= 3)
                {
                    UiUtils.logDebug("Pressing button " + selectedButton);
                    menuButtons[selectedButton].performClick();
                }
            }
            else if (code == KeyEvent.KEYCODE_BUTTON_B)
            {
                this.finish();
            }
        }
    }
    
    @Override
    public void onLowMemory()
    {
        // Warns once per process unless the warning is disabled. Close finishes the activity; the
        // other button sets lowMemWarningDisabled in memory.
        if (lowMemoryWarned == false && EmulatorSettings.lowMemWarningDisabled == false)
        {
            lowMemoryWarned = true;
            final Activity activity = this;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getResources().getString(R.string.str_err_lowmem)).setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            DraSticActivity.this.finish();
                        }
                    }).setNegativeButton("Don't show again", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            EmulatorSettings.lowMemWarningDisabled = true;
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }
    
    @Override
    public void onMotionEvent(MotionEvent event)
    {
        // With no controller instance, every event is processed.
        if (controller != null)
        {
            // Only react while the controller is connected
            if (controller.getState(4) != 1)
            {
                return;
            }
        }
        
        // Maps the vertical stick axis to menu steps: past +0.5 moves down and below -0.5 moves
        // up, with the first push from no selection acting like the DPAD. stickHeld allows one
        // step per push until the stick returns to the middle band.
        float amount = event.getAxisValue(MotionEvent.AXIS_Y);
        if (amount > 0.5f)
        {
            if (stickHeld == true)
            {
                return;
            }
            if (selectedButton == -1)
            {
                selectedButton = continueButton.isEnabled() ? 0 : 1; // Skip "Continue" button when not possible
                moveSelection(0);
            }
            else
            {
                moveSelection(1);
            }
            stickHeld = true;
        }
        else if (amount < -0.5f)
        {
            if (stickHeld == true)
            {
                return;
            }
            if (selectedButton == -1)
            {
                selectedButton = continueButton.isEnabled() ? 0 : 1; // Skip "Continue" button when not possible
            }
            moveSelection(-1);
            stickHeld = true;
        }
        else
        {
            stickHeld = false;
        }
    }
    
    /**
     * Posts a notification whenever the activity pauses without finishing; tapping it reopens this
     * activity with a copy of its launch intent. cancelNotification removes it by the same id.
     * Errors while building it are ignored.
     */
    @Override
    public void onPause()
    {
        if (controller != null)
        {
            controller.onPause();
        }
        // Show emulator is active notification while in background
        boolean showNotification = this.isFinishing() == false;
        if (showNotification)
        {
            try
            {
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "drastic_channel");
                mBuilder.setContentTitle(getResources().getString(R.string.app_name));
                mBuilder.setContentText(getResources().getString(R.string.app_notification_text));
                if (Build.VERSION.SDK_INT >= 21)
                {
                    mBuilder.setColor(0xFF00BCD4);
                    mBuilder.setSmallIcon(R.drawable.ic_notif_l);
                }
                else
                {
                    mBuilder.setSmallIcon(R.drawable.ic_notif);
                }
                Intent intent = new Intent(getIntent());
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
                mBuilder.setContentIntent(contentIntent);
                notificationManager.notify(45054, mBuilder.build());
            }
            catch (Exception ex)
            {
            }
        }
        super.onPause();
    }
    
    /**
     * Storage (code 0) needs both grants; otherwise a finishing error stops the chain. A refused
     * microphone (code 1) turns the mic setting off, saves it, and continues the chain from the
     * warning's OK. A granted request moves on to the next queued one, and unknown codes stop
     * without moving on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                }
                else
                {
                    showErrorDialog(getString(R.string.str_perm_stor_error), true);
                    return;
                }
                break;
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                }
                else
                {
                    EmulatorSettings.micEnabled = false;
                    EmulatorSettings.saveSettings(getApplicationContext());
                    
                    final Activity activity = this;
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(getResources().getString(R.string.str_perm_mic_warn)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    requestNextPermission();
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                    return;
                }
                break;
            default:
                return;
        }
        requestNextPermission();
    }
    
    /**
     * Forwards the lifecycle to the gamepad library, paired with the call in onPause.
     */
    @Override
    public void onResume()
    {
        if (controller != null)
        {
            controller.onResume();
        }
        super.onResume();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    /**
     * Gamepad state events need no action on this screen.
     */
    @Override
    public void onStateEvent(StateEvent event)
    {
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
     * Each time the window regains focus, such as after the emulator or a dialog closes, the save
     * slot is recomputed so continue matches the files on disk. On API 19+ the buttons are laid
     * out again when the screen size differs from the root layout's current size, using the root
     * layout's own width and height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            saveSlot = findLatestSaveSlot(EmulatorSettings.lastGamePath);
            continueButton.setEnabled(saveSlot >= 0);
            if (Build.VERSION.SDK_INT >= 19)
            {
                UiUtils.ScreenSize size = UiUtils.getScreenSize(this);
                
                if (size.width != rootLayout.getWidth() ||
                        size.height != rootLayout.getHeight())
                {
                    // Something changed, redraw layout
                    layoutButtons(rootLayout, rootLayout.getWidth(), rootLayout.getHeight(), true);
                }
            }
        }
    }
}
