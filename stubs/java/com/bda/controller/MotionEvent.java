/* Stand-in for the MOGA pad SDK's stick event (see Controller); axis numbers equal Android's. */
package com.bda.controller;

public class MotionEvent
{
    public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
    public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;

    private final float[] axes = new float[64];

    public MotionEvent(float x, float y)
    {
        axes[AXIS_X] = x;
        axes[AXIS_Y] = y;
    }

    public float getAxisValue(int axis)
    {
        return axes[axis];
    }
}
