/*
 * Full-screen editor where the user places the one or two emulated screens and the nine on-screen
 * controls, then stores the result through a ScreenLayout. initScreen measures the usable screen,
 * builds the view tree with buildLayoutView and wires the buttons to onClick; it runs from
 * onCreate below API 28 and from onAttachedToWindow from API 28, where cutout insets can be read.
 * While editing, positions and sizes live only in each view's RelativeLayout params; touch
 * handlers, tool buttons and the seek bar change those params. saveEditedControls and
 * captureScreenLayout copy them back into editLayout and layoutSettings before a save. One onTouch
 * handler serves both modes: with editingControls false it moves selectedScreen, with it true it
 * moves selectedControl.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.ScreenLayout;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;
import com.aldetro.drastic.data.TouchRegions;
import com.aldetro.drastic.ui.controller.VirtualController;

import java.io.File;
import java.util.ArrayList;

import nds.swbjldjcz.R;

/**
 * Acts as its own click, touch and seek bar listener. onTouch receives events from the screen
 * views and from the control views, and editingControls decides which of its two branches runs.
 */
public class Customizer extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {


    /**
     * Which stored layout is being edited. initScreen picks ForGame when a per-game config exists,
     * Global when only a default exists, and New when neither does; the swap and delete cases in
     * onClick move between them.
     */
    private enum LayoutMode {
        Global,
        ForGame,
        New
    }

    /**
     * Targets for alignSelected; each sets only the margin it names, except Center, which sets
     * both margins.
     */
    private enum Alignment {
        Top,
        Left,
        Center,
        Right,
        Bottom
    }

    /**
     * Whether a default (false) or per-game (true) config exists for layoutType, read once in
     * initScreen; deleting the per-game layout clears hasForGameLayout but leaves hasDefaultLayout
     * as it was.
     */
    private boolean hasDefaultLayout;
    private boolean hasForGameLayout;

    /**
     * rootView is the inflated customizer layout given to setContentView, and the screens,
     * controls and grid are added to it.
     */
    private RelativeLayout rootView;
    /**
     * The inner customizer_main_view; it carries the background bitmap that fitToPixelRegion
     * samples, and its size defines the stretch used to map touches onto that bitmap.
     */
    private RelativeLayout mainView;
    private RelativeLayout topScreen = null;
    /**
     * Stays null when the loaded layout has no bottom screen, so code that may run on a
     * single-screen layout checks it first.
     */
    private RelativeLayout bottomScreen = null;
    /**
     * The screen that resize, zoom, alignment and fill tools act on; it is set on ACTION_DOWN in
     * screen mode, and buildLayoutView sets it to the top screen when there is no bottom one.
     */
    private RelativeLayout selectedScreen = null;

    /**
     * Upper bound for a screen or control height in pixels. Zoom and seek bar values from 0 to
     * 1000 are thousandths of it, so 500 means half of maxHeight.
     */
    private float maxHeight;
    /**
     * Upper bound for a control width in setControlScale.
     */
    private float maxWidth;
    /**
     * Width per unit of height for screens in scaleScreen: 256/192 in most layouts, or the full
     * screen ratio for layout type 4.
     */
    private float aspectRatio;
    /**
     * Zoom value that gives a 96 px screen height, the smallest height scaleScreen allows; double
     * tap toggles between this and 1000.
     */
    private int defaultZoom;
    /**
     * Taken from the "LAYOUT" extra of the starting intent and returned under the same key on
     * save; it selects orientation, maxHeight, snapping axis and which tools are shown.
     */
    private int layoutType;

    /**
     * Index i holds the id of the (i+1)x integer scale button; initScreen hides each button whose
     * height of (i+1)*192 exceeds maxHeight.
     */
    private static final int[] toolButtonIds = {
        R.id.btn_tool_1x, R.id.btn_tool_2x, R.id.btn_tool_3x, R.id.btn_tool_4x,
        R.id.btn_tool_5x, R.id.btn_tool_6x, R.id.btn_tool_7x, R.id.btn_tool_8x,
    };

    /**
     * Grid cell size in pixels, shared by snapToGrid and GridOverlayView. initScreen resets it to
     * 20 and falls back to 16 when either screen dimension is not a multiple of 20.
     */
    private static int gridWidth = 20;
    private static int gridHeight = 20;

    /**
     * Title text saved on entering control editing, so that leaving it can restore the screen-mode
     * title.
     */
    private String savedTitle;
    /**
     * Usable screen size after insets; every clamp of margins and sizes in this class measures
     * against it.
     */
    private UiUtils.ScreenSize screenMetrics;
    /**
     * True while a zoom bar is open. In screen mode it makes a double tap fit the screen to a
     * background region instead of toggling the zoom.
     */
    private boolean resizeMode;
    /**
     * Toggled by btn_custextra to open and close the tools bar.
     */
    private boolean toolsExpanded;
    /**
     * Selects the control-editing branch of onTouch and is the only state in which seek bar
     * changes take effect.
     */
    private boolean editingControls;
    /**
     * Set on ACTION_DOWN when the touch lands on a view other than the selected one. For the rest
     * of that gesture, moves are ignored and snapping on release is skipped, so the first touch
     * only selects.
     */
    private boolean switchedSelection;
    /**
     * Screen rectangles (topRect, bottomRect, hasBottom) of the layout being edited;
     * captureScreenLayout refreshes them from the views before a save.
     */
    private LayoutState layoutSettings;
    /**
     * Control regions of the layout being edited. saveEditedControls writes into it, and cancel
     * re-applies it, so it keeps the last state confirmed with OK.
     */
    private TouchRegions editLayout;
    private ScreenLayout layoutStore;
    private LayoutMode layoutMode;

    /**
     * Panels looked up by id in initScreen after setContentView. ctrlMenuRight is null-checked
     * wherever it is used, as findViewById yields null when the inflated layout lacks that id.
     */
    private LinearLayout bottomBar;
    private LinearLayout zoomBar;
    private LinearLayout aspectBar;
    private LinearLayout zoomCtrlBar;
    private LinearLayout toolsBar;
    private LinearLayout saveMenu;
    private LinearLayout ctrlMenu;
    private LinearLayout ctrlMenuRight;
    private LinearLayout abxyPanel;
    private LinearLayout enablePanel;

    /**
     * The nine control previews, each tagged with a ControlTag that holds its drag state and
     * enabled flag; selectedControl is the one the resize and enable tools act on.
     */
    private ImageView dpad = null;
    private ImageView buttons = null;
    private ImageView shoulderLeft = null;
    private ImageView shoulderRight = null;
    private ImageView selectButton = null;
    private ImageView startButton = null;
    private ImageView extra1 = null;
    private ImageView extra2 = null;
    private ImageView extra3 = null;
    private ImageView selectedControl = null;

    /**
     * Corner handles of each screen, visible only in resize mode; each is tagged with a
     * ScreenTouchTag that points back to its screen.
     */
    private ImageView topResizeHandle = null;
    private ImageView bottomResizeHandle = null;
    private GridOverlayView gridOverlay = null;

    /**
     * Cutout safe insets, filled in onAttachedToWindow on API 28 and later; otherwise null when
     * passed to getUsableScreenSize.
     */
    private Rect displayInsets = null;
    /**
     * Hides the navigation and status bars; onCreate adds immersive sticky on API 19 and later,
     * and the flags are set again whenever the window regains focus.
     */
    private int uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Width-to-height ratio that setControlScale keeps for a control: fixed ratios for the two
     * shoulder buttons and for start/select, square for all others. A shoulder 100 px high comes
     * out about 303 px wide.
     */
    private float getAspectRatio(View target) {
        if (target == shoulderLeft || target == shoulderRight) {
            return 3.030303f;
        }

        if (target == startButton || target == selectButton) {
            return 1.923077f;
        }

        return 1.0f;
    }

    /**
     * Shows a bitmap behind the screens, or clears it when given null; API 16 and later use
     * setBackground, older versions use the deprecated call. It does nothing before this.mainView
     * is found.
     */
    @SuppressWarnings("deprecation")
    private void setScreenBackground(Bitmap bmp) {
        if (mainView != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                if (bmp != null) {
                    mainView.setBackground(new BitmapDrawable(getResources(), bmp));
                } else {
                    mainView.setBackground(null);
                }
            } else {
                if (bmp != null) {
                    mainView.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
                } else {
                    mainView.setBackgroundDrawable(null);
                }
            }
        }
    }

    /**
     * Per-view gesture state. It holds the touch offset inside the view and the view size at
     * ACTION_DOWN, the time of the last ACTION_UP for double-tap detection, and the enabled flag
     * that saveEditedControls copies into each region's visible field. Screens receive one on
     * their first touch.
     */
    private class ControlTag {
        public float touchX;
        public float touchY;
        public float startWidth;
        public float startHeight;
        public long lastUpTime;
        public boolean enabled;

        public ControlTag(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Changes alpha only on API 11 and later and ignores any exception, so on older versions the
     * highlight levels used throughout simply do not appear.
     */
    @SuppressLint("NewApi")
    private void setViewAlpha(View v, float alpha) {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                v.setAlpha(alpha);
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    // Double tap: with a background shown while resizing, fit the selected screen to the
    // uniformly coloured area of the background under the touch point; otherwise toggle zoom.
    private void fitToPixelRegion(View view, float x, float y) {
        // A background is needed for fitting, so otherwise the double tap toggles zoom: a screen
        // shorter than 95% of maxHeight (progress under 950) goes to 1000, and any taller one goes
        // back to defaultZoom. getZoomProgress measures the tapped view, but setZoom resizes
        // selectedScreen.
        if (!resizeMode || !layoutStore.hasTexture()) {
            int zoom = this.defaultZoom;
            if (getZoomProgress(view) < 950) {
                zoom = 1000;
            }
            setZoom(zoom);
            return;
        }

        // The touch is in raw screen coordinates and the bitmap is stretched over mainView, so
        // dividing by the stretch finds the bitmap pixel. For example, mainView 1920 wide over a
        // 960-wide bitmap gives stretchH 2, and touch x 500 maps to pixel 250.
        Bitmap bmp = ((BitmapDrawable)mainView.getBackground()).getBitmap();
        if (bmp != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
            double smartZoom;
            double stretchH = (double)mainView.getWidth() / (double)bmp.getWidth();
            double stretchV = (double)mainView.getHeight() / (double)bmp.getHeight();

            int startX = (int)((double)x / stretchH);
            int startY = (int)((double)y / stretchV);
            // Touches on row or column 0, or past the bitmap, leave the screen unchanged.
            if (startX <= 0 || startY <= 0 || startX >= bmp.getWidth() || startY >= bmp.getHeight()) {
                return;
            }

            // Scans only the touched row and column outward while the colour matches. Each loop
            // stops on the first differing pixel, or at 0 or the far edge, so both bounds lie one
            // past the uniform run.
            int startPixel = bmp.getPixel(startX, startY);
            int startLeft = startX - 1;
            int startRight = startX + 1;
            int startUp = startY - 1;
            int startDown = startY + 1;

            for (; startLeft > 0 && bmp.getPixel(startLeft, startY) == startPixel; --startLeft) {
                // Do nothing
            }

            for (; startRight < bmp.getWidth() && bmp.getPixel(startRight, startY) == startPixel; ++startRight) {
                // Do nothing
            }

            for (; startUp > 0 && bmp.getPixel(startX, startUp) == startPixel; --startUp) {
                // Do nothing
            }

            for (; startDown < bmp.getHeight() && bmp.getPixel(startX, startDown) == startPixel; ++startDown) {
                // Do nothing
            }

            // Both bound pixels are counted. A run of one colour from x 100 to 199 touched at 150
            // stops at 99 and 200, so newLeft is 99 and newWidth is 102.
            int newLeft = startLeft;
            int newTop = startUp;
            int newWidth = startRight - newLeft + 1;
            int newHeight = startDown - newTop + 1;

            // Converts back to view pixels, flooring the origin and ceiling the size so the screen
            // covers the whole region: with stretch 2, left 99 becomes 198 and width 102 becomes
            // 204.
            smartZoom = Math.floor((double)newLeft * stretchH);
            newLeft = (int)smartZoom;
            smartZoom = Math.floor((double)newTop * stretchV);
            newTop = (int)smartZoom;
            smartZoom = Math.ceil((double)newWidth * stretchH);
            newWidth = (int)smartZoom;
            smartZoom = Math.ceil((double)newHeight * stretchV);
            newHeight = (int)smartZoom;

            // Regions 96 px high or less, 128 px wide or less, or larger than mainView are
            // rejected and leave the screen as it was.
            if (newHeight <= 96.0f || newWidth <= 128.0f || (double)newHeight > mainView.getHeight() || (double)newWidth > mainView.getWidth()) {
                return;
            }

            // The fitted rectangle replaces the selected screen's margins and size directly,
            // without keeping any aspect ratio.
            lp.leftMargin = newLeft;
            lp.topMargin = newTop;
            lp.width = newWidth;
            lp.height = newHeight;
            selectedScreen.setLayoutParams(lp);
        }
    }

    // Moves the control so that its centre lies on the nearest grid point.
    private void snapToGrid(ImageView view) {
        if (view != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();

            // Integer halves, so an odd size puts the centre half a pixel left of or above the
            // true centre: width 101 gives halfWidth 50.
            int halfWidth = lp.width / 2;
            int halfHeight = lp.height / 2;
            int centerX = lp.leftMargin + halfWidth;
            int centerY = lp.topMargin + halfHeight;

            // Rounds the centre to the nearest grid line by flooring to a multiple of the cell and
            // adding one cell when the remainder is more than half. With grid 20 and centre 137,
            // gridX is 120, the remainder 17 exceeds 10, and the centre moves to 140. A remainder
            // of exactly 10 rounds down.
            int gridX = centerX / gridWidth * gridWidth;
            int gridY = centerY / gridHeight * gridHeight;

            int offsetX = 0;
            int offsetY = 0;

            if (centerX - gridX > gridWidth / 2) {
                offsetX = gridWidth;
            }

            if (centerY - gridY > gridHeight / 2) {
                offsetY = gridHeight;
            }

            lp.leftMargin = gridX + offsetX - halfWidth;
            lp.topMargin = gridY + offsetY - halfHeight;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Requires the view to carry a ControlTag already, as buildLayoutView sets one on every
     * control; the tag is changed in place.
     */
    private void setControlEnabled(ImageView view, boolean enabled) {
        ControlTag tag = (ControlTag)view.getTag();
        tag.enabled = enabled;
        view.setTag(tag);
    }

    /**
     * Snaps item to neighbor along one axis when their edges or centres nearly line up:
     * horizontally for layout type 2, vertically otherwise. Here itemLp holds the neighbor's
     * params and lp the item's. The threshold is 5% of the neighbor's size on that axis.
     */
    private void alignToNeighbor(RelativeLayout neighbor, RelativeLayout item) {
        if (neighbor == null || item == null) {
            return;
        }

        RelativeLayout.LayoutParams itemLp = (RelativeLayout.LayoutParams)neighbor.getLayoutParams();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)item.getLayoutParams();
        if (layoutType == 2) {
            // Example: neighbor 800 wide at left 100 gives snapDelta 40. An item 600 wide at left
            // 210 has diffMid |500-510| = 10, diffLeft 110 and diffRight |900-810| = 90; the
            // centre is within 40 and nearest, so the item is centred at left 500-300 = 200.
            int snapDelta = (int)(0.05f * (float)itemLp.width);
            int ourMidHoriz = itemLp.leftMargin + itemLp.width / 2;
            int dstMidHoriz = lp.leftMargin + lp.width / 2;
            int ourEnd = itemLp.leftMargin + itemLp.width;
            int dstEnd = lp.leftMargin + lp.width;
            int diffMid = Math.abs(ourMidHoriz - dstMidHoriz);
            int diffLeft = Math.abs(itemLp.leftMargin - lp.leftMargin);
            int diffRight = Math.abs(ourEnd - dstEnd);

            // The centre is checked first, but once it is in range the nearest of centre, start
            // and end wins. Otherwise a start within range beats an end, and an end alone is used
            // last; nothing moves when none is in range.
            if (diffMid < snapDelta) {
                if (diffMid < diffLeft && diffMid < diffRight) {
                    lp.leftMargin = ourMidHoriz - lp.width / 2;
                } else if (diffLeft < diffRight) {
                    lp.leftMargin = itemLp.leftMargin;
                } else {
                    lp.leftMargin = ourEnd - lp.width;
                }
            } else if (diffLeft < snapDelta) {
                if (diffLeft < diffRight) {
                    lp.leftMargin = itemLp.leftMargin;
                } else {
                    lp.leftMargin = ourEnd - lp.width;
                }
            } else if (diffRight < snapDelta) {
                lp.leftMargin = ourEnd - lp.width;
            }

            // The snapped position is kept on screen, with the far edge handled first, so an item
            // wider than the screen ends at margin 0.
            if (lp.leftMargin + lp.width >= screenMetrics.width) {
                lp.leftMargin = screenMetrics.width - lp.width;
            }

            if (lp.leftMargin < 0) {
                lp.leftMargin = 0;
            }
        } else {
            // Same snapping on the vertical axis: the variables keep their horizontal-sounding
            // names but hold top, centre and bottom values here.
            int snapDelta = (int)(0.05f * (float)itemLp.height);
            int ourMidHoriz = itemLp.topMargin + itemLp.height / 2;
            int dstMidHoriz = lp.topMargin + lp.height / 2;
            int ourEnd = itemLp.topMargin + itemLp.height;
            int dstEnd = lp.topMargin + lp.height;
            int diffMid = Math.abs(ourMidHoriz - dstMidHoriz);
            int diffLeft = Math.abs(itemLp.topMargin - lp.topMargin);
            int diffRight = Math.abs(ourEnd - dstEnd);

            if (diffMid < snapDelta) {
                if (diffMid < diffLeft && diffMid < diffRight) {
                    lp.topMargin = ourMidHoriz - lp.height / 2;
                } else if (diffLeft < diffRight) {
                    lp.topMargin = itemLp.topMargin;
                } else {
                    lp.topMargin = ourEnd - lp.height;
                }
            } else if (diffLeft < snapDelta) {
                if (diffLeft < diffRight) {
                    lp.topMargin = itemLp.topMargin;
                } else {
                    lp.topMargin = ourEnd - lp.height;
                }
            } else if (diffRight < snapDelta) {
                lp.topMargin = ourEnd - lp.height;
            }

            // Same clamp on the vertical axis, bottom edge before top.
            if (lp.topMargin + lp.height >= screenMetrics.height) {
                lp.topMargin = screenMetrics.height - lp.height;
            }

            if (lp.topMargin < 0) {
                lp.topMargin = 0;
            }
        }

        item.setLayoutParams(lp);
    }

    /**
     * Copies a TouchRegions onto the nine control views: enabled flags into their tags, sizes and
     * positions into their params, and the four ABXY flags into their checkboxes. It does not
     * change visibility, so it serves both while hidden and while editing.
     */
    private void applyLayout(TouchRegions layout) {
        RelativeLayout.LayoutParams lpDpad = (RelativeLayout.LayoutParams)dpad.getLayoutParams();
        RelativeLayout.LayoutParams lpButtons = (RelativeLayout.LayoutParams)buttons.getLayoutParams();
        RelativeLayout.LayoutParams lpL = (RelativeLayout.LayoutParams)shoulderLeft.getLayoutParams();
        RelativeLayout.LayoutParams lpR = (RelativeLayout.LayoutParams)shoulderRight.getLayoutParams();
        RelativeLayout.LayoutParams lpStart = (RelativeLayout.LayoutParams)startButton.getLayoutParams();
        RelativeLayout.LayoutParams lpSelect = (RelativeLayout.LayoutParams)selectButton.getLayoutParams();
        RelativeLayout.LayoutParams lpExtra1 = (RelativeLayout.LayoutParams)extra1.getLayoutParams();
        RelativeLayout.LayoutParams lpExtra2 = (RelativeLayout.LayoutParams)extra2.getLayoutParams();
        RelativeLayout.LayoutParams lpExtra3 = (RelativeLayout.LayoutParams)extra3.getLayoutParams();

        setControlEnabled(dpad, layout.dpad.visible);
        setControlEnabled(buttons, layout.buttons.visible);
        setControlEnabled(shoulderLeft, layout.shoulderL.visible);
        setControlEnabled(shoulderRight, layout.shoulderR.visible);
        setControlEnabled(startButton, layout.start.visible);
        setControlEnabled(selectButton, layout.select.visible);
        setControlEnabled(extra1, layout.extra1.visible);
        setControlEnabled(extra2, layout.extra2.visible);
        setControlEnabled(extra3, layout.extra3.visible);


        // The d-pad and face buttons are made square from the region width, and both shoulders
        // take the left shoulder's size; the right shoulder's stored width and height are not
        // read.
        lpDpad.width = lpDpad.height = layout.dpad.width;
        lpButtons.width = lpButtons.height = layout.buttons.width;
        lpL.width = lpR.width = layout.shoulderL.width;
        lpL.height = lpR.height = layout.shoulderL.height;

        lpDpad.leftMargin = layout.dpad.x;
        lpDpad.topMargin = layout.dpad.y;
        // The face-button region stores its centre, while all other regions store the top-left
        // corner, so half the size is subtracted here; saveEditedControls adds it back.
        lpButtons.leftMargin = layout.buttons.x - lpButtons.width / 2;
        lpButtons.topMargin = layout.buttons.y - layout.buttons.height / 2;
        lpL.leftMargin = layout.shoulderL.x;
        lpL.topMargin = layout.shoulderL.y;
        lpR.leftMargin = layout.shoulderR.x;
        lpR.topMargin = layout.shoulderR.y;
        lpSelect.width = layout.select.width;
        lpSelect.height = layout.select.height;
        lpSelect.leftMargin = layout.select.x;
        lpSelect.topMargin = layout.select.y;
        lpStart.width = layout.start.width;
        lpStart.height = layout.start.height;
        lpStart.leftMargin = layout.start.x;
        lpStart.topMargin = layout.start.y;
        lpExtra1.width = layout.extra1.width;
        lpExtra1.height = layout.extra1.height;
        lpExtra1.leftMargin = layout.extra1.x;
        lpExtra1.topMargin = layout.extra1.y;
        lpExtra2.width = layout.extra2.width;
        lpExtra2.height = layout.extra2.height;
        lpExtra2.leftMargin = layout.extra2.x;
        lpExtra2.topMargin = layout.extra2.y;
        lpExtra3.width = layout.extra3.width;
        lpExtra3.height = layout.extra3.height;
        lpExtra3.leftMargin = layout.extra3.x;
        lpExtra3.topMargin = layout.extra3.y;

        dpad.setLayoutParams(lpDpad);
        buttons.setLayoutParams(lpButtons);
        shoulderLeft.setLayoutParams(lpL);
        shoulderRight.setLayoutParams(lpR);
        selectButton.setLayoutParams(lpSelect);
        startButton.setLayoutParams(lpStart);
        extra1.setLayoutParams(lpExtra1);
        extra2.setLayoutParams(lpExtra2);
        extra3.setLayoutParams(lpExtra3);

        ((CheckBox)findViewById(R.id.editor_abxy_a)).setChecked(layout.abxyA);
        ((CheckBox)findViewById(R.id.editor_abxy_b)).setChecked(layout.abxyB);
        ((CheckBox)findViewById(R.id.editor_abxy_x)).setChecked(layout.abxyX);
        ((CheckBox)findViewById(R.id.editor_abxy_y)).setChecked(layout.abxyY);
    }

    /**
     * Writes the current screen view margins and sizes into layout; the bottom rectangle is
     * written only when the layout has one and its view exists. A null layout is ignored.
     */
    private void captureScreenLayout(LayoutState layout) {
        if (layout != null) {
            RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
            layout.topRect.x = lpTop.leftMargin;
            layout.topRect.y = lpTop.topMargin;
            layout.topRect.width = lpTop.width;
            layout.topRect.height = lpTop.height;

            if (layout.hasBottom && bottomScreen != null) {
                RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();
                layout.bottomRect.x = lpBottom.leftMargin;
                layout.bottomRect.y = lpBottom.topMargin;
                layout.bottomRect.width = lpBottom.width;
                layout.bottomRect.height = lpBottom.height;
            }
        }
    }

    /**
     * Moves the selected screen against one edge, or to the centre, of the usable area without
     * resizing it. Center on 1920x1080 with a 1024x768 screen gives left 448 and top 156.
     */
    private void alignSelected(Alignment alignment) {
        if (selectedScreen != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
            switch (alignment) {
                case Top: {
                    lp.topMargin = 0;
                    break;
                }

                case Left: {
                    lp.leftMargin = 0;
                    break;
                }

                case Center: {
                    lp.topMargin = (screenMetrics.height - lp.height) / 2;
                    lp.leftMargin = (screenMetrics.width - lp.width) / 2;
                    break;
                }

                case Right: {
                    lp.leftMargin = screenMetrics.width - lp.width;
                    break;
                }

                case Bottom: {
                    lp.topMargin = screenMetrics.height - lp.height;
                    break;
                }

                default: break;
            }

            selectedScreen.setLayoutParams(lp);
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread may use it.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Switches between screen editing and control editing. Entering hides the screen menus, shows
     * the control menus, controls and grid, and fades screens to 0.2 and controls to 0.6. Leaving
     * hides the controls again and restores screen opacity and the saved title.
     */
    private void setEditMode(boolean editing) {
        TextView title;
        String payload;
        if (editing) {
            editingControls = true;
            bottomBar.setVisibility(View.INVISIBLE);
            toolsBar.setVisibility(View.INVISIBLE);
            saveMenu.setVisibility(View.INVISIBLE);
            ctrlMenu.setVisibility(View.VISIBLE);

            if (ctrlMenuRight != null) {
                ctrlMenuRight.setVisibility(View.VISIBLE);
            }

            abxyPanel.setVisibility(View.INVISIBLE);
            enablePanel.setVisibility(View.INVISIBLE);

            dpad.setVisibility(View.VISIBLE);
            buttons.setVisibility(View.VISIBLE);
            shoulderLeft.setVisibility(View.VISIBLE);
            shoulderRight.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            extra1.setVisibility(View.VISIBLE);
            extra2.setVisibility(View.VISIBLE);
            extra3.setVisibility(View.VISIBLE);

            setViewAlpha(dpad, 0.6f);
            setViewAlpha(buttons, 0.6f);
            setViewAlpha(shoulderLeft, 0.6f);
            setViewAlpha(shoulderRight, 0.6f);
            setViewAlpha(startButton, 0.6f);
            setViewAlpha(selectButton, 0.6f);
            setViewAlpha(extra1, 0.6f);
            setViewAlpha(extra2, 0.6f);
            setViewAlpha(extra3, 0.6f);
            setViewAlpha(topScreen, 0.2f);
            setViewAlpha(bottomScreen, 0.2f);
            gridOverlay.setVisibility(View.VISIBLE);

            // The current title is saved before it is replaced with the control header, so the
            // false branch can put it back.
            savedTitle = ((TextView)findViewById(R.id.custom_title)).getText().toString();
            title = (TextView)findViewById(R.id.custom_title);
            payload = getResources().getString(R.string.str_cm_ctrlheader);

        } else {
            editingControls = false;
            bottomBar.setVisibility(View.VISIBLE);
            ctrlMenu.setVisibility(View.INVISIBLE);

            if (ctrlMenuRight != null) {
                ctrlMenuRight.setVisibility(View.INVISIBLE);
            }

            abxyPanel.setVisibility(View.INVISIBLE);
            enablePanel.setVisibility(View.INVISIBLE);

            dpad.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.INVISIBLE);
            shoulderLeft.setVisibility(View.INVISIBLE);
            shoulderRight.setVisibility(View.INVISIBLE);
            selectButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            extra1.setVisibility(View.INVISIBLE);
            extra2.setVisibility(View.INVISIBLE);
            extra3.setVisibility(View.INVISIBLE);

            // The same opacities that onTouch uses for unselected (0.4) and selected (0.7)
            // screens.
            setViewAlpha(topScreen, 0.4f);
            setViewAlpha(bottomScreen, 0.4f);

            if (selectedScreen != null) {
                setViewAlpha(selectedScreen, 0.7f);
            }

            gridOverlay.setVisibility(View.INVISIBLE);

            title = (TextView)findViewById(R.id.custom_title);
            payload = savedTitle;
        }

        title.setText(payload);
    }

    /**
     * Resizes the selected control from a 0 to 1000 value while keeping its ratio from
     * getAspectRatio. With maxHeight 1080 and val 100, height becomes 108, so the d-pad is 108x108
     * and a shoulder about 327x108. It returns false with no control or when val is out of range.
     */
    private boolean setControlScale(int val) {
        if (selectedControl != null && val >= 0 && val <= 1000) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedControl.getLayoutParams();
            float aspectRatio = getAspectRatio(selectedControl);
            float height = maxHeight * (float)((float)val / 1000.0f);
            // Height is clamped to 32..maxHeight first. If the derived width falls outside
            // 32..maxWidth, the width is clamped and the height is worked back from it, so the
            // ratio holds in both cases.
            if (height < 32.0f) {
                height = 32.0f;
            } else if (height > maxHeight) {
                height = maxHeight;
            }

            float width = height * aspectRatio;
            if (width < 32.0f) {
                width = 32.0f;
                height = width / aspectRatio;
            } else if (width > maxWidth) {
                width = maxWidth;
                height = width / aspectRatio;
            }

            lp.height = (int)height;
            lp.width = (int)width;

            // After growing, the control is shifted left or up so its far edge stays on screen;
            // the margins are not otherwise changed.
            if (lp.leftMargin + lp.width > screenMetrics.width) {
                lp.leftMargin = screenMetrics.width - lp.width;
            }

            if (lp.topMargin + lp.height > screenMetrics.height) {
                lp.topMargin = screenMetrics.height - lp.height;
            }

            selectedControl.setLayoutParams(lp);
            return true;
        }

        return false;
    }

    /**
     * Resizes the selected screen so its height is val thousandths of maxHeight, limited to
     * 96..maxHeight. Either axis can be skipped. With maxHeight 1080, val 500 gives height 540
     * and, with a 4:3 aspectRatio, width 720.
     */
    private boolean scaleScreen(int val, boolean scaleWidth, boolean scaleHeight) {
        if (selectedScreen != null && val >= 0 && val <= 1000) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
            float oldHeight = (float)lp.height;

            float newHeight = maxHeight * (float)((float)val / 1000.0f);
            if (newHeight < 96.0f) {
                newHeight = 96.0f;
            } else if (newHeight > maxHeight) {
                newHeight = maxHeight;
            }

            // scale times oldHeight is just newHeight, so the result does not depend on the old
            // size; the width is always rebuilt from the new height and aspectRatio, discarding
            // any free-form width.
            float scale = newHeight / oldHeight;
            if (scaleHeight) {
                lp.height = (int)(scale * oldHeight);
                // A taller or wider screen is pushed back so its far edge stays on screen.
                if (lp.topMargin + lp.height > screenMetrics.height) {
                    lp.topMargin = screenMetrics.height - lp.height;
                }
            }

            if (scaleWidth) {
                lp.width = (int)(scale * oldHeight * aspectRatio);
                if (lp.leftMargin + lp.width > screenMetrics.width) {
                    lp.leftMargin = screenMetrics.width - lp.width;
                }
            }

            selectedScreen.setLayoutParams(lp);
            return true;
        }

        return false;
    }

    /**
     * Inverse of the scaleScreen mapping, using the measured height from the last layout pass: 540
     * px with maxHeight 1080 gives 500. A null view gives 0.
     */
    private int getZoomProgress(View target) {
        int res = 0;
        if (target != null) {
            res = (int)((float)((float)target.getHeight() / maxHeight) * 1000.0f);
        }

        return res;
    }

    /**
     * Reloads the default (false) or per-game (true) layout from the store and shows it: screen
     * rectangles first, the bottom one only when present, then the stored background (null clears
     * it), then the control regions.
     */
    private void loadLayout(boolean forGame) {
        layoutStore.refresh(layoutType, forGame);
        editLayout = layoutStore.getRegions();
        layoutSettings = layoutStore.getLayout();

        RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
        lpTop.leftMargin = layoutSettings.topRect.x;
        lpTop.topMargin = layoutSettings.topRect.y;
        lpTop.width = layoutSettings.topRect.width;
        lpTop.height = layoutSettings.topRect.height;
        topScreen.setLayoutParams(lpTop);

        if (layoutSettings.hasBottom) {
            RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();
            lpBottom.leftMargin = layoutSettings.bottomRect.x;
            lpBottom.topMargin = layoutSettings.bottomRect.y;
            lpBottom.width = layoutSettings.bottomRect.width;
            lpBottom.height = layoutSettings.bottomRect.height;
            bottomScreen.setLayoutParams(lpBottom);
        }

        Bitmap bmp = layoutStore.loadBitmap();
        setScreenBackground(bmp);
        applyLayout(editLayout);
    }

    /**
     * Sets an exact n× size of 256x192, for n in 1..8. The size is applied only when the height is
     * at most maxHeight, as for the buttons shown. The margin clamps still run either way.
     */
    private boolean setIntegerScale(int scale) {
        if (selectedScreen != null && scale >= 1 && scale <= 8) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
            int height = 192 * scale;
            int width = 256 * scale;

            // With maxHeight 1080, scale 5 gives 1280x960, but scale 6 needs 1152 px, so the size
            // is left unchanged.
            if ((float)height <= maxHeight) {
                lp.height = height;
                lp.width = width;
            }

            if (lp.leftMargin + lp.width > screenMetrics.width) {
                lp.leftMargin = screenMetrics.width - lp.width;
            }

            if (lp.topMargin + lp.height > screenMetrics.height) {
                lp.topMargin = screenMetrics.height - lp.height;
            }

            selectedScreen.setLayoutParams(lp);
            return true;
        }

        return false;
    }

    /**
     * Scales both axes, so the width follows aspectRatio.
     */
    private boolean setZoom(int val) {
        return scaleScreen(val, true, true);
    }

    /**
     * Reverse of applyLayout: copies each control's enabled flag, margins and size into
     * editLayout. Nothing is stored on disk here; the save cases in onClick hand editLayout to
     * layoutStore.
     */
    private void saveEditedControls() {
        RelativeLayout.LayoutParams lpDpad = (RelativeLayout.LayoutParams)dpad.getLayoutParams();
        RelativeLayout.LayoutParams lpButtons = (RelativeLayout.LayoutParams)buttons.getLayoutParams();
        RelativeLayout.LayoutParams lpL = (RelativeLayout.LayoutParams)shoulderLeft.getLayoutParams();
        RelativeLayout.LayoutParams lpR = (RelativeLayout.LayoutParams)shoulderRight.getLayoutParams();
        RelativeLayout.LayoutParams lpSelect = (RelativeLayout.LayoutParams)selectButton.getLayoutParams();
        RelativeLayout.LayoutParams lpStart = (RelativeLayout.LayoutParams)startButton.getLayoutParams();
        RelativeLayout.LayoutParams lpExtra1 = (RelativeLayout.LayoutParams)extra1.getLayoutParams();
        RelativeLayout.LayoutParams lpExtra2 = (RelativeLayout.LayoutParams)extra2.getLayoutParams();
        RelativeLayout.LayoutParams lpExtra3 = (RelativeLayout.LayoutParams)extra3.getLayoutParams();

        editLayout.dpad.visible = ((ControlTag)dpad.getTag()).enabled;
        editLayout.buttons.visible = ((ControlTag)buttons.getTag()).enabled;
        editLayout.shoulderL.visible = ((ControlTag)shoulderLeft.getTag()).enabled;
        editLayout.shoulderR.visible = ((ControlTag)shoulderRight.getTag()).enabled;
        editLayout.start.visible = ((ControlTag)startButton.getTag()).enabled;
        editLayout.select.visible = ((ControlTag)selectButton.getTag()).enabled;
        editLayout.extra1.visible = ((ControlTag)extra1.getTag()).enabled;
        editLayout.extra2.visible = ((ControlTag)extra2.getTag()).enabled;
        editLayout.extra3.visible = ((ControlTag)extra3.getTag()).enabled;

        editLayout.dpad.x = lpDpad.leftMargin;
        editLayout.dpad.y = lpDpad.topMargin;
        editLayout.dpad.width = lpDpad.width;
        editLayout.dpad.height = lpDpad.height;

        editLayout.shoulderL.x = lpL.leftMargin;
        editLayout.shoulderL.y = lpL.topMargin;
        editLayout.shoulderL.width = lpL.width;
        editLayout.shoulderL.height = lpL.height;
        editLayout.shoulderR.x = lpR.leftMargin;
        editLayout.shoulderR.y = lpR.topMargin;
        editLayout.shoulderR.width = lpR.width;
        editLayout.shoulderR.height = lpR.height;
        editLayout.select.x = lpSelect.leftMargin;
        editLayout.select.y = lpSelect.topMargin;
        editLayout.select.width = lpSelect.width;
        editLayout.select.height = lpSelect.height;

        editLayout.start.x = lpStart.leftMargin;
        editLayout.start.y = lpStart.topMargin;
        editLayout.start.width = lpStart.width;
        editLayout.start.height = lpStart.height;
        // The face buttons are stored by centre: left 100 and width 200 give x 200.
        editLayout.buttons.x = lpButtons.leftMargin + lpButtons.width / 2;
        editLayout.buttons.y = lpButtons.topMargin + lpButtons.height / 2;
        editLayout.buttons.width = lpButtons.width;
        editLayout.buttons.height = lpButtons.height;

        editLayout.extra1.x = lpExtra1.leftMargin;
        editLayout.extra1.y = lpExtra1.topMargin;
        editLayout.extra1.width = lpExtra1.width;
        editLayout.extra1.height = lpExtra1.height;
        editLayout.extra2.x = lpExtra2.leftMargin;
        editLayout.extra2.y = lpExtra2.topMargin;
        editLayout.extra2.width = lpExtra2.width;
        editLayout.extra2.height = lpExtra2.height;
        editLayout.extra3.x = lpExtra3.leftMargin;
        editLayout.extra3.y = lpExtra3.topMargin;
        editLayout.extra3.width = lpExtra3.width;
        editLayout.extra3.height = lpExtra3.height;

        editLayout.abxyA = ((CheckBox)findViewById(R.id.editor_abxy_a)).isChecked();
        editLayout.abxyB = ((CheckBox)findViewById(R.id.editor_abxy_b)).isChecked();
        editLayout.abxyX = ((CheckBox)findViewById(R.id.editor_abxy_x)).isChecked();
        editLayout.abxyY = ((CheckBox)findViewById(R.id.editor_abxy_y)).isChecked();
    }

    /**
     * Inflates the editor, loads the layout with refresh(layoutType, true) and adds the grid,
     * screen previews and controls to the inflated root. Any exception leaves the result null.
     */
    private RelativeLayout buildLayoutView() {
        RelativeLayout mainView = null;

        try {
            mainView = (RelativeLayout)getLayoutInflater().inflate(R.layout.customizer, null, false);

            layoutStore.refresh(layoutType, true);
            editLayout = layoutStore.getRegions();
            layoutSettings = layoutStore.getLayout();

            // The local mainView is the inflated root that receives every child added below, while
            // the field this.mainView is its inner view that carries the background.
            this.mainView = (RelativeLayout)mainView.findViewById(R.id.customizer_main_view);
            if (layoutStore.hasTexture()) {
                Bitmap bmp = layoutStore.loadBitmap();
                setScreenBackground(bmp);
            }

            // Sized to the whole usable screen and added before the screens and controls so that
            // they draw above it; it stays hidden until control editing starts.
            gridOverlay = new GridOverlayView(this);
            RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(screenMetrics.width, screenMetrics.height);

            gridParams.topMargin = 0;
            gridParams.leftMargin = 0;
            mainView.addView(gridOverlay, gridParams);
            gridOverlay.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams rp = null;
            // Snapshots the two current 256x192 emulator frames as ARGB pixels through the native
            // call; the screen-swap setting decides which frame goes on which preview so the
            // preview matches what is shown in play.
            int[] topPixels = new int[256 * 192];
            int[] bottomPixels = new int[256 * 192];

            boolean swapped = EmulatorSettings.getScreenSwap(getApplicationContext());
            DraSticJNI.getScreenBuffers(topPixels, bottomPixels);

            Bitmap screenBitmap = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
            BitmapDrawable topScreenBackground = new BitmapDrawable(getResources(), screenBitmap);

            screenBitmap = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
            BitmapDrawable bottomScreenBackground = new BitmapDrawable(getResources(), screenBitmap);

            // Each screen is an inflated layout_screen holding an image and a resize handle. The
            // handle's ScreenTouchTag points back to the screen so resizeTouchListener can resize
            // it, and every screen starts at 0.4 opacity.
            topScreen = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
            topResizeHandle = (ImageView)topScreen.findViewById(R.id.layoutresize);
            ((ImageView)topScreen.findViewById(R.id.layoutscreenimg)).setBackgroundDrawable(swapped ? bottomScreenBackground : topScreenBackground);
            topResizeHandle.setVisibility(View.INVISIBLE);

            rp = new RelativeLayout.LayoutParams(layoutSettings.topRect.width, layoutSettings.topRect.height);
            rp.leftMargin = layoutSettings.topRect.x;
            rp.topMargin = layoutSettings.topRect.y;

            mainView.addView(topScreen, rp);
            topScreen.setOnTouchListener(this);
            topResizeHandle.setOnTouchListener(resizeTouchListener);
            topResizeHandle.setTag(new ScreenTouchTag(topScreen));
            setViewAlpha(topScreen, 0.4f);

            if (layoutSettings.hasBottom) {
                bottomScreen = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
                bottomResizeHandle = (ImageView)bottomScreen.findViewById(R.id.layoutresize);
                ((ImageView)bottomScreen.findViewById(R.id.layoutscreenimg)).setBackgroundDrawable(swapped ? topScreenBackground : bottomScreenBackground);
                bottomResizeHandle.setVisibility(View.INVISIBLE);

                rp = new RelativeLayout.LayoutParams(layoutSettings.bottomRect.width, layoutSettings.bottomRect.height);
                rp.leftMargin = layoutSettings.bottomRect.x;
                rp.topMargin = layoutSettings.bottomRect.y;

                mainView.addView(bottomScreen, rp);
                bottomScreen.setOnTouchListener(this);
                bottomResizeHandle.setOnTouchListener(resizeTouchListener);
                bottomResizeHandle.setTag(new ScreenTouchTag(bottomScreen));
                setViewAlpha(bottomScreen, 0.4f);

            } else {
                // With no bottom screen the top screen is preselected, since it is the only one
                // tools can act on.
                selectedScreen = topScreen;
                bottomScreen = null;
            }

            // The nine controls share one inflated layout and differ only by drawable; each tag
            // starts with the enabled flag stored for it.
            dpad = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            buttons = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            shoulderLeft = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            shoulderRight = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            selectButton = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            startButton = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            extra1 = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            extra2 = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            extra3 = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);

            dpad.setTag(new ControlTag(editLayout.dpad.visible));
            buttons.setTag(new ControlTag(editLayout.buttons.visible));
            shoulderLeft.setTag(new ControlTag(editLayout.shoulderL.visible));
            shoulderRight.setTag(new ControlTag(editLayout.shoulderR.visible));
            selectButton.setTag(new ControlTag(editLayout.select.visible));
            startButton.setTag(new ControlTag(editLayout.start.visible));
            extra1.setTag(new ControlTag(editLayout.extra1.visible));
            extra2.setTag(new ControlTag(editLayout.extra2.visible));
            extra3.setTag(new ControlTag(editLayout.extra3.visible));

            ((ImageView)dpad.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_dpad);
            ((ImageView)buttons.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_buttons);
            ((ImageView)shoulderLeft.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_l);
            ((ImageView)shoulderRight.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_r);
            ((ImageView)startButton.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_start);
            ((ImageView)selectButton.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_select);
            ((ImageView)extra1.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra1);
            ((ImageView)extra2.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra2);
            ((ImageView)extra3.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra3);

            // Same size and position rules as applyLayout: the d-pad and face buttons are square,
            // both shoulders take the left shoulder's size, and the face buttons are placed by
            // centre.
            int bSize = editLayout.buttons.width;
            int dSize = editLayout.dpad.width;
            int lW = editLayout.shoulderL.width;
            int lH = editLayout.shoulderL.height;
            int sW = editLayout.start.width;
            int sH = editLayout.start.height;
            int seW = editLayout.select.width;
            int seH = editLayout.select.height;

            RelativeLayout.LayoutParams lpDpad = new RelativeLayout.LayoutParams(dSize, dSize);
            RelativeLayout.LayoutParams lpButtons = new RelativeLayout.LayoutParams(bSize, bSize);
            RelativeLayout.LayoutParams lpL = new RelativeLayout.LayoutParams(lW, lH);
            RelativeLayout.LayoutParams lpR = new RelativeLayout.LayoutParams(lW, lH);
            RelativeLayout.LayoutParams lpStart = new RelativeLayout.LayoutParams(sW, sH);
            RelativeLayout.LayoutParams lpSelect = new RelativeLayout.LayoutParams(seW, seH);
            RelativeLayout.LayoutParams lpExtra1 = new RelativeLayout.LayoutParams(editLayout.extra1.width, editLayout.extra1.height);
            RelativeLayout.LayoutParams lpExtra2 = new RelativeLayout.LayoutParams(editLayout.extra2.width, editLayout.extra2.height);
            RelativeLayout.LayoutParams lpExtra3 = new RelativeLayout.LayoutParams(editLayout.extra3.width, editLayout.extra3.height);

            lpDpad.leftMargin = editLayout.dpad.x;
            lpDpad.topMargin = editLayout.dpad.y;
            lpButtons.leftMargin = editLayout.buttons.x - editLayout.buttons.width / 2;
            lpButtons.topMargin = editLayout.buttons.y - editLayout.buttons.height / 2;
            lpL.leftMargin = editLayout.shoulderL.x;
            lpL.topMargin = editLayout.shoulderL.y;
            lpR.leftMargin = editLayout.shoulderR.x;
            lpR.topMargin = editLayout.shoulderR.y;
            lpStart.leftMargin = editLayout.start.x;
            lpStart.topMargin = editLayout.start.y;
            lpSelect.leftMargin = editLayout.select.x;
            lpSelect.topMargin = editLayout.select.y;
            lpExtra1.leftMargin = editLayout.extra1.x;
            lpExtra1.topMargin = editLayout.extra1.y;
            lpExtra2.leftMargin = editLayout.extra2.x;
            lpExtra2.topMargin = editLayout.extra2.y;
            lpExtra3.leftMargin = editLayout.extra3.x;
            lpExtra3.topMargin = editLayout.extra3.y;

            mainView.addView(dpad, lpDpad);
            mainView.addView(buttons, lpButtons);
            mainView.addView(shoulderLeft, lpL);
            mainView.addView(shoulderRight, lpR);
            mainView.addView(selectButton, lpSelect);
            mainView.addView(startButton, lpStart);
            mainView.addView(extra1, lpExtra1);
            mainView.addView(extra2, lpExtra2);
            mainView.addView(extra3, lpExtra3);

            dpad.setOnTouchListener(this);
            buttons.setOnTouchListener(this);
            shoulderLeft.setOnTouchListener(this);
            shoulderRight.setOnTouchListener(this);
            selectButton.setOnTouchListener(this);
            startButton.setOnTouchListener(this);
            extra1.setOnTouchListener(this);
            extra2.setOnTouchListener(this);
            extra3.setOnTouchListener(this);

            // The controls stay hidden until setEditMode(true).
            dpad.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.INVISIBLE);
            shoulderLeft.setVisibility(View.INVISIBLE);
            shoulderRight.setVisibility(View.INVISIBLE);
            selectButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            extra1.setVisibility(View.INVISIBLE);
            extra2.setVisibility(View.INVISIBLE);
            extra3.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            mainView = null;
        }

        return mainView;
    }

    /**
     * Stacks the two screens at equal size with a fixed gap; it reads bottomScreen's params, so it
     * needs a two-screen layout. The units are 192 per screen height and 92 for the gap, so the
     * bottom screen starts at 284 and the stack is 476 units tall.
     */
    private void setGapLayout() {
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();

        if (layoutType == 2) {
            // Type 2 keeps the smaller of the two sizes. For example, height 384 gives z 2 and a
            // 952 px stack; on a 1200 px tall screen the top goes at (1200-952)/2 = 124 and the
            // bottom at 124+568 = 692. A stack that is too tall is shrunk to fit exactly.
            if (topParams.height != bottomParams.height) {
                if (topParams.height < bottomParams.height) {
                    bottomParams.width = topParams.width;
                    bottomParams.height = topParams.height;
                } else {
                    topParams.width = bottomParams.width;
                    topParams.height = bottomParams.height;
                }
            }

            float z = (float)topParams.height / 192.0f;
            int totalHeight = (int)(z * 476.0f);
            if (totalHeight > screenMetrics.height) {
                z = (float)screenMetrics.height / 476.0f;
                topParams.width = bottomParams.width = (int)(z * 256.0f);
                topParams.height = bottomParams.height = (int)(z * 192.0f);
                totalHeight = screenMetrics.height;
            }

            topParams.leftMargin = (screenMetrics.width - topParams.width) / 2;
            topParams.topMargin = (screenMetrics.height - totalHeight) / 2;

            bottomParams.leftMargin = topParams.leftMargin;
            bottomParams.topMargin = topParams.topMargin + (int)(z * 284.0f);

        } else {
            // Other types ignore the current size and fill the height: 1080 px gives z of about
            // 2.27, screens of 580x435, top at 0 and bottom at 644, both centred horizontally.
            float z = (float)screenMetrics.height / 476.0f;
            topParams.width = bottomParams.width = (int)(z * 256.0f);
            topParams.height = bottomParams.height = (int)(z * 192.0f);
            topParams.leftMargin = (screenMetrics.width - topParams.width) / 2;
            topParams.topMargin = 0;
            bottomParams.leftMargin = topParams.leftMargin;
            bottomParams.topMargin = (int)(z * 284.0f);
        }

        topScreen.setLayoutParams(topParams);
        bottomScreen.setLayoutParams(bottomParams);
    }

    private void fillHeight() {
        if (selectedScreen != null) {
            // A copy, so that a result under 10 px leaves the screen as it was.
            RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) selectedScreen.getLayoutParams());

            // Type 2 extends the selected screen over the free space above or below the other
            // screen with a 1 px gap: with the other screen at top 600 and the selected one above
            // it, the result is top 0 and height 599. Other types take the full height. The width
            // is kept either way, so the aspect ratio may change.
            if (layoutType == 2) {
                RelativeLayout secondaryScreen = selectedScreen == topScreen ? bottomScreen : topScreen;
                RelativeLayout.LayoutParams dstParams = (RelativeLayout.LayoutParams)secondaryScreen.getLayoutParams();

                if (dstParams.topMargin >= selectParams.topMargin) {
                    selectParams.topMargin = 0;
                    selectParams.height = dstParams.topMargin - 1;
                } else {
                    selectParams.topMargin = dstParams.topMargin + dstParams.height + 1;
                    selectParams.height = screenMetrics.height - selectParams.topMargin;
                }
            } else {
                selectParams.height = screenMetrics.height;
                selectParams.topMargin = 0;
            }

            // A neighbour at top margin 5 would leave a 4 px height, so the screen is left
            // unchanged.
            if (selectParams.height < 10 || selectParams.width < 10) {
                return;
            }

            selectedScreen.setLayoutParams(selectParams);
        }
    }

    /**
     * Stretches the selected screen to the full width at left 0 and keeps its height, so the
     * aspect ratio may change.
     */
    private void fillWidth() {
        if (selectedScreen != null) {
            RelativeLayout.LayoutParams selectParams = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
            selectParams.width = screenMetrics.width;
            selectParams.leftMargin = 0;
            selectedScreen.setLayoutParams(selectParams);
        }
    }

    /**
     * Replaces the edited screens and controls with the store's layout for this type from
     * setLayoutMode and clears the shown background, without saving anything.
     */
    private void resetLayout() {
        layoutStore.setLayoutMode(layoutType);
        layoutSettings = layoutStore.getLayout();

        RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
        lpTop.leftMargin = layoutSettings.topRect.x;
        lpTop.topMargin = layoutSettings.topRect.y;
        lpTop.width = layoutSettings.topRect.width;
        lpTop.height = layoutSettings.topRect.height;
        topScreen.setLayoutParams(lpTop);

        if (layoutSettings.hasBottom) {
            RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();
            lpBottom.leftMargin = layoutSettings.bottomRect.x;
            lpBottom.topMargin = layoutSettings.bottomRect.y;
            lpBottom.width = layoutSettings.bottomRect.width;
            lpBottom.height = layoutSettings.bottomRect.height;
            bottomScreen.setLayoutParams(lpBottom);
        }

        setScreenBackground(null);
        editLayout = layoutStore.getRegions();
        applyLayout(editLayout);
    }

    /**
     * Order matters here. screenMetrics must exist before the ScreenLayout and before
     * buildLayoutView; the panels can only be found after setContentView; and applyLayout runs
     * after it because the ABXY checkboxes are part of the inflated layout.
     */
    public void initScreen() {
        int NDS_W = 256;
        int NDS_H = 192;

        screenMetrics = UiUtils.getUsableScreenSize(this, displayInsets);
        layoutStore = new ScreenLayout(getApplicationContext(), screenMetrics.width, screenMetrics.height, false);

        // Type 2 runs in portrait with maxHeight three quarters of the width, the height of a
        // full-width 4:3 screen: a width of 1080 gives 810.
        if (layoutType == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            maxHeight = (screenMetrics.width * 3) / 4;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            maxHeight = (float)screenMetrics.height;
        }

        maxWidth = (float)screenMetrics.width;
        // For example, maxHeight 1080 gives 96/1080*1000 = 88.
        defaultZoom = (int)((96.0f / maxHeight) * 1000);
        // Type 4 uses the whole screen's ratio, so zoom 1000 fills both dimensions.
        if (layoutType == 4) {
            aspectRatio = maxWidth / (float)screenMetrics.height;
        } else {
            aspectRatio = (float)NDS_W / (float)NDS_H;
        }

        // 1920x1080 divides by 20 in both axes and keeps cells of 20; 854x480 does not (854 % 20 =
        // 14), so cells of 16 are used.
        gridWidth = 20;
        gridHeight = 20;
        if (screenMetrics.width % gridWidth != 0 || screenMetrics.height % gridHeight != 0) {
            gridWidth = 16;
            gridHeight = 16;
        }

        rootView = buildLayoutView();
        setContentView(rootView);
        if (Build.VERSION.SDK_INT >= 19) {
            rootView.setSystemUiVisibility(uiVisibilityFlags);
        }

        // buildLayoutView already placed the controls; this pass also sets the ABXY checkboxes,
        // which exist only after setContentView.
        applyLayout(editLayout);

        bottomBar = (LinearLayout)findViewById(R.id.custom_bottom_bar);
        zoomBar = (LinearLayout)findViewById(R.id.custom_zoombar);
        aspectBar = (LinearLayout)findViewById(R.id.custom_aspect);
        zoomCtrlBar = (LinearLayout)findViewById(R.id.custom_zoombar_ctrl);
        toolsBar = (LinearLayout)findViewById(R.id.custom_tools);
        saveMenu = (LinearLayout)findViewById(R.id.custom_save_menu);
        ctrlMenu = (LinearLayout)findViewById(R.id.custom_ctrl_menu);
        ctrlMenuRight = (LinearLayout)findViewById(R.id.custom_ctrl_menu_r);
        abxyPanel = (LinearLayout)findViewById(R.id.custom_abxy_panel);
        enablePanel = (LinearLayout)findViewById(R.id.custom_enable_panel);

        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), bottomBar);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), zoomBar);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), aspectBar);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), zoomCtrlBar);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), saveMenu);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), ctrlMenu);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), abxyPanel);
        TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), enablePanel);

        if (ctrlMenuRight != null) {
            TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()), ctrlMenuRight);
        }

        // The menus come from the inflated layout and so sit beneath the screens and controls
        // added later; bringing them forward in this order leaves enablePanel topmost.
        rootView.bringChildToFront(bottomBar);
        rootView.bringChildToFront(zoomBar);
        rootView.bringChildToFront(aspectBar);
        rootView.bringChildToFront(zoomCtrlBar);
        rootView.bringChildToFront(toolsBar);
        rootView.bringChildToFront(saveMenu);
        rootView.bringChildToFront(ctrlMenu);

        if (ctrlMenuRight != null) {
            rootView.bringChildToFront(ctrlMenuRight);
        }

        rootView.bringChildToFront((Button)findViewById(R.id.btn_custextra));
        rootView.bringChildToFront((LinearLayout)findViewById(R.id.custom_title_holder));
        rootView.bringChildToFront(abxyPanel);
        rootView.bringChildToFront(enablePanel);

        ((Button)findViewById(R.id.btn_custextra)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
        ((TextView)findViewById(R.id.custom_title)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));

        // A per-game layout takes precedence over the default. Delete is disabled unless a
        // per-game layout exists, and swap is disabled unless both exist.
        hasDefaultLayout = EmulatorSettings.hasLayoutConfig(layoutType, false);
        hasForGameLayout = EmulatorSettings.hasLayoutConfig(layoutType, true);

        if (hasForGameLayout) {
            ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
            layoutMode = LayoutMode.ForGame;
        } else if (hasDefaultLayout) {
            ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
            ((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
            ((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
            layoutMode = LayoutMode.Global;
        } else {
            ((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
            ((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
            layoutMode = LayoutMode.New;
        }

        if (!hasForGameLayout || !hasDefaultLayout) {
            ((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
            ((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
        }

        zoomBar.setVisibility(View.INVISIBLE);
        aspectBar.setVisibility(View.INVISIBLE);
        zoomCtrlBar.setVisibility(View.INVISIBLE);
        toolsBar.setVisibility(View.INVISIBLE);
        saveMenu.setVisibility(View.INVISIBLE);
        ctrlMenu.setVisibility(View.INVISIBLE);

        if (ctrlMenuRight != null) {
            ctrlMenuRight.setVisibility(View.INVISIBLE);
        }

        abxyPanel.setVisibility(View.INVISIBLE);
        enablePanel.setVisibility(View.INVISIBLE);

        // Recolours a button's text on press and release and returns false, so the click listener
        // still receives the click.
        View.OnTouchListener lis = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int color;
                Button button = (Button)v;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        color = 0xFF0099CC;
                        break;

                    case MotionEvent.ACTION_UP :
                        color = 0xFFFFFFFE;
                        break;

                    default :
                        return false;
                }

                button.setTextColor(color);
                return false;
            }
        };

        ((Button)findViewById(R.id.btn_resetdefault)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_savedefault)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_saveforgame)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_resizescreen)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_resizeok)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_resizeok_ctrl)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_custextra)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_layoutmenu)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_swaplayout)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_deleteforgame)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_editctrl)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_editbg)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_ctrlok)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_ctrlcancel)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_ctrldefault)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_ctrlresize)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_top)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_left)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_center)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_right)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_bottom)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_50h)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_50w)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_original)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_gap)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_h100)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_tool_v100)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_abxy_a)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_abxy_b)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_abxy_x)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_abxy_y)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_button_enabled)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_scale_aspect)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.editor_scale_aspect)).setChecked(true);

        // Only integer scales whose height fits maxHeight stay clickable: with 1080, buttons 1x to
        // 5x remain (5*192 = 960) and 6x to 8x are hidden (6*192 = 1152).
        for (int i = 0; i < 8; ++i) {
            if ((i + 1) * (float)NDS_H <= maxHeight) {
                ((Button)findViewById(toolButtonIds[i])).setOnClickListener(this);
            } else {
                ((Button)findViewById(toolButtonIds[i])).setVisibility(View.INVISIBLE);
            }
        }

        ((Button)findViewById(R.id.btn_resetdefault)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_savedefault)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_saveforgame)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_resizescreen)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_resizeok)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_resizeok_ctrl)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_custextra)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_layoutmenu)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_swaplayout)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_deleteforgame)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_editctrl)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_editbg)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_ctrlok)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_ctrlcancel)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_ctrldefault)).setOnTouchListener(lis);
        ((Button)findViewById(R.id.btn_ctrlresize)).setOnTouchListener(lis);

        // The gap tool is removed for types 3 and 4, which also skip the smart-edit snapping
        // elsewhere.
        if (layoutType == 4 || layoutType == 3) {
            ((Button)findViewById(R.id.btn_tool_gap)).setEnabled(false);
            ((Button)findViewById(R.id.btn_tool_gap)).setVisibility(View.INVISIBLE);
        }

        if (layoutType == 4) {
            ((LinearLayout)findViewById(R.id.custom_intscale)).setVisibility(View.INVISIBLE);
        }

        ((SeekBar)findViewById(R.id.sb_screensize)).setOnSeekBarChangeListener(this);
    }

    /**
     * From API 28 the window is attached before the screen is built, so the cutout's safe insets
     * can be read and passed to getUsableScreenSize; initScreen therefore runs here instead of in
     * onCreate.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                displayInsets = new Rect();
                displayInsets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }

            initScreen();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            // Switches between the default and per-game layouts, with the button naming the other
            // one; it does nothing in New mode or unless both exist. Unsaved edits to the layout
            // being left are replaced by the loaded one.
            case R.id.btn_swaplayout : {
                if (hasForGameLayout && hasDefaultLayout) {
                    if (layoutMode == LayoutMode.Global) {
                        ((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editdefault));
                        ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
                        layoutMode = LayoutMode.ForGame;
                        loadLayout(true);

                    } else if (layoutMode == LayoutMode.ForGame) {
                        ((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editforgame));
                        ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
                        layoutMode = LayoutMode.Global;
                        loadLayout(false);
                    }
                }

                break;
            }

            // Deletes the stored per-game layout, disables swap and delete, then shows the default
            // layout if one exists, or otherwise the store's base layout with an empty title in
            // New mode.
            case R.id.btn_deleteforgame : {
                if (hasForGameLayout) {
                    layoutStore.deleteForGameLayout(layoutType);
                    ((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
                    ((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
                    ((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
                    ((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
                    hasForGameLayout = false;

                    if (hasDefaultLayout) {
                        ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
                        layoutMode = LayoutMode.Global;
                        loadLayout(false);
                    } else {
                        ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.empty));
                        layoutMode = LayoutMode.New;
                        resetLayout();
                    }

                    saveMenu.setVisibility(View.INVISIBLE);
                }

                break;
            }

            // Needs a selected screen. It opens the zoom and aspect bars, shows both resize
            // handles and sets resizeMode so that a double tap fits to the background.
            case R.id.btn_resizescreen : {
                if (selectedScreen != null) {
                    zoomBar.setVisibility(View.VISIBLE);
                    aspectBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.INVISIBLE);
                    saveMenu.setVisibility(View.INVISIBLE);

                    if (topResizeHandle != null) {
                        topResizeHandle.setVisibility(View.VISIBLE);
                    }

                    if (bottomResizeHandle != null) {
                        bottomResizeHandle.setVisibility(View.VISIBLE);
                    }

                    resizeMode = true;

                } else {
                    showToast(getResources().getString(R.string.str_cm_selecttoast));
                }

                break;
            }

            // Shared by both zoom bars: in control editing it returns to the control menu;
            // otherwise it may snap the screen and then leaves resize mode.
            case R.id.btn_resizeok_ctrl :
            case R.id.btn_resizeok : {
                int type;

                if (editingControls) {
                    ctrlMenu.setVisibility(View.VISIBLE);

                    if (ctrlMenuRight != null) {
                        ctrlMenuRight.setVisibility(View.VISIBLE);
                    }

                    zoomCtrlBar.setVisibility(View.INVISIBLE);

                } else {
                    type = layoutType;

                    // Smart edit, for types other than 3 and 4, matches the selected screen to the
                    // other when a dimension differs by under 5%. A width of 1030 against 1000
                    // gives zW 0.03 and becomes 1000. The cross axis is then aligned (left margins
                    // for type 2, top margins otherwise) even if only one dimension snapped.
                    if (type != 4 && type != 3 && EmulatorSettings.smartEdit && selectedScreen != null) {
                        RelativeLayout secondaryScreen = selectedScreen == topScreen ? bottomScreen : topScreen;
                        RelativeLayout.LayoutParams dstParams = (RelativeLayout.LayoutParams)secondaryScreen.getLayoutParams();
                        RelativeLayout.LayoutParams selectParams = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();

                        float zW;
                        float zH;

                        // Any exception here, as when secondaryScreen is null in a single-screen
                        // layout or a width is zero, skips the snap and leaves the screen as
                        // dragged.
                        try {
                            zW = (float)Math.abs(selectParams.width - dstParams.width) / (float)dstParams.width;
                            zH = (float)Math.abs(selectParams.height - dstParams.height) / (float)dstParams.height;

                            if (zW < 0.05f || zH < 0.05f) {
                                if (zW < 0.05f) {
                                    selectParams.width = dstParams.width;
                                }

                                if (zH < 0.05f) {
                                    selectParams.height = dstParams.height;
                                }

                                if (layoutType == 2) {
                                    selectParams.leftMargin = dstParams.leftMargin;
                                } else {
                                    selectParams.topMargin = dstParams.topMargin;
                                }

                                // The snapped screen is kept on screen, with the far edge clamped
                                // first and then the near edge.
                                if (selectParams.leftMargin + selectParams.width >= screenMetrics.width) {
                                    selectParams.leftMargin = screenMetrics.width - selectParams.width;
                                }

                                if (selectParams.leftMargin < 0) {
                                    selectParams.leftMargin = 0;
                                }

                                if (selectParams.topMargin + selectParams.height >= screenMetrics.height) {
                                    selectParams.topMargin = screenMetrics.height - selectParams.height;
                                }

                                if (selectParams.topMargin < 0) {
                                    selectParams.topMargin = 0;
                                }

                                selectedScreen.setLayoutParams(selectParams);
                            }

                        } catch (Exception ex) {
                            // Do nothing
                        }
                    }

                    if (topResizeHandle != null) {
                        topResizeHandle.setVisibility(View.INVISIBLE);
                    }

                    if (bottomResizeHandle != null) {
                        bottomResizeHandle.setVisibility(View.INVISIBLE);
                    }

                    bottomBar.setVisibility(View.VISIBLE);
                    zoomBar.setVisibility(View.INVISIBLE);
                    aspectBar.setVisibility(View.INVISIBLE);
                }

                // Cleared on both paths, so double tap goes back to toggling zoom.
                resizeMode = false;
                break;
            }

            // Enters control editing; the controls shown are the ones last applied.
            case R.id.btn_editctrl : {
                setEditMode(true);
                break;
            }

            // Lists the removal entry first when a background is set, followed by file names from
            // the backgrounds folder; with neither, it shows a message naming that folder.
            case R.id.btn_editbg : {
                saveMenu.setVisibility(View.INVISIBLE);
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    File[] fileList = EmulatorSettings.listBackgroundFiles();
                    final boolean hasBg = layoutStore.hasTexture();
                    final boolean hasFiles = fileList != null && fileList.length > 0;
                    ArrayList<String> names = new ArrayList<String>();

                    if (hasBg) {
                        names.add(getResources().getString(R.string.str_cm_removebg));
                    }

                    if (hasFiles) {
                        for (File file : fileList) {
                            names.add(file.getName());
                        }
                    }

                    builder.setTitle(R.string.str_cm_editbg);

                    if (!hasFiles && !hasBg) {
                        builder.setMessage(getResources().getString(R.string.str_cm_nobgfound) + " " + EmulatorSettings.getBackgroundsPath())
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.str_menu_continue), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                    } else {
                        final String[] bgNames = new String[names.size()];
                        names.toArray(bgNames);

                        builder.setItems(bgNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When hasBg is true, index 0 is the removal entry and every later
                                // index points at a file name in bgNames, since both share one
                                // array.
                                if (hasBg && which == 0) {
                                    layoutStore.setTexturePath(null);
                                    setScreenBackground(null);
                                    dialog.dismiss();
                                } else {
                                    if (hasFiles && bgNames != null && bgNames.length > which) {
                                        layoutStore.setTexturePath(bgNames[which]);
                                        Bitmap bmp = layoutStore.loadBitmap();
                                        setScreenBackground(bmp);
                                    }

                                    dialog.dismiss();
                                }
                            }
                        });
                    }

                    builder.create().show();

                } catch (Exception ex) {
                    // Do nothing
                }

                break;
            }

            // Confirms control edits into editLayout only; they reach storage when a save button
            // is used.
            case R.id.btn_ctrlok : {
                saveEditedControls();
                setEditMode(false);
                break;
            }

            // Discards drags and toggles since the last confirm by re-applying editLayout.
            case R.id.btn_ctrlcancel : {
                setEditMode(false);
                applyLayout(editLayout);
                break;
            }

            // Opens the control zoom bar with its progress set from the selected control's current
            // height, so that onProgressChanged scales it.
            case R.id.btn_ctrlresize : {
                if (selectedControl != null) {
                    ctrlMenu.setVisibility(View.INVISIBLE);

                    if (ctrlMenuRight != null) {
                        ctrlMenuRight.setVisibility(View.INVISIBLE);
                    }

                    zoomCtrlBar.setVisibility(View.VISIBLE);
                    ((SeekBar)findViewById(R.id.sb_screensize)).setProgress(getZoomProgress(selectedControl));
                    ((SeekBar)findViewById(R.id.sb_screensize)).setEnabled(true);
                    resizeMode = true;

                } else {
                    showToast(getResources().getString(R.string.str_cm_selectctrltoast));
                }

                break;
            }

            // Shows the built-in control layout for this screen size, with the portrait flag for
            // type 2; editLayout keeps the old regions until OK is pressed.
            case R.id.btn_ctrldefault : {
                TouchRegions def = VirtualController.createLayout(getApplicationContext(), (int)layoutStore.getScreenWidth(), (int)layoutStore.getScreenHeight(),
                        layoutType == 2);
                applyLayout(def);
                break;
            }

            // Toggles the save menu.
            case R.id.btn_layoutmenu : {
                if (saveMenu.getVisibility() == View.VISIBLE) {
                    saveMenu.setVisibility(View.INVISIBLE);

                } else {
                    saveMenu.setVisibility(View.VISIBLE);
                }

                break;
            }

            case R.id.btn_resetdefault : {
                resetLayout();
                break;
            }

            // Captures the screen views into layoutSettings, hands screens and controls to the
            // store and saves per-game or default by which button was pressed. It then returns
            // layoutType to the caller under "LAYOUT" with RESULT_OK and finishes.
            case R.id.btn_savedefault :
            case R.id.btn_saveforgame : {
                captureScreenLayout(layoutSettings);
                layoutStore.copyLayout(layoutSettings);
                layoutStore.setRegions(editLayout);
                layoutStore.saveLayout(viewId == R.id.btn_saveforgame, layoutType);

                saveMenu.setVisibility(View.INVISIBLE);
                getIntent().putExtra("LAYOUT", layoutType);
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            }

            // Opens or closes the tools bar and swaps its label; it needs a selected screen.
            case R.id.btn_custextra : {
                if (selectedScreen != null) {
                    toolsExpanded = !toolsExpanded;

                    if (toolsExpanded) {
                        ((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_close));
                        toolsBar.setVisibility(View.VISIBLE);
                        saveMenu.setVisibility(View.INVISIBLE);

                    } else {
                        ((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_open));
                        toolsBar.setVisibility(View.INVISIBLE);
                    }

                } else {
                    showToast(getResources().getString(R.string.str_cm_selecttoast));
                }

                break;
            }

            // The alignment tools move the selected screen without resizing it.
            case R.id.btn_tool_top: {
                alignSelected(Alignment.Top);
                break;
            }

            case R.id.btn_tool_bottom: {
                alignSelected(Alignment.Bottom);
                break;
            }

            case R.id.btn_tool_left: {
                alignSelected(Alignment.Left);
                break;
            }

            case R.id.btn_tool_right: {
                alignSelected(Alignment.Right);
                break;
            }

            case R.id.btn_tool_center: {
                alignSelected(Alignment.Center);
                break;
            }

            // Integer scale buttons for 1x to 8x of 256x192; initScreen only wires the ones that
            // fit.
            case R.id.btn_tool_1x: {
                setIntegerScale(1);
                break;
            }

            case R.id.btn_tool_2x: {
                setIntegerScale(2);
                break;
            }

            case R.id.btn_tool_3x: {
                setIntegerScale(3);
                break;
            }

            case R.id.btn_tool_4x: {
                setIntegerScale(4);
                break;
            }

            case R.id.btn_tool_5x: {
                setIntegerScale(5);
                break;
            }

            case R.id.btn_tool_6x: {
                setIntegerScale(6);
                break;
            }

            case R.id.btn_tool_7x: {
                setIntegerScale(7);
                break;
            }

            case R.id.btn_tool_8x: {
                setIntegerScale(8);
                break;
            }

            // Sets the zoom from the ratio of a fixed millimetre figure to the physical screen
            // size (width for type 2, height otherwise), capped at 1000 for small screens. A 70 mm
            // tall landscape screen gives 48/70*1000 = 685.
            case R.id.btn_tool_original: {
                if (layoutType == 2) {
                    if (64.0f >= (float)screenMetrics.widthMm) {
                        setZoom(1000);
                    } else {
                        setZoom((int)((64.0f / (float)screenMetrics.widthMm) * 1000.0f));
                    }

                } else {
                    if (48.0f >= (float)screenMetrics.heightMm) {
                        setZoom(1000);
                    } else {
                        setZoom((int)((48.0f / (float)screenMetrics.heightMm) * 1000.0f));
                    }
                }

                break;
            }

            case R.id.btn_tool_50w: {
                if (layoutType == 2) {
                    setZoom(499);
                } else {
                    // In landscape the height of a half-width screen is found and expressed in
                    // thousandths of the screen height: 1920x1080 at 4:3 gives w 960 and height
                    // 720, so zoom 666. Type 2 uses a fixed 499.
                    float w = (float)(screenMetrics.width / 2);
                    setZoom((int)(((w / aspectRatio) / (float)screenMetrics.height) * 1000.0f));
                }

                break;
            }

            // 499 gives just under half of maxHeight in landscape; type 2 goes to the full
            // maxHeight instead.
            case R.id.btn_tool_50h: {
                if (layoutType == 2) {
                    setZoom(1000);
                } else {
                    setZoom(499);
                }

                break;
            }

            // h100 fills the width and v100 fills the height.
            case R.id.btn_tool_h100: {
                fillWidth();
                break;
            }

            case R.id.btn_tool_v100: {
                fillHeight();
                break;
            }

            case R.id.btn_tool_gap: {
                setGapLayout();
                break;
            }

            // Updates only the selected control's tag; saveEditedControls copies it into
            // editLayout on OK.
            case R.id.editor_button_enabled : {
                if (selectedControl != null) {
                    ControlTag tag = (ControlTag)selectedControl.getTag();
                    tag.enabled = ((CheckBox)view).isChecked();
                    selectedControl.setTag(tag);

                } else {
                    showToast(getResources().getString(R.string.str_cm_selectctrltoast));
                }

                break;
            }

            default : {
                break;
            }
        }
    }

    /**
     * Sets fullscreen (plus dim behind on API 28 and later), reads the layout type and resets
     * editor state.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            uiVisibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // When restored with settings not loaded, the activity ends at once with result code 4113
        // without building the editor.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        layoutType = getIntent().getExtras().getInt("LAYOUT");
        resizeMode = false;
        toolsExpanded = false;
        editingControls = false;
        switchedSelection = false;

        // Below API 28 the screen is built here; on newer versions onAttachedToWindow does it once
        // insets are known.
        if (Build.VERSION.SDK_INT < 28) {
            initScreen();
        }
    }

    /**
     * Acts only in control editing, on user-driven changes, with a selected control. If
     * setControlScale rejects the value, the bar is reset to the control's measured height; in
     * screen mode the bar changes nothing here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (editingControls) {
            if (selectedControl != null) {
                if (fromUser) {
                    if (!setControlScale(progress)) {
                        seekBar.setProgress(getZoomProgress(selectedControl));
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Drag state for a resize handle: the screen it resizes, the finger position relative to that
     * screen's top-left at ACTION_DOWN, and the screen size at that moment.
     */
    private class ScreenTouchTag {
        public RelativeLayout target;
        public float touchX;
        public float touchY;
        public float startWidth;
        public float startHeight;

        public ScreenTouchTag(RelativeLayout target) {
            this.target = target;
            this.touchX = 0.0f;
            this.touchY = 0.0f;
            this.startWidth = 0.0f;
            this.startHeight = 0.0f;
        }
    }

    /**
     * Draws grid lines every gridWidth and gridHeight pixels from the origin, reading the static
     * fields at draw time; when the size is not a multiple of the cell, the last row or column is
     * partial.
     */
    private class GridOverlayView extends View {

        Paint gridPaint = new Paint();

        public GridOverlayView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            gridPaint.setColor(0xAA116611);
        }

        @Override
        public void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();

            for (int i = 0; i < height; i += gridHeight) {
                canvas.drawLine(0, (float)i, width, (float)i, gridPaint);
            }

            for (int i = 0; i < width; i += gridWidth) {
                canvas.drawLine((float)i, 0, (float)i, height, gridPaint);
            }
        }
    }

    /**
     * Resizes the handle's screen by dragging, relative to the screen's fixed top-left corner;
     * only the selected screen resizes. It always consumes the event, and keep-ratio comes from
     * the checkbox, which initScreen checks by default.
     */
    private View.OnTouchListener resizeTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ScreenTouchTag tag = (ScreenTouchTag)view.getTag();
            boolean preserveRatio = ((CheckBox)findViewById(R.id.editor_scale_aspect)).isChecked();
            if (tag == null) {
                return false;
            }

            RelativeLayout forward = tag.target;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)forward.getLayoutParams();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (forward.equals(selectedScreen)) {
                        // The finger's offset from the screen origin now, compared with its offset
                        // at ACTION_DOWN, gives the stretch.
                        float contentX = (float)event.getRawX() - (float)lp.leftMargin;
                        float contentY = (float)event.getRawY() - (float)lp.topMargin;

                        // Moves left of or above the origin, or a start offset of zero, are
                        // ignored; this avoids negative sizes and division by zero.
                        if (contentX > 0 && contentY > 0 && tag.touchX > 0 && tag.touchY > 0) {
                            int w = (int)tag.startWidth;
                            int h = (int)tag.startHeight;

                            if (preserveRatio) {
                                // Ratio mode scales the width by the change in distance from the
                                // origin and sets the height to 3/4 of it. Starting at (400, 300),
                                // distance 500, and moving to (480, 360), distance 600, gives
                                // stretch 1.2, so a start width of 800 becomes 960x720.
                                double stretch = (Math.sqrt(contentX * contentX + contentY * contentY)) / (Math.sqrt(tag.touchX * tag.touchX + tag.touchY * tag.touchY));
                                w = (int)((double)tag.startWidth * stretch);
                                h = (int)((double)tag.startWidth * stretch * 3.0 / 4.0);

                                // The new size is used only if it stays on screen, and a result
                                // below 128x96 keeps the current size.
                                if (lp.leftMargin + w < screenMetrics.width && lp.topMargin + h < screenMetrics.height) {
                                    if ((float)w < 128.0f || (float)h < 96.0f) {
                                        w = lp.width;
                                        h = lp.height;
                                    }

                                    lp.width = w;
                                    lp.height = h;
                                }

                            } else {
                                // Free mode scales each axis by its own offset ratio, and each
                                // axis is kept only if it stays on screen and at least 128 wide or
                                // 96 high.
                                double z = contentX / tag.touchX;
                                w = (int)((double)tag.startWidth * z);
                                z = contentY / tag.touchY;
                                h = (int)((double)tag.startHeight * z);

                                if (lp.leftMargin + w < screenMetrics.width && (float)w >= 128.0f) {
                                    lp.width = w;
                                }

                                if (lp.topMargin + h < screenMetrics.height && (float)h >= 96.0f) {
                                    lp.height = h;
                                }
                            }

                            forward.setLayoutParams(lp);
                        }
                    }

                    break;

                // Records the starting offset and size for the next moves.
                case MotionEvent.ACTION_DOWN:
                    tag.touchX = (float)event.getRawX() - (float)lp.leftMargin;
                    tag.touchY = (float)event.getRawY() - (float)lp.topMargin;
                    tag.startWidth = lp.width;
                    tag.startHeight = lp.height;
                    view.setTag(tag);
                    break;

                default:
                    break;
            }

            return true;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();

        // Screens have no tag before their first touch, so a fresh one is made; it is stored on
        // the view only at ACTION_DOWN, which keeps the same object for the rest of the gesture.
        ControlTag tag = (ControlTag)v.getTag();
        if (tag == null) {
            tag = new ControlTag(true);
        }

        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        if (editingControls) {
            switch (action) {
                // Resets all controls to 0.6 and highlights the touched one at 0.9. Touching a
                // control other than the selected one marks switchedSelection, so this gesture
                // only selects it.
                case MotionEvent.ACTION_DOWN : {
                    tag.touchX = (float)event.getX(pointerIndex);
                    tag.touchY = (float)event.getY(pointerIndex);
                    tag.startWidth = v.getWidth();
                    tag.startHeight = v.getHeight();
                    setViewAlpha(dpad, 0.6f);
                    setViewAlpha(buttons, 0.6f);
                    setViewAlpha(shoulderLeft, 0.6f);
                    setViewAlpha(shoulderRight, 0.6f);
                    setViewAlpha(startButton, 0.6f);
                    setViewAlpha(selectButton, 0.6f);
                    setViewAlpha(extra1, 0.6f);
                    setViewAlpha(extra2, 0.6f);
                    setViewAlpha(extra3, 0.6f);

                    if (v.equals(dpad) || v.equals(buttons) || v.equals(shoulderLeft) || v.equals(shoulderRight) || v.equals(selectButton) ||
                        v.equals(startButton) || v.equals(extra1) || v.equals(extra2) || v.equals(extra3)) {

                        switchedSelection = (selectedControl != (ImageView)v);
                        v.setTag(tag);
                        selectedControl = (ImageView)v;

                        setViewAlpha(selectedControl, 0.9f);

                        // The face buttons show the ABXY panel; any other control shows the enable
                        // checkbox set from its tag.
                        if (selectedControl.equals(buttons)) {
                            abxyPanel.setVisibility(View.VISIBLE);
                            enablePanel.setVisibility(View.INVISIBLE);

                        } else {
                            abxyPanel.setVisibility(View.INVISIBLE);
                            enablePanel.setVisibility(View.VISIBLE);
                            CheckBox chk = (CheckBox)findViewById(R.id.editor_button_enabled);
                            chk.setChecked(tag.enabled);
                            return true;
                        }

                    } else {
                        // The only other views using this listener are the screens, so touching a
                        // screen in control mode clears the control selection.
                        switchedSelection = false;
                        selectedControl = null;
                        enablePanel.setVisibility(View.INVISIBLE);
                        abxyPanel.setVisibility(View.INVISIBLE);
                    }

                    break;
                }

                case MotionEvent.ACTION_UP : {
                    // Snaps on release only after a drag of the control that was already selected.
                    if (EmulatorSettings.smartEdit && selectedControl != null && !switchedSelection) {
                        snapToGrid(selectedControl);
                    }

                    switchedSelection = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE : {
                    if (!v.equals(selectedControl) || switchedSelection) {
                        return true;
                    }

                    // The new top-left is the raw finger position minus the offset inside the view
                    // at ACTION_DOWN: touchX 40 and raw x 300 give left 260. Each axis updates
                    // only if the whole view stays on screen, so at an edge that axis stops
                    // instead of clamping.
                    float x = (float)event.getRawX() - tag.touchX;
                    float y = (float)event.getRawY() - tag.touchY;

                    if (x >= 0 && x + tag.startWidth <= screenMetrics.width) {
                        lp.leftMargin = (int)x;
                    }

                    if (y >= 0 && y + tag.startHeight <= screenMetrics.height) {
                        lp.topMargin = (int)y;
                    }

                    v.setLayoutParams(lp);
                    break;
                }

                default :
                    return true;
            }

        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN : {
                    // Selects the touched screen at 0.7 and fades the other to 0.4; any view that
                    // is not the top screen is taken as the bottom one.
                    switchedSelection = selectedScreen != (RelativeLayout)v;
                    tag.touchX = (float)event.getX(pointerIndex);
                    tag.touchY = (float)event.getY(pointerIndex);
                    tag.startWidth = v.getWidth();
                    tag.startHeight = v.getHeight();
                    v.setTag(tag);
                    setViewAlpha(v, 0.7f);

                    if (v.equals(topScreen)) {
                        if (bottomScreen != null) {
                            setViewAlpha(bottomScreen, 0.4f);
                        }

                        selectedScreen = topScreen;

                    } else {
                        setViewAlpha(topScreen, 0.4f);
                        selectedScreen = bottomScreen;
                    }

                    break;
                }

                case MotionEvent.ACTION_UP : {
                    switchedSelection = false;
                    long now = System.currentTimeMillis();
                    // A second tap within 250 ms counts as a double tap
                    if (now - tag.lastUpTime < 250) {
                        fitToPixelRegion(v, event.getRawX(), event.getRawY());
                        return true;
                    }

                    // After a normal tap or drag, smart edit aligns the selected screen to the
                    // other one, except for types 3 and 4.
                    if (EmulatorSettings.smartEdit && selectedScreen != null && v.equals(selectedScreen)) {
                        if (layoutType != 3 && layoutType != 4) {
                            RelativeLayout secondaryScreen = selectedScreen == topScreen ? bottomScreen : topScreen;
                            alignToNeighbor(secondaryScreen, selectedScreen);
                        }
                    }

                    tag.lastUpTime = now;
                    break;
                }

                case MotionEvent.ACTION_MOVE : {
                    // Only the selected screen moves, and not during the gesture that selected it;
                    // the on-screen limits match the control branch.
                    if (!v.equals(selectedScreen) || switchedSelection) {
                        return true;
                    }

                    float x = (float)event.getRawX() - tag.touchX;
                    float y = (float)event.getRawY() - tag.touchY;

                    if (x >= 0 && x + tag.startWidth <= screenMetrics.width) {
                        lp.leftMargin = (int)x;
                    }

                    if (y >= 0 && y + tag.startHeight <= screenMetrics.height) {
                        lp.topMargin = (int)y;
                    }

                    v.setLayoutParams(lp);
                    break;
                }

                default :
                    return true;
            }
        }

        return true;
    }

    /**
     * Sets the full-screen flags again each time focus returns, such as after the background
     * dialog closes.
     */
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= 19) {
            rootView.setSystemUiVisibility(uiVisibilityFlags);
        }
    }
}
