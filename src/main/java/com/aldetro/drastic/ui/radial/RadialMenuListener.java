package com.aldetro.drastic.ui.radial;

/**
 * Callbacks raised by RadialMenu as its pressed mask and touches change; selections fire on
 * release, visibility setters on press and release.
 */
public interface RadialMenuListener {

    void setHalfVisible(boolean visible);

    void setRightVisible(boolean visible);

    void setLeftVisible(boolean visible);

    void setDownVisible(boolean visible);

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
