package com.aldetro.drastic.data;

/**
 * Where the two screens sit. touchEnabled is set when the second (touch) screen is shown.
 */
public class LayoutState
{
    public ScreenRegion topRect = new ScreenRegion();
    public ScreenRegion bottomRect = new ScreenRegion();
    public boolean touchEnabled;

    /**
     * Same rectangles and the same second screen. The bottom rectangle counts only when shown.
     */
    public boolean sameAs(LayoutState other)
    {
        return touchEnabled == other.touchEnabled && same(topRect, other.topRect)
            && (!touchEnabled || same(bottomRect, other.bottomRect));
    }

    private static boolean same(ScreenRegion a, ScreenRegion b)
    {
        return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
    }
}
