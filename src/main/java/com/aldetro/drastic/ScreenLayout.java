package com.aldetro.drastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;
import com.aldetro.drastic.data.Quad;
import com.aldetro.drastic.data.ScreenRegion;
import com.aldetro.drastic.data.TextureState;
import com.aldetro.drastic.data.TouchRegions;
import com.aldetro.drastic.ui.controller.VirtualController;

/**
 * One layout type at one surface size: where the two screens go, the on-screen pad's controls and
 * the background. Types: 0 two equal screens side by side, 1 a big and a small screen, 2 portrait,
 * screens stacked, 3 one 4:3 screen, 4 one screen filling the surface, 5 and 6 both screens turned
 * a quarter left or right (TV).
 */
public class ScreenLayout
{
    private final Context context;
    private final int width;
    private final int height;
    private final boolean tv;
    private LayoutState layout = new LayoutState();
    private TouchRegions regions = new TouchRegions();
    private TextureState texture = new TextureState();

    /**
     * tv: no on-screen pad is drawn, so no control regions are built.
     */
    public ScreenLayout(Context context, int width, int height, boolean tv)
    {
        this.context = context;
        this.width = width;
        this.height = height;
        this.tv = tv;
    }

    /**
     * The built-in screen rectangles of a layout type; the background is cleared.
     */
    public void setLayoutMode(int type)
    {
        layout = new LayoutState();
        texture.texturePath = null;
        ScreenRegion top = layout.topRect, bottom = layout.bottomRect;
        // Types 3 and 4 show only the top screen.
        layout.hasBottom = type != 3 && type != 4;
        switch (type)
        {
            case 1:
                // The big screen is given three quarters of the width. At 1280 x 720 it is 960 x
                // 720 at x 0, and the small one is 320 x 240 at x 960, y 240.
                place(top, width * 3 / 4, height, 4, 3);
                top.x = 0;
                place(bottom, width - top.width, height, 4, 3);
                bottom.x = top.width;
                break;
            case 2:
                // Each screen gets half the height. The top one ends at the middle and the bottom
                // one starts there, and place centres them across.
                place(top, width, height / 2, 4, 3);
                place(bottom, width, height / 2, 4, 3);
                top.y = height / 2 - top.height;
                bottom.y = height / 2;
                break;
            case 3:
                place(top, width, height, 4, 3);
                break;
            case 4:
                top.width = width;
                top.height = height;
                break;
            case 5:
            case 6:
                // The turned screens are 3:4. The left one ends at the middle and the right one
                // starts there.
                place(top, width / 2, height, 3, 4);
                place(bottom, width / 2, height, 3, 4);
                ScreenRegion left = type == 5 ? top : bottom, right = type == 5 ? bottom : top;
                left.x = width / 2 - left.width;
                right.x = width / 2;
                break;
            default:
                // At 1280 x 720 each half is 640 x 480, top at x 0 and bottom at x 640, both at y
                // 120.
                place(top, width / 2, height, 4, 3);
                place(bottom, width / 2, height, 4, 3);
                top.x = width / 2 - top.width;
                bottom.x = width / 2;
                break;
        }
        top.visible = true;
        bottom.visible = layout.hasBottom;
    }

    /**
     * The largest rectangle of aspect aw:ah that fits in w x h, centred on the surface.
     */
    private void place(ScreenRegion r, int w, int h, int aw, int ah)
    {
        // Integer division truncates. The height is taken from the width so the ratio holds:
        // place(640, 720, 4, 3) gives min(640, 960) = 640 wide, 480 high.
        r.width = Math.min(w, h * aw / ah);
        r.height = r.width * ah / aw;
        // This centres on the whole surface, not on the w x h box. Cases that share the surface
        // then set x or y themselves.
        r.x = (width - r.width) / 2;
        r.y = (height - r.height) / 2;
    }

    /**
     * The saved layout of this type (the game's when perGame and it has one), else the defaults.
     */
    public void refresh(int type, boolean perGame)
    {
        setLayoutMode(type);
        // Type 2 is portrait, so the pad is built for stacked screens.
        regions = tv ? new TouchRegions() : VirtualController.createLayout(context, width, height, type == 2);
        LayoutState saved = new LayoutState();
        // When nothing is saved the built-in rectangles stay. The texture path was cleared in
        // setLayoutMode, so such a layout has no background.
        if (EmulatorSettings.loadLayoutConfig(type, saved, regions, perGame, texture))
        {
            layout = saved;
        }
    }

    public LayoutState getLayout()
    {
        return layout;
    }

    public TouchRegions getRegions()
    {
        return regions;
    }

    public void setRegions(TouchRegions regions)
    {
        this.regions = regions;
    }

    public void copyLayout(LayoutState state)
    {
        layout = state;
    }

    public void saveLayout(boolean perGame, int type)
    {
        EmulatorSettings.saveLayoutConfig(type, layout, regions, perGame, texture);
    }

    /**
     * Deletes the game's own layout of this type; the global one applies again.
     */
    public void deleteForGameLayout(int type)
    {
        EmulatorSettings.deleteLayoutConfig(type);
        // This reloads without the per-game layout, so the global or default one is shown.
        refresh(type, false);
    }

    public boolean hasTexture()
    {
        return texture.texturePath != null;
    }

    /** The background image, or null when there is none or it can't be read. */
    public Bitmap loadBitmap()
    {
        return hasTexture() ? BitmapFactory.decodeFile(EmulatorSettings.getBackgroundPath(texture.texturePath)) : null;
    }

    public void setTexturePath(String name)
    {
        texture.texturePath = name;
    }

    /** The top screen's rectangle in GL device coordinates. */
    public Quad getQuad()
    {
        ScreenRegion r = layout.topRect;
        Quad q = new Quad();
        // This is the same pixel to device conversion as DraSticGlView.uploadScreens.
        q.left = r.x * 2.0f / width - 1.0f;
        q.right = (r.x + r.width) * 2.0f / width - 1.0f;
        q.top = 1.0f - r.y * 2.0f / height;
        q.bottom = 1.0f - (r.y + r.height) * 2.0f / height;
        return q;
    }

    public float getScreenWidth()
    {
        return width;
    }

    public float getScreenHeight()
    {
        return height;
    }
}
