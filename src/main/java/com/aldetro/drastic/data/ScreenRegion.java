package com.aldetro.drastic.data;

/**
 * A rectangle on the surface in pixels, and whether it is shown.
 */
public class ScreenRegion
{
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * LayoutState.sameAs ignores this flag and compares only the four numbers.
     */
    public boolean visible;
}
