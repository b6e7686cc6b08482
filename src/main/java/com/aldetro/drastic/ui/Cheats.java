/*
 * Shows the emulator's cheats as an expandable list of folders and lets the user switch them on
 * and off by touch, key or external game controller. loadFolders reads folder and cheat data from
 * DraSticJNI into CheatFolder and Cheat objects, and CheatListAdapter draws them. The group and
 * child click listeners write expansion and enable changes straight back through DraSticJNI while
 * also updating the in-memory objects and icons. The cheatsChanged and expandedChanged flags
 * record what was touched, so onDestroy calls DraSticJNI.updateCheats once with the matching
 * argument. Controller buttons and stick moves become platform key presses injected on a
 * background thread, so list navigation goes through normal focus handling.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ControllerHelper;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

public class Cheats extends Activity implements View.OnClickListener, ControllerListener {
    /**
     * Obtained in onCreate and may be null; onPause, onResume and onDestroy forward the lifecycle
     * to it only when it is set.
     */
    private com.bda.controller.Controller controller;
    private ICadeMapper keyMapper;
    /**
     * Latch for the analog stick: set when a deflection produces a key, cleared only when the
     * stick returns inside the ±0.5 dead zone, so holding the stick gives one press.
     */
    private boolean dpadPressed;
    /**
     * Decided once in onCreate; picks the TV layouts and white icons, and enables the key-driven
     * deselect-all in onKeyDown.
     */
    private boolean tvMode;
    /**
     * Sticky for the activity's life: set by any enable change and never cleared after onCreate,
     * and onDestroy checks it before expandedChanged.
     */
    private boolean cheatsChanged;
    private boolean expandedChanged;

    /**
     * Holds the folder list by reference, so the click listeners mutate the same CheatFolder and
     * Cheat objects it renders, and notifyDataSetChanged is enough to redraw.
     */
    private final class CheatListAdapter extends BaseExpandableListAdapter {
        private List<CheatFolder> folders;
        private LayoutInflater inflater;
        private ExpandableListView listView;
        private Context context;

        private class ViewHolder {
            public TextView title;
            public TextView note;
            public ImageView icon;
        }

        public CheatListAdapter(Context context, ExpandableListView lw, List<CheatFolder> cheatFolders) {
            this.inflater = LayoutInflater.from(context);
            this.folders = cheatFolders;
            this.listView = lw;
            this.context = context;
        }

        /**
         * A newly set adapter does not take expansion from the data, so every setAdapter call in
         * this class is followed by this to expand or collapse each group from its folder.expanded
         * flag.
         */
        public void syncExpansion() {
            for (int g = 0; g < getGroupCount(); g++) {
                CheatFolder folder = folders.get(g);
                if (folder.expanded) {
                    this.listView.expandGroup(g);
                } else {
                    this.listView.collapseGroup(g);
                }
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return folders.get(groupPosition).cheats.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is just the position inside the group, so it is unique only within one
            // folder.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View holder reuse: a recycled row already carries its holder in the tag, so lookups
            // and typeface setup run only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(tvMode ? R.layout.cheat_item_tv : R.layout.cheat_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tw_cheatname);
                holder.note = (TextView) convertView.findViewById(R.id.tw_cheatnote);
                holder.title.setTypeface(TypefaceHelper.getDefaultTypeface(context));
                holder.note.setTypeface(TypefaceHelper.getDefaultTypeface(context));
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_cheatenabled);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Cheat cheat = folders.get(groupPosition).cheats.get(childPosition);
            holder.title.setText(cheat.name);
            holder.note.setText(cheat.note);
            // The icon reflects the in-memory enabled flag, which onChildClick and the
            // single-select loop keep in step with the native state.
            int iconRes = cheat.enabled ? R.drawable.cheat_1 : R.drawable.cheat_0;
            holder.icon.setBackgroundResource(iconRes);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<Cheat> cheats = folders.get(groupPosition).cheats;
            return cheats.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return folders.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return folders.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(tvMode ? R.layout.cheat_folder_tv : R.layout.cheat_folder, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tw_cheatfolder);
                holder.note = (TextView) convertView.findViewById(R.id.tw_cheatfoldernote);
                holder.title.setTypeface(TypefaceHelper.getDefaultTypeface(context));
                holder.note.setTypeface(TypefaceHelper.getDefaultTypeface(context));
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_expandicon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CheatFolder folder = folders.get(groupPosition);
            holder.title.setText(folder.name);
            // Cleared first because a recycled row may still show another folder's note. Only
            // notes longer than one character are shown, so a single-select folder always shows
            // its " - " suffix while a one-character note stays hidden.
            holder.note.setText("");
            if (folder.note != null && folder.note.length() > 1) {
                holder.note.setText(folder.note);
            }
            // Based on folder.expanded rather than the isExpanded argument; onGroupClick sets the
            // flag before the list view performs the toggle.
            int iconRes = 0;
            if (tvMode) {
                iconRes = folder.expanded ? R.drawable.ic_expand_less_white_18dp : R.drawable.ic_expand_more_white_18dp;
            } else {
                iconRes = folder.expanded ? R.drawable.ic_expand_less_black_18dp : R.drawable.ic_expand_more_black_18dp;
            }
            holder.icon.setBackgroundResource(iconRes);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * index is the native folder index for real folders. The assorted folder gets index equal to
     * the native folder count, which names no native folder, so the assorted flag is checked
     * before writing expansion back.
     */
    private class CheatFolder {
        int index;
        public String name;
        public String note;
        public boolean expanded;
        public boolean multiSelect;
        public boolean assorted;
        public List<Cheat> cheats;
    }

    /**
     * index is the native cheat index used with getCheatEnabled and setCheatEnabled; folder
     * position plays no part in it.
     */
    private class Cheat {
        int index;
        String name;
        String note;
        boolean enabled;
    }

    /**
     * Any exception while fetching or converting the native text, such as a NullPointerException
     * from a null array, yields an empty string; the three helpers below follow the same pattern.
     */
    private final String getFolderNote(int index) {
        String note;
        try {
            note = new String(DraSticJNI.getCheatFolderNote(index));
        } catch (Exception e) {
            note = "";
        }
        return note;
    }

    private final String getFolderName(int index) {
        String name;
        try {
            name = new String(DraSticJNI.getCheatFolderName(index));
        } catch (Exception e) {
            name = "";
        }
        return name;
    }

    private final String getCheatName(int index) {
        String name;
        try {
            name = new String(DraSticJNI.getCheatName(index));
        } catch (Exception e) {
            name = "";
        }
        return name;
    }

    private final String getCheatNote(int index) {
        String name;
        try {
            name = new String(DraSticJNI.getCheatNote(index));
        } catch (Exception e) {
            name = "";
        }
        return name;
    }

    /**
     * Builds the whole model from native state in two passes, folders first so cheats can be filed
     * by folder id. Example: with 3 native folders, a cheat whose folder id is 1 joins list
     * position 1, while ids -1 or 5 send it to an extra assorted folder placed at position 3.
     */
    private final ArrayList<CheatFolder> loadFolders() {
        ArrayList<CheatFolder> folders = new ArrayList<CheatFolder>();
        ArrayList<Cheat> assorted = new ArrayList<Cheat>();
        int folderCount = DraSticJNI.getCheatFolderCount();
        for (int f = 0; f < folderCount; f++) {
            CheatFolder folder = new CheatFolder();
            folder.index = f;
            folder.cheats = new ArrayList<Cheat>();
            folder.expanded = DraSticJNI.getCheatFolderExpanded(f);
            folder.assorted = false;
            folder.multiSelect = DraSticJNI.getCheatFolderMultiSelect(f);
            folder.name = getFolderName(f);
            folder.note = getFolderNote(f);

            // Single-select folders get a suffix on their note; a null note is replaced by an
            // empty string first so the concatenation does not start with "null".
            if (!folder.multiSelect) {
                if (folder.note == null) {
                    folder.note = "";
                }
                folder.note += " - " + getResources().getString(R.string.str_gm_cheats_single);
            }
            // f always equals the current size here, so this appends and list positions match
            // native folder indices, which the cheat loop below relies on.
            folders.add(f, folder);
        }
        int count = DraSticJNI.getCheatCount();
        for (int i = 0; i < count; i++) {
            Cheat cheat = new Cheat();
            cheat.enabled = DraSticJNI.getCheatEnabled(i);
            cheat.name = getCheatName(i);
            cheat.note = getCheatNote(i);
            cheat.index = i;
            int index = DraSticJNI.getCheatFolderId(i);
            // Cheats without a valid folder go into a separate "assorted" folder
            if ((index < 0) || (index >= folderCount)) {
                assorted.add(cheat);
            } else {
                CheatFolder folder = folders.get(index);
                folder.cheats.add(cheat);
            }
        }
        // The assorted folder exists only when at least one cheat lacked a valid folder. It always
        // starts collapsed and multi-select, and its expansion is never written to the native
        // side.
        if (assorted.size() > 0) {
            CheatFolder folder = new CheatFolder();
            folder.index = folderCount;
            folder.cheats = assorted;
            folder.expanded = false;
            folder.multiSelect = true;
            folder.assorted = true;
            folder.name = getResources().getString(R.string.str_gm_cheats_assorted);
            folder.note = null;
            folders.add(folderCount, folder);
        }
        return folders;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showToast(final String message, final int duration) {
        final Activity activity = this;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    /**
     * Every key goes through the mapper first; a null result means the event is consumed here and
     * never reaches the activity's normal handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent mappedEvent = keyMapper.remapKeyEvent(event);
        if (mappedEvent != null) {
            return super.dispatchKeyEvent(mappedEvent);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cheats_back:
                finish();
                break;

            // Turns off only cheats that are enabled. Because cheatsChanged is sticky, an earlier
            // toggle also triggers the rebuild even if nothing was enabled now. The rebuild
            // collapses every native folder and recreates the adapter from fresh native state,
            // since the existing Cheat objects still hold their old enabled flags.
            case R.id.btn_cheats_deselect_all:
                int count = DraSticJNI.getCheatCount();
                for (int i = 0; i < count; i++) {
                    boolean enabled = DraSticJNI.getCheatEnabled(i);
                    if (enabled) {
                        DraSticJNI.setCheatEnabled(i, false);
                        cheatsChanged = true;
                    }
                }
                if (cheatsChanged) {
                    int folderCount = DraSticJNI.getCheatFolderCount();
                    for (int i = 0; i < folderCount; i++) {
                        DraSticJNI.setCheatFolderExpanded(i, false);
                    }
                    ExpandableListView lw = (ExpandableListView) findViewById(R.id.cheatpicker);
                    List<Cheats.CheatFolder> folders = loadFolders();
                    CheatListAdapter adapter = new CheatListAdapter(this, lw, folders);
                    lw.setAdapter(adapter);
                    lw.setGroupIndicator(null);
                    adapter.syncExpansion();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is recreated from saved state but the emulator settings are not
        // loaded, it finishes at once with a result code instead of building the list.
        if (!EmulatorSettings.settingsLoaded && (savedInstanceState != null)) {
            setResult(4113);
            finish();
            return;
        }
        tvMode = UiUtils.isTelevision(this);
        // The theme is set before setContentView so the TV layout is inflated with it.
        if (tvMode) {
            setTheme(R.style.AppTvTheme);
            setContentView(R.layout.cheats_tv);
        } else {
            setContentView(R.layout.cheats);
        }
        ViewGroup root = (ViewGroup) findViewById(R.id.cheats_root);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), root);

        cheatsChanged = false;
        expandedChanged = false;

        ExpandableListView lw = (ExpandableListView) findViewById(R.id.cheatpicker);
        List<CheatFolder> folders = loadFolders();
        CheatListAdapter adapter = new CheatListAdapter(this, lw, folders);
        lw.setAdapter(adapter);
        lw.setGroupIndicator(null);
        adapter.syncExpansion();

        // Runs before the list view's own toggle, so the new state is the inverse of the current
        // one. Returning false lets the list view expand or collapse the group itself. The icon on
        // the clicked row is changed directly, since the adapter is not told to redraw.
        lw.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                boolean retval = false;
                CheatListAdapter adapter = (CheatListAdapter) parent.getExpandableListAdapter();
                CheatFolder folder = (CheatFolder) adapter.getGroup(groupPosition);
                folder.expanded = !lw.isGroupExpanded(groupPosition);
                // The assorted folder has no native counterpart, so its expansion lives only in
                // memory and is lost when the list is rebuilt.
                if (!folder.assorted) {
                    DraSticJNI.setCheatFolderExpanded(folder.index, folder.expanded);
                }
                // Set even for the assorted folder, so onDestroy may call updateCheats(false) when
                // only that folder was toggled.
                expandedChanged = true;

                ImageView icon = (ImageView) view.findViewById(R.id.iv_expandicon);
                int iconRes = 0;
                if (tvMode) {
                    iconRes = folder.expanded ? R.drawable.ic_expand_less_white_18dp : R.drawable.ic_expand_more_white_18dp;
                } else {
                    iconRes = folder.expanded ? R.drawable.ic_expand_less_black_18dp : R.drawable.ic_expand_more_black_18dp;
                }
                icon.setBackgroundResource(iconRes);

                return retval;
            }
        });

        // Toggles the clicked cheat in memory and on the native side. In a single-select folder
        // every other enabled cheat is switched off first, so clicking the one already enabled
        // leaves the folder with none enabled. Example: two other cheats enabled means disabled is
        // 2, so the toast is shown; with only one, no toast appears.
        lw.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                boolean retval = true;
                CheatListAdapter adapter = (CheatListAdapter) parent.getExpandableListAdapter();
                Cheat cheat = (Cheat) adapter.getChild(groupPosition, childPosition);
                CheatFolder folder = (CheatFolder) adapter.getGroup(groupPosition);
                // Single-select folders allow only one enabled cheat at a time
                if (!folder.multiSelect) {
                    int disabled = 0;
                    for (Cheat item : folder.cheats) {
                        if (!item.equals(cheat)) {
                            if (item.enabled) {
                                item.enabled = false;
                                DraSticJNI.setCheatEnabled(item.index, false);
                                disabled++;
                            }
                        }
                    }
                    if (disabled > 1) {
                        showToast(getResources().getString(R.string.str_gm_cheats_ondisabled), Toast.LENGTH_LONG);
                    }
                }
                cheat.enabled = !cheat.enabled;
                DraSticJNI.setCheatEnabled(cheat.index, cheat.enabled);
                cheatsChanged = true;
                ImageView icon = (ImageView) view.findViewById(R.id.iv_cheatenabled);
                int iconRes = cheat.enabled ? R.drawable.cheat_1 : R.drawable.cheat_0;
                icon.setBackgroundResource(iconRes);
                // Redraws all rows so that siblings turned off by the single-select loop also show
                // the off icon.
                adapter.notifyDataSetChanged();
                return retval;
            }
        });

        ((LinearLayout) findViewById(R.id.btn_cheats_back)).setOnClickListener(this);
        // The deselect-all button exists only in the non-TV layout; on TV the same action comes
        // from onKeyDown.
        if (!tvMode) {
            ((ImageView) findViewById(R.id.btn_cheats_deselect_all)).setOnClickListener(this);
        }

        // The listener is registered only when ControllerHelper.reconnect succeeds. The Handler is
        // created on the main thread, so controller callbacks arrive on the UI thread.
        controller = com.bda.controller.Controller.getInstance(getApplicationContext());
        if ((controller != null) && ControllerHelper.reconnect(controller, getApplicationContext())) {
            controller.setListener(this, new Handler());
        }
        dpadPressed = false;
        keyMapper = ICadeMapper.getInstance();
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.exit();
        }
        // updateCheats(true) follows any enable change, updateCheats(false) follows expansion-only
        // changes, and nothing is called when neither happened.
        if (cheatsChanged) {
            DraSticJNI.updateCheats(true);
        } else if (expandedChanged) {
            DraSticJNI.updateCheats(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = event.getKeyCode();
        // TV-only deselect-all, triggered by the X button or by the key in slot 1 of the active
        // key map; it matches the button path in onClick. The key is consumed even when no cheat
        // was enabled.
        if (tvMode && ((key == KeyEvent.KEYCODE_BUTTON_X) || (key == EmulatorSettings.activeKeyMap[1]))) {
            int count = DraSticJNI.getCheatCount();
            for (int i = 0; i < count; i++) {
                boolean enabled = DraSticJNI.getCheatEnabled(i);
                if (enabled) {
                    DraSticJNI.setCheatEnabled(i, false);
                    cheatsChanged = true;
                }
            }
            if (cheatsChanged) {
                int folderCount = DraSticJNI.getCheatFolderCount();
                for (int i = 0; i < folderCount; i++) {
                    DraSticJNI.setCheatFolderExpanded(i, false);
                }
                ExpandableListView lw = (ExpandableListView) findViewById(R.id.cheatpicker);
                List<Cheats.CheatFolder> folders = loadFolders();
                CheatListAdapter adapter = new CheatListAdapter(this, lw, folders);
                lw.setAdapter(adapter);
                lw.setGroupIndicator(null);
                adapter.syncExpansion();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
        // A becomes an injected Enter and D-pad buttons become platform D-pad keys. B is sent as
        // Back through dispatchKeyEvent, so it passes through the key mapper and is forwarded for
        // both press and release. Buttons with no mapping leave key at -1 and are ignored.
        int action = (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        int key = -1;
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case com.bda.controller.KeyEvent.KEYCODE_BUTTON_A:
                key = KeyEvent.KEYCODE_ENTER;
                break;

            case com.bda.controller.KeyEvent.KEYCODE_BUTTON_B:
                dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                return;

            case com.bda.controller.KeyEvent.KEYCODE_DPAD_UP:
                key = KeyEvent.KEYCODE_DPAD_UP;
                break;

            case com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN:
                key = KeyEvent.KEYCODE_DPAD_DOWN;
                break;

            case com.bda.controller.KeyEvent.KEYCODE_DPAD_LEFT:
                key = KeyEvent.KEYCODE_DPAD_LEFT;
                break;

            case com.bda.controller.KeyEvent.KEYCODE_DPAD_RIGHT:
                key = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
        }
        // Injection happens only on press, because sendKeyDownUpSync sends both down and up;
        // injecting on release as well would double every press.
        if ((key != -1) && (action == KeyEvent.ACTION_DOWN)) {
            try {
                final int fkey = key;
                // Inject the mapped key from a background thread, as sendKeyDownUpSync blocks
                new Thread() {
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(fkey);
                    }
                }.start();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        // Without a controller the stick is always handled; with one, only when getState(4)
        // returns 1.
        boolean canHandle = true;
        int key = -1;
        if (controller != null) {
            canHandle = (controller.getState(4) == 1);
        }
        if (canHandle) {
            float x = event.getAxisValue(MotionEvent.AXIS_X);
            float y = event.getAxisValue(MotionEvent.AXIS_Y);
            // Translate the analog stick into one D-pad key press per deflection
            if (y > 0.5f) {
                if (!dpadPressed) {
                    key = KeyEvent.KEYCODE_DPAD_DOWN;
                    dpadPressed = true;
                }
            } else if (y < -0.5f) {
                if (!dpadPressed) {
                    key = KeyEvent.KEYCODE_DPAD_UP;
                    dpadPressed = true;
                }
            } else if (x > 0.5f) {
                if (!dpadPressed) {
                    key = KeyEvent.KEYCODE_DPAD_RIGHT;
                    dpadPressed = true;
                }
            } else if (x < -0.5f) {
                if (!dpadPressed) {
                    key = KeyEvent.KEYCODE_DPAD_LEFT;
                    dpadPressed = true;
                }
            } else {
                dpadPressed = false;
            }
            if (key != -1) {
                try {
                    final int fkey = key;
                    // Injected on a separate thread for the same reason as in onKeyEvent.
                    new Thread() {
                        public void run() {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(fkey);
                        }
                    }.start();
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (controller != null) {
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (controller != null) {
            controller.onResume();
        }
        super.onResume();
    }

    @Override
    public void onStateEvent(StateEvent arg0) {
    }
}
