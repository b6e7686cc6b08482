/*
 * Touch hit test; each subclass decides which points (x, y) count as inside.
 */
package com.aldetro.drastic.ui.controller;

public abstract class HitRegion
{
    public abstract boolean contains (int x, int y);
}
