package com.aldetro.drastic.ui.controller;

/**
 * Plain container for edge coordinates. No ordering between the fields is enforced.
 */
public class Bounds
{
    public int left;
    public int right;
    public int top;
    public int bottom;
}
