package com.aldetro.drastic.data;

/**
 * The on-screen pad's controls: the A/B/X/Y block's x and y are its centre; abxyA, abxyB, abxyX
 * and abxyY enable A, B, X and Y.
 */
public class TouchRegions
{
    public ScreenRegion dpad = new ScreenRegion();
    /**
     * x and y are the block's centre. GameTest relies on this when it aims at the A button.
     */
    public ScreenRegion buttons = new ScreenRegion();
    public ScreenRegion shoulderL = new ScreenRegion();
    public ScreenRegion shoulderR = new ScreenRegion();
    public ScreenRegion start = new ScreenRegion();
    public ScreenRegion select = new ScreenRegion();
    public ScreenRegion extra1 = new ScreenRegion();
    public ScreenRegion extra2 = new ScreenRegion();
    public ScreenRegion extra3 = new ScreenRegion();
    public boolean abxyA;
    public boolean abxyB;
    public boolean abxyX;
    public boolean abxyY;
}
