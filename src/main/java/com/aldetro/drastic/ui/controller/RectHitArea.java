package com.aldetro.drastic.ui.controller;

/**
 * Hit test for a rectangle. All edges are inclusive, as in RectCircleRegion.
 */
public class RectHitArea extends HitRegion
{
    private int left;
    private int right;
    private int top;
    private int bottom;

    public RectHitArea (int left, int top, int right, int bottom)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public boolean contains (int x, int y)
    {
        // Inclusive on both sides: left 0 and right 9 span ten pixels, and right == left is one
        // column wide.
        return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
    }
}
