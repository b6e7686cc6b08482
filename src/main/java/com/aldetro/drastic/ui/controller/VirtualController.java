/*
 * Runs an on-screen game pad drawn with OpenGL ES over the emulator view. It turns touches, stick
 * values, trigger values and button events into a packed key word and a packed touch position, and
 * reports them through the listener's onInput. createLayout proposes screen rectangles. load
 * copies them into a normal and an alternate set of thirteen cells, loads textures from a skin
 * archive or built-in resources, uploads both vertex sets, computes hit areas in applyLayout and
 * ends with reset. After that, onTouch, setButtonPressed, setStick, tick and updateShoulderButtons
 * each update some of the shared fields buttonState, touchFlags, heldKeys and touchPosition, and
 * draw and drawCursor render from them each frame. setScreenArea must give the touch pad its
 * rectangle and scale before touches reach it.
 */
package com.aldetro.drastic.ui.controller;

import android.content.Context;
import android.opengl.GLES20;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.ScreenRegion;
import com.aldetro.drastic.data.TouchRegions;
import com.aldetro.drastic.ui.UiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nds.swbjldjcz.R;

/**
 * Indexes 0 to 15 mean the same thing in buttonNames, buttonMasks and both ButtonRegion arrays.
 * Layout rectangles run 0 to 12, and rectangle 12 is the d-pad square that the four direction
 * cells 12 to 15 share.
 */
public class VirtualController
{	
	/**
	 * Display names indexed as setButtonPressed takes them: 0 to 15 are pad buttons and 16 to 28
	 * are actions. Entries 8 to 11 are null, matching the zero masks at the same slots in
	 * buttonMasks.
	 */
	private static final String[] buttonNames = {
		"X",
		"Y",
		"B",
		"A",
		"R",
		"L",
		"Start",
		"Select",
		null,
		null,
		null,
		null,
		"Up",
		"Right",
		"Down",
		"Left",
		"Screen-swap",
		"Fast forward",
		"Quick-Save",
		"Quick-Load",
		"Open Menu",
		"Up-Left",
		"Up-Right",
		"Down-Left",
		"Down-Right",
		"1/2 Screen Swap",
		"Microphone Noise",
		"Toggle Auto-Fire",
		"Pointer Down"
	};
	/**
	 * Mode-1 setStick sets this when the stick centres, and every mode-1 call clears it first. It
	 * is volatile because the delayed-release thread reads it.
	 */
	private volatile boolean sleeping = false;
	/**
	 * Stored by load and read by reset to fetch the touch mode, so it is null until load has run.
	 */
	private Context context = null;
	/**
	 * Returns the names of the .zip archives in the skin folder without the extension, so
	 * "neon.zip" gives "neon"; the extension test ignores case. Returns null when the folder is
	 * missing, holds no archives, or any exception is thrown, and otherwise a non-empty array.
	 */
	public static String[] listSkins()
	{
		try {
			File dir = new File(EmulatorSettings.systemPath+"/virtual_controller");
			if(dir.exists()) {
				List<String> skins = new ArrayList<>();
				for(File f:dir.listFiles()) {
					if(!f.exists()) continue;
					if(!f.isFile()) continue;
					if(f.getName().toLowerCase().endsWith(".zip")) {
						skins.add(f.getName().substring(0, f.getName().lastIndexOf(".")));
					}
				}		
				if(skins.size()>0) {
					String[] skinArr = new String[skins.size()];
					skins.toArray(skinArr);
					return skinArr;
				}
			}
		} catch(Exception e) {}
		return null;
	}
	/**
	 * Returns null for indexes outside 0 to 28 and for the empty slots 8 to 11.
	 */
	public static String buttonName(int i)
	{
		if(i>=0 && i<buttonNames.length) return buttonNames[i];
		else return null;
	}

	/**
	 * One touchable cell. pointerId is the finger holding it, or -1. applyLayout sets enabled from
	 * settings and regions, and setMode sets suppressed to hide it; a cell reacts to touches only
	 * when it is enabled and not suppressed.
	 */
	private class ButtonRegion
	{
		public int buttonMask; // bit in buttonState
		public int keyCode; // DS key bits, 0 for special buttons
		public int pointerId;
		public HitRegion hitArea;
		public boolean enabled;
		public boolean suppressed;
	}

	// buttons
	private static final int[] buttonMasks = {
		(1 << 6), // X
		(1 << 7), // Y
		(1 << 5), // B
		(1 << 4), // A
		(1 << 9), // R
		(1 << 8), // L
		(1 << 10), // Start
		(1 << 11), // Select
		0, 0, 0, 0,
		(1 << 0), // Up
		(1 << 3), // Right
		(1 << 1), // Down
		(1 << 2)  // Left
	};
	/**
	 * Key bits produced by touches: pressed cells OR their keyCode in, and bit 31 means the
	 * emulated touch screen is pressed.
	 */
	private int touchFlags;
	/**
	 * One bit per cell index (1 << i) for each pressed cell. draw picks the pressed texture from
	 * it, and bits 12 to 15 choose the d-pad image.
	 */
	private int buttonState;
	/**
	 * Touch point in DS pixels packed as x << 16 | y, or 0 when released. y must stay within 0 to
	 * 65535, or it spills into x's half.
	 */
	private int touchPosition;
	/**
	 * Key bits that have autofire on. The autofire request toggles them, and draw reads them to
	 * blink those buttons.
	 */
	private int pendingMask;
	/**
	 * Vertex offset added in draw: 0 for the normal set, or 78 (13 quads of 6 vertices) to reach
	 * the alternate set uploaded after it.
	 */
	private int layoutOffset;
	/**
	 * False when the region flags hide the d-pad or a detected gamepad maps all four directions;
	 * draw then skips the d-pad quad.
	 */
	private boolean dpadVisible;
	/**
	 * Rotation code passed to load. 5 and 6 get their own mapping in toTouchPoint, drawCursor and
	 * tick, and any other value is treated as unrotated.
	 */
	private int orientation;
	/**
	 * Top-left corner of the touch-screen area in window pixels, subtracted before scaling.
	 */
	private int originX, originY;
	/**
	 * Window pixels to DS pixels, for example 256 / 512 = 0.5 for a 512-pixel-wide unswapped area.
	 */
	private float scaleX, scaleY;
	/**
	 * DS pixels back to window pixels, used by drawCursor to place the cursor.
	 */
	private float inverseScaleX, inverseScaleY;

	/**
	 * Key bits from setButtonPressed and the analog triggers, reported ORed with touchFlags. Bit
	 * 31 is the pointer-down action, which reports a touch on its own.
	 */
	private int heldKeys;
	
	/**
	 * Receives every input report and action callback; it must be non-null, because calls are made
	 * without checks.
	 */
	private ControllerListener2 listener;
	/**
	 * Region for the emulated touch screen. setScreenArea gives it the hit rectangle, buttonMask 0
	 * and keyCode bit 31.
	 */
	private ButtonRegion touchPad;
	/**
	 * Sixteen cells for the normal layout; altButtons holds the same indexes for the alternate
	 * one, and activeButtons points at one of the two.
	 */
	private ButtonRegion[] normalButtons;
	private ButtonRegion[] altButtons;
	private ButtonRegion[] activeButtons;
	
	// Layout for d-pad and buttons
	private ScreenRegion[] normalLayout;
	/**
	 * Thirteen rectangles per set; see the class comment for index 12.
	 */
	private ScreenRegion[] altLayout;
	
	/**
	 * Stick step per tick in DS pixels, which tick adds to padX and padY in modes 0 and 2.
	 */
	private float stickX, stickY;
	/**
	 * True while mode 0 is holding an analog touch.
	 */
	private boolean touchActive;
	/**
	 * Analog touch or cursor position in DS pixels; reset puts it at the screen centre, 128 by 96.
	 */
	private float padX, padY;
	/**
	 * Circle over the normal d-pad. onTouch uses it to keep d-pad touches from also moving the
	 * touch point.
	 */
	private CircleRegion stickPad;
	/**
	 * Circle of radius 64 around 128,96 that bounds the mode-0 analog touch in tick.
	 */
	private CircleRegion analogArea;

	// Texture IDs
	private int[] buttonTextures;
	/**
	 * Which of the nine d-pad textures draw binds: 0 for none, or 1 to 8 as set by
	 * updateDpadDirection.
	 */
	private int dpadIndex;
	/**
	 * GL texture names, -1 until load generates them.
	 */
	private int[] dpadTextures;
	/**
	 * One image per d-pad state, in the same order as dpadIndex.
	 */
	private static final int[] dpadRawIds = {
		R.raw.dpad_0,
		R.raw.dpad_1,
		R.raw.dpad_2,
		R.raw.dpad_3,
		R.raw.dpad_4,
		R.raw.dpad_5,
		R.raw.dpad_6,
		R.raw.dpad_7,
		R.raw.dpad_8
	};
	/**
	 * Same order; used when useLowResTextures is set.
	 */
	private static final int[] dpadLowRawIds = {
		R.raw.dpad_0_low,
		R.raw.dpad_1_low,
		R.raw.dpad_2_low,
		R.raw.dpad_3_low,
		R.raw.dpad_4_low,
		R.raw.dpad_5_low,
		R.raw.dpad_6_low,
		R.raw.dpad_7_low,
		R.raw.dpad_8_low
	};
	/**
	 * Entry names looked up in a skin archive, in the same order as dpadRawIds.
	 */
	private static final String[] dpadFiles = {
		"dpad_0.png",
		"dpad_1.png",
		"dpad_2.png",
		"dpad_3.png",
		"dpad_4.png",
		"dpad_5.png",
		"dpad_6.png",
		"dpad_7.png",
		"dpad_8.png"
	};
	/**
	 * Low-resolution skin entry names, same order.
	 */
	private static final String[] dpadLowFiles = {
		"dpad_0_low.png",
		"dpad_1_low.png",
		"dpad_2_low.png",
		"dpad_3_low.png",
		"dpad_4_low.png",
		"dpad_5_low.png",
		"dpad_6_low.png",
		"dpad_7_low.png",
		"dpad_8_low.png"
	};
	/**
	 * Two button sheets: index 0 is drawn for a released cell and 1 for a pressed one.
	 */
	private static final int[] padRawIds = {
		R.raw.padbuttons_0,
		R.raw.padbuttons_1
	};
	/**
	 * Low-resolution sheets used when useLowResTextures is set.
	 */
	private static final int[] padLowRawIds = {
		R.raw.padbuttons_0_low,
		R.raw.padbuttons_1_low
	};
	/**
	 * Skin entry names for the two sheets.
	 */
	private static final String[] padFiles = {
		"padbuttons_0.png",
		"padbuttons_1.png"
	};
	/**
	 * Low-resolution skin entry names for the two sheets.
	 */
	private static final String[] padLowFiles = {
		"padbuttons_0_low.png",
		"padbuttons_1_low.png"
	};
	/**
	 * For each cell 0 to 11, the {u0, v0, u1, v1} rectangle it samples from the button sheet; both
	 * sheets share this layout.
	 */
	private static final float[][] texCoords = {
		{0.0f, 0.5f, 0.25f, 1.0f},
		{0.25f, 0.5f, 0.5f, 1.0f},
		{0.25f, 0.0f, 0.5f, 0.5f},
		{0.0f, 0.0f, 0.25f, 0.5f},
		{0.50097656f, 0.25390625f, 0.875f, 0.5f},
		{0.50097656f, 0.00390625f, 0.875f, 0.25f},
		{0.50097656f, 0.50390625f, 0.75f, 0.75f},
		{0.50097656f, 0.75390625f, 0.75f, 1.0f},
		{0.875f, 0.0f, 1.0f, 0.25f},
		{0.875f, 0.25f, 1.0f, 0.5f},
		{0.7519531f, 0.84375f, 0.921875f, 1.0f},
		{0.875f, 0.5f, 1.0f, 0.75f}
	};
	/**
	 * Hit-circle shifts for face buttons X, Y, B and A in the normal layout, as fractions of half
	 * the cell width. With the cells placed by load, each circle is pushed outward from the
	 * cluster centre. Only rows 0 to 3 are read.
	 */
	private static final float[][] dpadOffsets = {
		{0, -0.5f},
		{-0.5f, 0},
		{0, 0.5f},
		{0.5f, 0},
		{0, 0},
		{0, 0}
	};
	/**
	 * The same shifts for the alternate layout, each turned a quarter: X moves left, Y down, B
	 * right and A up.
	 */
	private static final float[][] dpadAltOffsets = {
		{-0.5f, 0},
		{0, 0.5f},
		{0.5f, 0},
		{0, -0.5f},
		{0,0},
		{0,0}
	};
	// Cursor textures
	private int[] cursorTextures;
	/**
	 * Side of the cursor square in pixels; 0 unless analogStickMode is 2.
	 */
	private int cursorSize;
	
	/**
	 * A count of ticks. In mode 0 it is the countdown before an analog touch lifts after the stick
	 * centres. In mode 2 it is how long the cursor stays visible, fading over its last 60 ticks.
	 */
	private int recenterTimer;
	/**
	 * Ticks that mode 0 waits after the analog touch leaves analogArea before it moves again.
	 */
	private int delayTimer;

	private int mode; // 1 and 3 hide the buttons, 2 and 3 disable the touch pad
	
	/**
	 * Set by the autofire-toggle action. The next newly pressed key among bits 4 to 9 has its
	 * autofire flipped, and then the flag is cleared.
	 */
	private boolean swapRequested;
	/**
	 * Mirrors on-screen or mapped L and R presses, so updateShoulderButtons leaves those keys
	 * alone while they are held.
	 */
	private boolean leftShoulderHeld;
	private boolean rightShoulderHeld;

	/**
	 * Builds the default on-screen layout from the surface size. On extra-large screens, sizes are
	 * taken from 60% of the surface but positions still use the full size. For example, with
	 * sw=1000 in landscape, buttonsize is 120 and buttons.width is 1000*0.12/80*240 = 360,
	 * which is three button cells.
	 */
	public static TouchRegions createLayout(Context context, int sw, int sh, boolean horizontal)
	{
		TouchRegions r = new TouchRegions();
		int buttonsize;
		int padding;

		// Sizes scale from sizeWidth and sizeHeight, while positions use the full sw and sh, so
		// shrunken controls stay anchored to the screen edges.
		float sizeWidth = sw;
		float sizeHeight = sh;
		if(UiUtils.isXLargeScreen(context)) {
			sizeWidth *= 0.6f;
			sizeHeight *= 0.6f;
		}

		r.buttons.visible = true;
		r.dpad.visible = true;
		r.shoulderL.visible = true;
		r.shoulderR.visible = true;
		r.select.visible = true;
		r.start.visible = true;
		r.extra1.visible = true;
		r.extra2.visible = true;
		r.extra3.visible = true;
		r.abxyA = true;
		r.abxyB = true;
		r.abxyX = true;
		r.abxyY = true;
		
		// Landscape takes sizes mostly from the width; portrait takes most of them from the
		// height.
		if(horizontal) {
			// 80x80 -> 240x240
			buttonsize = (int)(sizeWidth*0.12f);
			// layout rectangle
			padding = (int)(sw*0.05f);
			// At sw 1000, paddingcs is 120; with buttonsize 120 and padding 50, fullRadius is 50 +
			// 120 + 30 = 200, so the cluster centre sits at x 800.
			int paddingcs = (int)(sizeWidth*0.12f);
			// The face-button cluster centre is placed fullRadius in from the bottom-right corner.
			// load() then lays the four face buttons around buttons.x/y, so buttons.x/y is a
			// centre, not a corner.
			int fullRadius = padding + buttonsize + paddingcs / 4;
			// triggers
			int triggersize = (int)(sizeWidth*0.15f);
			r.buttons.width = (int)(sizeWidth*0.12f/80.0f*240);
			r.buttons.height = r.buttons.width;
			r.buttons.x = sw - fullRadius;
			r.buttons.y = sh - fullRadius;
			// d-pad rectangle
			r.dpad.width = (int)(sizeWidth * 0.33f);
			r.dpad.height = r.dpad.width;
			r.dpad.x = padding;
			r.dpad.y = sh - (padding + r.dpad.height);
			// L,R
			r.shoulderL.x = (int)(sw*0.025f);
			r.shoulderL.width = (int)(sizeWidth*0.25f);
			r.shoulderL.height = (int)(sizeWidth*0.25f*0.33f);
			r.shoulderL.y = sh/2 - r.shoulderL.height;
			r.shoulderR.width = r.shoulderL.width;
			r.shoulderR.height = r.shoulderL.height;
			r.shoulderR.x = sw-(r.shoulderL.x + r.shoulderL.width);
			r.shoulderR.y = r.shoulderL.y;

			// start, select
			r.select.width = triggersize;
			r.start.width = triggersize;
			r.select.height = (int)( 0.52 * r.select.width);
			r.start.height = (int)( 0.52 * r.start.width);
			// Select goes right of the centre line and start left of it. At sw 1000, triggersize
			// 150 gives select.x 515, start.x 335, height 78 and y = sh/2 - 117.
			r.select.x = sw/2 + (int)( 0.1f * r.select.width );
			r.start.x = sw/2 - (int)( 1.1f * r.start.width );
			r.select.y = sh/2 - 3*r.select.height/2;
			r.start.y = r.select.y;
			
			// extra buttons
			int extrasize = buttonsize*4/5;
			// Three square extra buttons sit in a row near the top. With buttonsize 120, extrasize
			// is 96, y is 32, middleX is 452 and the x values are 308, 452 and 596, leaving
			// 48-pixel gaps.
			r.extra1.height = extrasize;
			r.extra1.width = extrasize;
			r.extra2.height = extrasize;
			r.extra2.width = extrasize;
			r.extra3.height = extrasize;
			r.extra3.width = extrasize;
			r.extra3.y = extrasize / 3;
			r.extra2.y = r.extra3.y;
			r.extra1.y = r.extra3.y;
			int middleX = (sw - extrasize)/2;
			r.extra1.x = middleX - (extrasize*3)/2;
			r.extra2.x = middleX;
			r.extra3.x = middleX + (extrasize*3)/2;
		} else {
			// 80x80 -> 240x240
			buttonsize = (int)(sizeHeight*0.15f);
			// layout rectangle
			padding = (int)(sizeHeight*0.07f);
			// Portrait sizes come from sizeHeight, except the shoulders and start/select, which
			// scale with sizeWidth.
			int paddingcs = (int)(sizeHeight*0.15f);
			int fullRadius = padding + buttonsize + paddingcs / 4;
			// triggers
			int triggersize = (int)(sizeWidth*0.10f);
			r.buttons.width = (int)(sizeHeight*0.15f/80.0f*240);
			r.buttons.height = r.buttons.width;
			r.buttons.x = sw - fullRadius;
			r.buttons.y = sh - fullRadius;
			// d-pad rectangle
			r.dpad.width = (int)(sizeHeight * 0.4f);
			r.dpad.height = r.dpad.width;
			r.dpad.x = padding;
			r.dpad.y = sh - (padding + r.dpad.height);
			// L,R
			r.shoulderL.x = (int)(sh*0.05f);
			r.shoulderL.y = r.shoulderL.x;
			r.shoulderL.width = (int)(sizeWidth*0.15f);
			r.shoulderL.height = (int)(sizeWidth*0.15f*0.33f);
			r.shoulderR.width = r.shoulderL.width;
			r.shoulderR.height = r.shoulderL.height;
			r.shoulderR.x = sw-(r.shoulderL.x + r.shoulderL.width);
			r.shoulderR.y = r.shoulderL.y;
			// start, select
			r.select.width = triggersize;
			r.start.width = r.select.width;
			r.select.height = (int)( 0.52 * r.select.width);
			r.start.height = (int)( 0.52 * r.start.width);
			// Start and select sit on the bottom edge, start left and select right of a centred
			// slot, each 8 pixels beyond it. At sw 720, triggersize 72 gives startPos 324, start.x
			// 244 and select.x 404.
			int halfWidth = r.select.width / 2;
			r.select.y = sh - halfWidth;
			r.start.y = r.select.y;
			int startPos = (sw-r.select.width)/2;
			r.start.x = startPos-(r.start.width+8);
			r.select.x = startPos+(r.select.width+8);
			// extra buttons
			int extrasize = buttonsize*4/5;
			r.extra1.height = extrasize;
			r.extra1.width = extrasize;
			r.extra2.height = extrasize;
			r.extra2.width = extrasize;
			r.extra3.height = extrasize;
			r.extra3.width = extrasize;
			r.extra3.y = extrasize / 3;
			r.extra2.y = r.extra3.y;
			r.extra1.y = r.extra3.y;
			int middleX = (sw - extrasize)/2;
			r.extra1.x = middleX - (extrasize*3)/2;
			r.extra2.x = middleX;
			r.extra3.x = middleX + (extrasize*3)/2;
		}

		return r;
	}
	
	/**
	 * Allocates the cells and layout rectangles, marks every texture unset and makes the normal
	 * set active. No hit areas exist until load runs applyLayout and setScreenArea sets the touch
	 * pad, so onTouch and draw must not run before both.
	 */
	public VirtualController(final ControllerListener2 listener)
	{		
		this.listener = listener;
		
		touchPad = new ButtonRegion();
		normalButtons = new ButtonRegion[16];
		normalLayout = new ScreenRegion[13];
		altButtons = new ButtonRegion[16];
		altLayout = new ScreenRegion[13];
		for(int i=0;i<16;i++) {
			normalButtons[i] = new ButtonRegion();
			altButtons[i] = new ButtonRegion();
		}
		for(int i=0;i<13;i++) {
			normalLayout[i] = new ScreenRegion();
			altLayout[i] = new ScreenRegion();
			normalLayout[i].visible = true;
			altLayout[i].visible = true;
		}
		buttonTextures = new int[padRawIds.length];
		dpadTextures = new int[dpadRawIds.length];
		cursorTextures = new int[] {-1, -1};
		for(int i=0;i<buttonTextures.length;i++) buttonTextures[i]=-1;
		for(int i=0;i<dpadTextures.length;i++) dpadTextures[i]=-1;
		mode = 0;
		setAltLayout(false);
	}
	
	/**
	 * Hit rectangle of the cell widened above and below by height*d. With height 40 and d 1 it
	 * spans y-40 to y+80, three times the drawn height. Both sets get mask 1 << i and the same
	 * keyCode.
	 */
	private void layoutButton( int i, int keyCode, float d )
	{
		int width = normalLayout[i].width;
		int height = normalLayout[i].height;
		normalButtons[i].hitArea = new RectHitArea( normalLayout[i].x,
		        							        normalLayout[i].y - (int)((float)normalLayout[i].height*d),
		        									normalLayout[i].x + width,
		        									normalLayout[i].y + height + (int)((float)normalLayout[i].height*d) ); 
		normalButtons[i].buttonMask = 1 << i;
		normalButtons[i].keyCode = keyCode;
		altButtons[i].hitArea = new RectHitArea( altLayout[i].x,
		        			                     altLayout[i].y - (int)((float)altLayout[i].height*d),
		        							     altLayout[i].x + altLayout[i].width,
		        							     altLayout[i].y + altLayout[i].height + (int)((float)altLayout[i].height*d) ); 
		altButtons[i].buttonMask = 1 << i;
		altButtons[i].keyCode = keyCode;
	 }
	
	private void layoutButtonFull( int i, int keyCode )
	 {
		 layoutButton( i, keyCode, 1.0f );
	 }
	
	/**
	 * Round hit area for a face button. Its centre is offset by dpadOffsets, and its radius is
	 * half the cell width times EmulatorSettings.buttonModifier.
	 */
	private void layoutPadButton( int i, int keyCode )
	{
		// With a 120-wide X cell: radius is 60, the centre is (x+60, y+60-30), and a
		// buttonModifier of 1.2 gives a hit radius of 72.
		float[] offset = dpadOffsets[i];
		int radius = normalLayout[i].width / 2;
		int centerX = normalLayout[i].x + radius + (int)(offset[0]*(float)radius);
		int centerY = normalLayout[i].y + radius + (int)(offset[1]*(float)radius);
		radius = (int)(0.5f*(float)normalLayout[i].width * (EmulatorSettings.buttonModifier));
		normalButtons[i].buttonMask = 1 << i;
		normalButtons[i].keyCode = keyCode;
		normalButtons[i].hitArea = new CircleRegion(centerX, centerY, radius); 
		// altbuttons
		offset = dpadAltOffsets[i];
		radius = altLayout[i].width / 2;
		int centerX2 = altLayout[i].x + radius + (int)(offset[0]*(float)radius);
		int centerY2 = altLayout[i].y + radius + (int)(offset[1]*(float)radius);
		radius = (int)(0.5f*(float)altLayout[i].width * (EmulatorSettings.buttonModifier));
		altButtons[i].buttonMask = 1 << i;
		altButtons[i].keyCode = keyCode;
		altButtons[i].hitArea = new CircleRegion(centerX2, centerY2, radius);
	 }
	
	// This calculates the button hit areas, NOT the textures.
	private void applyLayout( final TouchRegions cr )
	{
		// Later steps override earlier enabled values, so the order of the blocks below decides
		// the result. Both layouts must already hold load's rectangles, and activeButtons must be
		// set, since its length drives the loop.
		int radius, inner, outer, base_x, base_y;
		float cdiff;
		
		// Direction cells are set up here rather than by layoutButton. Their keyCodes repeat
		// buttonMasks 12 to 15: up bit 0, right bit 3, down bit 1, left bit 2.
		normalButtons[12].buttonMask = (1 << 12);
		normalButtons[13].buttonMask = (1 << 13);
		normalButtons[14].buttonMask = (1 << 14);
		normalButtons[15].buttonMask = (1 << 15);
		altButtons[12].buttonMask = (1 << 12);
		altButtons[13].buttonMask = (1 << 13);
		altButtons[14].buttonMask = (1 << 14);
		altButtons[15].buttonMask = (1 << 15);
		
		normalButtons[12].keyCode = (1 << 0);
		normalButtons[13].keyCode = (1 << 3);
		normalButtons[14].keyCode = (1 << 1);
		normalButtons[15].keyCode = (1 << 2);
		altButtons[12].keyCode = (1 << 0);
		altButtons[13].keyCode = (1 << 3);
		altButtons[14].keyCode = (1 << 1);
		altButtons[15].keyCode = (1 << 2);
		
		// d-pad center
		base_x = normalLayout[12].x + normalLayout[12].width/2;
		base_y = normalLayout[12].y + normalLayout[12].height/2;
		
		// With a 300-wide d-pad and dpadModifier 1: cdiff is 100, radius is 150, inner is 50 and
		// outer is 150. A larger modifier pushes outer and radius past the drawn square.
		cdiff = normalLayout[12].width/3.0f;
		radius = (int)(0.5f*(cdiff*3 + cdiff*(EmulatorSettings.dpadModifier-1.0f)));
		inner = (int)(cdiff*0.5f);
		outer = (int)(EmulatorSettings.dpadModifier*cdiff + cdiff*0.5f);
		// Narrow bands 0.55*cdiff to each side of the axis, which keep a touch to mostly one
		// direction.
		if(EmulatorSettings.noDiagonals) {
			int adiff = (int)(cdiff*0.55f);
			normalButtons[12].hitArea = new RectHitArea( base_x-adiff, base_y-outer, base_x+adiff, base_y-inner); 
			normalButtons[13].hitArea = new RectHitArea( base_x+inner, base_y-adiff, base_x+outer, base_y+adiff); 
			normalButtons[14].hitArea = new RectHitArea( base_x-adiff, base_y+inner, base_x+adiff, base_y+outer); 
			normalButtons[15].hitArea = new RectHitArea( base_x-outer, base_y-adiff, base_x-inner, base_y+adiff);
		} else {
			// Each direction gets a band as wide as the radius, plus the centre and radius.
			// Neighbouring bands overlap in the corners, so a corner touch presses two directions
			// and shows a diagonal.
			normalButtons[12].hitArea = new RectCircleRegion( base_x-radius, base_y-outer, base_x+radius, base_y-inner, base_x, base_y, radius); 
			normalButtons[13].hitArea = new RectCircleRegion( base_x+inner, base_y-radius, base_x+outer, base_y+radius, base_x, base_y, radius); 
			normalButtons[14].hitArea = new RectCircleRegion( base_x-radius, base_y+inner, base_x+radius, base_y+outer, base_x, base_y, radius); 
			normalButtons[15].hitArea = new RectCircleRegion( base_x-outer, base_y-radius, base_x-inner, base_y+radius, base_x, base_y, radius);
		}
		// Built from the normal layout only, and used by onTouch in either layout.
		stickPad = new CircleRegion(base_x, base_y, radius);
		
		// alt-layout
		base_x = altLayout[12].x + altLayout[12].width/2;
		base_y = altLayout[12].y + altLayout[12].height/2;
		cdiff = altLayout[12].width/3.0f;
		radius = (int)(0.5f*(cdiff*3 + cdiff*(EmulatorSettings.dpadModifier-1.0f)));
		inner = (int)(cdiff*0.5f);
		outer = (int)(EmulatorSettings.dpadModifier*cdiff + cdiff*0.5f);
		if(EmulatorSettings.noDiagonals) {
			int adiff = (int)(cdiff*0.55f);
			altButtons[12].hitArea = new RectHitArea( base_x-adiff, base_y-outer, base_x+adiff, base_y-inner); 
			altButtons[13].hitArea = new RectHitArea( base_x+inner, base_y-adiff, base_x+outer, base_y+adiff); 
			altButtons[14].hitArea = new RectHitArea( base_x-adiff, base_y+inner, base_x+adiff, base_y+outer);
			altButtons[15].hitArea = new RectHitArea( base_x-outer, base_y-adiff, base_x-inner, base_y+adiff);
		} else {
			altButtons[12].hitArea = new RectCircleRegion( base_x-radius, base_y-outer, base_x+radius, base_y-inner, base_x, base_y, radius);
			altButtons[13].hitArea = new RectCircleRegion( base_x+inner, base_y-radius, base_x+outer, base_y+radius, base_x, base_y, radius);
			altButtons[14].hitArea = new RectCircleRegion( base_x-radius, base_y+inner, base_x+radius, base_y+outer, base_x, base_y, radius);
			altButtons[15].hitArea = new RectCircleRegion( base_x-outer, base_y-radius, base_x-inner, base_y+radius, base_x, base_y, radius);
		}
		
		// Face keyCodes match buttonMasks 0 to 3.
		layoutPadButton( 0, (1 << 6) ); // x
		layoutPadButton( 1, (1 << 7) ); // y
		layoutPadButton( 2, (1 << 5) ); // b
		layoutPadButton( 3, (1 << 4) ); // a
		layoutButtonFull( 4, (1 << 9) );
		layoutButtonFull( 5, (1 << 8) );
		layoutButtonFull( 6, (1 << 10) );
		layoutButtonFull( 7, (1 << 11) );
		// Aux cells 8, 9 and 11 and the menu cell 10 get keyCode 0; onTouch recognises them by
		// buttonMask instead. The menu hit area grows by only a tenth of its height.
		layoutButtonFull( 8, 0 );
		layoutButtonFull( 9, 0 );
		layoutButtonFull( 11, 0 );
		layoutButton( 10, 0, 0.1f ); // menu

		// True only when mapped buttons should give way and a gamepad is present. A cell whose
		// activeKeyMap entry is not -1 is then disabled.
		boolean detected = (EmulatorSettings.disableMapped && (UiUtils.hasGamepad() || EmulatorSettings.isControllerConnected()));
		
		for(int i=0;i<activeButtons.length;i++) {
			ButtonRegion b1 = normalButtons[i];
			ButtonRegion b2 = altButtons[i];
			boolean enabled = !(detected && EmulatorSettings.activeKeyMap[i]!=-1);
			b1.enabled = enabled;
			b2.enabled = enabled;
			b1.suppressed = b2.suppressed = false;
		}
		// Start and select show only when showMore is set.
		if(!EmulatorSettings.showMore) {
			normalButtons[6].enabled = altButtons[6].enabled = false;
			normalButtons[7].enabled = altButtons[7].enabled = false;
		}
		// menu
		normalButtons[10].enabled = (EmulatorSettings.menuButtonPos != 4);
		altButtons[10].enabled = (EmulatorSettings.menuButtonPos != 4);
		// fixed aux buttons
		normalButtons[8].enabled = altButtons[8].enabled = (EmulatorSettings.extraFuncs[0]!=0);
		// extraFuncs slots 0, 1 and 2 drive cells 8, 9 and 11; a value of 0 leaves the cell
		// disabled.
		normalButtons[9].enabled = altButtons[9].enabled = (EmulatorSettings.extraFuncs[1]!=0);
		normalButtons[11].enabled = altButtons[11].enabled = (EmulatorSettings.extraFuncs[2]!=0);

		// A mapped menu key hides the on-screen menu cell.
		if(detected) {
			// menu
			if(EmulatorSettings.activeKeyMap[20]!=-1) {
				normalButtons[10].enabled = altButtons[10].enabled = false;
			}
			// analog triggers
			if(EmulatorSettings.analogTriggers && (EmulatorSettings.keyMapId>=0 || EmulatorSettings.keyMapDetected)) {
				normalButtons[5].enabled = altButtons[5].enabled = false;
				normalButtons[4].enabled = altButtons[4].enabled = false;
			}
		}
		
		// Use the D-Pad if it's been provided by the gamepad
		if((detected && EmulatorSettings.activeKeyMap[12]!=-1 && EmulatorSettings.activeKeyMap[14]!=-1 && EmulatorSettings.activeKeyMap[15]!=-1 && EmulatorSettings.activeKeyMap[13]!=-1) || !cr.dpad.visible) {
			// Both branches set all four directions together and override the loop above, so the
			// d-pad is re-enabled even if only some directions are mapped.
			dpadVisible = false;
			normalButtons[12].enabled = false;
			normalButtons[14].enabled = false;
			normalButtons[15].enabled = false;
			normalButtons[13].enabled = false;
			altButtons[12].enabled = false;
			altButtons[14].enabled = false;
			altButtons[15].enabled = false;
			altButtons[13].enabled = false;
		} else {
			dpadVisible = true;
			normalButtons[12].enabled = true;
			normalButtons[14].enabled = true;
			normalButtons[15].enabled = true;
			normalButtons[13].enabled = true;
			altButtons[12].enabled = true;
			altButtons[14].enabled = true;
			altButtons[15].enabled = true;
			altButtons[13].enabled = true;
		}
		
		// Disable these buttons if they're not allowed
		if(!cr.buttons.visible) {
			// Cells 3, 2, 0 and 1 are A, B, X and Y.
			normalButtons[3].enabled = normalButtons[2].enabled = normalButtons[0].enabled = normalButtons[1].enabled = false;
			altButtons[3].enabled = altButtons[2].enabled = altButtons[0].enabled = altButtons[1].enabled = false;
		}
		// Each hidden region disables its cell in both sets: shoulderL is cell 5, shoulderR 4,
		// select 7, start 6, and extras 1 to 3 are cells 8, 9 and 11.
		if(!cr.shoulderL.visible) normalButtons[5].enabled = altButtons[5].enabled = false;
		if(!cr.shoulderR.visible) normalButtons[4].enabled = altButtons[4].enabled = false;
		if(!cr.select.visible) normalButtons[7].enabled = altButtons[7].enabled = false;
		if(!cr.start.visible) normalButtons[6].enabled = altButtons[6].enabled = false;
		if(!cr.extra1.visible) normalButtons[8].enabled = altButtons[8].enabled = false;
		if(!cr.extra2.visible) normalButtons[9].enabled = altButtons[9].enabled = false;
		if(!cr.extra3.visible) normalButtons[11].enabled = altButtons[11].enabled = false;
		// The abxy flags disable face buttons 3, 2, 0 and 1 individually, after the buttons
		// check above.
		if(!cr.abxyA) normalButtons[3].enabled = altButtons[3].enabled = false;
		if(!cr.abxyB) normalButtons[2].enabled = altButtons[2].enabled = false;
		if(!cr.abxyX) normalButtons[0].enabled = altButtons[0].enabled = false;
		if(!cr.abxyY) normalButtons[1].enabled = altButtons[1].enabled = false;
	}
	
	// Creates a quad with region r, screen width/height sw/sh
	private float[] buildQuad( final ScreenRegion r, int sw, int sh )
	{
		// Converts pixels to clip space, -1 to 1. With sw 1000, x 100 and width 200, l is -0.8 and
		// r2 is -0.4.
		float l = (float)r.x / (float)sw * 2.0f - 1.0f;
		float r2 = (float)(r.x+r.width) / (float)sw * 2.0f - 1.0f;
		float t = (float)(r.y+r.height) / (float)sh * 2.0f - 1.0f;
		float b = (float)(r.y) / (float)sh * 2.0f - 1.0f;
		// GL's y axis points up, so after negation b is the region's top on screen and t its
		// bottom. The two triangles share the top-left and bottom-right corners.
		t = -t;
		b = -b;
		return new float[] {
			l, b,    l, t,    r2, t,
			l, b,    r2, t,   r2, b
		};
	}
	
	private void uploadBuffers( int positionOffset, int texCoordOffset, int sw, int sh )
	{
		// 1248 bytes each: 6 vertices, 2 floats, 2 sets, 13 quads and 4 bytes. Data goes in as
		// normal cells 0 to 11, normal d-pad, alternate 0 to 11, alternate d-pad, which is the
		// order draw and layoutOffset rely on. glBufferSubData writes into whatever buffer is
		// bound to GL_ARRAY_BUFFER, so the caller must bind it with room at both offsets, on a
		// thread with a current GL context.
		FloatBuffer vertexBuffer = ByteBuffer.allocateDirect( 6*2*2*(12+1)*4 ).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer texBuffer = ByteBuffer.allocateDirect( 6*2*2*(12+1)*4 ).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		for(int i=0;i<12;i++) {
			float[] texCoordArray = null;
			// The menu image is reoriented by menuButtonPos: case 1 flips it vertically for the
			// top edge, and cases 2 and 3 turn it a quarter in opposite directions for the left
			// and right edges, where load makes the cell tall.
			if(i==10) {
				switch(EmulatorSettings.menuButtonPos) {
				case 1:
					texCoordArray = new float[] {
						texCoords[i][0], texCoords[i][3],
						texCoords[i][0], texCoords[i][1],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][2], texCoords[i][3]					
					};
					break;
				case 2:
					texCoordArray = new float[] {
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][1]					
					};
					break;
				case 3:
					texCoordArray = new float[] {
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][3]					
					};
					break;
				}
			}
			// Default mapping: the screen top-left corner samples (u0, v0) and the bottom-right
			// samples (u1, v1).
			if(texCoordArray==null) {
				texCoordArray = new float[] {
					texCoords[i][0], texCoords[i][1],
					texCoords[i][0], texCoords[i][3],
					texCoords[i][2], texCoords[i][3],
					texCoords[i][0], texCoords[i][1],
					texCoords[i][2], texCoords[i][3],
					texCoords[i][2], texCoords[i][1]
				};
			}
			vertexBuffer.put(buildQuad( normalLayout[i], sw, sh ));
			texBuffer.put(texCoordArray);
		}
		// The d-pad quad uses the whole texture, since each d-pad state is a separate texture.
		vertexBuffer.put(buildQuad( normalLayout[12], sw, sh ));
		texBuffer.put(new float[] {
			0, 0, 0, 1, 1, 1,
			0, 0, 1, 1, 1, 0
		});
		
		// The alternate set uses the same texture rectangles, so only its screen positions differ.
		for(int i=0;i<12;i++) {
			float[] texCoordArray = null;
			if(i==10) {
				switch(EmulatorSettings.menuButtonPos) {
				case 1:
					texCoordArray = new float[] {
						texCoords[i][0], texCoords[i][3],
						texCoords[i][0], texCoords[i][1],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][2], texCoords[i][3]					
					};
					break;
				case 2:
					texCoordArray = new float[] {
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][1]					
					};
					break;
				case 3:
					texCoordArray = new float[] {
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][1],
						texCoords[i][0], texCoords[i][3],
						texCoords[i][2], texCoords[i][3]					
					};
					break;
				}
			}
			if(texCoordArray==null) {
				texCoordArray = new float[] {
					texCoords[i][0], texCoords[i][1],
					texCoords[i][0], texCoords[i][3],
					texCoords[i][2], texCoords[i][3],
					texCoords[i][0], texCoords[i][1],
					texCoords[i][2], texCoords[i][3],
					texCoords[i][2], texCoords[i][1]
				};
			}
			vertexBuffer.put(buildQuad( altLayout[i], sw, sh ));
			texBuffer.put(texCoordArray);
		}
		vertexBuffer.put(buildQuad( altLayout[12], sw, sh ));
		texBuffer.put(new float[] {
			0, 0, 0, 1, 1, 1,
			0, 0, 1, 1, 1, 0
		});

		// Sets the limit to the floats written and rewinds to 0, so the uploads read from the
		// start.
		vertexBuffer.flip();
		texBuffer.flip();
		// The byte count matches the allocation, and both buffers are filled exactly, 312 floats
		// each.
		GLES20.glBufferSubData( GLES20.GL_ARRAY_BUFFER, positionOffset, 6*2*2*(12+1)*4, vertexBuffer );
		GLES20.glBufferSubData( GLES20.GL_ARRAY_BUFFER, texCoordOffset, 6*2*2*(12+1)*4, texBuffer );
	}
	
	private void updateDpadDirection()
	{
		// Maps bits 12 to 15 of buttonState (up, right, down, left) to a texture. Single
		// directions give 1, 3, 5 and 7, adjacent pairs give 2, 4, 6 and 8 (up+right is 2, left+up
		// is 8), and none or any other combination, such as up+down, gives 0.
		int k = 0;
		switch((buttonState&(0xF000))) {
			case (1 << 12): k = 1; break;
			case (2 << 12): k = 3; break;
			case (4 << 12): k = 5; break;
			case (8 << 12): k = 7; break;
			case (3 << 12): k = 2; break;
			case (6 << 12): k = 4; break;
			case (12 << 12): k = 6; break;
			case (9 << 12): k = 8; break;
			default: break;
		}
		dpadIndex = k;
	}
	
	// Touch point handling.
	private boolean updateTouchPad( final Bounds point )
	{
		// One finger owns the touch pad through touchPad.pointerId. A second finger on the pad is
		// tracked in heldPointer and averaged into the point instead of replacing it.
		int touchFlagsOld = touchFlags;
		int touchPositionOld = touchPosition;
		
		switch( point.action ) {
		// A down outside the touch-screen rectangle changes nothing.
		case 0:
			if(!touchPad.hitArea.contains(point.x, point.y)) break;
			if(touchPad.pointerId==-1) {
				touchPad.pointerId = point.pointerId;
				touchFlags |= (1 << 31);
				touchPosition = (( (int)((float)(point.x - originX)*scaleX) << 16) |
									(int)((float)(point.y - originY)*scaleY));
			} else {
				// Two-finger case: if the point held x 100 and the new finger scales to 140, the
				// reported x becomes 120, and y is averaged the same way.
				heldPointer = point.pointerId;
				touchFlags |= (1 << 31);
				int x = (int)((float)(point.x - originX)*scaleX);
				int y = (int)((float)(point.y - originY)*scaleY);
				x = (x + (touchPosition>>>16)) / 2;
				y = (y + (touchPosition&0xFFFF)) / 2;
				touchPosition = ((x << 16) | y);
			}
			break;
		// The owning finger, or any finger when the pad is free, sets the point outright; any
		// other finger is averaged in.
		case 1:
			if(touchPad.hitArea.contains(point.x, point.y)) {
				if(touchPad.pointerId == point.pointerId || touchPad.pointerId==-1) {
					touchPad.pointerId = point.pointerId;
					touchFlags |= (1 << 31);
					touchPosition = (( (int)((float)(point.x - originX)*scaleX) << 16) |
										(int)((float)(point.y - originY)*scaleY));
				} else {
					heldPointer = point.pointerId;
					touchFlags |= (1 << 31);
					int x = (int)((float)(point.x - originX)*scaleX);
					int y = (int)((float)(point.y - originY)*scaleY);
					x = (x + (touchPosition>>>16)) / 2;
					y = (y + (touchPosition&0xFFFF)) / 2;
					touchPosition = ((x << 16) | y);
				}
				break;
			}
			// the pointer left the touch area: release it like an up event
		case 2:
			// When the owner lifts while a second finger is held, ownership passes to that finger
			// and the point stays where it was. A lift by any other finger changes nothing.
			if(touchPad.pointerId == point.pointerId) {
				if(heldPointer==-1) {
					touchPad.pointerId = -1;
					touchFlags &= 0x7FFFFFFF;
					touchPosition = 0;
					break;
				}
				touchPad.pointerId = heldPointer;
			} else if(heldPointer != point.pointerId) {
				break;
			}
			heldPointer = -1;
			break;
		// Cancel releases the pad only when a finger owns it.
		case 3:
			if(touchPad.pointerId==-1) break;
			touchPad.pointerId = -1;
			touchFlags &= 0x7FFFFFFF;
			touchPosition = 0;
			heldPointer = -1;
			break;
		default:
			break;
		}
		
		// Returns true only if the touch state or position actually changed, so callers can skip
		// redundant onInput calls.
		return !(touchFlagsOld==touchFlags && touchPositionOld==touchPosition);
	}
	
	/**
	 * Releases every cell and the touch pad, and re-reads the touch mode through context, so it
	 * belongs after load. It ends in setTouchEnabled(false), which reports the released state
	 * through onInput.
	 */
	public void reset() 
	{
		buttonState = touchFlags = heldKeys = pendingMask = touchPosition = dpadIndex = 0;
		heldPointer = -1;
		for(int i=0;i<16;i++) {
			normalButtons[i].pointerId = -1;
			altButtons[i].pointerId = -1;
		}
		touchPad.pointerId = -1;
		setMode(EmulatorSettings.getTouchMode(context));
		setTouchEnabled(false);
		touchActive = false;
		stickX = stickY = 0;
		recenterTimer = delayTimer = 0;
		padX = 128;
		padY = 96;
		leftShoulderHeld = rightShoulderHeld = swapRequested = false;
	}
	
	public void setStick( float x, float y )
	{
		// Values within ±analogDeadzone are treated as zero before any mode logic runs.
		if( x>=-EmulatorSettings.analogDeadzone && x<=EmulatorSettings.analogDeadzone ) x = 0.0f;
		if( y>=-EmulatorSettings.analogDeadzone && y<=EmulatorSettings.analogDeadzone ) y = 0.0f;
		
		// Cursor mode only stores the speed and reports nothing; tick moves the cursor and
		// reports.
		if(EmulatorSettings.analogStickMode==2) {
			// cursor mode, moved in tick()
			stickX = x * 4.266667f;
			stickY = y * 4.266667f;
			return;
		} else if(EmulatorSettings.analogStickMode==0) {
			// Mode 0 moves a touch point relative to the centre of the screen.
			if(x==0 && y==0) {
				if(touchActive && recenterTimer==0) {
					// A centred stick lifts the touch 10 ticks later, when tick counts
					// recenterTimer down. A further centred reading while that countdown runs
					// changes nothing.
					recenterTimer = 10;
					stickX = stickY = 0;
					padX = 128;
					padY = 96;
				}
			} else {
				// The first deflection starts the touch at the centre, 128 by 96.
				if(!touchActive) {
					padX = 128;
					padY = 96;
					touchActive = true;
					touchFlags |= (1<<31);
					touchPosition = (128 << 16) | (96);
				}
				// Full deflection of 1.0 moves the point about 1.07 DS pixels per tick, so it
				// reaches analogArea's edge, 64 away, in about 60 ticks.
				stickX = x * 1.0666667f;
				stickY = y * 1.0666667f;
			}
		} else if(EmulatorSettings.analogStickMode==1) {
			// Mode 1 maps the stick to an absolute point around the centre.
			sleeping = false;
			if(x==0 && y==0) {
				if(touchPosition!=0x0) {
					// Mode 1 lifts the touch 100 ms after the stick centres. Any new setStick call
					// clears sleeping first, which cancels a pending lift; sleeping is set before
					// the thread starts, so a call that comes before it runs cancels it too.
					sleeping = true;
					final Thread t = new Thread( new Runnable()
					{
						public void run()
						{
							try { Thread.sleep(100); } catch(InterruptedException e) {};
							if(sleeping) {
								touchFlags &= (Integer.MAX_VALUE);
								touchPosition = 0x0;
								listener.onInput(touchFlags | heldKeys, touchPosition);
							}
						}
					} );
					t.start();
				}
			} else {
				// For example x 0.5 and y -0.25 give 160 and 80, packed as (160 << 16) | 80.
				touchFlags |= (1<<31);
			    touchPosition = ((int)(x*64.0f+128.0f) << 16) | (int)(y*64.0f+96.0f);
			}
		}
		// Modes 0 and 1, and any unhandled mode, report here with the current state.
		listener.onInput(heldKeys | touchFlags, touchPosition);
	}

	/**
	 * Replaces the whole autofire mask; it does not notify the listener.
	 */
	public void setPendingMask(int mask)
	{
		pendingMask = mask;
	}

	// The touchscreen area within the Window (in pixels)
	public void setScreenArea( int x, int y, int width, int height, boolean isSwappedAxis )
	{
		// Resets the touch pad to a new rectangle, dropping any finger that owned it. The scales
		// map the rectangle to 256 by 192 DS pixels, or 192 by 256 when the axes are swapped.
		originX = x;
		originY = y;
		touchPad.pointerId = -1;
		touchPad.buttonMask = 0;
		// Integer.MIN_VALUE is bit 31, the touch-pressed bit, so pressing the pad reports a touch.
		touchPad.keyCode = Integer.MIN_VALUE;
		touchPad.hitArea = new RectHitArea( x, y, x+width, y+height );
		if(isSwappedAxis) {
			scaleX = 192.0f / (float) width;
			scaleY = 256.0f / (float) height;
			inverseScaleX = (float) width / 192.0f;
			inverseScaleY = (float) height / 256.0f;
		} else {
			scaleX = 256.0f / (float) width;
			scaleY = 192.0f / (float) height;
			inverseScaleX = (float) width / 256.0f;
			inverseScaleY = (float) height / 192.0f;
		}		
	}
	
	/**
	 * firstVertex is where the normal set starts in the uploaded buffer. Cells 0 to 11 occupy 6
	 * vertices each, and the d-pad follows at +72.
	 */
	public void draw( int firstVertex, long drawcount )
	{
		int offset = firstVertex + layoutOffset;
		GLES20.glEnable( GLES20.GL_BLEND );
		for(int i=0;i<12;i++) {
			if(activeButtons[i].enabled && !activeButtons[i].suppressed) {
				// Sheet 1 is drawn for a cell whose buttonState bit is set, sheet 0 otherwise.
				int buttonIndex = (buttonState & (1 << i)) != 0 ? 1 : 0;
				// With autoFireSpeed 2 the test uses 8 & drawcount, so an autofire key shows
				// pressed only in frames whose bit 3 is set: 8 frames shown, 8 not.
				if(pendingMask!=0) {
					// autofire buttons
					if( (pendingMask & activeButtons[i].keyCode)!=0 && (2 << EmulatorSettings.autoFireSpeed & drawcount)==0) buttonIndex = 0;
				}
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, buttonTextures[buttonIndex] );
				GLES20.glDrawArrays( GLES20.GL_TRIANGLES, offset, 6 );
			}
			// The offset advances even for cells that are not drawn, keeping each quad and the
			// d-pad at fixed positions.
			offset += 6;
		}
		// Modes 1 and 3 hide the d-pad together with the suppressed cells.
		if(dpadVisible && mode!=1 && mode!=3) {
			// D-Pad index
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, dpadTextures[dpadIndex] );
			GLES20.glDrawArrays( GLES20.GL_TRIANGLES, offset, 6 );
		}
		GLES20.glDisable( GLES20.GL_BLEND );
	}
	
	/**
	 * Indexes 0 to 15 are pad buttons that set state bits. Indexes 16 to 28 are actions named in
	 * buttonNames. Most action cases return without calling onInput; the diagonals and pointer-down
	 * fall through to report the new state.
	 */
	public void setButtonPressed( int i, boolean b )
	{
		if(i<0) return;

		if( i < 16 ) {
			// Pressed keys are ORed in, so two sources can hold the same key.
			if( b ) {
				int oldKeys = heldKeys;
				buttonState |= ( 1 << i );
				heldKeys = buttonMasks[i] | oldKeys;
				if(swapRequested) {
					// Toggle autofire for the newly pressed buttons
					pendingMask ^= (~oldKeys & heldKeys & 1008);
					listener.onAutofireChanged(pendingMask);
					swapRequested = false;
				}
			} else {
				buttonState &= ~( 1 << i );
				heldKeys &= ~buttonMasks[i];
			}
			// Records on-screen or mapped shoulder presses so analog triggers cannot release them.
			if( i == 5 ) leftShoulderHeld = b;
			if( i == 4 ) rightShoulderHeld = b;
		} else if( i < 29 ) {
			switch(i) {
			case 16:
				if(b) listener.onSwapScreens();
				return;
			case 17:
				listener.onFastForward(b);
				return;
			case 18:
				if(b) listener.onQuickSave();
				return;
			case 19:
				if(b) listener.onQuickLoad();
				return;
			case 20:
				if(b) listener.onOpenMenu();
				return;
			// Diagonals set two direction bits at once: 9 << 12 is bits 12 and 15, up and left,
			// with the matching up and left keys.
			case 21:
				if(b) {
					buttonState |= (9 << 12);
					heldKeys |= (buttonMasks[15] | buttonMasks[12]);
				} else {
					buttonState &= ~(9 << 12);
					heldKeys &= ~(buttonMasks[15] | buttonMasks[12]);
				}
				break;
			case 22:
				if(b) {
					buttonState |= (3 << 12);
					heldKeys |= (buttonMasks[13] | buttonMasks[12]);
				} else {
					buttonState &= ~(3 << 12);
					heldKeys &= ~(buttonMasks[13] | buttonMasks[12]);
				}
				break;
			case 23:
				if(b) {
					buttonState |= (12 << 12);
					heldKeys |= (buttonMasks[15] | buttonMasks[14]);
				} else {
					buttonState &= ~(12 << 12);
					heldKeys &= ~(buttonMasks[15] | buttonMasks[14]);
				}
				break;
			case 24:
				if(b) {
					buttonState |= (6 << 12);
					heldKeys |= (buttonMasks[13] | buttonMasks[14]);
				} else {
					buttonState &= ~(6 << 12);
					heldKeys &= ~(buttonMasks[13] | buttonMasks[14]);
				}
				break;
			case 25:
				if(b) listener.onHalfSwap();
				return;
			case 26:
				DraSticJNI.setWhitenoiseFeed(b);
				return;
			// The toggle arms on release; the press that follows picks the keys.
			case 27:
				if(!b) swapRequested = true;
				return;
			case 28:
				if(b) {
					// Bit 31 in heldKeys reports a touch at the cursor position. 180 keeps the
					// cursor visible in mode 2.
					heldKeys |= (1 << 31);
					recenterTimer = 180;
				} else {
					heldKeys &= 0x7FFFFFFF;
					stickY = stickX = 0;
				}
				break;
			default:
				return;
			}
		} else return;

		// Pad buttons, diagonals and pointer-down reach here to report the new combined state.
		listener.onInput( touchFlags | heldKeys, touchPosition );
	}
	
	/**
	 * Runs the action configured for aux slot index, where 0, 1 and 2 belong to cells 8, 9 and 11.
	 * A value of 0, or an index outside 0 to 2, does nothing. Only value 7 acts on press, starting
	 * microphone noise until release; every other value acts on release.
	 */
	private void triggerConfigAction(int index, boolean down)
	{
		if(index<0 || index>=3) return;
		int value = EmulatorSettings.extraFuncs[index];
		if(value==0) return;
		if(down) {
			switch(value) {
			case 7: // microphone noise
				DraSticJNI.setWhitenoiseFeed(true);
				break;
			default:
				break;
			}
		} else {
			switch(value) {
			case 1:
				// Flips the always-on FPS display and passes the repacked config to the native
				// side.
				EmulatorSettings.showFpsAlways = !EmulatorSettings.showFpsAlways;
				DraSticJNI.applyConfig( EmulatorSettings.packGameConfigFlags() );
				break;
			case 2:
				listener.onQuickSave();
				break;
			case 3:
				listener.onQuickLoad();
				break;
			case 4:
				listener.onSwapScreens();
				break;
			case 5:
				listener.onHalfSwap();
				break;
			case 6:
				listener.onRadialMenu();
				break;
			case 7:
				DraSticJNI.setWhitenoiseFeed(false);
				break;
			case 8:
				listener.onToggleSound();
				break;
			case 9:
				// Same effect as releasing action 27: the next new key press toggles autofire.
				swapRequested = true;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Returns true only when a down or move pressed at least one cell. Cell changes go first; the
	 * touch pad sees the event only in the cases described at the final check.
	 */
	public boolean onTouch( final Bounds point )
	{
		boolean b = true, allReleased = false, padHeld = false, pressed = false, onPad = false;
		int buttonStateOld = buttonState;
		int touchFlagsOld = touchFlags;

		// In mode 0 without touchThrough, a point inside the d-pad circle never moves the touch
		// point, even when no direction changes.
		if(!EmulatorSettings.touchThrough && mode==0 && dpadVisible && stickPad.contains(point.x, point.y)) onPad = true;
		switch( point.action ) {
		case 0: // down
			// Every button whose area contains the point is pressed, so overlapping areas can
			// press several button with one finger.
			for( ButtonRegion button : activeButtons ) {
				if(button.enabled && !button.suppressed && button.hitArea.contains(point.x, point.y) ) {
					button.pointerId = point.pointerId;
					buttonState |= button.buttonMask;
					touchFlags |= button.keyCode;
					// Aux cells have keyCode 0 and are told apart by mask: 256 is cell 8, 512 cell
					// 9 and 2048 cell 11. Menu, 1024, acts only on release.
					if(button.keyCode==0) {
						switch(button.buttonMask) {
						case 256:
							triggerConfigAction(0, true);
							break;
						case 512:
							triggerConfigAction(1, true);
							break;
						case 2048:
							triggerConfigAction(2, true);
							break;
						}
					}
					pressed = true;
				}
			}
			break;
		case 1: // move
			// Move presses cells a finger slides onto and releases cells it slides off.
			for( ButtonRegion button : activeButtons ) {
				if(button.enabled && !button.suppressed) {
					if(button.hitArea.contains(point.x, point.y)) {
						// A finger that already holds this cell, or that owns the touch pad, does
						// not press it again. Either case sets padHeld instead, which freezes the
						// touch point for this event.
						if(button.pointerId != point.pointerId && touchPad.pointerId != point.pointerId) {
							button.pointerId = point.pointerId;
							buttonState |= button.buttonMask;
							touchFlags |= button.keyCode;
							if(button.keyCode==0) {
								switch(button.buttonMask) {
								case 256:
									triggerConfigAction(0, true);
									break;
								case 512:
									triggerConfigAction(1, true);
									break;
								case 2048:
									triggerConfigAction(2, true);
									break;
								}
							}
							pressed = true;
						} else {
							// a finger resting on a button does not move the touch point
							padHeld = !EmulatorSettings.touchThrough;
						}
					} else if(button.pointerId == point.pointerId) {
						button.pointerId = -1;
						buttonState &= ~button.buttonMask;
						touchFlags &= ~button.keyCode;
					}
				}
			}
			break;
		case 2: // up
			for( ButtonRegion button : activeButtons ) {
				// Releases cells held by this finger, and also any enabled cell under the lift
				// point even if another finger holds it.
				if(button.enabled && !button.suppressed && (button.pointerId == point.pointerId || button.hitArea.contains(point.x, point.y)) ) {
					button.pointerId = -1;
					buttonState &= ~button.buttonMask;
					touchFlags &= ~button.keyCode;
					if(button.keyCode==0) {
						switch(button.buttonMask) {
						// Releasing the menu button, or an aux button, returns at once without
						// reporting axes or processing later button, and returns false.
						case 1024:
							setTouchEnabled(true);
							return false;
						case 256:
							triggerConfigAction(0, false);
							return false;
						case 512:
							triggerConfigAction(1, false);
							return false;
						case 2048:
							triggerConfigAction(2, false);
							return false;
						}
					}
				}
			}
			break;
		case 3: // release everything
			for( ButtonRegion button : activeButtons ) {
				// Cancel runs the release action of every held cell, then clears state below
				// without returning early.
				if(button.enabled && !button.suppressed && button.pointerId != -1 ) {
					button.pointerId = -1;
					if(button.keyCode==0) {
						switch(button.buttonMask) {
						case 1024:
							setTouchEnabled(true);
							break;
						case 256:
							triggerConfigAction(0, false);
							break;
						case 512:
							triggerConfigAction(1, false);
							break;
						case 2048:
							triggerConfigAction(2, false);
							break;
						}
					}
				}
			}
			// Cancel clears every state bit, including those held by disabled or suppressed
			// button.
			buttonState = 0;
			touchFlags = 0;
			touchPosition = 0;
			touchPad.pointerId = -1;
			heldPointer = -1;
			allReleased = true;
			break;
		default: break;
		}
		// Bits 8 to 11 (aux and menu button, which have no key code) are excluded, so pressing
		// those alone does not count as a change.
		if( (buttonStateOld & 0xF0FF) != (buttonState & 0xF0FF) ) {
			// The d-pad image changes only when a direction bit changed.
			if( (buttonStateOld & 0xF000) != (buttonState & 0xF000) ) {
				updateDpadDirection();
			}
			// Flips autofire for keys newly set by this event within bits 4 to 9. For example, a
			// fresh touch on A sets bit 4, so A's autofire flips.
			if(swapRequested) {
				pendingMask ^= (touchFlags & ~touchFlagsOld & 1008);
				listener.onAutofireChanged(pendingMask);
				swapRequested = false;
			}

		} else b = allReleased;
		// The touch pad is updated only in modes that allow touch, and only when no button state
		// changed or touchThrough is set. The point must also not be on the d-pad or resting on a
		// button. onInput fires if the button changed or the pad reported a change.
		if((mode!=2 && mode!=3 && (!b || EmulatorSettings.touchThrough) && !onPad && !padHeld) ? b | updateTouchPad( point ) : b) {
			// The condition uses the non-short-circuit |, so updateTouchPad runs even when b is
			// already true. With touchThrough, a touch that presses a button also moves the touch
			// point.
			listener.onInput( touchFlags | heldKeys, touchPosition );
		}
		// A move that only slid off a cell, or a lift, returns false here.
		return pressed;	
	}
	
	/**
	 * Packs x in the low half and y in the high half, the reverse of touchPosition, with x limited
	 * to 0 to 192 and y to 0 to 256. Orientation 5 with offsets 100 and 200 and scales 0.5 gives x
	 * 50 and y 256 - 100 = 156.
	 */
	public int toTouchPoint( int screenX, int screenY )
	{
		int x, y;
		if(orientation==5) {
			x = (int)((float)(screenX - originX)*scaleX);
			y = 256 - (int)((float)(screenY - originY)*scaleY);
		} else if(orientation==6) {
			x = 192 - (int)((float)(screenX-originX)*scaleX);
			y = (int)((float)(screenY - originY)*scaleY);
		} else {
			y = (int)((float)(screenX - originX)*scaleX);
			x = (int)((float)(screenY - originY)*scaleY);
		}
		// Points outside the area are clamped to the nearest edge rather than rejected.
		if(y<0) y = 0;
		if(x<0) x = 0;
		if(x>192) x = 192;
		if(y>256) y = 256;
		
		return (x | (y << 16));
	}
	
	/**
	 * Second finger on the touch pad, or -1; it takes over ownership when the owner lifts.
	 */
	private int heldPointer;

	/**
	 * Mode 1 hides the cells, mode 2 stops touches reaching the touch pad, and mode 3 does both.
	 * Any other value restores both.
	 */
	public synchronized void setMode(int newMode)
	{
		mode = newMode;
		boolean suppress = mode==1 || mode==3;
		for(int i=0;i<16;i++) {
			// Aux cells 8, 9 and 11 and the menu cell 10 keep their suppressed value, so they stay
			// usable in the hiding modes.
			if(i==10 || i==8 || i==9 || i==11) continue;
			normalButtons[i].suppressed = suppress;
			altButtons[i].suppressed = suppress;
		}
		// Drops any touch-pad finger and clears the touch bit without reporting; the next report
		// carries it.
		if(mode==2 || mode==3) {
			touchPad.pointerId = -1;
			touchFlags &= 0x7FFFFFFF;
		}
	}
	/**
	 * Swapping sets does not move fingers or state, so a cell held in one set stays in buttonState
	 * after the swap.
	 */
	public synchronized void setAltLayout(boolean flag)
	{
		layoutOffset = flag ? 78 : 0;
		activeButtons = flag ? altButtons : normalButtons;
	}

	
	public void load( Context context, int positionOffset, int texCoordOffset, int sw, int sh, TouchRegions cr, boolean noreload, int orientation )
	{
		// Returns before reset when either is null, leaving earlier state in place.
		if(context==null || cr==null) return;
		this.context = context;
		
		this.orientation = orientation;
		
		// With noreload set, layouts, textures, buffers and hit areas are kept, while the analog
		// circle, cursor textures and reset still run.
		if(!noreload) {
			// load layout
			float sizeWidth = sw;
			if(UiUtils.isXLargeScreen(context)) sizeWidth *= 0.6f;
			// The face-button cell is a third of buttons. Cells are placed so they surround the
			// point (buttons.x, buttons.y).
			int size = cr.buttons.width / 3;
			// With buttons.width 360, size is 120 and radius 60. B's cell is centred on buttons.x,
			// A sits right of it, X above and Y left, forming a diamond around the point.
			int radius = (int)(size*0.5f);
			// Menu size: with sizeWidth 1000, padding is 100, so the default menu cell is 100 by
			// 42.
			int padding = (int)(sizeWidth*0.1f);
			int buttonsX = cr.buttons.x;
			int buttonsY = cr.buttons.y;
			// d-pad
			normalLayout[12].height = cr.dpad.height;
			normalLayout[12].width = cr.dpad.width;
			normalLayout[12].x = cr.dpad.x;
			normalLayout[12].y = cr.dpad.y;
			// face buttons
			normalLayout[3].width = normalLayout[2].width = normalLayout[0].width = normalLayout[1].width = size;
			normalLayout[3].height = normalLayout[2].height = normalLayout[0].height = normalLayout[1].height = size;
			normalLayout[3].x = buttonsX + radius;
			normalLayout[3].y = buttonsY - radius;
			normalLayout[2].x = buttonsX - radius;
			normalLayout[2].y = buttonsY + radius;
			normalLayout[0].x = buttonsX - radius;
			normalLayout[0].y = buttonsY - (radius + size);
			normalLayout[1].x = buttonsX - (radius + size);
			normalLayout[1].y = buttonsY - radius;
			// triggers
			normalLayout[5].width = cr.shoulderL.width;
			normalLayout[5].height = cr.shoulderL.height;
			normalLayout[4].width = cr.shoulderR.width;
			normalLayout[4].height = cr.shoulderR.height;
			normalLayout[5].x = cr.shoulderL.x;
			normalLayout[5].y = cr.shoulderL.y;
			normalLayout[4].x = cr.shoulderR.x;
			normalLayout[4].y = cr.shoulderR.y;
			// start, select
			normalLayout[6].width = cr.start.width;
			normalLayout[6].height = cr.start.height;
			normalLayout[6].x = cr.start.x;
			normalLayout[6].y = cr.start.y;
			normalLayout[7].width = cr.select.width;
			normalLayout[7].height = cr.select.height;
			normalLayout[7].x = cr.select.x;
			normalLayout[7].y = cr.select.y;
			// menu
			switch(EmulatorSettings.menuButtonPos) {
			// Menu positions: 1 is top centre, 2 the left edge, 3 the right edge, and any other
			// value bottom centre. Side positions use a tall cell, matching the turned texture in
			// uploadBuffers.
			case 1:
				normalLayout[10].width = padding;
				normalLayout[10].height = (int)(0.42*padding);
				normalLayout[10].y = 1;
				normalLayout[10].x = (sw - padding)/2;
				break;
			case 2:
				normalLayout[10].width = (int)(0.42*padding);
				normalLayout[10].height = padding;
				normalLayout[10].y = (sh - padding)/2;
				normalLayout[10].x = 1;
				break;
			case 3:
				normalLayout[10].width = (int)(0.42*padding);
				normalLayout[10].height = padding;
				normalLayout[10].y = (sh - padding)/2;
				normalLayout[10].x = sw - normalLayout[10].width - 1;
				break;
			default:
				normalLayout[10].width = padding;
				normalLayout[10].height = (int)(0.42*padding);
				normalLayout[10].y = sh - normalLayout[10].height + 1;
				normalLayout[10].x = (sw - padding)/2;
				break;
			}
			
			// new buttons
			normalLayout[8].width = cr.extra1.width;
			normalLayout[8].height = cr.extra1.height;
			normalLayout[8].x = cr.extra1.x;
			normalLayout[8].y = cr.extra1.y;
			normalLayout[9].width = cr.extra2.width;
			normalLayout[9].height = cr.extra2.height;
			normalLayout[9].x = cr.extra2.x;
			normalLayout[9].y = cr.extra2.y;
			normalLayout[11].width = cr.extra3.width;
			normalLayout[11].height = cr.extra3.height;
			normalLayout[11].x = cr.extra3.x;
			normalLayout[11].y = cr.extra3.y;
			// altLayout
			size = cr.buttons.width / 3;
			radius = (int)(size*0.5f);
			// The alternate menu cell is half again as large as the normal one.
			padding = (int)(sizeWidth*0.15f);
			buttonsX = cr.buttons.x;
			buttonsY = cr.buttons.y;
			// d-pad
			altLayout[12].height = cr.dpad.height;
			altLayout[12].width = cr.dpad.width;
			altLayout[12].x = cr.dpad.x;
			altLayout[12].y = cr.dpad.y;
			// face buttons
			altLayout[3].width = altLayout[2].width = altLayout[0].width = altLayout[1].width = size;
			altLayout[3].height = altLayout[2].height = altLayout[0].height = altLayout[1].height = size;
			altLayout[3].x = buttonsX + radius;
			altLayout[3].y = buttonsY - radius;
			altLayout[2].x = buttonsX - radius;
			altLayout[2].y = buttonsY + radius;
			altLayout[0].x = buttonsX - radius;
			altLayout[0].y = buttonsY - (radius + size);
			altLayout[1].x = buttonsX - (radius + size);
			altLayout[1].y = buttonsY - radius;
			// triggers
			altLayout[5].width = cr.shoulderL.width;
			altLayout[5].height = cr.shoulderL.height;
			altLayout[4].width = cr.shoulderR.width;
			altLayout[4].height = cr.shoulderR.height;
			altLayout[5].x = cr.shoulderL.x;
			altLayout[5].y = cr.shoulderL.y;
			altLayout[4].x = cr.shoulderR.x;
			altLayout[4].y = cr.shoulderR.y;
			// start, select
			altLayout[6].width = cr.start.width;
			altLayout[6].height = cr.start.height;
			altLayout[6].x = cr.start.x;
			altLayout[6].y = cr.start.y;
			altLayout[7].width = cr.select.width;
			altLayout[7].height = cr.select.height;
			altLayout[7].x = cr.select.x;
			altLayout[7].y = cr.select.y;
			// menu
			switch(EmulatorSettings.menuButtonPos) {
			case 1:
				altLayout[10].width = padding;
				altLayout[10].height = (int)(0.42*padding);
				altLayout[10].x = (sw - padding)/2;
				altLayout[10].y = 1;
				break;
			case 2:
				altLayout[10].width = (int)(0.42*padding);
				altLayout[10].height = padding;
				altLayout[10].x = 1;
				// On the sides, the alternate menu sits with its bottom edge at 40% of the screen
				// height instead of centred.
				altLayout[10].y = (int)(sh*0.4) - padding;
				break;
			case 3:
				altLayout[10].width = (int)(0.42*padding);
				altLayout[10].height = padding;
				altLayout[10].x = sw - altLayout[10].width - 1;
				altLayout[10].y = (int)(sh*0.4) - padding;
				break;
			default:
				altLayout[10].width = padding;
				altLayout[10].height = (int)(0.42*padding);
				altLayout[10].x = (sw - padding)/2;
				altLayout[10].y = sh - altLayout[10].height + 1;
				break;
			}
			// new buttons
			altLayout[8].width = cr.extra1.width;
			altLayout[8].height = cr.extra1.height;
			altLayout[8].x = cr.extra1.x;
			altLayout[8].y = cr.extra1.y;
			altLayout[9].width = cr.extra2.width;
			altLayout[9].height = cr.extra2.height;
			altLayout[9].x = cr.extra2.x;
			altLayout[9].y = cr.extra2.y;
			altLayout[11].width = cr.extra3.width;
			altLayout[11].height = cr.extra3.height;
			altLayout[11].x = cr.extra3.x;
			altLayout[11].y = cr.extra3.y;
			
			// load textures
			GLES20.glGenTextures( padRawIds.length, buttonTextures, 0 );
			GLES20.glGenTextures( dpadRawIds.length, dpadTextures, 0 );
			boolean isSkin = false;
			// A skin is tried only when one is named and its archive exists; otherwise the
			// built-in images are used.
			if( EmulatorSettings.virtualPadSkinFolder != null ) {
				ZipFile zip = null;
				try {
					final String filename = EmulatorSettings.systemPath+"/virtual_controller/"+EmulatorSettings.virtualPadSkinFolder+".zip";
					File zipFile = new File(filename);
					if(zipFile.exists()) {
						// A skin must contain every file in the chosen list. A missing entry or
						// bad image throws, which closes the archive and sends the load back to
						// the built-in resources, some of whose textures may already have been
						// replaced.
						zip = new ZipFile(zipFile);
						if(EmulatorSettings.useLowResTextures) {
							for(int i = 0; i < dpadLowFiles.length; i++) {
								final ZipEntry entry = zip.getEntry(dpadLowFiles[i]);
								final InputStream is = zip.getInputStream(entry);
								UiUtils.loadTextureFromStream(is, dpadTextures[i]);
							}
							for(int i=0;i<padLowFiles.length;i++) {
								final ZipEntry entry = zip.getEntry(padLowFiles[i]);
								final InputStream is = zip.getInputStream(entry);
								UiUtils.loadTextureFromStream(is, buttonTextures[i]);
							}
						} else {
							for(int i = 0; i < dpadFiles.length; i++) {
								final ZipEntry entry = zip.getEntry(dpadFiles[i]);
								final InputStream is = zip.getInputStream(entry);
								UiUtils.loadTextureFromStream(is, dpadTextures[i]);
							}
							for(int i=0;i<padFiles.length;i++) {
								final ZipEntry entry = zip.getEntry(padFiles[i]);
								final InputStream is = zip.getInputStream(entry);
								UiUtils.loadTextureFromStream(is, buttonTextures[i]);
							}
						}
						UiUtils.logDebug("VirtualController:: loaded skin "+EmulatorSettings.virtualPadSkinFolder);
						zip.close();
						isSkin = true;
					}
				} catch(Exception e) {
					isSkin = false;
					try { if(zip != null) zip.close(); } catch(IOException closing) {}
				}
			}
			// Low-resolution built-in images are chosen by the same setting as for skins.
			if( !isSkin ) {
				if(!EmulatorSettings.useLowResTextures) {
					for( int i = 0; i < dpadRawIds.length; i++ ) {
						UiUtils.loadTextureFromResource( context, dpadRawIds[i], dpadTextures[i] );
					}
					for( int i = 0; i < padRawIds.length; i++ ) {
						UiUtils.loadTextureFromResource( context, padRawIds[i], buttonTextures[i] );
					}
				} else {
					for( int i = 0; i < dpadRawIds.length; i++ ) {
						UiUtils.loadTextureFromResource( context, dpadLowRawIds[i], dpadTextures[i] );
					}
					for( int i = 0; i < padRawIds.length; i++ ) {
						UiUtils.loadTextureFromResource( context, padLowRawIds[i], buttonTextures[i] );
					}
				}
			}

			// upload vertex/texcoord buffer
			uploadBuffers( positionOffset, texCoordOffset, sw, sh );	
			applyLayout( cr );
		}
		
		// Rebuilt on every load, even with noreload.
		analogArea = new CircleRegion(128, 96, 64);

		cursorSize = 0;
		// Only cursor mode needs the two cursor textures and a size.
		if(EmulatorSettings.analogStickMode==2) {
			GLES20.glGenTextures( 2, cursorTextures, 0 );
			UiUtils.loadTextureFromResource( context, R.raw.cursor_0, cursorTextures[0] );
			UiUtils.loadTextureFromResource( context, R.raw.cursor_1, cursorTextures[1] );
			float fsw = sw;
			float fsh = sh;
			if(fsw>fsh) fsw = fsh;
			// 4% of the shorter side, so 1080 by 1920 gives 43 pixels.
			cursorSize = (int)(fsw*0.04f);
		}

		// Every path past the null check ends by clearing input state and re-reading the touch
		// mode.
		reset();
	}
	
	/**
	 * true is sent when the menu cell is released: it opens the menu and clears the menu cell's
	 * pressed bit. false lifts the touch pad and reports the new state at once.
	 */
	public void setTouchEnabled(boolean b)
	{
		if(b) {
			listener.onOpenMenu();
			buttonState &= ~(1 << 10);
		}
		else {
			touchPad.pointerId = -1;
			touchFlags &= 0x7FFFFFFF;
			touchPosition = 0;
			heldPointer = -1;
			listener.onInput( touchFlags | heldKeys, touchPosition );
		}
	}
	
	/**
	 * False until setScreenArea has given the touch pad a hit area.
	 */
	public boolean hitTest( int screenX, int screenY )
	{
		return (touchPad!=null && touchPad.hitArea!=null) ? touchPad.hitArea.contains(screenX, screenY) : false;
	}
	
	/**
	 * Draws the mode-2 cursor while it is visible and returns whether it drew. Pointer-down picks
	 * the second texture.
	 */
	public boolean drawCursor( int firstVertex, int alphaHandle, int sw, int sh )
	{
		if(EmulatorSettings.analogStickMode==2) {
			boolean toggled = ((heldKeys & (1 << 31))!=0);
			if(recenterTimer>0 || toggled) {
				int texture = this.cursorTextures[0];
				if(toggled) texture = this.cursorTextures[1];
				float alpha = 1.0f;
				// Fades over the last 60 ticks: recenterTimer 30 gives 1 - 30/60 = 0.5.
				if(recenterTimer<60) alpha = 1.0f - (float)(60 - recenterTimer) / 60.0f;
				int x, y;
				
				// Rotations 5 and 6 swap the axes and mirror one of them, reversing the mapping
				// tick uses to move the cursor.
				switch(orientation) {
				case 5:
					x = (int)(padY * inverseScaleY);
					y = (int)((256-padX) * inverseScaleX);
					break;
				case 6:
					x = (int)((192-padY) * inverseScaleY);
					y = (int)(padX * inverseScaleX);
					break;
				default:
					x = (int)(padX * inverseScaleX);
					y = (int)(padY * inverseScaleY);
					break;
				}		
				x += originX;
				y += originY;

				int size = cursorSize;
				GLES20.glUniform1f( alphaHandle, alpha );
				// GL viewports start at the bottom left, so sh - y flips the top-based window y.
				// The full viewport is restored afterwards.
				GLES20.glViewport(x,  sh-y, size, size);
				GLES20.glEnable( GLES20.GL_BLEND );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texture );
				GLES20.glDrawArrays( GLES20.GL_TRIANGLES, firstVertex, 6 );
				GLES20.glDisable( GLES20.GL_BLEND );
				GLES20.glViewport(0, 0, sw, sh);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Advances analog touch by one frame. It does nothing unless analogTouch is set, and only
	 * modes 0 and 2 act.
	 */
	public void tick()
	{
		if(!EmulatorSettings.analogTouch) return;
		if(EmulatorSettings.analogStickMode==2) {
			// A still cursor only counts down its visibility and reports nothing.
			if(stickX==0 && stickY==0) {
				if(recenterTimer>0) --recenterTimer;
				return;
			}
			// move the cursor according to the screen orientation
			switch(orientation) {
			// Stick axes are turned to match the screen rotation before being added to the cursor.
			case 5:
				padX -= stickY;
				padY += stickX;
				break;
			case 6:
				padX += stickY;
				padY -= stickX;
				break;
			default:
				padX += stickX;
				padY += stickY;
				break;
			}
			
			// The cursor is kept within 0 to 255 by 0 to 192. The touch bit comes only from
			// pointer-down in heldKeys or from whatever touchFlags already holds.
			if(padY<0) padY = 0;
			else if(padY>192) padY = 192;
			if(padX<0) padX = 0;
			else if(padX>255) padX = 255;
			touchPosition = ((int)padX << 16) | (int)padY;
			// Any movement keeps the cursor visible for another 180 ticks.
			recenterTimer = 180;
		} else if(EmulatorSettings.analogStickMode==0) {
			// Nothing to do until setStick starts an analog touch.
			if(!touchActive) return;
			// Set by setStick when the stick centres; when it reaches zero the touch lifts and is
			// reported.
			if(recenterTimer>0) {
				if((--recenterTimer)<=0) {
					touchFlags &= 0x7FFFFFFF;
					touchPosition = 0x0;
					touchActive = false;
					listener.onInput(touchFlags | heldKeys, touchPosition);
				}
				return;
			} else if(delayTimer>0) {
				delayTimer--;
				return;
			}
			padX += stickX;
			padY += stickY;

			int tx = (int)padX;
			int ty = (int)padY;
			
			// Moving from the centre by 1.07 per tick, the point stays inside for about 60 ticks
			// of full deflection.
			if(analogArea.contains(tx, ty)) {
				touchPosition = (tx << 16) | (ty);
				touchFlags |= (1<<31);
			} else {
				// Leaving the circle lifts the touch and recentres the point, then waits 6 ticks
				// before moving again. This gives the game a fresh press at the centre.
				delayTimer = 6;
				padY = 96;
				padX = 128;
				touchFlags &= 0x7FFFFFFF;
			}
		} else if(EmulatorSettings.analogStickMode==1) {
			// Mode 1 reports from setStick alone.
			return;
		} else {
			return;	
		}
		listener.onInput(touchFlags | heldKeys, touchPosition);
	}
	
	/**
	 * Analog triggers press L or R above 0.5 and release at 0.5 or below. Triggers are ignored
	 * while the matching on-screen shoulder button is held, so the two sources don't release each
	 * other. onInput fires only on a change.
	 */
	public void updateShoulderButtons( float lefttrigger, float righttrigger )
	{
		int oldstate = heldKeys;
		
		if(!leftShoulderHeld) {
			if( (buttonMasks[ 5 ] & oldstate) != 0 ) { // left shoulder is down
				if( lefttrigger <= 0.5f ) { // not pressing hard enough
					heldKeys = oldstate & ~buttonMasks[ 5 ];
				}
			} else {
				if( lefttrigger > 0.5f ) { // pressing hard
					heldKeys = oldstate | buttonMasks[ 5 ];
				}
			}
		}
		if(!rightShoulderHeld) {
			// Re-reads heldKeys so a left-trigger change made above is kept when the right one is
			// applied.
			int state = heldKeys;
			if( (buttonMasks[ 4 ] & state) != 0 ) { // right shoulder is down
				if( righttrigger <= 0.5f ) { // not pressing hard enough
					heldKeys = state & ~buttonMasks[ 4 ];
				}
			} else {
				if( righttrigger > 0.5f ) { // pressing hard
					heldKeys = state | buttonMasks[ 4 ];
				}
			}
		}
		if(oldstate!=heldKeys) {
			listener.onInput(heldKeys | touchFlags, touchPosition);
		}
	}
}
