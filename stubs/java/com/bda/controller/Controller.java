/*
 * Stand-in for the MOGA pad SDK's Controller, which no reachable registry serves. It stands for
 * a device: no pad is attached, so every state reads 0 (not connected), until a test attaches
 * one with setState. A listener set with setListener gets the events that a test hands over
 * with dispatch, on the listener's Handler.
 */
package com.bda.controller;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

public class Controller
{
    private static Controller instance;

    private boolean mIsBound;
    private ServiceConnection mServiceConnection;
    private final int[] states = new int[8];
    private ControllerListener listener;
    private Handler handler;

    public static Controller getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new Controller();
        }
        return instance;
    }

    public boolean init()
    {
        mIsBound = true;
        return true;
    }

    public void setListener(ControllerListener listener, Handler handler)
    {
        this.listener = listener;
        this.handler = handler;
    }

    public int getState(int state)
    {
        return states[state];
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void exit()
    {
        mIsBound = false;
        listener = null;
    }

    /** Sets a state of the attached pad (1 connected, 4 the Pro product) and tells the listener. */
    public void setState(int state, int value)
    {
        states[state] = value;
        dispatch(new StateEvent(state));
    }

    /** Hands the listener an event from the pad: a KeyEvent, MotionEvent or StateEvent. */
    public void dispatch(final Object event)
    {
        final ControllerListener target = listener;
        if (target == null)
        {
            return;
        }
        Runnable deliver = new Runnable()
        {
            public void run()
            {
                if (event instanceof KeyEvent) target.onKeyEvent((KeyEvent)event);
                else if (event instanceof MotionEvent) target.onMotionEvent((MotionEvent)event);
                else target.onStateEvent((StateEvent)event);
            }
        };
        if (handler != null) handler.post(deliver); else deliver.run();
    }
}
