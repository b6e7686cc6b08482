/*
 * Runs the in-game pause menu as an activity: each button launches a sub-activity under a request
 * code, opens a dialog, or acts directly on the native core through DraSticJNI, then reports back
 * with an integer result code before finishing. onCreate picks the TV or touch layout and the
 * matching button-id grid, attaches click listeners and builds a GamepadNavigator over that same
 * grid. Key events go first through the ICadeMapper singleton in dispatchKeyEvent and only then to
 * the navigator. Sub-activity results arrive in onActivityResult, which uses the request and
 * result codes to decide whether to finish with a result or stay open. Settings are read and
 * written through static EmulatorSettings fields shared with the rest of the program.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.DeviceInfo;
import com.aldetro.drastic.data.DeviceInfo.RomCheckResult;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import nds.swbjldjcz.R;

/**
 * Every exit path (finishMenu, selectLayout, reset, exit and onActivityResult) chooses an integer
 * with setResult before finish. When setResult runs more than once, the last call before finish is
 * the one the caller receives.
 */
public class GameMenu extends Activity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Single row of button ids for the touch layout. The same array is handed to
     * setButtonListeners and to GamepadNavigator, so a new button needs its id added here to get
     * both click handling and navigation.
     */
    private static final int[][] fullButtonIds = {
            { R.id.btn_gm_changegame, R.id.btn_gm_loadstate, R.id.btn_gm_savestate, R.id.btn_gm_managestate,
                    R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom, R.id.btn_gm_reset, R.id.btn_gm_settings,
                    R.id.btn_gm_layout_select, R.id.btn_gm_layout, R.id.btn_gm_help, R.id.btn_gm_exit } };

    /**
     * TV grid with the same ids minus btn_gm_layout_select. On TV that button therefore gets no
     * click listener from setButtonListeners and is not given to the navigator.
     */
    private static final int[][] compactButtonIds = {
            { R.id.btn_gm_changegame, R.id.btn_gm_loadstate, R.id.btn_gm_savestate, R.id.btn_gm_managestate,
                    R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom, R.id.btn_gm_reset, R.id.btn_gm_settings,
                    R.id.btn_gm_layout, R.id.btn_gm_help, R.id.btn_gm_exit } };

    /**
     * Points at one of the two grids above, chosen in onCreate from isTvMode.
     */
    private int[][] activeButtonIds;

    /**
     * Set from UiUtils.isTelevision. It chooses the layout, theme, grid and colors, and which
     * customizer the layout dialog opens.
     */
    private boolean isTvMode;

    /**
     * Stays null when onCreate finishes early on a recreated instance, which is why onPause,
     * onResume and onDestroy check it before use.
     */
    private GamepadNavigator menuController;

    private ICadeMapper keyRemapper;

    /**
     * Set only when the settings screen returns 4098; finishMenu then reports 4098 instead of
     * 4103.
     */
    private boolean stateChanged;

    /**
     * Loaded from the saved screen layout in onCreate and replaced by selectLayout.
     */
    private int layoutIndex;

    /**
     * Shared exit for the back button and the navigator's cancel callback. It passes the launching
     * intent back as the result data.
     */
    private void finishMenu()
    {
        int code = stateChanged ? 4098 : 4103;
        this.setResult(code, getIntent());
        finish();
    }

    /**
     * Each id is looked up in the inflated layout. Ids absent from the current layout give null
     * and are skipped. Only TextView (which includes Button) or RelativeLayout views get this
     * activity as their click listener, so other view types in the grid stay inert.
     */
    private void setButtonListeners(int[][] mapping)
    {
        for (int[] row : mapping)
        {
            for (int id : row)
            {
                View v = this.findViewById(id);
                if (v != null && (v instanceof TextView || v instanceof RelativeLayout))
                {
                    v.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The mapper sees every key event first. When it returns null the event is consumed here
        // by returning true, so it never reaches onKeyDown or onKeyUp.
        KeyEvent remapped = keyRemapper.remapKeyEvent(event);
        if (remapped != null)
        {
            return super.dispatchKeyEvent(remapped);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 2 change game, 3 state menu, 5 settings, 16 layout editor, 21 save on exit
        boolean quitMenu = false;
        switch (requestCode)
        {
            case 2:
                // Only result 4101 with data starts the new game; any other result from the ROM
                // selector leaves the menu open.
                if (resultCode == 4101 && data != null)
                {
                    String gamePath = data.getExtras().getString("GAMEPATH");
                    int slot = data.getExtras().getInt("LOADSLOT");
                    // Packs four firmware fields into one int, low byte first: language 1, color
                    // 2, month 3, day 4 gives 0x04030201. The 0xff masks keep each field inside
                    // its own byte.
                    int fwUserData = (EmulatorSettings.firmwareLanguage & 0xff)
                            | ((EmulatorSettings.firmwareColor & 0xff) << 8)
                            | ((EmulatorSettings.firmwareBdayMonth & 0xff) << 16)
                            | ((EmulatorSettings.firmwareBdayDay & 0xff) << 24);
                    DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, fwUserData);
                    // Copies the per-game slot-2 type into the default before insertion, the same
                    // step the reset path takes before resetDS.
                    EmulatorSettings.defaultSlot2Type = EmulatorSettings.gameSlot2Type;
                    RomCheckResult result = DeviceInfo.checkRomStorage(this, gamePath);

                    // Stays -1 unless a custom clock is enabled and nonzero; an enabled clock with
                    // value 0 still passes -1.
                    long customClock = -1;
                    if (EmulatorSettings.customClockEnable)
                    {
                        if (EmulatorSettings.customClock != 0)
                        {
                            customClock = EmulatorSettings.customClock;
                        }
                    }

                    // The storage check picks the boolean given to insertGame: false for UseRam,
                    // true for UseCache. The game path is stored only when insertGame returns
                    // true.
                    if (result == RomCheckResult.UseRam)
                    {
                        if (DraSticJNI.insertGame(gamePath, slot, false, customClock))
                        {
                            EmulatorSettings.setGamePath(gamePath, getApplicationContext());
                        }
                    }
                    else if (result == RomCheckResult.UseCache)
                    {
                        if (DraSticJNI.insertGame(gamePath, slot, true, customClock))
                        {
                            EmulatorSettings.setGamePath(gamePath, getApplicationContext());
                        }
                    }
                    else
                    {
                        // Any other check result posts an error toast: the no-space message for
                        // NoSpace, the general ROM message otherwise. It then breaks out of the
                        // switch with quitMenu still false, so the menu stays open and no result
                        // is set here.
                        Runnable r = null;
                        if (result == RomCheckResult.NoSpace)
                        {
                            r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_nospace), Toast.LENGTH_LONG).show();
                                }
                            };
                        }
                        else
                        {
                            r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_romgeneral), Toast.LENGTH_LONG).show();
                                }
                            };
                        }
                        runOnUiThread(r);
                        break;
                    }

                    // Reached only after one of the two insert branches.
                    quitMenu = true;
                    this.setResult(4102, getIntent());
                }
                break;

            case 3:
                // A 4102 result carries the chosen LOADSLOT, which is loaded into the running core
                // before the menu finishes; 4103 is passed straight through to the caller.
                if (resultCode == 4102 && data != null)
                {
                    DraSticJNI.loadState(data.getExtras().getInt("LOADSLOT"));
                    this.setResult(4102, getIntent());
                    quitMenu = true;
                }
                else if (resultCode == 4103)
                {
                    this.setResult(4103, getIntent());
                    quitMenu = true;
                }
                else
                {
                    // Any other result re-shows this activity's window and keeps the menu open.
                    this.setVisible(true);
                    quitMenu = false;
                }
                break;

            case 5:
                // Returning from settings pushes the packed config flags to the core and persists
                // settings, whatever the result code.
                DraSticJNI.applyConfig(EmulatorSettings.packGameConfigFlags());
                EmulatorSettings.saveSettings(getApplicationContext());
                // Modes 0 and 1 both set an interval of 0, and mode 3, for example, sets 900.
                // Unlisted modes leave the core's current interval unchanged.
                switch (EmulatorSettings.autosaveMode)
                {
                    case 0:
                    case 1:
                        DraSticJNI.setAutosaveInterval(0);
                        break;
                    case 2:
                        DraSticJNI.setAutosaveInterval(300);
                        break;
                    case 3:
                        DraSticJNI.setAutosaveInterval(900);
                        break;
                    case 4:
                        DraSticJNI.setAutosaveInterval(1800);
                        break;
                    default:
                        break;
                }
                if (resultCode == 4098)
                {
                    stateChanged = true;
                }
                quitMenu = false;
                break;

            case 12:
                this.setResult(4103, getIntent());
                quitMenu = true;
                break;

            case 16:
                quitMenu = false;
                break;

            case 21:
                this.setResult(4105, getIntent());
                quitMenu = true;
                break;

            default:
                quitMenu = false;
                break;
        }

        // Branches that keep the menu open set no result, so any result set earlier stays in
        // place.
        if (quitMenu)
        {
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.btn_gm_back:
                finishMenu();
                break;

            // The load, save and manage buttons open the same StateMenu under request 3 and differ
            // only in SAVEMENUTYPE 0, 1 or 2. The result is handled in the case 3 branch.
            case R.id.btn_gm_loadstate:
            {
                Intent stateMenu = new Intent(this, StateMenu.class);
                stateMenu.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
                stateMenu.putExtra("SAVEMENUTYPE", 0);
                startActivityForResult(stateMenu, 3);
            }
                break;

            case R.id.btn_gm_savestate:
            {
                Intent stateMenu = new Intent(this, StateMenu.class);
                stateMenu.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
                stateMenu.putExtra("SAVEMENUTYPE", 1);
                startActivityForResult(stateMenu, 3);
            }
                break;

            case R.id.btn_gm_managestate:
            {
                Intent stateMenu = new Intent(this, StateMenu.class);
                stateMenu.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
                stateMenu.putExtra("SAVEMENUTYPE", 2);
                startActivityForResult(stateMenu, 3);
            }
                break;

            case R.id.btn_gm_changegame:
            {
                // The chosen ROM comes back under request 2 with GAMEPATH and LOADSLOT extras.
                Intent romSelect = new Intent(this, RomSelector.class);
                romSelect.putExtra("BASEPATH", EmulatorSettings.basePath);
                startActivityForResult(romSelect, 2);
            }
                break;

            case R.id.btn_gm_settings:
            {
                Intent settings = new Intent(this, Settings.class);
                startActivityForResult(settings, 5);
            }
                break;

            case R.id.btn_gm_cheats:
            {
                // Both cheat screens use request 15. onActivityResult handles that code in its
                // default branch, so the menu stays open afterwards.
                Intent cheats = new Intent(this, Cheats.class);
                startActivityForResult(cheats, 15);
            }
                break;

            case R.id.btn_gm_cheats_custom:
            {
                Intent customCheats = new Intent(this, CheatsCustom.class);
                startActivityForResult(customCheats, 15);
            }
                break;

            case R.id.btn_gm_help:
            {
                Intent intent = new Intent(this, Help.class);
                // Started without a request code, so returning from help triggers no
                // onActivityResult.
                startActivity(intent);
            }
                break;

            case R.id.btn_gm_layout:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The checked index -1 leaves no entry preselected. The tapped index becomes the
                // LAYOUT extra for the TV or touch customizer, launched under request 16 so the
                // menu stays open on return.
                builder.setTitle(R.string.str_gm_layout_hdr).setSingleChoiceItems(new LayoutAdapter(this, isTvMode), -1,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Class myClass = isTvMode ? CustomizerTV.class : Customizer.class;
                                Intent customize = new Intent(GameMenu.this, myClass);
                                customize.putExtra("LAYOUT", which);
                                startActivityForResult(customize, 16);
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
                break;

            case R.id.btn_gm_layout_select:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Same layout list, but a tap calls selectLayout, which saves the choice and
                // finishes with 4098 at once.
                builder.setTitle(R.string.str_gm_layout_select).setSingleChoiceItems(new LayoutAdapter(this, isTvMode), -1,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                selectLayout(which);
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
                break;

            case R.id.btn_gm_exit:
                // Settings are saved first, and the menu root is hidden so the menu does not show
                // while a pending save completes in SaveActivity. Request 21 then finishes with
                // 4105, the same code the direct path sets when no save is running.
                EmulatorSettings.saveSettings(getApplicationContext());
                findViewById(R.id.game_menu_root).setVisibility(View.INVISIBLE);
                if (DraSticJNI.isSaving())
                {
                    Intent save = new Intent(this, SaveActivity.class);
                    startActivityForResult(save, 21);
                }
                else
                {
                    this.setResult(4105, getIntent());
                    finish();
                }
                break;

            case R.id.btn_gm_reset:
            {
                final GameMenu self = this;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // setCancelable(false) means only the Yes or No buttons close this confirmation.
                builder.setMessage(this.getResources().getString(R.string.str_menu_reset_confirm))
                        .setCancelable(false)
                        .setPositiveButton(this.getResources().getString(R.string.str_menu_yes),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // Re-sends firmware user data and the slot-2 type, using
                                        // the same packing as the game-change path, before resetDS
                                        // runs.
                                        int fwUserData = (EmulatorSettings.firmwareLanguage & 0xff)
                                                | ((EmulatorSettings.firmwareColor & 0xff) << 8)
                                                | ((EmulatorSettings.firmwareBdayMonth & 0xff) << 16)
                                                | ((EmulatorSettings.firmwareBdayDay & 0xff) << 24);
                                        DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, fwUserData);
                                        EmulatorSettings.defaultSlot2Type = EmulatorSettings.gameSlot2Type;
                                        DraSticJNI.resetDS();
                                        // Finishes with 4103, the same code finishMenu sends when
                                        // no settings changed.
                                        self.setResult(4103, getIntent());
                                        finish();
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(this.getResources().getString(R.string.str_menu_no),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
                break;

            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A recreated instance (non-null saved state) whose static settings are not loaded
        // finishes at once with 4113. It builds nothing, so menuController and keyRemapper stay
        // null.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null)
        {
            setResult(4113);
            finish();
            return;
        }

        isTvMode = UiUtils.isTelevision(this);
        int layoutId;
        activeButtonIds = fullButtonIds;
        if (isTvMode)
        {
            // setTheme runs before setContentView so the TV theme applies to the inflated layout.
            setTheme(R.style.AppTvTheme);
            activeButtonIds = compactButtonIds;
            layoutId = R.layout.game_menu_tv;
        }
        else
        {
            layoutId = R.layout.game_menu;
        }

        setContentView(layoutId);

        this.stateChanged = false;

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.game_menu_root);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), viewGroup);
        // Lets the root take focus even in touch mode.
        viewGroup.setFocusableInTouchMode(true);

        this.layoutIndex = EmulatorSettings.getScreenLayout(getApplicationContext());

        setButtonListeners(activeButtonIds);

        LinearLayout backButton = (LinearLayout) this.findViewById(R.id.btn_gm_back);
        backButton.setOnClickListener(this);

        // A negative slot from findLatestSaveSlot for the last game disables Load state and colors
        // it with the TV or touch disabled color. Otherwise it is explicitly re-enabled with the
        // enabled color.
        int lastSave = DraSticActivity.findLatestSaveSlot(EmulatorSettings.lastGamePath);
        int disabledColor = R.color.item_big_disabled;
        int enabledColor = R.color.item_big;
        if (isTvMode)
        {
            disabledColor = R.color.item_big_disabled_tv;
            enabledColor = R.color.item_big_tv;
        }
        if (lastSave < 0)
        {
            ((TextView) this.findViewById(R.id.btn_gm_loadstate)).setEnabled(false);
            ((TextView) this.findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(disabledColor));
        }
        else
        {
            ((TextView) this.findViewById(R.id.btn_gm_loadstate)).setEnabled(true);
            ((TextView) this.findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(enabledColor));
        }
        // The navigator receives the same id grid as the click listeners. Its cancel callback
        // routes to finishMenu, just like the back button.
        menuController = new GamepadNavigator(this, activeButtonIds, new CancelCallback()
        {
            @Override
            public void onCancel()
            {
                finishMenu();
            }
        });
        // Singleton used by dispatchKeyEvent to translate incoming key events.
        keyRemapper = ICadeMapper.getInstance();
    }

    @Override
    public void onDestroy()
    {
        // Releases the navigator only if onCreate got far enough to build it.
        if (menuController != null)
        {
            menuController.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key-down codes go to the navigator, whose return value decides whether the event counts
        // as handled.
        return menuController.handleKeyCode(event.getKeyCode());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Returns shouldIgnoreKey as the handled flag, so key-ups the navigator ignores are
        // consumed rather than passed on.
        return menuController.shouldIgnoreKey(event.getKeyCode());
    }

    @Override
    public void onPause()
    {
        // Pauses the navigator together with the activity; onResume resumes it.
        if (menuController != null)
        {
            menuController.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (menuController != null)
        {
            menuController.resume();
        }
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Casts the view to Button and sets one text color on ACTION_DOWN and another on
        // ACTION_UP. It returns false in every case, so normal click handling still runs.
        final Button button = (Button) v;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                button.setTextColor(0xFFFF6600);
                break;

            case MotionEvent.ACTION_UP:
                button.setTextColor(0xFFFFFFFE);
                break;

            default:
                return false;
        }

        return false;
    }

    /**
     * Stores and persists the chosen index, then finishes with 4098, the same code finishMenu
     * sends after a settings change.
     */
    private void selectLayout(int which)
    {
        layoutIndex = which;
        EmulatorSettings.setScreenLayout(getApplicationContext(), layoutIndex);
        setResult(4098);
        finish();
    }
}
