/*
 * Presents the emulator's settings screen as one activity whose pages are children of a
 * ViewAnimator, and keeps those pages in step with the static fields of EmulatorSettings. On
 * creation it picks the phone or TV id table, binds this activity as the click, touch or seek bar
 * listener of each view listed there, and fills each view from the current settings. User input
 * then flows back into the same fields through onClick, the dialog callbacks and
 * onProgressChanged. Row 0 of the table holds the root buttons and the global pages follow it; the
 * per-game root sits at gamePageOffset with its own pages after it. When the screen is opened from
 * the game menu, global controls whose per-game counterpart differs are struck through, and
 * per-game edits are saved when the window loses focus. Key events pass through a remapper and
 * then a gamepad navigator whose focus group follows the page shown.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ICadeMapper;
import com.aldetro.drastic.ui.controller.VirtualController;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nds.swbjldjcz.R;

/**
 * One activity serves as the listener for clicks, touches and seek bar changes, so handling is
 * chosen by view id inside onClick and onProgressChanged rather than by separate listener objects.
 * A new control therefore needs an entry in the id tables to get bound and filled, and a case in
 * those switches to have any effect.
 */
public class Settings extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Holds every settings page as a child, and the child index is the page number. Page 0 is the
     * global root, pages 1 to gamePageOffset − 1 are the global pages, gamePageOffset is the
     * per-game root, and the per-game pages follow it.
     */
    private ViewAnimator pageAnimator;

    /**
     * Created at the end of onCreate with the chosen id table. Its focus group is moved to the
     * displayed page index each time the animator changes child, and it is paused, resumed and
     * released along with the activity.
     */
    private GamepadNavigator controller;  // gamepad navigation + key dispatch
    /**
     * Fetched as a shared instance in onCreate and consulted by dispatchKeyEvent for each key
     * event; when it returns null, the event is swallowed.
     */
    private ICadeMapper keyRemapper;  // remaps incoming key events
    /**
     * Set once in onCreate from UiUtils.isTelevision. It selects tvPageIds and the TV layout, the
     * TV key mapper activity and the TV layout list, and it enables the popup-menu key shortcut in
     * onKeyDown.
     */
    private boolean isTv; // TV layout and key handling

    /**
     * Points at globalPageIds or tvPageIds. Row 0 lists the root buttons and row n lists the views
     * on animator page n, so one index addresses both a page and its navigator focus group.
     */
    private int[][] pageIds;
    /**
     * Index of the per-game root page, equal to the number of root buttons plus one, because page
     * 0 is the root itself. With the phone table's 8 root buttons it is 9, which is the row
     * holding the per-game root buttons; with the TV table's 7 it is 8.
     */
    private int gamePageOffset;

    /**
     * Local midnight of the date chosen in the custom clock picker, in milliseconds. The date
     * callback writes it and the time callback adds the chosen hour and minute to it. The date
     * dialog opens the time dialog only after storing this value, so the two are always chosen in
     * that order.
     */
    private long clockOffset = 0;
    private enum SettingsScope { Global, PerGame }
    /**
     * Records whether the user is in the global or the per-game half of the pages. It selects the
     * popup menu resource, the target of navigateBack, and which more button the TV shortcut
     * opens. Only the popup menu's go-to-game item sets it to PerGame.
     */
    private SettingsScope scope;
    /**
     * Set by markConfigChanged after a per-game value changes, and cleared once
     * onWindowFocusChanged has saved the per-game config. While it is set, refreshChangedMarks
     * skips EmulatorSettings.resetGameConfig.
     */
    private boolean pendingConfigSave;
    /**
     * True only when the caller is the game menu. When it is false, refreshChangedMarks returns
     * before drawing any strike-through marks.
     */
    private boolean inGameMenu;
    /**
     * Set when a rotation mode is picked; navigateBack then finishes with result code 4098 instead
     * of 4097.
     */
    private boolean rotationChanged;

    /**
     * Phone id table. Row 0 holds the root buttons in the order that showPageForButton turns into
     * page numbers. Rows 1 to 8 are the global pages, row 9 is the per-game root and rows 10 to 13
     * are the per-game pages. The same row index is passed both to setDisplayedChild and to the
     * navigator's focus group, so rows must stay in the animator's child order, and each id listed
     * here is bound and filled by bindClickListeners.
     */
    private static final int[][] globalPageIds = {{R.id.btn_set_video, R.id.btn_set_audio, R.id.btn_set_input, R.id.btn_set_controller, R.id.btn_set_general,
        R.id.btn_set_gdrive, R.id.btn_set_system, R.id.btn_set_advanced},
        {R.id.set_select_fs, R.id.sb_fs_value, R.id.cb_fs_safe, R.id.set_select_ffwd_speed, R.id.cb_ffwd_indicator,
                R.id.set_select_filter, R.id.cb_hires, R.id.cb_gl16bit, R.id.cb_edge_marking, R.id.cb_fixmainscreen,
                R.id.btn_set_ext_threaded, R.id.set_select_extdisplay, R.id.set_select_extdisplay_screen, R.id.sb_extborder_value },
        {R.id.cb_sound, R.id.set_select_soundlatency, R.id.sb_volume_value, R.id.cb_mic, R.id.set_select_miclevel},
        {R.id.cb_showmore, R.id.set_select_menubtn_pos, R.id.set_select_extrafunc_1, R.id.set_select_extrafunc_2, R.id.set_select_extrafunc_3,
                R.id.set_select_ctrlskin, R.id.cb_touchthrough, R.id.cb_haptic, R.id.cb_nodiagonals, R.id.sb_dpadmod_value, R.id.sb_btnmod_value,
                R.id.sb_ctrlalpha_value},
        {R.id.set_select_keymapid, R.id.btn_inputconfig, R.id.btn_inputconfig_extra, R.id.btn_inputname, R.id.btn_set_ext_disablemapped, R.id.cb_ffwdtoggle,
                R.id.cb_analogtriggers, R.id.set_select_analogtouch, R.id.set_select_rumbledev, R.id.sb_deadzone_value, R.id.set_show_moga_mapping},
        {R.id.cb_showfps, R.id.cb_fpstransparent, R.id.set_select_rotation, R.id.set_select_autosave, R.id.cb_autoresume, R.id.cb_overwrite, R.id.cb_loadconfirm, R.id.cb_cheats,
                R.id.cb_lua, R.id.btn_set_ext_devicebtn, R.id.cb_menubtn, R.id.set_select_defaultlayout, R.id.set_select_autofirespeed, R.id.btn_wifi },
        {R.id.btn_set_ext_autodrive, R.id.btn_resetdrive},
        {R.id.sys_nick, R.id.sys_bday, R.id.set_select_language, R.id.set_select_color, R.id.set_select_slot2_type, R.id.cb_rtc_system_time, R.id.cb_custom_clock, R.id.set_select_custom_clock },
        {R.id.cb_backupinsave, R.id.cb_caching, R.id.cb_preload, R.id.cb_ignorecardlimit, R.id.cb_autotrim, R.id.cb_lowrestextures, R.id.cb_gl_sleep, R.id.cb_smartedit, R.id.sb_cpu_load_value},
        {R.id.btn_set_video_game, R.id.btn_set_audio_game, R.id.btn_set_system_game, R.id.btn_set_advanced_game},
        {R.id.set_select_fs_game, R.id.sb_fs_value_game, R.id.cb_fs_safe_game, R.id.set_select_filter_game, R.id.cb_hires_game, R.id.cb_gl16bit_game,
                R.id.cb_edge_marking_game, R.id.cb_fixmainscreen_game, R.id.btn_set_ext_threaded_game},
        {R.id.set_select_soundlatency_game},
        {R.id.set_select_slot2_type_game},
        {R.id.sb_cpu_load_value_game}};

    /**
     * TV id table with the same arrangement of rows. It has no btn_set_input on the root row and
     * leaves out phone-only controls such as the external display selectors and the row holding
     * the control skin and touch options. With one root button fewer, the per-game root lands at
     * row 8.
     */
    private static final int[][] tvPageIds = {{R.id.btn_set_video, R.id.btn_set_audio, R.id.btn_set_controller, R.id.btn_set_general,
        R.id.btn_set_gdrive, R.id.btn_set_system, R.id.btn_set_advanced},
        {R.id.set_select_fs, R.id.sb_fs_value, R.id.cb_fs_safe, R.id.set_select_ffwd_speed, R.id.cb_ffwd_indicator,
                R.id.set_select_filter, R.id.cb_hires, R.id.cb_gl16bit, R.id.cb_edge_marking, R.id.cb_fixmainscreen,
                R.id.btn_set_ext_threaded, R.id.sb_extborder_value},
        {R.id.cb_sound, R.id.set_select_soundlatency, R.id.sb_volume_value, R.id.cb_mic, R.id.set_select_miclevel},
        {R.id.set_select_keymapid, R.id.btn_inputconfig, R.id.btn_inputconfig_extra, R.id.btn_inputname, R.id.cb_ffwdtoggle,
                R.id.cb_analogtriggers, R.id.set_select_analogtouch, R.id.set_select_rumbledev, R.id.sb_deadzone_value, R.id.set_show_moga_mapping},
        {R.id.cb_showfps, R.id.cb_fpstransparent, R.id.set_select_autosave, R.id.cb_autoresume, R.id.cb_overwrite, R.id.cb_loadconfirm, R.id.cb_cheats,
                R.id.cb_lua, R.id.set_select_defaultlayout, R.id.set_select_autofirespeed, R.id.btn_wifi },
        {R.id.btn_set_ext_autodrive, R.id.btn_resetdrive},
        {R.id.sys_nick, R.id.sys_bday, R.id.set_select_language, R.id.set_select_color, R.id.set_select_slot2_type, R.id.cb_rtc_system_time, R.id.cb_custom_clock, R.id.set_select_custom_clock },
        {R.id.cb_backupinsave, R.id.cb_caching, R.id.cb_preload, R.id.cb_ignorecardlimit, R.id.cb_autotrim, R.id.cb_lowrestextures, R.id.cb_gl_sleep, R.id.sb_cpu_load_value},
        {R.id.btn_set_video_game, R.id.btn_set_audio_game, R.id.btn_set_system_game, R.id.btn_set_advanced_game},
        {R.id.set_select_fs_game, R.id.sb_fs_value_game, R.id.cb_fs_safe_game, R.id.set_select_filter_game, R.id.cb_hires_game, R.id.cb_gl16bit_game,
                R.id.cb_edge_marking_game, R.id.cb_fixmainscreen_game, R.id.btn_set_ext_threaded_game},
        {R.id.set_select_soundlatency_game},
        {R.id.set_select_slot2_type_game},
        {R.id.sb_cpu_load_value_game}};

    /**
     * Switches page after a 250 ms delay posted on the animator, changing the displayed child and
     * the navigator's focus group together inside the runnable. Scope is left untouched, so
     * callers that open per-game pages rely on scope having been set earlier.
     */
    private void showPage(final int pageNum) {
        pageAnimator.postDelayed(new Runnable() {
            public void run() {
                pageAnimator.setDisplayedChild(pageNum);
                controller.setFocusGroup(pageNum);
            }
        }, 250);
    }

    /**
     * Stores an audio latency level in either the per-game or the global field. Ids 0, 1 and 3 are
     * stored as given and any other id becomes 2, so an id of 7 stores 2. A per-game change goes
     * through markConfigChanged so that it will be saved; a global change only refreshes the
     * strike-through marks.
     */
    private void setSoundLatency(int id, boolean gameLatency) {
        if (gameLatency) {
            // Nothing is written or marked when the id already equals the stored level, so
            // reselecting the current value does not flag a per-game save from here.
            if (id != EmulatorSettings.gameAudioLatency) {
                switch (id) {
                    case 0:
                        EmulatorSettings.gameAudioLatency = 0;
                        break;
                    case 1:
                        EmulatorSettings.gameAudioLatency = 1;
                        break;
                    case 3:
                        EmulatorSettings.gameAudioLatency = 3;
                        break;
                    default:
                        EmulatorSettings.gameAudioLatency = 2;
                        break;
                }
                markConfigChanged();
            }
        } else {
            if (id != EmulatorSettings.audioLatency) {
                switch (id) {
                    case 0:
                        EmulatorSettings.audioLatency = 0;
                        break;
                    case 1:
                        EmulatorSettings.audioLatency = 1;
                        break;
                    case 3:
                        EmulatorSettings.audioLatency = 3;
                        break;
                    default:
                        EmulatorSettings.audioLatency = 2;
                        break;
                }
                refreshChangedMarks();
            }
        }
    }

    /**
     * Copies the current EmulatorSettings value into one view, chosen by id, and returns at once
     * for a null view. Several cases write to a label or companion view found with findViewById
     * instead of v. Ids without a case, such as extra-function slots 2 and 3, are left as
     * inflated.
     */
    private void updateView(View v, int id) {
        if (v == null)
            return;

        switch (id) {
            // The btn_set_ext_* rows are row buttons whose checkbox is not in the id tables. The
            // checkbox is therefore bound to this activity and filled here, when its row is
            // visited.
            case R.id.btn_set_ext_autodrive:
                ((CheckBox) findViewById(R.id.cb_autodrive)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.cb_autodrive)).setChecked(EmulatorSettings.autoCheckDrive);
                break;
            case R.id.btn_set_ext_devicebtn:
                ((CheckBox) findViewById(R.id.cb_devicebtn)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.cb_devicebtn)).setChecked(EmulatorSettings.disableBackButton);
                break;
            case R.id.btn_set_ext_disablemapped:
                ((CheckBox) findViewById(R.id.cb_disablemapped)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.cb_disablemapped)).setChecked(EmulatorSettings.disableMapped);
                break;
            case R.id.btn_set_ext_threaded:
                ((CheckBox) findViewById(R.id.cb_threaded)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.cb_threaded)).setChecked(EmulatorSettings.threaded3D);
                break;
            case R.id.btn_set_ext_threaded_game:
                ((CheckBox) findViewById(R.id.cb_threaded_game)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.cb_threaded_game)).setChecked(EmulatorSettings.gameThreaded3D);
                break;
            case R.id.cb_sound:
                ((CheckBox) v).setChecked(EmulatorSettings.soundEnabled);
                break;
            case R.id.cb_fpstransparent:
                ((CheckBox) v).setChecked(EmulatorSettings.fpsTransparent);
                break;
            case R.id.cb_overwrite:
                ((CheckBox) v).setChecked(EmulatorSettings.overwriteNeedsConfirm);
                break;
            case R.id.cb_touchthrough:
                ((CheckBox) v).setChecked(EmulatorSettings.touchThrough);
                break;
            case R.id.cb_menubtn:
                ((CheckBox) v).setChecked(EmulatorSettings.disableMenuButton);
                break;
            case R.id.cb_caching:
                ((CheckBox) v).setChecked(EmulatorSettings.zipCaching);
                break;
            case R.id.cb_backupinsave:
                ((CheckBox) v).setChecked(EmulatorSettings.backupInSavestates);
                break;
            case R.id.cb_autoresume:
                ((CheckBox) v).setChecked(EmulatorSettings.shortcutAutoResume);
                break;
            case R.id.cb_loadconfirm:
                ((CheckBox) v).setChecked(EmulatorSettings.loadNeedsConfirm);
                break;
            case R.id.cb_autotrim:
                ((CheckBox) v).setChecked(EmulatorSettings.autoTrim);
                break;
            case R.id.cb_ffwdtoggle:
                ((CheckBox) v).setChecked(EmulatorSettings.fastForwardToggle);
                break;
            case R.id.cb_ffwd_indicator:
                ((CheckBox) v).setChecked(EmulatorSettings.showFfwdIndicator);
                break;
            case R.id.cb_smartedit:
                ((CheckBox) v).setChecked(EmulatorSettings.smartEdit);
                break;
            case R.id.cb_showmore:
                ((CheckBox) v).setChecked(EmulatorSettings.showMore);
                break;
            // Besides the trigger checkbox, this fills the analog touch label. In that list, index
            // 0 stands for analog touch off and indices 1 to 3 for stick modes 0 to 2, hence the
            // +1: mode 1 with analogTouch set shows item 2, while a disabled or out-of-range mode
            // shows item 0. Below API 12 the checkbox is disabled and unchecked instead.
            case R.id.cb_analogtriggers:
                if (Build.VERSION.SDK_INT >= 12) {
                    String[] analogTriggers = getResources().getStringArray(R.array.set_analogstick_items);
                    if ((EmulatorSettings.analogTouch) && (EmulatorSettings.analogStickMode >= 0) && (EmulatorSettings.analogStickMode < (analogTriggers.length - 1)))
                        ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogTriggers[EmulatorSettings.analogStickMode + 1]);
                    else
                        ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogTriggers[0]);
                    ((CheckBox) v).setChecked(EmulatorSettings.analogTriggers);
                } else {
                    ((CheckBox) v).setEnabled(false);
                    ((CheckBox) v).setChecked(false);
                }
                break;
            case R.id.cb_autodrive:
                ((CheckBox) v).setChecked(EmulatorSettings.autoCheckDrive);
                break;
            case R.id.cb_haptic:
                ((CheckBox) v).setChecked(EmulatorSettings.hapticFeedback);
                break;
            case R.id.cb_ignorecardlimit:
                ((CheckBox) v).setChecked(EmulatorSettings.ignoreGamecardLimit);
                break;
            case R.id.cb_cheats:
                ((CheckBox) v).setChecked(EmulatorSettings.cheatsEnabled);
                break;
            case R.id.cb_lua:
                ((CheckBox) v).setChecked(EmulatorSettings.luaEnabled);
                break;
            case R.id.cb_preload:
                ((CheckBox) v).setChecked(EmulatorSettings.preloadRoms);
                break;
            case R.id.cb_gl_sleep:
                ((CheckBox) v).setChecked(EmulatorSettings.glThreadSleep);
                break;
            case R.id.cb_nodiagonals:
                ((CheckBox) v).setChecked(EmulatorSettings.noDiagonals);
                break;
            // Global and per-game checkboxes share one case, and the id decides which field is
            // read; the same pattern repeats for the paired video options below.
            case R.id.cb_hires:
            case R.id.cb_hires_game:
                ((CheckBox) v).setChecked((id == R.id.cb_hires) ? EmulatorSettings.hires3D : EmulatorSettings.gameHires3D);
                break;
            case R.id.cb_lowrestextures:
                ((CheckBox) v).setChecked(EmulatorSettings.useLowResTextures);
                break;
            case R.id.cb_fixmainscreen:
            case R.id.cb_fixmainscreen_game:
                ((CheckBox) v).setChecked((id == R.id.cb_fixmainscreen) ? EmulatorSettings.fixMainEngineScreen : EmulatorSettings.gameFixMainEngineScreen);
                break;
            case R.id.cb_gl16bit:
            case R.id.cb_gl16bit_game:
                ((CheckBox) v).setChecked((id == R.id.cb_gl16bit) ? EmulatorSettings.glUse16Bit : EmulatorSettings.gameGlUse16Bit);
                break;
            case R.id.cb_mic:
                ((CheckBox) v).setChecked(EmulatorSettings.micEnabled);
                break;
            case R.id.cb_showfps:
                ((CheckBox) v).setChecked(EmulatorSettings.showFps);
                break;
            case R.id.cb_fs_safe:
            case R.id.cb_fs_safe_game:
                ((CheckBox) v).setChecked((id == R.id.cb_fs_safe) ? EmulatorSettings.frameskipSafe : EmulatorSettings.gameFrameskipSafe);
                break;
            case R.id.cb_edge_marking:
            case R.id.cb_edge_marking_game:
                ((CheckBox) v).setChecked((id == R.id.cb_edge_marking) ? EmulatorSettings.disableEdgeMarking : EmulatorSettings.gameDisableEdgeMarking);
                break;
            case R.id.cb_rtc_system_time:
                ((CheckBox) v).setChecked(EmulatorSettings.rtcSystemTime);
                break;
            case R.id.cb_custom_clock:
                ((CheckBox) v).setChecked(EmulatorSettings.customClockEnable);
                break;
            // Level 0 shows the low label, 1 the medium one, 3 the very high one, and any other
            // value the high one. This is the same grouping setSoundLatency uses when storing a
            // level.
            case R.id.set_select_soundlatency:
            case R.id.set_select_soundlatency_game: {
                int latency = (id == R.id.set_select_soundlatency_game) ? EmulatorSettings.gameAudioLatency : EmulatorSettings.audioLatency;
                TextView latencyView = (TextView) findViewById((id == R.id.set_select_soundlatency_game) ? R.id.set_selection_soundlatency_game : R.id.set_selection_soundlatency);
                switch (latency) {
                    case 0:
                        latencyView.setText(R.string.str_set_sl_low);
                        break;
                    case 1:
                        latencyView.setText(R.string.str_set_sl_med);
                        break;
                    case 3:
                        latencyView.setText(R.string.str_set_sl_vhi);
                        break;
                    default:
                        latencyView.setText(R.string.str_set_sl_hi);
                        break;
                }
                break;
            }
            // currentFx and gameFx hold shader names, which are shown as they are.
            case R.id.set_select_filter:
            case R.id.set_select_filter_game:
                ((TextView) findViewById((id == R.id.set_select_filter_game) ? R.id.set_selection_filter_game : R.id.set_selection_filter))
                        .setText((id == R.id.set_select_filter_game) ? EmulatorSettings.gameFx : EmulatorSettings.currentFx);
                break;
            // The bar position is (modifier − 1) × 50, the inverse of onProgressChanged's 1 + 0.02
            // × progress. A modifier of 1.5 gives position 25, and the label shows two decimals,
            // "1.50".
            case R.id.sb_dpadmod_value:
                ((SeekBar) v).setProgress((int) ((EmulatorSettings.dpadModifier - 1.0f) * 50.0f));
                ((TextView) findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", EmulatorSettings.dpadModifier));
                break;
            // An alpha of 0.75 becomes position 75 and the label "75%"; the int cast truncates, so
            // 0.755 also shows 75.
            case R.id.sb_ctrlalpha_value:
                ((SeekBar) v).setProgress((int) (EmulatorSettings.controllerAlpha * 100));
                ((TextView) findViewById(R.id.set_ctrlalpha_value)).setText("" + (int) (EmulatorSettings.controllerAlpha * 100) + "%");
                break;
            case R.id.sb_btnmod_value:
                ((SeekBar) v).setProgress((int) ((EmulatorSettings.buttonModifier - 1.0f) * 50.0f));
                ((TextView) findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", EmulatorSettings.buttonModifier));
                break;
            // Uses the same percent scaling as the alpha bar: a deadzone of 0.2 gives position 20
            // and "20%".
            case R.id.sb_deadzone_value:
                ((SeekBar) v).setProgress((int) (EmulatorSettings.analogDeadzone * 100));
                ((TextView) findViewById(R.id.set_deadzone_value)).setText("" + (int) (EmulatorSettings.analogDeadzone * 100) + "%");
                break;
            // Below API 17 the bar is reset to 0 and disabled. bindClickListeners enabled it just
            // before this call, so this disabling is what keeps it off.
            case R.id.sb_extborder_value:
                if (Build.VERSION.SDK_INT >= 17) {
                    ((SeekBar) v).setProgress(EmulatorSettings.extDisplayBorder);
                    ((TextView) findViewById(R.id.set_extborder_value)).setText("" + EmulatorSettings.extDisplayBorder + "%");
                } else {
                    ((SeekBar) v).setProgress(0);
                    ((SeekBar) v).setEnabled(false);
                    ((TextView) findViewById(R.id.set_extborder_value)).setText("0%");
                }
                break;
            // Volume runs from 0 to 10 and is shown in tens of percent, so 7 reads "70%".
            case R.id.sb_volume_value:
                ((SeekBar) v).setProgress(EmulatorSettings.volume);
                ((TextView) findViewById(R.id.set_volume_value)).setText("" + (EmulatorSettings.volume * 10) + "%");
                break;
            // Frameskip type 1 is the "none" choice, and the bar is disabled for it. For other
            // types the bar stays enabled, as bindClickListeners left it.
            case R.id.sb_fs_value:
                ((SeekBar) v).setProgress(EmulatorSettings.frameskipValue);
                ((TextView) findViewById(R.id.set_fs_value)).setText("" + EmulatorSettings.frameskipValue);
                if (EmulatorSettings.frameskipType == 1)
                    ((SeekBar) v).setEnabled(false);
                break;
            case R.id.sb_fs_value_game:
                ((SeekBar) v).setProgress(EmulatorSettings.gameFrameskipValue);
                ((TextView) findViewById(R.id.set_fs_value_game)).setText("" + EmulatorSettings.gameFrameskipValue);
                if (EmulatorSettings.gameFrameskipType == 1)
                    ((SeekBar) v).setEnabled(false);
                break;
            // The label is 10^(cpuLoad/100) − 1 shown with two decimals, so 0 reads "0.00", 50
            // reads "2.16" and 100 reads "9.00". onProgressChanged uses the same formula.
            case R.id.sb_cpu_load_value:
                ((SeekBar) v).setProgress(EmulatorSettings.cpuLoad);
                ((TextView) findViewById(R.id.set_cpu_load_value)).setText(String.format("%.2f", Math.pow(10.0, EmulatorSettings.cpuLoad / 100.0) - 1.0));
                break;
            case R.id.sb_cpu_load_value_game:
                ((SeekBar) v).setProgress(EmulatorSettings.gameCpuLoad);
                ((TextView) findViewById(R.id.set_cpu_load_value_game)).setText("" + String.format("%.2f", Math.pow(10.0, EmulatorSettings.gameCpuLoad / 100.0) - 1.0));
                break;
            // The stored type indexes the slot-2 cartridge name array. A negative or too-large
            // type shows item 0 without changing the stored value.
            case R.id.set_select_slot2_type:
            case R.id.set_select_slot2_type_game: {
                String[] slot2_types = getResources().getStringArray(R.array.set_slot2_cart_type);
                int type = (id == R.id.set_select_slot2_type_game) ? EmulatorSettings.gameSlot2Type : EmulatorSettings.slot2Type;
                TextView slot2View = (TextView) findViewById((id == R.id.set_select_slot2_type_game) ? R.id.set_selection_slot2_type_game : R.id.set_selection_slot2_type);
                if ((type >= 0) && (type < slot2_types.length))
                    slot2View.setText((id == R.id.set_select_slot2_type_game) ? slot2_types[EmulatorSettings.gameSlot2Type] : slot2_types[EmulatorSettings.slot2Type]);
                else
                    slot2View.setText((id == R.id.set_select_slot2_type_game) ? slot2_types[0] : slot2_types[0]);
                break;
            }
            // Frameskip types are 0 for auto, 1 for none and 2 for manual, and any other value
            // leaves the label untouched. The frameskip dialog lists them in a different order and
            // turns positions 0, 1 and 2 into types 1, 2 and 0.
            case R.id.set_select_fs:
            case R.id.set_select_fs_game: {
                TextView fsView = (TextView) findViewById((id == R.id.set_select_fs_game) ? R.id.set_selection_fs_game : R.id.set_selection_fs);
                switch ((id == R.id.set_select_fs_game) ? EmulatorSettings.gameFrameskipType : EmulatorSettings.frameskipType) {
                    default:
                        break;
                    case 0:
                        fsView.setText(R.string.str_set_fs_auto);
                        break;
                    case 1:
                        fsView.setText(R.string.str_set_fs_none);
                        break;
                    case 2:
                        fsView.setText(R.string.str_set_fs_manual);
                        break;
                }
                break;
            }
            // Speeds 0 to 5 each have a label string; any other value keeps the inflated text.
            case R.id.set_select_ffwd_speed: {
                TextView ffwdView = (TextView) findViewById(R.id.set_selection_ffwd_speed);
                switch (EmulatorSettings.ffwdSpeed) {
                    default:
                        break;
                    case 0:
                        ffwdView.setText(R.string.str_set_ffwd_50);
                        break;
                    case 1:
                        ffwdView.setText(R.string.str_set_ffwd_150);
                        break;
                    case 2:
                        ffwdView.setText(R.string.str_set_ffwd_200);
                        break;
                    case 3:
                        ffwdView.setText(R.string.str_set_ffwd_300);
                        break;
                    case 4:
                        ffwdView.setText(R.string.str_set_ffwd_400);
                        break;
                    case 5:
                        ffwdView.setText(R.string.str_set_ffwd_unlimited);
                        break;
                }
                break;
            }
            // A null skin folder stands for the default skin, which is shown with the default
            // label string instead of a folder name.
            case R.id.set_select_ctrlskin:
                if (EmulatorSettings.virtualPadSkinFolder == null)
                    ((TextView) findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
                else
                    ((TextView) findViewById(R.id.set_selection_ctrlskin)).setText(EmulatorSettings.virtualPadSkinFolder);
                break;
            // From API 17 the label is set only when the stored type indexes the array. Below API
            // 17 the row shows the not-available text and is disabled.
            case R.id.set_select_extdisplay:
                if (Build.VERSION.SDK_INT >= 17) {
                    String[] extDisplayTypes = getResources().getStringArray(R.array.set_extdisplay_type);
                    if ((extDisplayTypes != null) && (EmulatorSettings.extDisplayType >= 0) && (EmulatorSettings.extDisplayType < extDisplayTypes.length))
                        ((TextView) findViewById(R.id.set_selection_extdisplay)).setText(extDisplayTypes[EmulatorSettings.extDisplayType]);
                } else {
                    ((TextView) findViewById(R.id.set_selection_extdisplay)).setText(R.string.str_set_extdisplay_na);
                    v.setEnabled(false);
                }
                break;
            case R.id.set_select_extdisplay_screen:
                if (Build.VERSION.SDK_INT >= 17) {
                    String[] extDisplayScreens = getResources().getStringArray(R.array.set_extdisplay_screen);
                    if ((extDisplayScreens != null) && (EmulatorSettings.extDisplayScreen >= 0) && (EmulatorSettings.extDisplayScreen < extDisplayScreens.length))
                        ((TextView) findViewById(R.id.set_selection_extdisplay_screen)).setText(extDisplayScreens[EmulatorSettings.extDisplayScreen]);
                } else {
                    ((TextView) findViewById(R.id.set_selection_extdisplay_screen)).setText(R.string.str_set_extdisplay_na);
                    v.setEnabled(false);
                }
                break;
            // The first slot's case fills all three extra-function labels at once, because slots 2
            // and 3 have no case of their own. An index outside the array shows item 0 but leaves
            // the stored value as it is.
            case R.id.set_select_extrafunc_1: {
                String[] extraFuncs = getResources().getStringArray(R.array.set_extra_funcs);
                if (extraFuncs != null) {
                    int i0 = (EmulatorSettings.extraFuncs[0] >= 0) && (EmulatorSettings.extraFuncs[0] < extraFuncs.length) ? EmulatorSettings.extraFuncs[0] : 0;
                    int i1 = (EmulatorSettings.extraFuncs[1] >= 0) && (EmulatorSettings.extraFuncs[1] < extraFuncs.length) ? EmulatorSettings.extraFuncs[1] : 0;
                    int i2 = (EmulatorSettings.extraFuncs[2] >= 0) && (EmulatorSettings.extraFuncs[2] < extraFuncs.length) ? EmulatorSettings.extraFuncs[2] : 0;
                    ((TextView) findViewById(R.id.set_selection_extrafunc_1)).setText(extraFuncs[i0]);
                    ((TextView) findViewById(R.id.set_selection_extrafunc_2)).setText(extraFuncs[i1]);
                    ((TextView) findViewById(R.id.set_selection_extrafunc_3)).setText(extraFuncs[i2]);
                }
                break;
            }
            // The menu button position here, and the mic level and rotation below, set their label
            // only when the stored index falls inside the array; otherwise the inflated text
            // remains.
            case R.id.set_select_menubtn_pos: {
                String[] menuBtnPositions = getResources().getStringArray(R.array.set_menu_button_position);
                if ((menuBtnPositions != null) && (EmulatorSettings.menuButtonPos >= 0) && (EmulatorSettings.menuButtonPos < menuBtnPositions.length))
                    ((TextView) findViewById(R.id.set_selection_menubtn_pos)).setText(menuBtnPositions[EmulatorSettings.menuButtonPos]);
                break;
            }
            case R.id.set_select_miclevel: {
                String[] micLevels = getResources().getStringArray(R.array.set_mic_level_items);
                if ((micLevels != null) && (EmulatorSettings.micLevel >= 0) && (EmulatorSettings.micLevel < micLevels.length))
                    ((TextView) findViewById(R.id.set_selection_miclevel)).setText(micLevels[EmulatorSettings.micLevel]);
                break;
            }
            case R.id.set_select_rotation: {
                String[] rotationTypes = getResources().getStringArray(R.array.set_rotation_type);
                if ((rotationTypes != null) && (EmulatorSettings.rotationMode >= 0) && (EmulatorSettings.rotationMode < rotationTypes.length))
                    ((TextView) findViewById(R.id.set_selection_rotation)).setText(rotationTypes[EmulatorSettings.rotationMode]);
                break;
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread, and shows a long toast built
     * with the application context.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Walks every id of every row, binds this activity to the view, and then fills the view with
     * updateView. Ids absent from the inflated layout are skipped. With perGame set, a view is
     * touched only when it has no tag or its tag is "per_game"; any tag there must be a String, or
     * the cast throws.
     */
    private void bindClickListeners(int[][] idArrays, boolean perGame) {
        for (int ids[] : idArrays) {
            for (int id : ids) {
                View v = findViewById(id);
                if (v == null)
                    continue;
                if (perGame && !(v.getTag() == null || ((String) v.getTag()).equals("per_game")))
                    continue;
                // Text views, layouts and checkboxes get the click listener. Seek bars get the
                // change listener and are enabled, so that updateView can disable them again for
                // settings that require it.
                if ((v instanceof TextView) || (v instanceof LinearLayout) || (v instanceof CheckBox)) {
                    v.setOnClickListener(this);
                } else if (v instanceof Button) {
                    v.setOnClickListener(this);
                    v.setOnTouchListener(this);
                } else if (v instanceof SeekBar) {
                    ((SeekBar) v).setOnSeekBarChangeListener(this);
                    v.setEnabled(true);
                }
                // Runs after the listener is attached, so for seek bars updateView's setProgress
                // reaches onProgressChanged with fromUser false. This is why that handler checks
                // fromUser before marking per-game changes.
                updateView(v, id);
            }
        }
    }

    /**
     * Handles the mic checkbox on API 23 and up. Without the RECORD_AUDIO grant, it either shows
     * the rationale dialog or requests the permission with request code 1, and micEnabled is then
     * set in onRequestPermissionsResult. If the grant is already held, it copies the checkbox
     * state at once.
     */
    private void requestMicPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            final String[] permArray = new String[]{android.Manifest.permission.RECORD_AUDIO};
            // If the user previously denied this permission then show a message explaining why
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO))
                runOnUiThread(new PermissionRationaleDialog(this, this, permArray));
            else
                requestPermissions(permArray, 1);
        } else // Permission previously granted
            EmulatorSettings.micEnabled = ((CheckBox) findViewById(R.id.cb_mic)).isChecked();
    }

    /**
     * Opens the extra-function list for slot 0, 1 or 2. Slots 1 and 2 pick their own title and
     * label, and any other value uses slot 0's. The chosen list position is stored in
     * extraFuncs[slot] after a bounds check against the same string array.
     */
    private void showExtraFuncDialog(final int slot) {
        final int titleId;
        final int viewId;
        if (slot == 1) {
            titleId = R.string.str_set_extrafunc_2;
            viewId = R.id.set_selection_extrafunc_2;
        } else if (slot == 2) {
            titleId = R.string.str_set_extrafunc_3;
            viewId = R.id.set_selection_extrafunc_3;
        } else {
            titleId = R.string.str_set_extrafunc_1;
            viewId = R.id.set_selection_extrafunc_1;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(titleId)
            .setItems(R.array.set_extra_funcs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String[] extraFuncs = getResources().getStringArray(R.array.set_extra_funcs);
                    if ((extraFuncs != null) && (which >= 0) && (which < extraFuncs.length)) {
                        EmulatorSettings.extraFuncs[slot] = which;
                        ((TextView) findViewById(viewId)).setText(extraFuncs[which]);
                    }
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores a slot-2 cartridge type in the per-game or the global field. Values 1 to 5 are kept
     * and anything else, including negative ids, becomes 0, so 6 stores 0. As with latency, a
     * per-game change goes through markConfigChanged, a global one only refreshes the marks, and
     * an unchanged id does nothing.
     */
    private void setSlot2Type(int id, boolean gameSlot2)
    {
        if (gameSlot2) {
            if (id != EmulatorSettings.gameSlot2Type) {
                switch (id) {
                    case 1:
                        EmulatorSettings.gameSlot2Type = 1;
                        break;
                    case 2:
                        EmulatorSettings.gameSlot2Type = 2;
                        break;
                    case 3:
                        EmulatorSettings.gameSlot2Type = 3;
                        break;
                    case 4:
                        EmulatorSettings.gameSlot2Type = 4;
                        break;
                    case 5:
                        EmulatorSettings.gameSlot2Type = 5;
                        break;
                    default:
                        EmulatorSettings.gameSlot2Type = 0;
                        break;
                }
                markConfigChanged();
            }
        } else {
            if (id != EmulatorSettings.slot2Type) {
                switch (id) {
                    case 1:
                        EmulatorSettings.slot2Type = 1;
                        break;
                    case 2:
                        EmulatorSettings.slot2Type = 2;
                        break;
                    case 3:
                        EmulatorSettings.slot2Type = 3;
                        break;
                    case 4:
                        EmulatorSettings.slot2Type = 4;
                        break;
                    case 5:
                        EmulatorSettings.slot2Type = 5;
                        break;
                    default:
                        EmulatorSettings.slot2Type = 0;
                        break;
                }
                refreshChangedMarks();
            }
        }
    }

    /**
     * Recomputes which global controls differ from their per-game value and strikes their text
     * through. Before that, when no per-game config is loaded and no per-game edit is pending, it
     * calls EmulatorSettings.resetGameConfig. That call repeats on each refresh until
     * markConfigChanged sets pendingConfigSave.
     */
    private void refreshChangedMarks() {
        if (!EmulatorSettings.perGameConfigLoaded) {
            if (!pendingConfigSave)
                EmulatorSettings.resetGameConfig();
        }
        // Outside the game menu, no marks are drawn and the override notice is not shown.
        if (!inGameMenu) return;
        // Set when at least one pair below differs, and it decides whether the override notice
        // appears.
        boolean bMenuOverride = false;

        // Each pair below follows the same pattern. When the values differ, STRIKE_THRU_TEXT_FLAG
        // is ORed into the global control's paint flags; otherwise it is masked out, and the other
        // paint flags are left as they were.
        if (EmulatorSettings.hires3D != EmulatorSettings.gameHires3D) {
            ((CheckBox) findViewById(R.id.cb_hires)).setPaintFlags(((CheckBox) findViewById(R.id.cb_hires)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((CheckBox) findViewById(R.id.cb_hires)).setPaintFlags(((CheckBox) findViewById(R.id.cb_hires)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.frameskipType != EmulatorSettings.gameFrameskipType) {
            ((TextView) findViewById(R.id.set_select_fs)).setPaintFlags(((TextView) findViewById(R.id.set_select_fs)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((TextView) findViewById(R.id.set_select_fs)).setPaintFlags(((TextView) findViewById(R.id.set_select_fs)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        // The frameskip value and the CPU load use seek bars, so their mark goes on the header
        // label above the bar.
        if (EmulatorSettings.gameFrameskipValue != EmulatorSettings.frameskipValue) {
            ((TextView) findViewById(R.id.set_fs_value_hdr)).setPaintFlags(((TextView) findViewById(R.id.set_fs_value_hdr)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((TextView) findViewById(R.id.set_fs_value_hdr)).setPaintFlags(((TextView) findViewById(R.id.set_fs_value_hdr)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameAudioLatency != EmulatorSettings.audioLatency) {
            ((TextView) findViewById(R.id.set_select_soundlatency)).setPaintFlags(((TextView) findViewById(R.id.set_select_soundlatency)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((TextView) findViewById(R.id.set_select_soundlatency)).setPaintFlags(((TextView) findViewById(R.id.set_select_soundlatency)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        // A null gameFx counts as no difference. A non-null gameFx compared with a null currentFx
        // counts as a difference, because equals is called on gameFx.
        if ((EmulatorSettings.gameFx != null) && (!(EmulatorSettings.gameFx.equals(EmulatorSettings.currentFx)))) {
            ((TextView) findViewById(R.id.set_select_filter)).setPaintFlags(((TextView) findViewById(R.id.set_select_filter)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((TextView) findViewById(R.id.set_select_filter)).setPaintFlags(((TextView) findViewById(R.id.set_select_filter)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameThreaded3D != EmulatorSettings.threaded3D) {
            ((TextView) findViewById(R.id.set_threaded_hdr)).setPaintFlags(((TextView) findViewById(R.id.set_threaded_hdr)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((TextView) findViewById(R.id.set_threaded_hdr)).setPaintFlags(((TextView) findViewById(R.id.set_threaded_hdr)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameGlUse16Bit != EmulatorSettings.glUse16Bit) {
            ((CheckBox) findViewById(R.id.cb_gl16bit)).setPaintFlags(((CheckBox) findViewById(R.id.cb_gl16bit)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((CheckBox) findViewById(R.id.cb_gl16bit)).setPaintFlags(((CheckBox) findViewById(R.id.cb_gl16bit)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameDisableEdgeMarking != EmulatorSettings.disableEdgeMarking) {
            ((CheckBox) findViewById(R.id.cb_edge_marking)).setPaintFlags(((CheckBox) findViewById(R.id.cb_edge_marking)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((CheckBox) findViewById(R.id.cb_edge_marking)).setPaintFlags(((CheckBox) findViewById(R.id.cb_edge_marking)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameFixMainEngineScreen != EmulatorSettings.fixMainEngineScreen) {
            ((CheckBox) findViewById(R.id.cb_fixmainscreen)).setPaintFlags(((CheckBox) findViewById(R.id.cb_fixmainscreen)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((CheckBox) findViewById(R.id.cb_fixmainscreen)).setPaintFlags(((CheckBox) findViewById(R.id.cb_fixmainscreen)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.frameskipSafe != EmulatorSettings.gameFrameskipSafe) {
            ((CheckBox) findViewById(R.id.cb_fs_safe)).setPaintFlags(((CheckBox) findViewById(R.id.cb_fs_safe)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((CheckBox) findViewById(R.id.cb_fs_safe)).setPaintFlags(((CheckBox) findViewById(R.id.cb_fs_safe)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameSlot2Type != EmulatorSettings.slot2Type) {
            ((TextView) findViewById(R.id.set_select_slot2_type)).setPaintFlags(((TextView) findViewById(R.id.set_select_slot2_type)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        } else
            ((TextView) findViewById(R.id.set_select_slot2_type)).setPaintFlags(((TextView) findViewById(R.id.set_select_slot2_type)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        if (EmulatorSettings.gameCpuLoad != EmulatorSettings.cpuLoad)
        {
            ((TextView) findViewById(R.id.set_cpu_load_value_hdr)).setPaintFlags(((TextView) findViewById(R.id.set_cpu_load_value_hdr)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            bMenuOverride = true;
        }
        else
            ((TextView) findViewById(R.id.set_cpu_load_value_hdr)).setPaintFlags(((TextView) findViewById(R.id.set_cpu_load_value_hdr)).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        // The notice is posted to the UI thread and overrideInfoShown is set straight away, so
        // later calls skip it even before the dialog appears. It is not shown again while that
        // flag stays set.
        if (bMenuOverride && (!EmulatorSettings.overrideInfoShown)) {
            final Settings settings = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(settings);
                    builder
                        .setMessage(getResources().getString(R.string.str_set_menu_override_msg))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.str_menu_continue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            EmulatorSettings.overrideInfoShown = true;
        }
    }

    /**
     * Maps a root button to its page: the button's 1-based position in row 0 is the page number,
     * so the second phone root button opens page 2. An id that is not in row 0 shows nothing.
     */
    private void showPageForButton(int viewId) {
        int pageNum = 0;
        for (int id : pageIds[0]) {
            pageNum++;
            if (id == viewId) {
                showPage(pageNum);
                break;
            }
        }
    }

    /**
     * Goes up one level. From the global root it finishes the activity; from a global page or the
     * per-game root it returns to the global root; and from a per-game page it returns to the
     * per-game root. It serves both the main back button and the gamepad cancel callback.
     */
    private void navigateBack() {
        if (pageAnimator.getDisplayedChild() == 0) {
            // Global settings root — finish activity
            setResult(rotationChanged ? 4098 : 4097);
            finish();
        } else if (scope == SettingsScope.Global || pageAnimator.getDisplayedChild() == gamePageOffset) {
            // Global subpage or game root — return to global root
            pageAnimator.setDisplayedChild(0);
            controller.setFocusGroup(0);
            scope = SettingsScope.Global;
        } else {
            // Game subpage — return to game root
            pageAnimator.setDisplayedChild(gamePageOffset);
            controller.setFocusGroup(gamePageOffset);
        }
    }

    /**
     * Works only on API 11 and up, where PopupMenu exists. The menu is anchored on the given view
     * and its resource depends on scope. The delete item is enabled only when a per-game config is
     * loaded.
     */
    @SuppressLint("NewApi")
    private void showPopupMenu(int id) {
        if (Build.VERSION.SDK_INT >= 11) {
            PopupMenu popup = new PopupMenu(this, findViewById(id));
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(scope == SettingsScope.Global ? R.menu.settings_menu_global : R.menu.settings_menu_game, popup.getMenu());
            popup.getMenu().findItem(R.id.menu_set_delete_game).setEnabled(EmulatorSettings.perGameConfigLoaded);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Deletes the per-game config, returns to the global root, and rebinds the
                        // per-game views so they reread their values. It then recomputes the
                        // marks.
                        case R.id.menu_set_delete_game:
                            EmulatorSettings.deletePerGameConfig(getApplicationContext());
                            scope = SettingsScope.Global;
                            pageAnimator.setDisplayedChild(0);
                            controller.setFocusGroup(0);
                            bindPerGameListeners();
                            refreshChangedMarks();
                            return true;
                        // Only switches page and scope; no setting values change.
                        case R.id.menu_set_goto_global:
                            scope = SettingsScope.Global;
                            pageAnimator.setDisplayedChild(0);
                            controller.setFocusGroup(0);
                            return true;
                        // This is the one place where scope becomes PerGame. After it,
                        // navigateBack and the TV shortcut treat the shown pages as per-game ones.
                        case R.id.menu_set_goto_game:
                            scope = SettingsScope.PerGame;
                            pageAnimator.setDisplayedChild(gamePageOffset);
                            controller.setFocusGroup(gamePageOffset);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popup.show();
        }
    }

    /**
     * The flag is set before refreshing, so refreshChangedMarks sees the pending edit and skips
     * resetGameConfig.
     */
    private void markConfigChanged() {
        pendingConfigSave = true;
        refreshChangedMarks();
    }

    /**
     * Picks a custom clock in two steps. The date dialog stores local midnight of the chosen day
     * in clockOffset and then opens the time dialog, which adds the hour and minute and writes
     * customClock. Both dialogs start at the stored customClock, or at the current time when it is
     * 0.
     */
    private void showClockPicker() {
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        if (EmulatorSettings.customClock != 0)
            calendar.setTimeInMillis(EmulatorSettings.customClock);

        final TimePickerDialog time = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Minutes since midnight, converted to milliseconds on the next line: 14:30 gives
                // 870 minutes, so 52,200,000 ms are added to clockOffset.
                int offset = hourOfDay * 60 + minute;
                offset *= 60 * 1000;
                // Failures while formatting are swallowed, which leaves the label unchanged even
                // though customClock may already be set.
                try {
                    EmulatorSettings.customClock = clockOffset + offset;
                    Calendar cInfo = Calendar.getInstance(Locale.getDefault());
                    cInfo.setTimeInMillis(EmulatorSettings.customClock);
                    Date d = new Date(cInfo.getTimeInMillis());
                    ((TextView) findViewById(R.id.set_selection_custom_clock)).setText(DateFormat.getDateFormat(getApplicationContext()).format(d)
                            + "  " + DateFormat.getTimeFormat(getApplicationContext()).format(d));
                } catch (Exception e) {
                }
            }

        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));

        DatePickerDialog date = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int month, int day) {
                // A year outside 2000 to 2037 is moved to the nearest end, so 1995 becomes 2000
                // and 2040 becomes 2037. Month and day are used as chosen.
                int clampedYear = year;
                // Clamp year to 2000..2037
                if (clampedYear < 2000)
                    clampedYear = 2000;
                if (clampedYear > 2037)
                    clampedYear = 2037;
                try {
                    Calendar c1 = Calendar.getInstance(Locale.getDefault());
                    // Calendar months are 0-based like DatePicker's, so month passes through
                    // unchanged. The time fields and milliseconds are zeroed so that clockOffset
                    // is exactly midnight.
                    c1.set(clampedYear, month, day, 0, 0, 0);
                    c1.set(Calendar.MILLISECOND, 0);
                    clockOffset = c1.getTimeInMillis();

                    // The time dialog opens only after clockOffset is set, so onTimeSet adds to
                    // the new date.
                    time.show();
                } catch (Exception e) {
                }
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        date.setTitle(R.string.str_set_custom_clock);
        // The pickers' own limits are set on API 11 and up. java.util.Date's deprecated
        // constructor counts years from 1900 and months from 0, hence the values 100 and 137 with
        // months 0 and 11.
        if (Build.VERSION.SDK_INT >= 11) {
            date.getDatePicker().setMinDate(new Date(100, 0, 1, 0, 0).getTime()); // 2000-01-01 00:00:00
            date.getDatePicker().setMaxDate(new Date(137, 11, 31, 0, 0).getTime()); // 2037-12-31 00:00:00
        }

        date.show();
    }

    /* Rebinds listeners and refreshes the state of views that are untagged or tagged "per_game". */
    private void bindPerGameListeners() {
        bindClickListeners(pageIds, true);
    }

    /**
     * Each key event first goes through the remapper. A null result is reported as handled without
     * dispatching anything; otherwise the remapped event takes the normal path, which reaches
     * onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent mapped = keyRemapper.remapKeyEvent(event);
        return mapped != null ? super.dispatchKeyEvent(mapped) : true;
    }

    /**
     * Accepts only the key mapper's result (request 7, result 4106) and the key namer's result
     * (request 13, result 4112), and only when they carry data. The DEVICENAME extra becomes the
     * name of the current key map device, appears in the key map label, and enables the rename
     * button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && ((requestCode == 7 && resultCode == 4106)
                          || (requestCode == 13 && resultCode == 4112))) {
            String deviceName = data.getExtras().getString("DEVICENAME");
            if (deviceName != null) {
                EmulatorSettings.setKeyMapDevice(deviceName);
                ((TextView) findViewById(R.id.set_selection_keymapid)).setText(deviceName);
                ((Button) findViewById(R.id.btn_inputname)).setEnabled(true);
                ((Button) findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
            }
        }
    }

    /**
     * Central click handler for every bound view, dispatched on view id. Root and back buttons
     * move between pages, row buttons forward to their companion checkboxes, and checkboxes write
     * their field directly. Selectors open a list dialog whose callback stores the choice and
     * updates the label.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        switch (v.getId()) {
            // Acts only when an account is stored. The account is cleared at once, a confirmation
            // message is shown, and the button is disabled and greyed, so it stays off for the
            // rest of this visit.
            case R.id.btn_resetdrive:
                if (EmulatorSettings.googleDriveAccount != null) {
                    EmulatorSettings.googleDriveAccount = null;
                    builder = new AlertDialog.Builder(this);
                    builder
                        .setMessage(getResources().getString(R.string.str_set_resetdrive_confirm))
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    dialog = builder.create();
                    dialog.show();
                    ((Button) findViewById(R.id.btn_resetdrive)).setEnabled(false);
                    ((Button) findViewById(R.id.btn_resetdrive)).setTextColor(Color.GRAY);
                }
                break;

            case R.id.btn_settings_back:
                // Back to previous page
                navigateBack();
                break;

            // The back buttons of the global pages, and the per-game root's back button, all
            // return to the global root and reset scope to Global.
            case R.id.btn_settings_back_video:
            case R.id.btn_settings_back_audio:
            case R.id.btn_settings_back_input:
            case R.id.btn_settings_back_controller:
            case R.id.btn_settings_back_general:
            case R.id.btn_settings_back_gdrive:
            case R.id.btn_settings_back_system:
            case R.id.btn_settings_back_advanced:
            case R.id.btn_settings_back_game:
                pageAnimator.setDisplayedChild(0);
                controller.setFocusGroup(0);
                scope = SettingsScope.Global;
                break;

            // Root buttons open their page through showPageForButton, which derives the page
            // number from the button's position in row 0.
            case R.id.btn_set_video:
                showPageForButton(R.id.btn_set_video);
                break;
            case R.id.btn_set_audio:
                showPageForButton(R.id.btn_set_audio);
                break;
            case R.id.btn_set_input:
                showPageForButton(R.id.btn_set_input);
                break;
            // Before the controller page opens, the mapping row is shown and enabled only when the
            // navigator reports a ready controller. INVISIBLE keeps the row's space in the layout,
            // and disabling it stops clicks while it is hidden.
            case R.id.btn_set_controller:
                if (controller.isControllerReady()) {
                    findViewById(R.id.set_moga_seperator).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.set_show_moga_mapping)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.set_show_moga_mapping)).setEnabled(true);
                } else {
                    findViewById(R.id.set_moga_seperator).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.set_show_moga_mapping)).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.set_show_moga_mapping)).setEnabled(false);
                }
                showPageForButton(R.id.btn_set_controller);
                break;
            case R.id.btn_set_general:
                showPageForButton(R.id.btn_set_general);
                break;
            case R.id.btn_set_gdrive:
                showPageForButton(R.id.btn_set_gdrive);
                break;
            case R.id.btn_set_system:
                showPageForButton(R.id.btn_set_system);
                break;
            case R.id.btn_set_advanced:
                showPageForButton(R.id.btn_set_advanced);
                break;
            // Opens the mapping info screen with a mapping array and a title chosen by which
            // controller model the navigator reports.
            case R.id.set_show_moga_mapping: {
                Intent mappingIntent = new Intent(this, MappingInfo.class);
                String mappingTitle;
                if (controller.isMogaPro()) {
                    mappingTitle = "MOGA Pro";
                    mappingIntent.putExtra("MAPPINGID", R.array.set_mapping_moga_pro);
                } else {
                    mappingTitle = "MOGA Pocket";
                    mappingIntent.putExtra("MAPPINGID", R.array.set_mapping_moga_pocket);
                }
                mappingIntent.putExtra("MAPPINGNAME", mappingTitle);
                startActivity(mappingIntent);
                break;
            }
            // When a controller was detected and no custom key map is selected (keyMapId −1), this
            // shows the detected controller's built-in mapping. Otherwise it starts the key mapper
            // (the TV variant on TV) for the standard inputs with request code 7, whose result
            // onActivityResult handles.
            case R.id.btn_inputconfig:
                if (EmulatorSettings.keyMapDetected && (EmulatorSettings.keyMapId == -1)) {
                    Intent mappingIntent = new Intent(this, MappingInfo.class);
                    mappingIntent.putExtra("MAPPINGID", EmulatorSettings.detectedControllerId);
                    mappingIntent.putExtra("MAPPINGNAME", EmulatorSettings.controllerName);
                    startActivity(mappingIntent);
                } else {
                    Intent mapperIntent = isTv ? new Intent(this, KeyMapperTV.class)
                            : new Intent(this, KeyMapper.class);
                    mapperIntent.putExtra("INPUTTYPEEXT", false);
                    startActivityForResult(mapperIntent, 7);
                }
                break;
            // Starts the same mapper as above but with INPUTTYPEEXT set to true for the extra
            // inputs. It uses the same request code, so onActivityResult treats both results
            // alike.
            case R.id.btn_inputconfig_extra: {
                Intent mapperIntent = isTv ? new Intent(this, KeyMapperTV.class)
                        : new Intent(this, KeyMapper.class);
                mapperIntent.putExtra("INPUTTYPEEXT", true);
                startActivityForResult(mapperIntent, 7);
                break;
            }
            // The key namer's result comes back with request code 13.
            case R.id.btn_inputname: {
                startActivityForResult(new Intent(this, KeyNamer.class), 13);
                break;
            }

            // Per-game pages sit right after the per-game root, at gamePageOffset + 1 to + 4, in
            // the order of that root's buttons. Scope is not changed here.
            case R.id.btn_set_video_game:
                showPage(gamePageOffset + 1);
                break;
            case R.id.btn_set_audio_game:
                showPage(gamePageOffset + 2);
                break;
            case R.id.btn_set_system_game:
                showPage(gamePageOffset + 3);
                break;
            case R.id.btn_set_advanced_game:
                showPage(gamePageOffset + 4);
                break;

            // The back buttons on per-game pages return to the per-game root without changing
            // scope.
            case R.id.btn_settings_back_video_game:
            case R.id.btn_settings_back_system_game:
                // Back to game root
                pageAnimator.setDisplayedChild(gamePageOffset);
                controller.setFocusGroup(gamePageOffset);
                break;

            case R.id.btn_settings_back_audio_game:
            case R.id.btn_settings_back_advanced_game:
                // Back to game root
                pageAnimator.setDisplayedChild(gamePageOffset);
                controller.setFocusGroup(gamePageOffset);
                break;

            // Row buttons forward to their companion checkbox. performClick toggles the checkbox
            // and calls onClick again with the checkbox id, so the setting is written only by the
            // checkbox case.
            case R.id.btn_set_ext_threaded:
            case R.id.btn_set_ext_threaded_game:
                ((CheckBox) findViewById(v.getId() == R.id.btn_set_ext_threaded ? R.id.cb_threaded : R.id.cb_threaded_game)).performClick();
                break;

            // Both more buttons open the popup, anchored on the button that was pressed.
            case R.id.btn_settings_more:
            case R.id.btn_settings_more_game:
                showPopupMenu(v.getId());
                break;

            case R.id.btn_set_ext_disablemapped:
                ((CheckBox) findViewById(R.id.cb_disablemapped)).performClick();
                break;
            case R.id.btn_set_ext_autodrive:
                ((CheckBox) findViewById(R.id.cb_autodrive)).performClick();
                break;
            case R.id.btn_set_ext_devicebtn:
                ((CheckBox) findViewById(R.id.cb_devicebtn)).performClick();
                break;
            case R.id.btn_wifi:
                builder = new AlertDialog.Builder(this);
                builder
                    .setMessage(getResources().getString(R.string.str_set_wifi_msg))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // Plain checkboxes copy their checked state into the matching EmulatorSettings field.
            // Those without a per-game counterpart do not touch the marks.
            case R.id.cb_autodrive:
                EmulatorSettings.autoCheckDrive = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_devicebtn:
                EmulatorSettings.disableBackButton = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_preload:
                EmulatorSettings.preloadRoms = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_ignorecardlimit:
                EmulatorSettings.ignoreGamecardLimit = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_autotrim:
                EmulatorSettings.autoTrim = ((CheckBox) v).isChecked();
                break;
            // Global video options refresh the strike-through marks after writing, while their
            // per-game twins call markConfigChanged so the edit is also saved. Turning threaded 3D
            // on also shows a warning toast.
            case R.id.cb_threaded:
                EmulatorSettings.threaded3D = ((CheckBox) v).isChecked();
                if (EmulatorSettings.threaded3D) {
                    showToast(getResources().getString(R.string.str_set_threaded_warn));
                }
                refreshChangedMarks();
                break;
            case R.id.cb_threaded_game:
                EmulatorSettings.gameThreaded3D = ((CheckBox) v).isChecked();
                if (EmulatorSettings.gameThreaded3D) {
                    showToast(getResources().getString(R.string.str_set_threaded_warn));
                }
                markConfigChanged();
                break;
            case R.id.cb_gl_sleep:
                EmulatorSettings.glThreadSleep = ((CheckBox) v).isChecked();
                break;
            // Follows the same global/per-game split as threaded 3D: the global write refreshes
            // the marks, and the per-game write in the next case also flags a save.
            case R.id.cb_fs_safe:
                EmulatorSettings.frameskipSafe = ((CheckBox) v).isChecked();
                refreshChangedMarks();
                break;
            case R.id.cb_fs_safe_game:
                EmulatorSettings.gameFrameskipSafe = ((CheckBox) v).isChecked();
                markConfigChanged();
                break;
            case R.id.cb_hires:
                EmulatorSettings.hires3D = ((CheckBox) v).isChecked();
                refreshChangedMarks();
                break;
            case R.id.cb_hires_game:
                EmulatorSettings.gameHires3D = ((CheckBox) v).isChecked();
                markConfigChanged();
                break;
            case R.id.cb_gl16bit:
                EmulatorSettings.glUse16Bit = ((CheckBox) v).isChecked();
                refreshChangedMarks();
                break;
            case R.id.cb_gl16bit_game:
                EmulatorSettings.gameGlUse16Bit = ((CheckBox) v).isChecked();
                markConfigChanged();
                break;
            case R.id.cb_edge_marking:
                EmulatorSettings.disableEdgeMarking = ((CheckBox) v).isChecked();
                refreshChangedMarks();
                break;
            case R.id.cb_edge_marking_game:
                EmulatorSettings.gameDisableEdgeMarking = ((CheckBox) v).isChecked();
                markConfigChanged();
                break;
            case R.id.cb_fixmainscreen:
                EmulatorSettings.fixMainEngineScreen = ((CheckBox) v).isChecked();
                refreshChangedMarks();
                break;
            case R.id.cb_fixmainscreen_game:
                EmulatorSettings.gameFixMainEngineScreen = ((CheckBox) v).isChecked();
                markConfigChanged();
                break;
            case R.id.cb_smartedit:
                EmulatorSettings.smartEdit = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_nodiagonals:
                EmulatorSettings.noDiagonals = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_lowrestextures:
                EmulatorSettings.useLowResTextures = ((CheckBox) v).isChecked();
                break;
            // The toast differs by direction: turning the option on shows the restart notice, and
            // turning it off shows a separate warning.
            case R.id.cb_backupinsave:
                EmulatorSettings.backupInSavestates = ((CheckBox) v).isChecked();
                if (EmulatorSettings.backupInSavestates) {
                    showToast(getResources().getString(R.string.str_set_restart_req));
                } else {
                    showToast(getResources().getString(R.string.str_set_backupinsave_warn));
                }
                break;
            case R.id.cb_cheats:
                EmulatorSettings.cheatsEnabled = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_lua:
                EmulatorSettings.luaEnabled = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_disablemapped:
                EmulatorSettings.disableMapped = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_fpstransparent:
                EmulatorSettings.fpsTransparent = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_ffwdtoggle:
                EmulatorSettings.fastForwardToggle = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_ffwd_indicator:
                EmulatorSettings.showFfwdIndicator = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_touchthrough:
                EmulatorSettings.touchThrough = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_menubtn:
                EmulatorSettings.disableMenuButton = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_caching:
                EmulatorSettings.zipCaching = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_haptic:
                EmulatorSettings.hapticFeedback = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_showmore:
                EmulatorSettings.showMore = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_overwrite:
                EmulatorSettings.overwriteNeedsConfirm = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_sound:
                EmulatorSettings.soundEnabled = ((CheckBox) v).isChecked();
                break;
            // Below API 12 the click is ignored; updateView has already disabled and unchecked the
            // box there.
            case R.id.cb_analogtriggers:
                if (Build.VERSION.SDK_INT >= 12) {
                    EmulatorSettings.analogTriggers = ((CheckBox) v).isChecked();
                }
                break;
            // From API 23 the value comes from the permission flow, so micEnabled changes only
            // once the grant is known. Older versions copy the checkbox directly.
            case R.id.cb_mic:
                if (Build.VERSION.SDK_INT >= 23) requestMicPermission();
                else
                    EmulatorSettings.micEnabled = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_showfps:
                EmulatorSettings.showFps = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_autoresume:
                EmulatorSettings.shortcutAutoResume = ((CheckBox) v).isChecked();
                break;
            case R.id.cb_loadconfirm:
                EmulatorSettings.loadNeedsConfirm = ((CheckBox) v).isChecked();
                break;
            // Using the system time disables the custom clock checkbox and selector and greys
            // their text; clearing it re-enables them with black text. onCreate applies the same
            // greying when the setting is already on.
            case R.id.cb_rtc_system_time:
                EmulatorSettings.rtcSystemTime = ((CheckBox) v).isChecked();
                ((CheckBox) findViewById(R.id.cb_custom_clock)).setEnabled(!EmulatorSettings.rtcSystemTime);
                ((TextView) findViewById(R.id.set_select_custom_clock)).setEnabled(!EmulatorSettings.rtcSystemTime);
                if (EmulatorSettings.rtcSystemTime) {
                    ((CheckBox) findViewById(R.id.cb_custom_clock)).setTextColor(Color.DKGRAY);
                    ((TextView) findViewById(R.id.set_select_custom_clock)).setTextColor(Color.DKGRAY);
                } else {
                    ((CheckBox) findViewById(R.id.cb_custom_clock)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.set_select_custom_clock)).setTextColor(Color.BLACK);
                }
                break;
            // The explanation dialog appears only when the custom clock is switched on.
            case R.id.cb_custom_clock:
                EmulatorSettings.customClockEnable = ((CheckBox) v).isChecked();
                if (EmulatorSettings.customClockEnable) {
                    builder = new AlertDialog.Builder(this);
                    builder
                        .setMessage(getResources().getString(R.string.str_set_custom_clock_msg))
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    dialog = builder.create();
                    dialog.show();
                }
                break;

            // The list position is stored as the autofire speed after a bounds check against the
            // same array that supplies its label.
            case R.id.set_select_autofirespeed: {
                String[] autofireSpeeds = getResources().getStringArray(R.array.set_autofire_frequency);
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_autofirespeed)
                    .setItems(R.array.set_autofire_frequency, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((autofireSpeeds != null) && (which >= 0) && (which < autofireSpeeds.length)) {
                                EmulatorSettings.autoFireSpeed = which;
                                ((TextView) findViewById(R.id.set_selection_autofirespeed)).setText(autofireSpeeds[which]);
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // A valid choice also sets rotationChanged, which changes the result code when the
            // activity finishes.
            case R.id.set_select_rotation: {
                String[] rotationTypes = getResources().getStringArray(R.array.set_rotation_type);
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_autorotate)
                    .setItems(R.array.set_rotation_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((rotationTypes != null) && (which >= 0) && (which < rotationTypes.length)) {
                                EmulatorSettings.rotationMode = which;
                                ((TextView) findViewById(R.id.set_selection_rotation)).setText(rotationTypes[which]);
                                rotationChanged = true;
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // The single-choice list is drawn by ColorAdapter with nothing preselected (-1). A
            // position outside the colour table falls back to 0. The swatch then shows the chosen
            // colour, and the dialog closes after a pick.
            case R.id.set_select_color:
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_color)
                    .setSingleChoiceItems(new ColorAdapter(this, colorValues), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((which < 0) || (which >= colorValues.length))
                                which = 0;
                            EmulatorSettings.firmwareColor = which;
                            findViewById(R.id.set_selection_color).setBackgroundColor(colorValues[which]);
                            dialog.dismiss();
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // The dialog position goes through setSlot2Type, which also turns unknown values into
            // 0. An out-of-range position stores 0 and shows the first label.
            case R.id.set_select_slot2_type:{
                String[] slot2_type_items = getResources().getStringArray(R.array.set_slot2_cart_type);
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_slot2_type_title)
                    .setItems(R.array.set_slot2_cart_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((which >= 0) && (which < slot2_type_items.length)) {
                                setSlot2Type(which, false);
                                ((TextView) findViewById(R.id.set_selection_slot2_type)).setText(slot2_type_items[which]);
                            } else {
                                setSlot2Type(0, false);
                                ((TextView) findViewById(R.id.set_selection_slot2_type)).setText(slot2_type_items[0]);
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                }
                break;
            // Per-game copy of the slot-2 selector. Passing true to setSlot2Type flags a per-game
            // save whenever the type changes.
            case R.id.set_select_slot2_type_game:{
                final String[] slot2_type_items = getResources().getStringArray(R.array.set_slot2_cart_type);
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_slot2_type_title)
                    .setItems(R.array.set_slot2_cart_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((which >= 0) && (which < slot2_type_items.length)) {
                                setSlot2Type(which, true);
                                ((TextView) findViewById(R.id.set_selection_slot2_type_game)).setText(slot2_type_items[which]);
                            } else {
                                setSlot2Type(0, true);
                                ((TextView) findViewById(R.id.set_selection_slot2_type_game)).setText(slot2_type_items[0]);
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                }
                break;
            // List positions 0, 1 and 3 map straight to latency levels, and any other position
            // maps to level 2. refreshChangedMarks runs after the switch even when setSoundLatency
            // found no change.
            case R.id.set_select_soundlatency:
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_soundlatency)
                    .setItems(R.array.set_audio_latency_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    setSoundLatency(0, false);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low);
                                    break;
                                case 1:
                                    setSoundLatency(1, false);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med);
                                    break;
                                case 3:
                                    setSoundLatency(3, false);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi);
                                    break;
                                default:
                                    setSoundLatency(2, false);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
                                    break;
                            }
                            refreshChangedMarks();
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // Here markConfigChanged runs after every pick, so choosing the level already stored
            // still flags a per-game save.
            case R.id.set_select_soundlatency_game:
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_soundlatency)
                    .setItems(R.array.set_audio_latency_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    setSoundLatency(0, true);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_low);
                                    break;
                                case 1:
                                    setSoundLatency(1, true);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_med);
                                    break;
                                case 3:
                                    setSoundLatency(3, true);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_vhi);
                                    break;
                                default:
                                    setSoundLatency(2, true);
                                    ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_hi);
                                    break;
                            }
                            markConfigChanged();
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // Position 0 holds the detected controller's name, and positions 1 to 3 hold the three
            // custom key map devices. Each device appears as its name, or as the keymapnull string
            // when none is stored.
            case R.id.set_select_keymapid: {
                String[] mappingIds = new String[4];
                String keyMapNullInfo = getResources().getString(R.string.str_set_keymapnull);
                mappingIds[0] = EmulatorSettings.controllerName;
                mappingIds[1] = EmulatorSettings.getKeyMapDevice(0) != null ? EmulatorSettings.getKeyMapDevice(0) : keyMapNullInfo;
                mappingIds[2] = EmulatorSettings.getKeyMapDevice(1) != null ? EmulatorSettings.getKeyMapDevice(1) : keyMapNullInfo;
                mappingIds[3] = EmulatorSettings.getKeyMapDevice(2) != null ? EmulatorSettings.getKeyMapDevice(2) : keyMapNullInfo;
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_keymapid)
                    .setItems(mappingIds, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Positions 1, 2 and 3 become key map ids 0, 1 and 2, and position 0
                            // becomes −1, which selects the detected controller. Picking position
                            // 2, for example, selects id 1.
                            which = which == 1 ? 0 : which == 2 ? 1 : which == 3 ? 2 : -1;
                            EmulatorSettings.setKeyMapId(which);
                            int infoId = R.string.str_set_keymap;
                            // With id −1, the config button stays usable only when a controller
                            // was detected, and in that case its label switches to
                            // str_set_keymap_show. The extra and rename buttons are disabled, and
                            // the label shows the controller name.
                            if (which == -1) {
                                if (EmulatorSettings.keyMapDetected) {
                                    ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(true);
                                    ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
                                    infoId = R.string.str_set_keymap_show;
                                } else {
                                    ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(false);
                                    ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
                                }
                                ((Button) findViewById(R.id.btn_inputconfig)).setText(infoId);
                                ((Button) findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
                                ((Button) findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);
                                ((Button) findViewById(R.id.btn_inputname)).setEnabled(false);
                                ((Button) findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
                                ((TextView) findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.controllerName);
                            } else {
                                ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(true);
                                ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
                                ((Button) findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
                                ((Button) findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
                                ((Button) findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);
                                // A custom slot with no device name yet disables the rename button
                                // and shows the keymapnull string. When a name exists, rename is
                                // enabled and the name is shown.
                                if (EmulatorSettings.getKeyMapDevice(which) == null) {
                                    ((Button) findViewById(R.id.btn_inputname)).setEnabled(false);
                                    ((Button) findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
                                    ((TextView) findViewById(R.id.set_selection_keymapid)).setText(R.string.str_set_keymapnull);
                                } else {
                                    ((Button) findViewById(R.id.btn_inputname)).setEnabled(true);
                                    ((Button) findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
                                    ((TextView) findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.getKeyMapDevice(which));
                                }
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Position 0 turns analog touch off and stores mode −1; positions 1 to 3 turn it on
            // with modes 0 to 2, the inverse of updateView's mode + 1 label index. Other positions
            // change nothing. Below API 12 this selector does nothing.
            case R.id.set_select_analogtouch:
                if (Build.VERSION.SDK_INT >= 12) {
                    final String[] analogTriggers = getResources().getStringArray(R.array.set_analogstick_items);
                    builder = new AlertDialog.Builder(this);
                    builder
                        .setTitle(R.string.str_set_analogtouch_title)
                        .setItems(analogTriggers, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        EmulatorSettings.analogStickMode = -1;
                                        ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogTriggers[which]);
                                        EmulatorSettings.analogTouch = false;
                                        break;
                                    case 1:
                                        EmulatorSettings.analogStickMode = 0;
                                        ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogTriggers[which]);
                                        EmulatorSettings.analogTouch = true;
                                        break;
                                    case 2:
                                        EmulatorSettings.analogStickMode = 1;
                                        ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogTriggers[which]);
                                        EmulatorSettings.analogTouch = true;
                                        break;
                                    case 3:
                                        EmulatorSettings.analogStickMode = 2;
                                        ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogTriggers[which]);
                                        EmulatorSettings.analogTouch = true;
                                        break;
                                }
                            }
                        });
                    dialog = builder.create();
                    dialog.show();
                }
                break;
            // The list order differs from the stored codes. Position 0 stores type 1 and disables
            // the value bar, while positions 1 and 2 store types 2 and 0 and enable it. Choosing
            // position 2, for example, stores 0 and shows the auto label.
            case R.id.set_select_fs:
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_fs)
                    .setItems(R.array.set_fs_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    EmulatorSettings.frameskipType = 1;
                                    ((SeekBar) findViewById(R.id.sb_fs_value)).setEnabled(false);
                                    ((TextView) findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
                                    break;
                                case 1:
                                    EmulatorSettings.frameskipType = 2;
                                    ((SeekBar) findViewById(R.id.sb_fs_value)).setEnabled(true);
                                    ((TextView) findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
                                    break;
                                case 2:
                                    EmulatorSettings.frameskipType = 0;
                                    ((SeekBar) findViewById(R.id.sb_fs_value)).setEnabled(true);
                                    ((TextView) findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
                                    break;
                            }
                            refreshChangedMarks();
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // Per-game copy that writes gameFrameskipType and controls the per-game bar.
            // markConfigChanged runs after every pick, whether or not the value changed.
            case R.id.set_select_fs_game:
                builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.str_set_fs)
                        .setItems(R.array.set_fs_items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        EmulatorSettings.gameFrameskipType = 1;
                                        ((SeekBar) findViewById(R.id.sb_fs_value_game)).setEnabled(false);
                                        ((TextView) findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_none);
                                        break;
                                    case 1:
                                        EmulatorSettings.gameFrameskipType = 2;
                                        ((SeekBar) findViewById(R.id.sb_fs_value_game)).setEnabled(true);
                                        ((TextView) findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_manual);
                                        break;
                                    case 2:
                                        EmulatorSettings.gameFrameskipType = 0;
                                        ((SeekBar) findViewById(R.id.sb_fs_value_game)).setEnabled(true);
                                        ((TextView) findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_auto);
                                        break;
                                }
                                markConfigChanged();
                            }
                        });
                dialog = builder.create();
                dialog.show();
                break;
            // The shader list is read when the dialog opens. The chosen name is stored as
            // currentFx and the marks are refreshed, since a differing gameFx causes the filter
            // row to be struck through.
            case R.id.set_select_filter: {
                final String[] shaderNames = EmulatorSettings.listShaderNames();
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_filter)
                    .setItems(shaderNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((shaderNames != null) && (which >= 0) && (which < shaderNames.length)) {
                                EmulatorSettings.currentFx = shaderNames[which];
                                ((TextView) findViewById(R.id.set_selection_filter)).setText(shaderNames[which]);
                                refreshChangedMarks();
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Per-game shader choice, stored as gameFx and flagged for saving.
            case R.id.set_select_filter_game: {
                final String[] shaderNames = EmulatorSettings.listShaderNames();
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_filter)
                    .setItems(shaderNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((shaderNames != null) && (which >= 0) && (which < shaderNames.length)) {
                                EmulatorSettings.gameFx = shaderNames[which];
                                ((TextView) findViewById(R.id.set_selection_filter_game)).setText(shaderNames[which]);
                                markConfigChanged();
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Positions 0 to 5 are stored unchanged as the fast-forward speed, each with its
            // matching label; other positions are ignored.
            case R.id.set_select_ffwd_speed:
                builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(R.string.str_set_ffwd_speed)
                    .setItems(R.array.set_ffwd_speed_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    EmulatorSettings.ffwdSpeed = 0;
                                    ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50);
                                    break;
                                case 1:
                                    EmulatorSettings.ffwdSpeed = 1;
                                    ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150);
                                    break;
                                case 2:
                                    EmulatorSettings.ffwdSpeed = 2;
                                    ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200);
                                    break;
                                case 3:
                                    EmulatorSettings.ffwdSpeed = 3;
                                    ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300);
                                    break;
                                case 4:
                                    EmulatorSettings.ffwdSpeed = 4;
                                    ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400);
                                    break;
                                case 5:
                                    EmulatorSettings.ffwdSpeed = 5;
                                    ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited);
                                    break;
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // Stores the autosave mode index after a bounds check against the array that labels
            // it.
            case R.id.set_select_autosave: {
                builder = new AlertDialog.Builder(this);
                final String[] autosaveTypes = getResources().getStringArray(R.array.set_autosave_type);
                builder
                    .setTitle(R.string.str_set_autosave)
                    .setItems(R.array.set_autosave_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((autosaveTypes != null) && (which >= 0) && (which < autosaveTypes.length)) {
                                EmulatorSettings.autosaveMode = which;
                                ((TextView) findViewById(R.id.set_selection_autosave)).setText(autosaveTypes[which]);
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // When the check on which passes, that index becomes the firmware language and gets
            // its label. Otherwise the language is set to 1 with a fixed "English" label, which is
            // the same fallback onCreate uses.
            case R.id.set_select_language:
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_language_title)
                    .setItems(R.array.set_fw_languages, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] languagesArray = getResources().getStringArray(R.array.set_fw_languages);
                            if ((languagesArray != null) && (which >= 0) && (which <= languagesArray.length)) {
                                EmulatorSettings.firmwareLanguage = which;
                                ((TextView) findViewById(R.id.set_selection_language)).setText(languagesArray[which]);
                            } else {
                                EmulatorSettings.firmwareLanguage = 1;
                                ((TextView) findViewById(R.id.set_selection_language)).setText("English");
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            // The TV or phone layout list is drawn by LayoutAdapter. Positions 0 to 6 are stored
            // as the default layout and labelled from the matching string array, and the dialog
            // closes after any pick.
            case R.id.set_select_defaultlayout: {
                int dlId = isTv ? R.array.set_gm_layouts_tv : R.array.set_gm_layouts;
                final String[] layoutItems = getResources().getStringArray(dlId);
                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.str_set_defaultlayout)
                    .setSingleChoiceItems(new LayoutAdapter(this, isTv), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    EmulatorSettings.defaultLayout = which;
                                    ((TextView) findViewById(R.id.set_selection_defaultlayout)).setText(layoutItems[EmulatorSettings.defaultLayout]);
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // The TV check picks the rumble device array both for the list and for the labels, so
            // the positions line up. An out-of-range position stores 0.
            case R.id.set_select_rumbledev: {
                final String[] rumbleDevArray = getResources().getStringArray(UiUtils.isTelevision(this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev);
                builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(R.string.str_set_rumble_dev_title)
                    .setItems(UiUtils.isTelevision(this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((which < 0) || (which >= rumbleDevArray.length)) {
                                EmulatorSettings.rumbleDevice = 0;
                                ((TextView) findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevArray[0]);
                            } else {
                                EmulatorSettings.rumbleDevice = which;
                                ((TextView) findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevArray[which]);
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Positions 1 and 2 are kept and anything else stores 0. The restart toast appears
            // only when the type actually changes and one side of the change is 0, so going from 0
            // to 1 shows it but going from 1 to 2 does not.
            case R.id.set_select_extdisplay: {
                String[] extDisplayTypes = getResources().getStringArray(R.array.set_extdisplay_type);
                builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(R.string.str_set_extdisplay)
                    .setItems(R.array.set_extdisplay_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int previousSelection = EmulatorSettings.extDisplayType;
                            if (which == 1) {
                                EmulatorSettings.extDisplayType = 1;
                            } else if (which == 2) {
                                EmulatorSettings.extDisplayType = 2;
                            } else {
                                EmulatorSettings.extDisplayType = 0;
                            }
                            if ((extDisplayTypes != null) && (EmulatorSettings.extDisplayType >= 0) && (EmulatorSettings.extDisplayType < extDisplayTypes.length))
                                ((TextView) findViewById(R.id.set_selection_extdisplay)).setText(extDisplayTypes[EmulatorSettings.extDisplayType]);
                            if ((previousSelection != EmulatorSettings.extDisplayType) && ((previousSelection == 0) || EmulatorSettings.extDisplayType == 0)) {
                                showToast(getResources().getString(R.string.str_set_restart_req));
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Only screens 0 and 1 exist: position 1 stores 1, and any other position stores 0.
            case R.id.set_select_extdisplay_screen: {
                String[] extDisplayScreens = getResources().getStringArray(R.array.set_extdisplay_screen);
                builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(R.string.str_set_extdisplay_screen)
                    .setItems(R.array.set_extdisplay_screen, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EmulatorSettings.extDisplayScreen = (which == 1) ? 1 : 0;
                            if ((extDisplayScreens != null) && (EmulatorSettings.extDisplayScreen >= 0) && (EmulatorSettings.extDisplayScreen < extDisplayScreens.length))
                                ((TextView) findViewById(R.id.set_selection_extdisplay_screen)).setText(extDisplayScreens[EmulatorSettings.extDisplayScreen]);
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // The three slots share showExtraFuncDialog, using indices 0, 1 and 2.
            case R.id.set_select_extrafunc_1:
                showExtraFuncDialog(0);
                break;
            case R.id.set_select_extrafunc_2:
                showExtraFuncDialog(1);
                break;
            case R.id.set_select_extrafunc_3:
                showExtraFuncDialog(2);
                break;
            // A valid position is stored, and position 4 also shows a warning toast.
            case R.id.set_select_menubtn_pos: {
                String[] menuBtnPositions = getResources().getStringArray(R.array.set_menu_button_position);
                builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(R.string.str_set_menubtn_pos)
                    .setItems(R.array.set_menu_button_position, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((menuBtnPositions != null) && (which >= 0) && (which < menuBtnPositions.length)) {
                                EmulatorSettings.menuButtonPos = which;
                                ((TextView) findViewById(R.id.set_selection_menubtn_pos)).setText(menuBtnPositions[which]);
                                if (which == 4)
                                    showToast(getResources().getString(R.string.str_set_menubtn_warn));
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Stores the mic level index after a bounds check against the same array that labels
            // it.
            case R.id.set_select_miclevel: {
                final String[] micLevelItems = getResources().getStringArray(R.array.set_mic_level_items);
                builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(R.string.str_set_miclevel)
                    .setItems(R.array.set_mic_level_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((micLevelItems != null) && (which >= 0) && (which < micLevelItems.length)) {
                                EmulatorSettings.micLevel = which;
                                ((TextView) findViewById(R.id.set_selection_miclevel)).setText(micLevelItems[which]);
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Builds the list as the default-skin label followed by the skins found. Picking
            // position 0, or having no skins at all, stores null for the default. With three skins
            // the list has four entries, and position 2 stores the second skin's name.
            case R.id.set_select_ctrlskin: {
                String[] ctrlSkins = VirtualController.listSkins();
                String[] skinStrings;
                if ((ctrlSkins != null) && (ctrlSkins.length > 0)) {
                    skinStrings = new String[ctrlSkins.length + 1];
                    skinStrings[0] = getResources().getString(R.string.str_set_ctrlskin_default);
                    for (int i = 1; i < skinStrings.length; i++)
                        skinStrings[i] = ctrlSkins[i - 1];
                } else {
                    skinStrings = new String[1];
                    skinStrings[0] = getResources().getString(R.string.str_set_ctrlskin_default);
                }
                builder = new AlertDialog.Builder(this);
                final String[] items = skinStrings;
                builder
                    .setTitle(R.string.str_set_ctrlskin)
                    .setItems(skinStrings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ((which > 0) && (which < items.length)) {
                                EmulatorSettings.virtualPadSkinFolder = items[which];
                                ((TextView) findViewById(R.id.set_selection_ctrlskin)).setText(EmulatorSettings.virtualPadSkinFolder);
                            } else {
                                EmulatorSettings.virtualPadSkinFolder = null;
                                ((TextView) findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
                            }
                        }
                    });
                dialog = builder.create();
                dialog.show();
                break;
            }
            // Opens the date dialog, which then chains to the time dialog.
            case R.id.set_select_custom_clock: {
                showClockPicker();
                break;
            }
        }
    }

    /**
     * Builds the screen in order. It chooses the phone or TV layout and id table, binds and fills
     * every listed view, and fills the labels that are not in the id tables. It then decides
     * whether per-game pages are reachable, writes the system info text, and finally creates the
     * navigator and key remapper. Every step that looks up views must come after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is recreated from saved state while settings are not loaded, it
        // finishes at once with result 4113, before any view is built. controller then stays null,
        // which the lifecycle methods check for.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        pageIds = globalPageIds;
        int settingsLayout = R.layout.settings;

        // setTheme is called before the layout is inflated, because a theme applies only to views
        // inflated after it is set.
        isTv = UiUtils.isTelevision(this);
        if (isTv) {
            setTheme(R.style.AppTvTheme);
            pageIds = tvPageIds;
            settingsLayout = R.layout.settings_tv;
        }
        rotationChanged = false;
        // One more than the root button count: 9 for the phone table and 8 for TV.
        gamePageOffset = pageIds[0].length + 1;
        scope = SettingsScope.Global;
        pendingConfigSave = false;

        LayoutInflater layoutInflater = getLayoutInflater();

        ViewGroup settingsLayoutView = (ViewGroup) layoutInflater.inflate(settingsLayout, null, false);

        // The typeface is applied to the whole inflated tree before the tree becomes the content
        // view.
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), settingsLayoutView);

        setContentView(settingsLayoutView);
        settingsLayoutView.setFocusableInTouchMode(true);

        pageAnimator = (ViewAnimator) findViewById(R.id.set_animator);
        // Pages cross-fade using the platform's fade animations.
        Animation anim_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation anim_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        pageAnimator.setInAnimation(anim_in);
        pageAnimator.setOutAnimation(anim_out);

        // Bind listeners and initial state for the views of all settings pages
        bindClickListeners(pageIds, false);

        // Back buttons are not in the id tables, so they are bound one by one here.
        findViewById(R.id.btn_settings_back).setOnClickListener(this);
        findViewById(R.id.btn_settings_back_video).setOnClickListener(this);
        findViewById(R.id.btn_settings_back_audio).setOnClickListener(this);
        // The TV layout has no input page
        if (!isTv) {
            findViewById(R.id.btn_settings_back_input).setOnClickListener(this);
        }
        findViewById(R.id.btn_settings_back_controller).setOnClickListener(this);
        findViewById(R.id.btn_settings_back_general).setOnClickListener(this);
        findViewById(R.id.btn_settings_back_gdrive).setOnClickListener(this);
        findViewById(R.id.btn_settings_back_system).setOnClickListener(this);
        findViewById(R.id.btn_settings_back_advanced).setOnClickListener(this);
        // Restores the key map controls. A valid keyMapId shows its device name and enables all
        // three input buttons; otherwise the same state as the key map dialog's −1 choice is set
        // up.
        if ((EmulatorSettings.keyMapId >= 0) && (EmulatorSettings.keyMapId < EmulatorSettings.keyMapDevices.length)) {
            ((TextView) findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId]);
            ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(true);
            ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
            ((Button) findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
            ((Button) findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);
            ((Button) findViewById(R.id.btn_inputname)).setEnabled(true);
            ((Button) findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
        } else {
            int infoId = R.string.str_set_keymap;
            if (EmulatorSettings.keyMapDetected) {
                ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(true);
                ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
                infoId = R.string.str_set_keymap_show;
            } else {
                ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(false);
                ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
            }
            ((Button) findViewById(R.id.btn_inputconfig)).setText(infoId);
            ((TextView) findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.controllerName);
            ((Button) findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
            ((Button) findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);
            ((Button) findViewById(R.id.btn_inputname)).setEnabled(false);
            ((Button) findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
        }
        // updateView does not fill the language, autosave, layout and autofire labels, so they are
        // set here. An invalid language is replaced by 1 with the fixed label, while the others
        // keep their inflated text.
        String[] languagesArray = getResources().getStringArray(R.array.set_fw_languages);
        if ((languagesArray != null) && (EmulatorSettings.firmwareLanguage >= 0) && (EmulatorSettings.firmwareLanguage < languagesArray.length)) {
            ((TextView) findViewById(R.id.set_selection_language)).setText(languagesArray[EmulatorSettings.firmwareLanguage]);
        } else {
            EmulatorSettings.firmwareLanguage = 1;
            ((TextView) findViewById(R.id.set_selection_language)).setText("English");
        }
        String[] autosaveTypes = getResources().getStringArray(R.array.set_autosave_type);
        if ((autosaveTypes != null) && (EmulatorSettings.autosaveMode >= 0) && (EmulatorSettings.autosaveMode < autosaveTypes.length)) {
            ((TextView) findViewById(R.id.set_selection_autosave)).setText(autosaveTypes[EmulatorSettings.autosaveMode]);
        }
        String[] layoutItems = getResources().getStringArray(R.array.set_gm_layouts);
        if ((layoutItems != null) && (EmulatorSettings.defaultLayout >= 0) && (EmulatorSettings.defaultLayout < layoutItems.length)) {
            ((TextView) findViewById(R.id.set_selection_defaultlayout)).setText(layoutItems[EmulatorSettings.defaultLayout]);
        }
        String[] autofireSpeeds = getResources().getStringArray(R.array.set_autofire_frequency);
        if ((autofireSpeeds != null) && (EmulatorSettings.autoFireSpeed >= 0) && (EmulatorSettings.autoFireSpeed < autofireSpeeds.length)) {
            ((TextView) findViewById(R.id.set_selection_autofirespeed)).setText(autofireSpeeds[EmulatorSettings.autoFireSpeed]);
        }
        // With a stored account, the reset button gets the touch listener for its press colours;
        // without one, it is disabled and greyed.
        if (EmulatorSettings.googleDriveAccount != null) {
            ((Button) findViewById(R.id.btn_resetdrive)).setOnTouchListener(this);
        } else {
            ((Button) findViewById(R.id.btn_resetdrive)).setEnabled(false);
            ((Button) findViewById(R.id.btn_resetdrive)).setTextColor(Color.GRAY);
        }
        ((EditText) findViewById(R.id.sys_nick)).setText(EmulatorSettings.firmwareNick);
        ((EditText) findViewById(R.id.sys_bday)).setText(String.format("%02d/%02d", EmulatorSettings.firmwareBdayMonth, EmulatorSettings.firmwareBdayDay));
        // An out-of-range colour index is reset to 0 and written back before it is used to index
        // the colour table.
        if ((EmulatorSettings.firmwareColor < 0) || (EmulatorSettings.firmwareColor >= colorValues.length))
            EmulatorSettings.firmwareColor = 0;
        findViewById(R.id.set_selection_color).setBackgroundColor(colorValues[EmulatorSettings.firmwareColor]);

        // The custom clock label shows customClock, or the current time when customClock is 0.
        // Formatting errors are swallowed.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        findViewById(R.id.set_select_custom_clock).setOnClickListener(this);
        try {
            if (EmulatorSettings.customClock != 0)
                calendar.setTimeInMillis(EmulatorSettings.customClock);
            Date d = new Date(calendar.getTimeInMillis());
            ((TextView) findViewById(R.id.set_selection_custom_clock)).setText(DateFormat.getDateFormat(this).format(d) + "  " + DateFormat.getTimeFormat(this).format(d));
        } catch (Exception e) {
        }

        // Applies the same greying that onClick uses when the system-time box is checked.
        if (EmulatorSettings.rtcSystemTime) {
            ((CheckBox) findViewById(R.id.cb_custom_clock)).setEnabled(false);
            ((TextView) findViewById(R.id.set_select_custom_clock)).setEnabled(false);
            ((CheckBox) findViewById(R.id.cb_custom_clock)).setTextColor(Color.DKGRAY);
            ((TextView) findViewById(R.id.set_select_custom_clock)).setTextColor(Color.DKGRAY);
        }
        // An out-of-range rumble device shows the first label without changing the stored value.
        String[] rumbleDevArray = getResources().getStringArray(UiUtils.isTelevision(this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev);
        if ((EmulatorSettings.rumbleDevice >= 0) && (EmulatorSettings.rumbleDevice < rumbleDevArray.length))
            ((TextView) findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevArray[EmulatorSettings.rumbleDevice]);
        else {
            ((TextView) findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevArray[0]);
        }
        // Per-game pages are reachable only on API 11 and up, and only when the game menu activity
        // started this one for a result, which is checked by the caller's short class name;
        // getCallingActivity is null when no result was requested. In that case the more and
        // per-game back buttons are bound, inGameMenu is set and the marks are drawn; otherwise
        // the more button is hidden.
        ComponentName callingActivity;
        if (Build.VERSION.SDK_INT >= 11 && (callingActivity = getCallingActivity()) != null
                && callingActivity.getShortClassName().equals(".ui.GameMenu")) {
            findViewById(R.id.btn_settings_more).setOnClickListener(this);
            findViewById(R.id.btn_settings_more_game).setOnClickListener(this);
            findViewById(R.id.btn_settings_back_game).setOnClickListener(this);
            findViewById(R.id.btn_settings_back_video_game).setOnClickListener(this);
            findViewById(R.id.btn_settings_back_audio_game).setOnClickListener(this);
            findViewById(R.id.btn_settings_back_system_game).setOnClickListener(this);
            findViewById(R.id.btn_settings_back_advanced_game).setOnClickListener(this);
            inGameMenu = true;
            refreshChangedMarks();
        } else {
            findViewById(R.id.btn_settings_more).setVisibility(View.INVISIBLE);
        }
        // Builds the system info text from the native info string, the thread count and the CPU
        // mode name. On API 17 and up it also adds the output sample rate and buffer size from
        // AudioManager.
        String sysInfo = DraSticJNI.getInfoString();
    
        sysInfo += "\nThreads: " + EmulatorSettings.threadCount;
        String sMode = "not supported";
        // cpuMode values 0 to 4 have names; any other value keeps "not supported".
        switch(DraSticJNI.cpuMode)
        {
            case 4:
                sMode = "X86_64";
                break;
            case 3:
                sMode = "ARMv8";
                break;
            case 1:
                sMode = "ARMv7 compatibility";
                break;
            case 2:
                sMode = "X86";
                break;
            case 0:
                sMode = "ARMv7 NEON";
                break;
        }
        sysInfo += "\nMode: " + sMode;

        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            String sr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            sysInfo += "\nSample Rate: " + sr;

            String bs = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            sysInfo += "\nBuffer Size: " + bs;
        }
        ((TextView) findViewById(R.id.system_info)).setText(sysInfo);
        // Created last, once pageIds is final. Its cancel action is navigateBack, so the gamepad
        // back key climbs the same levels as the back button.
        controller = new GamepadNavigator(this, pageIds, new CancelCallback() {
            @Override
            public void onCancel() {
                navigateBack();
            }
        });
        keyRemapper = ICadeMapper.getInstance();
    }

    /**
     * controller is null when onCreate finished early, hence the check.
     */
    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.release();
        }
        super.onDestroy();
    }

    /**
     * The key code is read from the event rather than from the parameter. On TV, when the more
     * button is visible and a root page is shown, the X button or activeKeyMap[1] opens the popup
     * for the current scope. Every other key goes to the navigator, whose return value decides
     * whether the key counts as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyCode = event.getKeyCode();
        // TV: X button or the mapped menu key opens the popup menu
        if (isTv
            && findViewById(R.id.btn_settings_more).getVisibility() == View.VISIBLE
            && (pageAnimator.getDisplayedChild() == 0 || pageAnimator.getDisplayedChild() == gamePageOffset)
            && (keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == EmulatorSettings.activeKeyMap[1])) {
            if (scope == SettingsScope.Global) {
                showPopupMenu(R.id.btn_settings_more);
            } else {
                showPopupMenu(R.id.btn_settings_more_game);
            }
            return true;
        }
        return controller.handleKeyCode(keyCode);
    }

    /**
     * Key-up events are reported as not handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The navigator is paused before the activity's own pause, just as onResume resumes it before
     * the activity's resume.
     */
    @Override
    public void onPause() {
        if (controller != null) {
            controller.pause();
        }
        super.onPause();
    }

    /**
     * Converts a bar position into its setting and label. Calls come both from user drags and from
     * updateView's setProgress, so the frameskip and CPU load bars check fromUser to make sure
     * only drags refresh the marks or flag a per-game save.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_dpadmod_value:
                // Positions are capped at 100 and mapped to 1 + 0.02 × position, so 25 gives 1.50
                // and 100 gives 3.00.
                progress = progress > 100 ? 100 : progress;
                EmulatorSettings.dpadModifier = 1.0f + 0.02f * progress;
                ((TextView) findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", EmulatorSettings.dpadModifier));
                break;
            case R.id.sb_ctrlalpha_value:
                progress = progress > 100 ? 100 : progress;
                // Position 60 stores an alpha of 0.6 and shows "60%".
                EmulatorSettings.controllerAlpha = progress / 100.0f;
                ((TextView) findViewById(R.id.set_ctrlalpha_value)).setText(String.valueOf("") + progress + "%");
                break;
            case R.id.sb_btnmod_value:
                progress = progress > 100 ? 100 : progress;
                EmulatorSettings.buttonModifier = 1.0f + 0.02f * progress;
                ((TextView) findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", EmulatorSettings.buttonModifier));
                break;
            // Kept within 0 to 20 percent before storing.
            case R.id.sb_extborder_value:
                if (progress < 0)
                    progress = 0;
                else if (progress > 20)
                    progress = 20;
                EmulatorSettings.extDisplayBorder = progress;
                ((TextView) findViewById(R.id.set_extborder_value)).setText("" + EmulatorSettings.extDisplayBorder + "%");
                break;
            case R.id.sb_deadzone_value:
                progress = progress > 100 ? 100 : progress;
                EmulatorSettings.analogDeadzone = progress / 100.0f;
                ((TextView) findViewById(R.id.set_deadzone_value)).setText(String.valueOf("") + progress + "%");
                break;
            // Clamped to 0 to 10 and shown in tens of percent.
            case R.id.sb_volume_value:
                if (progress < 0)
                    progress = 0;
                if (progress > 10)
                    progress = 10;
                EmulatorSettings.volume = progress;
                ((TextView) findViewById(R.id.set_volume_value)).setText("" + (EmulatorSettings.volume * 10) + "%");
                break;
            // Stored without clamping.
            case R.id.sb_fs_value:
                EmulatorSettings.frameskipValue = progress;
                ((TextView) findViewById(R.id.set_fs_value)).setText("" + EmulatorSettings.frameskipValue);
                // updateView's setProgress arrives with fromUser false, so filling the views at
                // start does not refresh the marks.
                if (fromUser) {
                    refreshChangedMarks();
                }
                break;
            case R.id.sb_fs_value_game:
                EmulatorSettings.gameFrameskipValue = progress;
                ((TextView) findViewById(R.id.set_fs_value_game)).setText("" + EmulatorSettings.gameFrameskipValue);
                if (fromUser) {
                    // Only user drags flag a per-game save; without this check, filling the view
                    // on creation would set pendingConfigSave.
                    markConfigChanged();
                }
                break;
            case R.id.sb_cpu_load_value:
                // Uses the same 10^(position/100) − 1 label as updateView, so position 30 shows
                // "1.00".
                EmulatorSettings.cpuLoad = progress;
                ((TextView) findViewById(R.id.set_cpu_load_value)).setText(String.format("%.2f", Math.pow(10, EmulatorSettings.cpuLoad/100.0) - 1.0));
                if (fromUser) {
                    refreshChangedMarks();
                }
                break;
            case R.id.sb_cpu_load_value_game:
                EmulatorSettings.gameCpuLoad = progress;
                ((TextView) findViewById(R.id.set_cpu_load_value_game)).setText("" + String.format("%.2f", Math.pow(10, EmulatorSettings.gameCpuLoad/100.0) - 1.0));
                if (fromUser) {
                    markConfigChanged();
                }
                break;
        }
    }

    /**
     * Handles the mic request, code 1. A single granted result copies the checkbox into
     * micEnabled. A denial or a cancelled request unchecks the box, stores false and shows a
     * warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Settings settings = this;
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    EmulatorSettings.micEnabled = ((CheckBox) findViewById(R.id.cb_mic)).isChecked();
                else {
                    ((CheckBox) findViewById(R.id.cb_mic)).setChecked(EmulatorSettings.micEnabled = false);
                    // The warning dialog is posted to the UI thread, and setCancelable(false)
                    // means only its OK button closes it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(settings);
                            builder
                                .setMessage(getResources().getString(R.string.str_perm_mic_warn))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
                return;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        if (controller != null) {
            controller.resume();
        }
        super.onResume();
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; values are handled in onProgressChanged, so
     * this and onStopTrackingTouch are empty.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Changes the button text colour on press and on release, and returns false so that the click
     * still reaches onClick.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                ((Button) v).setTextColor(0xFFFF6600);
                return false;
            case MotionEvent.ACTION_UP:
                ((Button) v).setTextColor(0xFFFFFFFE);
                return false;
            default:
                return false;
        }
    }

    /**
     * Commits the nickname and birthday fields, and any pending per-game save, whenever the window
     * loses focus, which also happens when one of this activity's dialogs takes focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            EmulatorSettings.firmwareNick = ((EditText) findViewById(R.id.sys_nick)).getText().toString();
            // The birthday text is split on the first of '.', '-' or '/' that it contains, and
            // read as month then day. "12/25" gives 12 and 25, and text without a separator keeps
            // 7 and 7. "12/x" gives 12 and 7, since the month is stored before the day fails to
            // parse.
            String nick = ((EditText) findViewById(R.id.sys_bday)).getText().toString();
            String[] parts = null;
            if (nick.contains(".")) {
                parts = nick.split("\\.");
            } else if (nick.contains("-")) {
                parts = nick.split("-");
            } else if (nick.contains("/")) {
                parts = nick.split("/");
            }
            int month = 7;
            int day = 7;
            try {
                if (parts != null) {
                    month = Integer.parseInt(parts[0]);
                    day = Integer.parseInt(parts[1]);
                }
            } catch (Exception e) {
            }
            EmulatorSettings.firmwareBdayMonth = month;
            EmulatorSettings.firmwareBdayDay = day;
            // The flag is cleared after saving, so while no per-game config is loaded,
            // refreshChangedMarks resumes calling resetGameConfig until the next per-game edit.
            if (pendingConfigSave) {
                EmulatorSettings.savePerGameConfig(getApplicationContext());
                pendingConfigSave = false;
            }
        }
    }

    /**
     * Firmware colour swatches: 16 ARGB values indexed by firmwareColor. ColorAdapter draws them,
     * and both the colour dialog and onCreate check indices against this length.
     */
    private static int[] colorValues = new int[] { 0xFF708C98, 0xFFA05C48, 0xFFBC484C, 0xFFD4A8DC, 0xFFD49060, 0xFFDCC078, 0xFFB0CC7C, 0xFF6CBC6C, 0xFF508C64, 0xFF7CC09C, 0xFF68BCD8, 0xFF3C88C4, 0xFF204C7C, 0xFF746CAC, 0xFFA478C4, 0xFFBC6090 };

    /**
     * List adapter for the colour dialog, with one row per colour showing a swatch and, when names
     * are available, a name.
     */
    private class ColorAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int[] colors;
        private String[] names;

        public ColorAdapter(Context context, int[] colorValues) {
            inflater = LayoutInflater.from(context);
            colors = colorValues;
            names = getResources().getStringArray(R.array.set_fw_colors);
            // Names are dropped when the name array's length differs from the colour count, so
            // rows then show swatches only rather than mismatched names.
            if ((names != null) && (colorValues != null) && (names.length != colors.length))
                names = null;
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the colour value boxed, while getItemId returns the position itself.
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the holder stored in their tag, so findViewById runs only
         * when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorViewHolder colorViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.color_view, null);
                colorViewHolder = new ColorViewHolder();
                colorViewHolder.color = convertView.findViewById(R.id.list_color);
                colorViewHolder.name = (TextView) convertView.findViewById(R.id.list_color_name);
                convertView.setTag(colorViewHolder);
            } else {
                colorViewHolder = (ColorViewHolder) convertView.getTag();
            }
            colorViewHolder.color.setBackgroundColor(colors[position]);
            // The name is set only when names exist; with names null, no row is given text here.
            if (names != null)
                colorViewHolder.name.setText(names[position]);
            return convertView;
        }

        /**
         * Caches the swatch view and the name view of one row.
         */
        class ColorViewHolder {
            View color;
            TextView name;
        }
    }
}
