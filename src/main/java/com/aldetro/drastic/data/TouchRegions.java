package com.aldetro.drastic.data;

/**
 * The on-screen pad's controls: d-pad (screenRect), A/B/X/Y block (layoutRect, x and y its
 * centre), L (cornerRect), R (dragRect), Start (buttonRectE), Select (buttonRectF) and the extra
 * buttons 1-3 (buttonRectG-I); useTouch, useDpad, useAnalog and useMenu enable A, B, X and Y.
 */
public class TouchRegions
{
    public ScreenRegion screenRect = new ScreenRegion();
    public ScreenRegion layoutRect = new ScreenRegion();
    public ScreenRegion cornerRect = new ScreenRegion();
    public ScreenRegion dragRect = new ScreenRegion();
    public ScreenRegion buttonRectE = new ScreenRegion();
    public ScreenRegion buttonRectF = new ScreenRegion();
    public ScreenRegion buttonRectG = new ScreenRegion();
    public ScreenRegion buttonRectH = new ScreenRegion();
    public ScreenRegion buttonRectI = new ScreenRegion();
    public boolean useTouch;
    public boolean useDpad;
    public boolean useAnalog;
    public boolean useMenu;
}
