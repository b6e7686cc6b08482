package com.aldetro.drastic.data;

/**
 * Where the two screens sit. hasBottom is set when the second (touch) screen is shown.
 */
public class LayoutState
{
    public ScreenRegion topRect = new ScreenRegion();
    public ScreenRegion bottomRect = new ScreenRegion();
    public boolean hasBottom;

    /**
     * Same rectangles and the same second screen. The bottom rectangle counts only when shown.
     */
    public boolean sameAs(LayoutState other)
    {
        // A hidden second screen's rectangle is compared only when shown, so a stale bottomRect
        // never makes two layouts differ.
        return hasBottom == other.hasBottom && same(topRect, other.topRect)
            && (!hasBottom || same(bottomRect, other.bottomRect));
    }

    private static boolean same(ScreenRegion a, ScreenRegion b)
    {
        return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
    }
}
