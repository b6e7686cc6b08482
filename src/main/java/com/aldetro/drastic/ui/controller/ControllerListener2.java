package com.aldetro.drastic.ui.controller;

/**
 * What the on-screen pad hands on: the held keys and touch, the auto-fire keys, and its action
 * buttons.
 */
public interface ControllerListener2
{
    void onInput(int keys, int touch);
    void onAutofireChanged(int autofireMask);
    void onFastForward(boolean held);
    void onSwapScreens();
    void onToggleSound();
    void onRadialMenu();
    void onOpenMenu();
    void onHalfSwap();
    void onQuickLoad();
    void onQuickSave();
}
