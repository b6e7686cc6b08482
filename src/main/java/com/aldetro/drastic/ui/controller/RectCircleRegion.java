/*
 * Hit region for the overlap of a rectangle and a circle: a point must lie inside both, edges
 * included. For example, a rectangle whose left and top sit at the circle's center leaves only one
 * quarter of the disc able to register touches.
 */
package com.aldetro.drastic.ui.controller;

public class RectCircleRegion extends HitRegion
{
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int centerX;
    private int centerY;
    private int radiusSquared;

    public RectCircleRegion (int left, int top, int right, int bottom, int centerX, int centerY, int radius)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusSquared = radius*radius;
    }

    @Override
    public boolean contains (int x, int y)
    {
        int dx = x-this.centerX;
        int dy = y-this.centerY;

        return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom &&
               (dx*dx)+(dy*dy) <= this.radiusSquared;
    }
}
