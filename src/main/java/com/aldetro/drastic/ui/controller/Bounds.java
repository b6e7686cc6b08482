package com.aldetro.drastic.ui.controller;

/**
 * One touch: its action (0 down, 1 move, 2 up, 3 cancel), where it is, and which pointer.
 */
public class Bounds
{
    public int action;
    public int y;
    public int x;
    public int pointerId;
}
