/* Stand-in for the MOGA pad SDK's state event (see Controller): which state of the pad changed. */
package com.bda.controller;

public class StateEvent
{
    private final int state;

    public StateEvent(int state)
    {
        this.state = state;
    }

    public int getState()
    {
        return state;
    }
}
