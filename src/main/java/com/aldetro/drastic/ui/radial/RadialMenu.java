/*
 * Draws a radial overlay menu with OpenGL ES 2.0 and turns touch events and button or axis input
 * into RadialMenuListener callbacks. Call init first, with a GL context current and the target
 * array buffer bound: it sizes the dial, uploads fourteen textured quads and loads two textures.
 * After that, draw and onTouch do anything only between enable or refresh and the next disable.
 * setPressed, onTouch and handleAction share pressedMask and selectedSector, and draw reads
 * selectedSector to place the highlight. selectedSector is -1 for none, 0 to 7 for the dial
 * sectors and 8 to 11 for the four corner buttons.
 */
package com.aldetro.drastic.ui.radial;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.UiUtils;
import com.aldetro.drastic.ui.controller.Bounds;
import com.aldetro.drastic.ui.controller.CircleRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import nds.swbjldjcz.R;

public class RadialMenu {

    /**
     * One row per tile, holding u0, v0, u1, v1 of the tile in its texture atlas, indexed by the
     * tile fields below; texCoords expands a row into six vertices.
     */
    private final static float[][] TEX_COORDS = {
            {0.0f, 0.0f, 1.0f, 1.0f},
            {0.5f, 0.0f, 0.75f, 0.25f},
            {0.5f, 0.0f, 0.75f, 0.25f},
            {0.0f, 0.0f, 0.5f, 0.5f},
            {0.0f, 0.5f, 0.5f, 1.0f},
            {0.5f, 0.25f, 0.75f, 0.5f},
            {0.5f, 0.5f, 1.0f, 0.75f},
            {0.5f, 0.75f, 1.0f, 1.0f},
            {0.75f, 0.0f, 1.0f, 0.25f},
            {0.75f, 0.25f, 1.0f, 0.5f},
    };

    // Pressed-bit combinations per sector, clockwise from the left: 0 (left), 1 (upper left), 2 (up),
    // 3 (upper right), 4 (right), 5 (lower right), 6 (down), 7 (lower left).
    private final int[] sectorMasks = {
            0x8000,
            0x9000,
            0x1000,
            0x3000,
            0x2000,
            0x6000,
            0x4000,
            0xC000,
    };

    /**
     * Each index picks both a TEX_COORDS row and a quad in the uploaded vertex data, which holds 6
     * vertices per quad, so quad n starts at vertex n * 6. The corner quads follow as quads 10 to
     * 13, at vertices 60, 66, 72 and 78.
     */
    private int tileBackground = 0, tileDpadUp = 1, tileDpadRight = 2, tileDpadDown = 3, tileDpadLeft = 4,
            tileHighlight = 5, tileRingTop = 6, tileRingBottom = 7, tileLabel = 8, tileCenter = 9;

    private Context context;

    private RadialMenuListener listener;

    /**
     * Short side divided by long side of the screen size given to init; init uses it only to place
     * centerY.
     */
    private float scale;

    private boolean enabled;

    /**
     * -1 means no selection, 0 to 7 a dial sector in sectorMasks order, 8 to 11 the bottom-left,
     * bottom-right, top-left and top-right corners.
     */
    private int selectedSector;

    /**
     * All three circles share the dial centre; the ring between innerRegion and dialRegion holds
     * the eight sectors, and centerRegion is the middle button inside innerRegion.
     */
    private CircleRegion dialRegion, innerRegion, centerRegion;

    /**
     * Circles in screen coordinates with y growing downwards, so the bottom corners get centerY
     * plus the offset.
     */
    private CircleRegion cornerBottomLeft, cornerBottomRight, cornerTopLeft, cornerTopRight;

    private boolean tvMode;

    private boolean optionsEnabled;

    private int mainTexture, iconTexture;

    /**
     * One bit per input, set through setPressed: 0xf000 holds the four directions, 0x4 confirms,
     * and 0x1, 0x2, 0x10, 0x20 and 0x40 drive the corner buttons.
     */
    private int pressedMask;

    /**
     * Screen coordinates with y growing downwards; draw converts centerY to the bottom-up GL
     * viewport origin.
     */
    private int screenWidth, screenHeight, centerX, centerY, radius;

    /**
     * Current touch layout, 0 to 3; draw uses it to choose which icons to show and handleAction
     * changes it.
     */
    private int layoutMode;

    public RadialMenu(RadialMenuListener listener) {
        this.listener = listener;
        scale = 1.0f;
    }

    /**
     * Clears all input state and hides the menu; draw and onTouch return at once until enable or
     * refresh.
     */
    public void disable() {
        pressedMask = 0;
        selectedSector = -1;
        enabled = false;
    }

    /**
     * Turns two analog values into digital presses at a 0.5 threshold, and calls setPressed only
     * when the state changes so its edge checks see exactly one press and one release. Example:
     * left going 0.3, 0.7, 0.4 presses bit 5 (0x20), selecting sector 10, then releases it, which
     * toggles sound.
     */
    public void updateAxes(float left, float right) {
        boolean leftPressed = (pressedMask & 0x20) != 0;
        if (!leftPressed && left >= 0.5f) {
            setPressed(5, true);
        } else if (leftPressed && left < 0.5f) {
            setPressed(5, false);
        }

        boolean rightPressed = (pressedMask & 0x10) != 0;
        if (!rightPressed && right >= 0.5f) {
            setPressed(4, true);
        } else if (rightPressed && right < 0.5f) {
            setPressed(4, false);
        }
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * bit is wrapped to 0..31; 1 << 12 is 0x1000.
     */
    public void setPressed(int bit, boolean isDown) {
        // Keeps the previous mask so that every check below can tell a press edge from a release
        // edge.
        int oldMask = pressedMask;
        int mask = 1 << (bit & 31);
        pressedMask = isDown ? oldMask | mask : oldMask & ~mask;
        // The four direction bits must equal one sectorMasks entry exactly; three or four
        // directions, or an opposite pair, match nothing and leave selectedSector as it was.
        if ((pressedMask & 0xf000) != 0) {
            for (int i = 0; i < sectorMasks.length; i++) {
                if ((pressedMask & 0xf000) == sectorMasks[i]) {
                    // Sector 0 is only selectable when options are enabled.
                    if (i == 0 && !optionsEnabled) {
                        // Leaves the previous selection in place rather than selecting sector 0.
                        break;
                    }
                    selectedSector = i;
                    break;
                }
            }
        } else {
            selectedSector = -1;
        }

        // A press of 0x4 only checks that the sector can be selected, and its release runs the
        // action; releasing with nothing selected (-1) toggles the FPS display.
        if ((oldMask & 0x4) == 0 && (pressedMask & 0x4) != 0) {
            // Trigger selected action.
            handleAction(selectedSector, true);
        } else if ((oldMask & 0x4) != 0 && (pressedMask & 0x4) == 0) {
            // Trigger selected action.
            handleAction(selectedSector, false);
        } else if (((oldMask & 0x8) != 0 && (pressedMask & 0x8) == 0) ||
                ((oldMask & 0x100000) != 0 && (pressedMask & 0x100000) == 0)) {
            // Reached only when 0x4 did not change in this call, because of the else-if chain.
            listener.onRefresh();
        }

        // The checks below run after sector selection, so a corner edge in the same call overrides
        // the selectedSector chosen from the directions.
        if (!tvMode) {
            if ((oldMask & 0x2) == 0 && (pressedMask & 0x2) != 0) {
                selectedSector = 8;
                listener.setUpVisible(true);
            } else if ((oldMask & 0x2) != 0 && (pressedMask & 0x2) == 0) {
                selectedSector = -1;
                listener.setUpVisible(false);
            }
            if ((oldMask & 0x1) == 0 && (pressedMask & 0x1) != 0) {
                selectedSector = 9;
                listener.setLeftVisible(true);
            } else if ((oldMask & 0x1) != 0 && (pressedMask & 0x1) == 0) {
                selectedSector = -1;
                listener.setLeftVisible(false);
            }
        } else {
            if ((oldMask & 0x40) == 0 && (pressedMask & 0x40) != 0) {
                selectedSector = 9;
                listener.setLeftVisible(true);
            } else if ((oldMask & 0x40) != 0 && (pressedMask & 0x40) == 0) {
                selectedSector = -1;
                listener.setLeftVisible(false);
            }
        }

        // Pressing 0x20 highlights the top-left corner, and releasing it flips the current sound
        // setting.
        if ((oldMask & 0x20) == 0 && (pressedMask & 0x20) != 0) {
            selectedSector = 10;
        } else if ((oldMask & 0x20) != 0 && (pressedMask & 0x20) == 0) {
            selectedSector = -1;
            // On release the sound is set to the opposite of its current setting.
            listener.setSoundEnabled(!EmulatorSettings.soundEnabled);
        }
        // 0x10 shows the right panel while held and hides it on release.
        if ((oldMask & 0x10) == 0 && (pressedMask & 0x10) != 0) {
            selectedSector = 11;
            listener.setRightVisible(true);
        } else if ((oldMask & 0x10) != 0 && (pressedMask & 0x10) == 0) {
            selectedSector = -1;
            listener.setRightVisible(false);
        }
    }

    /**
     * On a press it returns whether the sector may be selected, and only sector 0 can refuse. On a
     * release it runs the sector's action and always returns true. Indexes outside -1 to 7 do
     * nothing.
     */
    private boolean handleAction(int sectorIndex, boolean isDown) {
        if (isDown) {
            if (sectorIndex == 0) {
                // Sector 0 is selectable only when options are enabled.
                return optionsEnabled;
            }
            return true;
        }
        switch (sectorIndex) {
            case -1: {
                listener.setFpsShown(!EmulatorSettings.showFpsAlways);
                break;
            }
            case 0: {
                if (optionsEnabled) {
                    listener.onClose();
                }
                break;
            }
            case 1: {
                if (tvMode) {
                    listener.onMenuOpen();
                } else {
                    // Swaps touch modes 0 and 1, and 2 and 3. For any other stored mode,
                    // layoutMode keeps its current value and that value is saved.
                    int touchMode = EmulatorSettings.getTouchMode(context);
                    switch (touchMode) {
                        case 0: {
                            layoutMode = 1;
                            break;
                        }
                        case 1: {
                            layoutMode = 0;
                            break;
                        }
                        case 2: {
                            layoutMode = 3;
                            break;
                        }
                        case 3: {
                            layoutMode = 2;
                            break;
                        }
                    }
                    // Saves the new mode before telling the listener, so the listener reads the
                    // updated setting.
                    EmulatorSettings.setTouchMode(context, layoutMode);
                    listener.onLayoutChanged(layoutMode);
                }
                break;
            }
            case 2: {
                listener.onSelectRight();
                break;
            }
            case 3: {
                if (tvMode) {
                    listener.onSelectDown();
                } else {
                    // Swaps touch modes 0 and 2, and 1 and 3, which is the other toggle from
                    // sector 1.
                    int touchMode = EmulatorSettings.getTouchMode(context);
                    switch (touchMode) {
                        case 0: {
                            layoutMode = 2;
                            break;
                        }
                        case 1: {
                            layoutMode = 3;
                            break;
                        }
                        case 2: {
                            layoutMode = 0;
                            break;
                        }
                        case 3: {
                            layoutMode = 1;
                            break;
                        }
                    }
                    EmulatorSettings.setTouchMode(context, layoutMode);
                    listener.onLayoutChanged(layoutMode);
                }
                break;
            }
            case 4: {
                listener.onSelectUp();
                break;
            }
            case 5: {
                listener.onSelectLeft();
                break;
            }
            case 6: {
                listener.onSelectCancel();
                break;
            }
            case 7: {
                listener.onSelectConfirm();
                break;
            }
        }
        return true;
    }

    /**
     * Must run with a GL context current and the target GL_ARRAY_BUFFER bound. It sets the input
     * state, size and hit circles, uploads 672 bytes of vertices and 672 bytes of texture
     * coordinates, and creates and fills two textures.
     */
    public void init(Context context, int vertexBufferOffset, int texBufferOffset, int screenWidth, int screenHeight, boolean tvEnabled) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        selectedSector = -1;
        enabled = false;

        this.context = context;
        pressedMask = 0;
        tvMode = tvEnabled;
        layoutMode = EmulatorSettings.getTouchMode(context);
        optionsEnabled = StateMenu.hasSaveFile(8);

        // Calculate size.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Physical length of the screen's short side in inches, from the display metrics, before
        // converting to millimetres.
        float screen = width > height ? height / dm.ydpi : width / dm.xdpi;
        screen *= 25.4f; // convert inches to millimetres
        // Fraction of the short side used as dial radius. Example: a 2.5 inch short side is 63.5
        // mm, 0.8 * 63.5 = 50.8 is not over 60, so 0.4. A 4 inch side is 101.6 mm, giving 30 /
        // 101.6, about 0.295, which makes the radius about 30 mm. At 75 mm both branches give 0.4.
        float multiplier;
        if (tvEnabled) {
            multiplier = 0.3f;
        } else if (0.8f * screen > 60.0f) {
            multiplier = 0.5f * (60.0f / screen);
        } else {
            multiplier = 0.4f;
        }

        // Calculate drawing coordinates.
        // Bottom center.
        centerX = screenWidth / 2;
        // Both branches put the centre at shortSide * (multiplier + 0.1) above the bottom edge,
        // which leaves a gap of one tenth of the short side under the dial. Example: 1920x1080
        // with 0.4 gives centerY 1080 - 540 = 540 and radius 432.
        if (this.screenWidth < this.screenHeight) {
            scale = (float)this.screenWidth / (float)this.screenHeight;
            centerY = screenHeight - (int) ((screenHeight * (multiplier * scale + 0.1f * scale)));
        } else {
            scale = (float)this.screenHeight / (float)this.screenWidth;
            centerY = screenHeight - (int) ((screenHeight * (multiplier + 0.1f)));
        }

        // The dial radius uses the pixel size passed in, not the display metrics used for the
        // multiplier.
        float dialRadius = screenWidth > screenHeight ? screenHeight : screenWidth;
        dialRadius *= multiplier;
        // Region radii are fractions of the dial radius.
        float inner = 0.41015625f * dialRadius;
        float center = 0.3046875f * dialRadius;
        dialRegion = new CircleRegion(centerX, centerY, (int) dialRadius);
        innerRegion = new CircleRegion(centerX, centerY, (int) inner);
        centerRegion = new CircleRegion(centerX, centerY, (int) center);

        // Corner centres sit diagonally at about 1.18 dial radii from the centre, with radius
        // 0.164, so the corner circles lie fully outside dialRegion and onTouch reaches them only
        // after the dial test fails.
        inner = 0.8359375f * dialRadius;
        float cornerSize = 0.1640625f * dialRadius;
        cornerBottomLeft = new CircleRegion(centerX - (int) inner, centerY + (int) inner, (int) cornerSize);
        cornerBottomRight = new CircleRegion(centerX + (int) inner, centerY + (int) inner, (int) cornerSize);
        cornerTopRight = new CircleRegion(centerX + (int) inner, centerY - (int) inner, (int) cornerSize);
        cornerTopLeft = new CircleRegion(centerX - (int) inner, centerY - (int) inner, (int) cornerSize);

        // draw uses this radius for a square viewport of side 2 * radius, so vertex coordinates
        // from -1 to 1 span the dial's full diameter.
        this.radius = (int) dialRadius;

        // Setup OpenGL.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(56 * 6 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 14 quads of 6 vertices with 2 floats each, 168 floats at 4 bytes, which is 672 bytes,
        // equal to 56 * 6 * 2.
        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(56 * 6 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Background.
        vertexBuffer.put(new float[]{
                -1, 1,
                -1, -1,
                1, -1,
                -1, 1,
                1, -1,
                1, 1,
        });
        // Each quad is two triangles (top-left, bottom-left, bottom-right, then top-left,
        // bottom-right, top-right), and texCoords emits its corners in the same order.
        texCoordBuffer.put(texCoords(tileBackground));

        // Quad 1 sits in the upper-left area of the dial.
        float left = -0.6328125f;
        float right = -0.3828125f;
        float top = 0.6328125f;
        float bottom = 0.3828125f;
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileDpadUp));

        // Mirrors quad 1 into the upper-right area by reusing the same bounds.
        left = bottom;
        right = top;
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileDpadRight));

        left = -0.96875f;
        right = -0.46875f;
        top = 0.25f;
        bottom = -0.25f;
        float[] dpadDown = new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        };
        // Quads 3 and 4 share one position with different textures; draw shows one of them
        // depending on optionsEnabled.
        vertexBuffer.put(dpadDown);
        texCoordBuffer.put(texCoords(tileDpadDown));

        vertexBuffer.put(dpadDown);
        texCoordBuffer.put(texCoords(tileDpadLeft));

        // Quad 5 has the same bounds as the top-left corner quad.
        left = -0.96875f;
        right = -0.6953125f;
        top = 0.96875f;
        bottom = 0.6953125f;
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileHighlight));

        top = 0.125f;
        bottom = -top;
        left = -0.25f;
        right = 0.25f;
        float[] middleRing = new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        };
        // Quads 6 and 7 also share one position; draw picks one depending on showFpsAlways.
        vertexBuffer.put(middleRing);
        texCoordBuffer.put(texCoords(tileRingTop));

        vertexBuffer.put(middleRing);
        texCoordBuffer.put(texCoords(tileRingBottom));

        // Small square centred on the dial; draw shows it as the highlight when nothing is
        // selected.
        float labelSize = 0.28346458f;
        vertexBuffer.put(new float[]{
                -labelSize, labelSize,
                -labelSize, -labelSize,
                labelSize, -labelSize,
                -labelSize, labelSize,
                labelSize, -labelSize,
                labelSize, labelSize,
        });
        texCoordBuffer.put(texCoords(tileLabel));

        vertexBuffer.put(new float[]{
                -1, 1,
                -1, -1,
                1, -1,
                -1, 1,
                1, -1,
                1, 1,
        });
        // Full-dial quad that draw rotates in 45 degree steps to highlight the selected sector.
        texCoordBuffer.put(texCoords(tileCenter));

        // Bottom left corner.
        left = -0.96875f;
        right = -0.6953125f;
        top = -0.6953125f;
        bottom = -0.96875f;
        // Quads 10 to 13 are the corner highlights that draw shows for sectors 8 to 11 at vertices
        // 60, 66, 72 and 78.
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileLabel));

        // Bottom right corner.
        left = 0.6953125f;
        right = 0.96875f;
        top = -0.6953125f;
        bottom = -0.96875f;
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileLabel));

        // Top left corner.
        left = -0.96875f;
        right = -0.6953125f;
        top = 0.96875f;
        bottom = 0.6953125f;
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileLabel));

        // Top right corner.
        left = 0.6953125f;
        right = 0.96875f;
        top = 0.96875f;
        bottom = 0.6953125f;
        vertexBuffer.put(new float[]{
                left, top,
                left, bottom,
                right, bottom,
                left, top,
                right, bottom,
                right, top,
        });
        texCoordBuffer.put(texCoords(tileLabel));

        // Sets each buffer's limit to the floats written and its position to 0, so GL reads the
        // data from the start.
        vertexBuffer.flip();
        texCoordBuffer.flip();

        // Writes into whichever buffer is bound to GL_ARRAY_BUFFER; the offsets here are byte
        // offsets.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexBufferOffset, 56 * 6 * 2, vertexBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texBufferOffset, 56 * 6 * 2, texCoordBuffer);

        // Textures.
        int[] textures = new int[2];
        // mainTexture holds the dial background and iconTexture holds the icons and highlights;
        // draw switches between them.
        GLES20.glGenTextures(2, textures, 0);
        mainTexture = textures[0];
        iconTexture = textures[1];
        int id;
        // Picks the TV, low-resolution or standard pair of images, in that order of priority.
        if (tvEnabled) {
            UiUtils.loadTextureFromResource(context, R.raw.radial_menu_tv, mainTexture);
            id = R.raw.radial_menu_icons_tv;
        } else if (EmulatorSettings.useLowResTextures) {
            UiUtils.loadTextureFromResource(context, R.raw.radial_menu_low, mainTexture);
            id = R.raw.radial_menu_icons_low;
        } else {
            UiUtils.loadTextureFromResource(context, R.raw.radial_menu, mainTexture);
            id = R.raw.radial_menu_icons;
        }
        UiUtils.loadTextureFromResource(context, id, iconTexture);
    }

    /**
     * Expands one atlas rectangle into 12 floats matching the vertex order used in init, pairing
     * v0 with each quad's top edge.
     */
    private static float[] texCoords(int index) {
        float[] arr = TEX_COORDS[index];
        return new float[] {
                arr[0], arr[1],
                arr[0], arr[3],
                arr[2], arr[3],
                arr[0], arr[1],
                arr[2], arr[3],
                arr[2], arr[1],
        };
    }

    /**
     * Turns the angle of a touch around the dial centre into a sector 0 to 7, clockwise from the
     * left.
     */
    private int sectorAt(int tx, int ty) {
        // Adding 180 puts left at 0, and adding 22.5 moves each boundary half a sector. Example: a
        // point straight left gives atan2 180, 180 + 180 + 22.5 = 382.5, wrapped to 22.5, sector
        // 0; a point straight up (dy < 0) gives -90 + 202.5 = 112.5, sector 2.
        double angle = (Math.atan2(ty - centerY, tx - centerX) * 180.0 / Math.PI) + 180.0 + 22.5;
        if(angle > 360) {
            angle -= 360;
        }
        return (int) (angle / 45.0);
    }

    /**
     * Draws the highlight, then the background over it with blending, then the icons that match
     * the current state. Here vertexBufferOffset is a vertex index, as glDrawArrays expects, and
     * tile * 6 is added to it.
     */
    public void draw(float[] mvpMatrix, int mvpMatrixHandle, int scaleHandle, int vertexBufferOffset) {
        if (!enabled) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Square viewport around the dial; GL counts y from the bottom, so the centre becomes
        // screenHeight - centerY.
        GLES20.glViewport(screenWidth / 2 - radius, (screenHeight - centerY) - radius, radius * 2, radius * 2);
        GLES20.glUniform1f(scaleHandle, 1.0f);

        // Selection highlight.
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);
        // Nothing selected shows the small centre quad.
        if (selectedSector < 0) {
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + (tileLabel * 6), 6);
        } else if (selectedSector < 8) {
            // Rotates the full-dial highlight about the z axis by 45 degrees per sector index.
            Matrix.rotateM(mvpMatrix, 0, selectedSector * 45.0f, 0, 0, 1);
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + (tileCenter * 6), 6);
        } else {
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            switch (selectedSector) {
                case 8: {
                    if (!tvMode) {
                        // The two bottom corner highlights are never drawn in TV mode, even when
                        // setPressed selects sector 9 there.
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + 60, 6);
                    }
                    break;
                }
                case 9: {
                    if (!tvMode) {
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + 66, 6);
                    }
                    break;
                }
                case 10: {
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + 72, 6);
                    break;
                }
                case 11: {
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + 78, 6);
                    break;
                }
            }
        }

        // Resets the matrix so the background and icons are drawn unrotated.
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mainTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + (tileBackground * 6), 6);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);
        // Draw different icons depending on state.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, EmulatorSettings.showFpsAlways ? vertexBufferOffset + (tileRingBottom * 6) : vertexBufferOffset + (tileRingTop * 6), 6);

        if (!tvMode) {
            // Layouts 0 and 2 show quad 1, and layouts 0 and 1 show quad 2; layout 3 shows
            // neither.
            if (layoutMode == 0 || layoutMode == 2) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + (tileDpadUp * 6), 6);
            }
            if (layoutMode == 0 || layoutMode == 1) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + (tileDpadRight * 6), 6);
            }
        }

        // The top-left quad shows only while sound is on.
        if (EmulatorSettings.soundEnabled) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexBufferOffset + (tileHighlight * 6), 6);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, optionsEnabled ? vertexBufferOffset + (tileDpadDown * 6) : vertexBufferOffset + (tileDpadLeft * 6), 6);

        // Reset GL parameters.
        GLES20.glUniform1f(scaleHandle, 1.0f);
        // Restores blending and the full-screen viewport so later drawing is unaffected.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns false on every path, even for touches it handles. On action 0 it records what was
     * pressed, and on actions 2 and 3 it runs the release action and clears the selection. Action
     * 1 and unknown actions change nothing.
     */
    public boolean onTouch(Bounds bounds) {
        if (!enabled) {
            return false;
        }
        switch (bounds.action) {
            case 0: {
                // Touches between innerRegion and centerRegion are ignored on press; a touch in
                // the centre falls through to clear the selection.
                if (dialRegion.contains(bounds.x, bounds.y)) {
                    if (innerRegion.contains(bounds.x, bounds.y)) {
                        if (!centerRegion.contains(bounds.x, bounds.y)) {
                            return false;
                        }
                    } else {
                        // Outer ring press: the sector is selected only if handleAction allows it,
                        // and the selection is kept for the matching release.
                        int sector = sectorAt(bounds.x, bounds.y);
                        if (handleAction(sector, true)) {
                            selectedSector = sector;
                        }
                        return false;
                    }
                } else {
                    // Outside the dial only one corner is tested as hit, in the order shown; a
                    // touch hitting no corner changes nothing.
                    if (cornerBottomLeft.contains(bounds.x, bounds.y)) {
                        if (!tvMode) {
                            selectedSector = 8;
                            listener.setUpVisible(true);
                        }
                    } else if (cornerBottomRight.contains(bounds.x, bounds.y)) {
                        if (!tvMode) {
                            selectedSector = 9;
                            listener.setLeftVisible(true);
                        }
                    } else if (cornerTopLeft.contains(bounds.x, bounds.y)) {
                        selectedSector = 10;
                    } else if (cornerTopRight.contains(bounds.x, bounds.y)) {
                        selectedSector = 11;
                        listener.setRightVisible(true);
                    }
                    return false;
                }
                break;
            }
            case 1: {
                return false;
            }
            case 2:
            case 3: {
                // The region tests mirror those for action 0, but here they run the actions.
                if (dialRegion.contains(bounds.x, bounds.y)) {
                    if (innerRegion.contains(bounds.x, bounds.y)) {
                        if (centerRegion.contains(bounds.x, bounds.y)) {
                            handleAction(-1, false);
                        } else {
                            listener.onRefresh();
                        }
                    } else {
                        int sector = sectorAt(bounds.x, bounds.y);
                        // Releasing over a different sector from the one pressed does nothing, so
                        // sliding off a sector cancels it.
                        if (sector == selectedSector) {
                            handleAction(sector, false);
                        }
                    }
                } else {
                    if (cornerBottomLeft.contains(bounds.x, bounds.y)) {
                        if(!tvMode) {
                            listener.setUpVisible(false);
                        }
                    } else if (cornerBottomRight.contains(bounds.x, bounds.y)) {
                        if(!tvMode) {
                            listener.setLeftVisible(false);
                        }
                    } else if (cornerTopLeft.contains(bounds.x, bounds.y)) {
                        // The top-left corner flips sound on release, the same as releasing input
                        // bit 0x20.
                        listener.setSoundEnabled(!EmulatorSettings.soundEnabled);
                    } else if (cornerTopRight.contains(bounds.x, bounds.y)) {
                        listener.setRightVisible(false);
                    }
                    listener.onRefresh();
                }
                break;
            }
            default: {
                return false;
            }
        }
        // Reached only after action 0 in the centre, or after actions 2 and 3.
        selectedSector = -1;
        return false;
    }

    /**
     * Checks StateMenu.hasSaveFile(8) again on every enable, so the outcome of sector 0 follows
     * the current result.
     */
    public void enable() {
        optionsEnabled = StateMenu.hasSaveFile(8);
        refresh();
    }

    /**
     * Clears input state and shows the menu without checking optionsEnabled again.
     */
    public void refresh() {
        pressedMask = 0;
        selectedSector = -1;
        enabled = true;
    }
}
