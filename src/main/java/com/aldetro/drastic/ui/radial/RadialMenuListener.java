/*
 * Callbacks RadialMenu makes for its corner panels, sound and FPS toggles, sector selections,
 * layout changes, menu open and close, and redraw requests after input.
 */
package com.aldetro.drastic.ui.radial;

public interface RadialMenuListener {

    void setSoundEnabled(boolean enabled);

    void setRightVisible(boolean visible);

    void setLeftVisible(boolean visible);

    void setFpsShown(boolean shown);

    void setUpVisible(boolean visible);

    void onSelectLeft();

    void onSelectDown();

    void onSelectUp();

    void onSelectConfirm();

    void onSelectCancel();

    void onSelectRight();

    void onLayoutChanged(int touchMode);

    void onMenuOpen();

    void onClose();

    void onRefresh();
}
