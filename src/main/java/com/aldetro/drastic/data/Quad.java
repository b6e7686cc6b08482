package com.aldetro.drastic.data;

/**
 * A rectangle in GL device coordinates (-1..1, y up).
 */
public class Quad
{
    /**
     * With y up, top normally holds the larger y of the two edges.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;
}
