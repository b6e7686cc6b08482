/*
 * Circular hit region: a point is inside when its squared distance from the center is at most the
 * squared radius, edge included, so no square root is needed.
 */
package com.aldetro.drastic.ui.controller;

public class CircleRegion extends HitRegion
{
    private int centerX;
    private int centerY;
    private int radiusSquared;

    public CircleRegion(int centerX, int centerY, int radius)
    {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusSquared = radius*radius;
    }

    @Override
    public boolean contains(int x, int y)
    {
        int dx = x-this.centerX;
        int dy = y-this.centerY;

        return (dx*dx)+(dy*dy) <= this.radiusSquared;
    }
}
