/*
 * Stand-in for the MOGA pad SDK's Controller, which no reachable registry serves. It stands for
 * a device: no pad is attached, so every state reads 0 (not connected), until a test attaches
 * one with setState. Each caller gets its own Controller, with its own listener and Handler,
 * reading the one pad; the events that a test hands over with dispatch reach every Controller
 * that is bound (init) and not yet left (exit) in the app's process.
 */
package com.bda.controller;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Controller
{
    private static final int[] states = new int[8];
    private static final List<Controller> bound = new ArrayList<Controller>();
    /** The application whose Controllers are bound: another one is a new process. */
    private static Context process;

    private final Context context;
    private boolean mIsBound;
    private ServiceConnection mServiceConnection;
    private ControllerListener listener;
    private Handler handler;

    private Controller(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static Controller getInstance(Context context)
    {
        return new Controller(context);
    }

    public boolean init()
    {
        synchronized (bound)
        {
            if (context != process)
            {
                process = context;
                bound.clear();
            }
            if (!bound.contains(this))
            {
                bound.add(this);
            }
        }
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
        synchronized (bound)
        {
            bound.remove(this);
        }
        mIsBound = false;
        listener = null;
    }

    /** Sets a state of the attached pad (1 connected, 4 the Pro product) and tells the listeners. */
    public static void setState(int state, int value)
    {
        states[state] = value;
        dispatch(new StateEvent(state, value));
    }

    /** Hands every bound listener an event from the pad: a KeyEvent, MotionEvent or StateEvent. */
    public static void dispatch(final Object event)
    {
        List<Controller> targets;
        synchronized (bound)
        {
            targets = new ArrayList<Controller>(bound);
        }
        for (Controller c : targets)
        {
            final ControllerListener target = c.listener;
            if (target == null)
            {
                continue;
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
            if (c.handler != null) c.handler.post(deliver); else deliver.run();
        }
    }
}
