/* Stand-in for the MOGA pad SDK's state event (see Controller): which state of the pad changed, and to what. */
package com.bda.controller;

public class StateEvent
{
    private final int state;
    private final int action;

    public StateEvent(int state, int action)
    {
        this.state = state;
        this.action = action;
    }

    /** Which state changed: 1 the connection. */
    public int getState()
    {
        return state;
    }

    /** The state's new value: for the connection, 1 connected and 0 not. */
    public int getAction()
    {
        return action;
    }
}
