package com.aldetro.drastic.ui.controller;

/**
 * Callbacks for controller input and connection state.
 */
public interface ControllerListener2
{
    void onAxis(int axis, int valA);
    void onButton(int action);
    void onConnectionChanged(boolean connected);
    void onUp();
    void onDown();
    void onLeft();
    void onRight();
    void onStart();
    void onSelect();
    void onMenu();
}
