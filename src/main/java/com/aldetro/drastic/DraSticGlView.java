package com.aldetro.drastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;
import com.aldetro.drastic.data.ScreenRegion;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.controller.Bounds;
import com.aldetro.drastic.ui.controller.ControllerListener2;
import com.aldetro.drastic.ui.controller.VirtualController;
import com.aldetro.drastic.ui.radial.RadialMenu;
import com.aldetro.drastic.ui.radial.RadialMenuListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game screen: draws the layout's background, both DS screens where the layout puts them
 * (the core draws them through the chosen screen filter), then the on-screen pad and the radial
 * menu, and hands the pad's input to the core.
 *
 * One vertex buffer: positions first, texture coordinates TEX bytes later at the same offsets.
 * Vertices 0-11 are the two screens, 12-17 a full quad for the background and the cursor, 18-173
 * the pad's two layouts, 174-257 the radial menu.
 */
public class DraSticGlView extends GLSurfaceView implements GLSurfaceView.Renderer, ControllerListener2, RadialMenuListener
{
    /**
     * The pad's vertices start at vertex 18. Its byte offset is 18 * 8 = 144, because each vertex
     * is two floats of 4 bytes.
     */
    private static final int PAD_VERTEX = 18;
    /**
     * The radial menu starts at vertex 174, which is byte 1392. The pad's two layouts fill
     * vertices 18-173 just before it.
     */
    private static final int RADIAL_VERTEX = 174;
    /**
     * There are 258 vertices of 8 bytes each, so 2064 bytes of positions. The texture coordinates
     * start at this byte offset, and vertex n's coordinates sit at TEX + n * 8.
     */
    private static final int TEX = 258 * 8;

    private static final String VERTEX_SHADER =
        "uniform mat4 u_Mvp; uniform float u_Scale; attribute vec2 a_Pos; attribute vec2 a_Tex; varying vec2 v_Tex;\n"
        // Rotations are applied with y pointing down, as the screen counts, so a radial wedge turned
        // by a positive angle moves clockwise, the way the sectors are numbered.
        + "void main() { vec4 p = u_Mvp * vec4(a_Pos.x, -a_Pos.y, 0.0, 1.0); gl_Position = vec4(p.x * u_Scale, -p.y * u_Scale, 0.0, 1.0); v_Tex = a_Tex; }";
    private static final String FRAGMENT_SHADER =
        "precision mediump float; uniform sampler2D u_Texture; uniform float u_Alpha; varying vec2 v_Tex;\n"
        + "void main() { vec4 c = texture2D(u_Texture, v_Tex); gl_FragColor = vec4(c.rgb, c.a * u_Alpha); }";

    private DraSticEmuActivity activity;
    private boolean tv;
    private final VirtualController controller = new VirtualController(this);
    private final RadialMenu radialMenu = new RadialMenu(this);
    private boolean radialOpen;
    private int layoutType;
    private int width;
    private int height;
    private LayoutState layout;
    private Bitmap background;
    /**
     * This starts true so that the first frame builds the layout and uploads it on the GL thread.
     */
    private boolean layoutDirty = true;
    private int keys;
    private int touch;
    private int autofireMask;
    private boolean fastForward;
    private boolean halfSwap;
    /**
     * This counts the frames drawn. It is handed to the pad's draw and increases by one each
     * frame.
     */
    private long frameCount;

    private int program;
    private int buffer;
    /** The two screens' textures, then the background's. */
    private final int[] screenTextures = new int[3];
    private int mvpHandle;
    private int scaleHandle;
    private int alphaHandle;
    private final float[] mvp = new float[16];

    public DraSticGlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void initialize(DraSticEmuActivity activity, boolean tv)
    {
        this.activity = activity;
        this.tv = tv;
        layoutType = EmulatorSettings.getScreenLayout(activity);
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    // ---- layout: from the view's size, and again on the GL thread to upload it ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        applyLayout(w, h);
    }

    /**
     * This is called from the UI thread (size changes, layout changes) and from the GL thread
     * (onDrawFrame). The lock keeps layout, background and the pad from being read while they are
     * half rebuilt.
     */
    private synchronized void applyLayout(int w, int h)
    {
        width = w;
        height = h;
        ScreenLayout screens = new ScreenLayout(getContext(), w, h, tv);
        screens.refresh(layoutType, true);
        layout = screens.getLayout();
        background = screens.loadBitmap();
        // Layouts 5 and 6 turn the screens a quarter, so the pad maps touches on the touch screen
        // with that rotation.
        boolean rotated = layoutType == 5 || layoutType == 6;
        ScreenRegion touchScreen = touchScreen();
        controller.setScreenArea(touchScreen.x, touchScreen.y, touchScreen.width, touchScreen.height, rotated);
        // These are byte offsets into the shared buffer. The pad's positions go at 144 and its
        // texture coordinates at TEX + 144.
        controller.load(getContext(), PAD_VERTEX * 8, TEX + PAD_VERTEX * 8, w, h, screens.getRegions(), false, rotated ? layoutType : 0);
        radialMenu.init(getContext(), RADIAL_VERTEX * 8, TEX + RADIAL_VERTEX * 8, w, h, tv);
        // The menu was rebuilt, so it is enabled again while open. That keeps a layout change from
        // hiding it.
        if (radialOpen)
        {
            radialMenu.enable();
        }
    }

    /** The DS touch screen is the bottom one, or the top one while the screens are swapped. */
    private ScreenRegion touchScreen()
    {
        boolean swap = EmulatorSettings.getScreenSwap(getContext());
        // A layout with only one screen takes the touches on that top screen.
        return swap || !layout.hasBottom ? layout.topRect : layout.bottomRect;
    }

    /** The second display's view pauses and resumes with the game's. */
    @Override
    public void onPause()
    {
        super.onPause();
        // The second display's view is absent when there is no second display.
        if (activity.getExtView() != null) activity.getExtView().onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (activity.getExtView() != null) activity.getExtView().onResume();
    }

    public void setScreenLayout(int type)
    {
        layoutType = type;
        layoutDirty = true;
        // Before the first size is known there is nothing to lay out. onSizeChanged and the next
        // frame do it then.
        if (width > 0)
        {
            applyLayout(width, height);
        }
    }

    // ---- input ----

    public void setButtonState(int index, boolean down)
    {
        // While the radial menu is open, buttons and triggers drive it instead of the pad.
        if (radialOpen)
        {
            radialMenu.setPressed(index, down);
        }
        else
        {
            controller.setButtonPressed(index, down);
        }
    }

    /** Each pointer of the event as a Bounds: its action (0 down, 1 move, 2 up, 3 cancel), position and pointer id. */
    public boolean handleTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        // A move event carries every pointer, so each pointer is reported. The other actions
        // concern only the pointer at the action index.
        if (action == MotionEvent.ACTION_MOVE)
        {
            for (int i = 0; i < event.getPointerCount(); i++)
            {
                touch(1, (int)event.getX(i), (int)event.getY(i), event.getPointerId(i));
            }
            return true;
        }
        int kind;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                kind = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                kind = 2;
                break;
            case MotionEvent.ACTION_CANCEL:
                kind = 3;
                break;
            default:
                // Any other action, such as hover, is not handled.
                return false;
        }
        int i = event.getActionIndex();
        touch(kind, (int)event.getX(i), (int)event.getY(i), event.getPointerId(i));
        return true;
    }

    /** A mouse is one finger: pressed while its button is down. */
    public void handleMouseEvent(int x, int y, int action)
    {
        // A mouse is always pointer 0, and it has no cancel. Other actions are ignored.
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_BUTTON_PRESS:
                touch(0, x, y, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                touch(1, x, y, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                touch(2, x, y, 0);
                break;
        }
    }

    /**
     * This holds the same lock as the layout rebuild, so a touch never reaches a half-rebuilt pad
     * or menu.
     */
    private synchronized void touch(int kind, int x, int y, int pointer)
    {
        Bounds point = new Bounds();
        point.action = kind;
        point.x = x;
        point.y = y;
        point.pointerId = pointer;
        if (radialOpen)
        {
            radialMenu.onTouch(point);
        }
        else
        {
            controller.onTouch(point);
        }
    }

    public void setAnalogTouch(float x, float y)
    {
        // The stick always goes to the pad, even while the radial menu is open.
        controller.setStick(x, y);
    }

    public void setAnalogTriggers(float left, float right)
    {
        if (radialOpen)
        {
            radialMenu.updateAxes(left, right);
        }
        else
        {
            controller.updateShoulderButtons(left, right);
        }
    }

    public void prepareForPause()
    {
        // This releases held pad input only. The radial menu stays as it is; reset also closes it.
        controller.reset();
    }

    public void reset()
    {
        controller.reset();
        closeRadialMenu();
    }

    public void release()
    {
        // GL objects can only be deleted on the GL thread that owns the context.
        queueEvent(new Runnable()
        {
            public void run()
            {
                GLES20.glDeleteTextures(screenTextures.length, screenTextures, 0);
                GLES20.glDeleteBuffers(1, new int[] { buffer }, 0);
                GLES20.glDeleteProgram(program);
            }
        });
    }

    private void sendInput()
    {
        // All four values are sent each time, so a change to one resends the current others.
        DraSticJNI.setPadInput(keys, touch, autofireMask, fastForward);
    }

    // ---- ControllerListener2: the on-screen pad ----

    public void onInput(int keys, int touch)
    {
        this.keys = keys;
        this.touch = touch;
        sendInput();
    }

    public void onAutofireChanged(int autofireMask)
    {
        this.autofireMask = autofireMask;
        sendInput();
    }

    /** Fast forward, held or toggled. */
    public void onFastForward(boolean held)
    {
        // In toggle mode only the press flips fast forward and the release is ignored. Press,
        // release, press gives on, on, off.
        if (EmulatorSettings.fastForwardToggle)
        {
            if (held)
            {
                fastForward = !fastForward;
            }
        }
        else
        {
            fastForward = held;
        }
        sendInput();
    }

    /** Swaps the screens. */
    public void onSwapScreens()
    {
        EmulatorSettings.setScreenSwap(getContext(), !EmulatorSettings.getScreenSwap(getContext()));
        // The layout is rebuilt because the touch screen follows the swap setting.
        setScreenLayout(layoutType);
    }

    /** Half swap: the screens' pictures trade places; the touches stay where they were. */
    public void onHalfSwap()
    {
        // This only changes which picture each quad shows in onDrawFrame. The touch region is left
        // alone.
        halfSwap = !halfSwap;
    }

    /** Quick save. */
    public void onQuickSave()
    {
        // Slot 8 is shared by quick save and quick load.
        DraSticJNI.saveState(8, true);
    }

    /** Quick load. */
    public void onQuickLoad()
    {
        if (StateMenu.hasSaveFile(8))
        {
            DraSticJNI.loadState(8);
        }
    }

    public void onOpenMenu()
    {
        activity.openGameMenu();
    }

    /** Extra function 6: the radial menu. */
    public void onRadialMenu()
    {
        radialOpen = true;
        radialMenu.enable();
    }

    /** Extra function 8: sound on or off. */
    public void onToggleSound()
    {
        EmulatorSettings.soundEnabled = !EmulatorSettings.soundEnabled;
        DraSticJNI.applyConfig(EmulatorSettings.packGameConfigFlags());
    }

    private void closeRadialMenu()
    {
        radialOpen = false;
        radialMenu.disable();
    }

    // ---- RadialMenuListener: its sectors and corners ----

    /** Top left corner: sound on or off. */
    public void setSoundEnabled(boolean enabled)
    {
        EmulatorSettings.soundEnabled = enabled;
        DraSticJNI.applyConfig(EmulatorSettings.packGameConfigFlags());
    }

    /** Top right corner, held: fast forward. */
    public void setRightVisible(boolean visible)
    {
        onFastForward(visible);
    }

    /** Bottom right corner, held: L. */
    public void setLeftVisible(boolean visible)
    {
        controller.setButtonPressed(5, visible);
    }

    /** The centre: the FPS line on or off. */
    public void setFpsShown(boolean shown)
    {
        EmulatorSettings.showFpsAlways = shown;
        DraSticJNI.applyConfig(EmulatorSettings.packGameConfigFlags());
    }

    /** Bottom left corner, held: R. */
    public void setUpVisible(boolean visible)
    {
        controller.setButtonPressed(4, visible);
    }

    /** Sector 5: quick load. */
    public void onSelectLeft()
    {
        onQuickLoad();
        // Quick load closes the menu, and onClose relies on this too.
        closeRadialMenu();
    }

    /** Sector 3 on TV: swap screens. */
    public void onSelectDown()
    {
        // Swapping leaves the menu open.
        onSwapScreens();
    }

    /** Sector 4: quick save. */
    public void onSelectUp()
    {
        onQuickSave();
        closeRadialMenu();
    }

    /** Sector 7: the game menu. */
    public void onSelectConfirm()
    {
        // The menu is closed first, so the game menu opens with the radial menu already gone.
        closeRadialMenu();
        onOpenMenu();
    }

    /** Sector 6: close. */
    public void onSelectCancel()
    {
        closeRadialMenu();
    }

    /** Sector 2: swap screens. */
    public void onSelectRight()
    {
        onSwapScreens();
    }

    public void onLayoutChanged(int touchMode)
    {
        controller.setMode(touchMode);
    }

    /** Sector 1 on TV: the game menu. */
    public void onMenuOpen()
    {
        onSelectConfirm();
    }

    /** Sector 0, with a quick save present: quick load and close. */
    public void onClose()
    {
        onSelectLeft();
    }

    public void onRefresh()
    {
        radialMenu.refresh();
    }

    // ---- the renderer ----

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // This runs again whenever the GL context is recreated. All GL objects are remade here,
        // and layoutDirty at the end makes the next frame upload the vertices and background
        // again.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        mvpHandle = GLES20.glGetUniformLocation(program, "u_Mvp");
        scaleHandle = GLES20.glGetUniformLocation(program, "u_Scale");
        alphaHandle = GLES20.glGetUniformLocation(program, "u_Alpha");
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        buffer = ids[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        // This reserves 4128 bytes with no data, enough for the positions and the texture
        // coordinates. Each part is filled later with glBufferSubData.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, TEX * 2, null, GLES20.GL_DYNAMIC_DRAW);
        int pos = GLES20.glGetAttribLocation(program, "a_Pos");
        int tex = GLES20.glGetAttribLocation(program, "a_Tex");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        // Stride 0 means tightly packed pairs of floats. Positions start at byte 0 and texture
        // coordinates at TEX.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, TEX);
        GLES20.glGenTextures(screenTextures.length, screenTextures, 0);
        // High-resolution 3D doubles the screen textures to 512 x 384 instead of 256 x 192.
        int scale = EmulatorSettings.gameHires3D ? 2 : 1;
        for (int texture : screenTextures)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // This allocates the texture without pixels. The background texture gets this size too
            // until its bitmap replaces it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256 * scale, 192 * scale, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        // The core draws the screens through the chosen filter, reading the positions at 0 and
        // the texture coordinates at TEX of this buffer, as the second display's view has it.
        DraSticJNI.extfxLoad(EmulatorSettings.getShaderPath(), 0, TEX);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        layoutDirty = true;
    }

    private static int shader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public synchronized void onSurfaceChanged(GL10 gl, int w, int h)
    {
        GLES20.glViewport(0, 0, w, h);
        int scale = EmulatorSettings.gameHires3D ? 2 : 1;
        // The core draws from screens of the texture size into the whole surface, w x h from 0,0.
        DraSticJNI.extfxSetup(256 * scale, 192 * scale, 0, 0, w, h);
        // The GL thread's size wins. The next frame rebuilds the layout at this size.
        width = w;
        height = h;
        layoutDirty = true;
    }

    public synchronized void onDrawFrame(GL10 gl)
    {
        if (layoutDirty)
        {
            // The layout is rebuilt here because the vertex and background uploads need the GL
            // context.
            applyLayout(width, height);
            uploadScreens();
            if (background != null)
            {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextures[2]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, background, 0);
            }
            layoutDirty = false;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Background, screens and pad use no transform and scale 1. The radial menu sets its own.
        Matrix.setIdentityM(mvp, 0);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);
        GLES20.glUniform1f(scaleHandle, 1.0f);
        GLES20.glUniform1f(alphaHandle, 1.0f);
        if (background != null)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextures[2]);
            // Vertices 12-17 are the full-surface quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
        }

        // Either the saved swap or a half swap trades the pictures, and both together cancel out.
        // true != false swaps; true != true does not.
        boolean swap = EmulatorSettings.getScreenSwap(getContext()) != halfSwap;
        // Quad 0 sits in the top rectangle and shows DS screen 1 while swapped.
        drawScreen(0, swap ? 1 : 0, layout.topRect);
        if (layout.hasBottom)
        {
            drawScreen(1, swap ? 0 : 1, layout.bottomRect);
        }
        // The core draws the screens, so the view's own program is selected again before the pad
        // uses its uniforms.
        GLES20.glUseProgram(program);

        // The pad is drawn at the user's opacity. Alpha returns to 1 before the radial menu.
        GLES20.glUniform1f(alphaHandle, EmulatorSettings.controllerAlpha);
        controller.draw(PAD_VERTEX, frameCount++);
        // The cursor reuses the full quad at vertex 12.
        controller.drawCursor(12, alphaHandle, width, height);
        controller.tick();
        GLES20.glUniform1f(alphaHandle, 1.0f);
        radialMenu.draw(mvp, mvpHandle, scaleHandle, RADIAL_VERTEX);
    }

    /** Quad index (0 or 1) shows DS screen (0 top, 1 bottom), drawn by the core into the region's size. */
    private void drawScreen(int index, int screen, ScreenRegion region)
    {
        // Quad 0 is vertices 0-5 and quad 1 is vertices 6-11.
        DraSticJNI.extfxRender(screenTextures[index], screen, index * 6, 6, region.width, region.height);
    }

    /** The screens' quads in device coordinates, each rotated a quarter for layouts 5 and 6, and the cursor's full quad. */
    private void uploadScreens()
    {
        // There are 18 vertices of two floats, 144 bytes: the two screens plus a third, full quad.
        FloatBuffer positions = ByteBuffer.allocateDirect(18 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer coords = ByteBuffer.allocateDirect(18 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The null entry becomes the full quad from -1 to 1, at vertices 12-17.
        ScreenRegion[] regions = { layout.topRect, layout.bottomRect, null };
        for (ScreenRegion r : regions)
        {
            float l = -1, t = 1, rt = 1, b = -1;
            if (r != null)
            {
                // Pixels become device coordinates, with y flipped. On a 1280 wide surface, x =
                // 320 gives 320 * 2 / 1280 - 1 = -0.5.
                l = r.x * 2.0f / width - 1;
                rt = (r.x + r.width) * 2.0f / width - 1;
                t = 1 - r.y * 2.0f / height;
                b = 1 - (r.y + r.height) * 2.0f / height;
            }
            // These are two triangles: top-left, bottom-left, bottom-right, then top-left,
            // bottom-right, top-right.
            positions.put(new float[] { l, t, l, b, rt, b, l, t, rt, b, rt, t });
            if (r != null && layoutType == 5)
            {
                // These coordinates turn the screen's picture a quarter for layout 5. Layout 6
                // turns it the other way, and the default puts the texture's top-left corner at
                // the quad's top-left.
                coords.put(new float[] { 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1 });
            }
            else if (r != null && layoutType == 6)
            {
                coords.put(new float[] { 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0 });
            }
            else
            {
                coords.put(new float[] { 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0 });
            }
        }
        positions.flip();
        coords.flip();
        // Only vertices 0-17 are rewritten. The pad and the radial menu fill their own ranges of
        // the buffer.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 18 * 8, positions);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, TEX, 18 * 8, coords);
    }
}
