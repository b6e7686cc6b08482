/*
 * Moves a highlight through rows of view ids with a gamepad or keyboard. Missing or disabled views
 * are skipped, seek bars are nudged left or right, confirm clicks the focused view, and cancel
 * calls the CancelCallback. Each row of focusGroups keeps its own last index in focusIndexes.
 * setFocusGroup picks the active row, caches its length and the ScrollView around its first view,
 * and later highlight changes scroll that view. Input comes from handleKeyCode for platform key
 * codes or from the Controller listener callbacks, where d-pad and stick directions go through the
 * heldDirections bitmask so that one press moves one step.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ControllerHelper;

public class GamepadNavigator implements ControllerListener {
	private enum NavAction { NavUp, NavDown, NavLeft, NavRight, NavConfirm, NavCancel }
	/**
	 * Bit flags for heldDirections. UPDOWN and LEFTRIGHT clear both directions of an axis at once,
	 * as onMotionEvent does when the stick returns toward center.
	 */
	private final static int UP = 2;
	private final static int DOWN = 1;
	private final static int RIGHT = 8;
	private final static int LEFT = 4;
	private final static int UPDOWN = UP | DOWN;
	private final static int LEFTRIGHT = LEFT | RIGHT;

	/**
	 * While false, setFocusGroup returns at once, so no row is active and groupSize stays 0. The
	 * first controller key or motion event switches it on.
	 */
	private boolean enabled;
	private boolean controllerReady;
	private Controller controller;
	/**
	 * Length of the active row, cached by setFocusGroup. While it is 0 the focus loops run no
	 * iterations and focusItem rejects every index.
	 */
	private int groupSize;
	private int currentRow;
	private int[][] focusGroups;
	/**
	 * Last focused index per row, so returning to a row restores its item. It is null when
	 * focusGroups is null.
	 */
	private int[] focusIndexes;
	private Activity activity;
	private CancelCallback listener;
	/**
	 * Nearest ScrollView around the active row's first view. It is null when there is none, and
	 * then scrollToView does nothing.
	 */
	private ScrollView scrollView;
	/**
	 * Directions currently held down. A bit set here blocks further moves in that direction until
	 * it is cleared.
	 */
	private int heldDirections;

	public GamepadNavigator(Activity activity, int[][] focusGroups, CancelCallback listener) {
		this.currentRow = 0;
		this.focusGroups = focusGroups;
		this.activity = activity;
		this.listener = listener;
		groupSize = 0;
		heldDirections = 0;
		controllerReady = false;
		// State 1 from getState(1) marks the controller as ready at construction; onStateEvent
		// sets or clears it later.
		controller = Controller.getInstance(this.activity.getApplicationContext());
		// The listener is registered only when reconnect succeeds. Without it, no controller key,
		// motion or state events arrive. new Handler() binds to the constructing thread's Looper.
		if (controller != null && ControllerHelper.reconnect(controller, this.activity.getApplicationContext())) {
			controller.setListener(this, new Handler());
			if (controller.getState(1) == 1) {
				controllerReady = true;
			}
		}
		scrollView = null;

		focusIndexes = null;
		// Every row starts focused on its first item.
		if (focusGroups != null) {
			focusIndexes = new int[focusGroups.length];
			for (int i=0; i<focusGroups.length; i++) {
				focusIndexes[i] = 0;
			}
		}

		enabled = controllerReady || UiUtils.hasGamepad() || EmulatorSettings.isControllerConnected();
		// This must follow the enabled assignment, because setFocusGroup returns early while
		// enabled is false.
		setFocusGroup(0);
	}

	/**
	 * Walks up the parent chain recursively and returns the nearest ScrollView. It returns null at
	 * the top of the hierarchy, where the parent is no longer a View.
	 */
	private ScrollView findScrollParent(View view) {
		if (view == null) return null;
		ViewParent parent = view.getParent();
		if (parent instanceof ScrollView) {
			return (ScrollView)parent;
		} else if (parent instanceof View) {
			return findScrollParent((View)parent);
		} else {
			return null;
		}
	}

	/**
	 * Edge-triggered. A direction acts only when its bit goes from clear to set, so repeated down
	 * events while it is held do nothing until a release clears it. Within one mask, UP wins over
	 * DOWN and LEFT over RIGHT. Releasing with a combined mask clears all of its bits.
	 */
	private void setDirectionHeld(int direction, boolean held) {
		if (held) {
			if ((heldDirections & direction) == 0) {
				heldDirections |= direction;
				if ((direction & UP) != 0) {
					performAction(NavAction.NavUp);
				} else if ((direction & DOWN) != 0) {
					performAction(NavAction.NavDown);
				}
				if ((direction & LEFT) != 0) {
					performAction(NavAction.NavLeft);
				} else if ((direction & RIGHT) != 0) {
					performAction(NavAction.NavRight);
				}
			}
		} else {
			heldDirections &= ~direction;
		}
	}

	/**
	 * A SeekBar inside a RelativeLayout is measured by that parent, so the whole row comes into
	 * view. If the view is above the visible window, it scrolls up to the view's top; index 0
	 * scrolls to 0 instead. If it is below, the view is aligned to the bottom. Example: scrollY
	 * 100, height 400, bottom 600 gives scrollTo(0, 200).
	 */
	private void scrollToView(View view, int index) {
		if (scrollView == null || view == null) return;
		if (view instanceof SeekBar) {
			ViewParent parent = view.getParent();
			if (parent instanceof RelativeLayout) {
				view = (View)parent;
			}
		}
		final int scrollY = scrollView.getScrollY();
		final int scrollHeight = scrollView.getHeight();
		// Scrolling happens only when this view's nearest ScrollView is the one cached for the
		// row.
		if (!isInScrollView(scrollView, view)) return;
		if (view.getTop() < scrollY) {
			int scrollTop = view.getTop();
			if (index == 0) {
				scrollTop = 0;
			}
			scrollView.scrollTo(0, scrollTop);
		} else if (view.getBottom() > scrollY + scrollHeight) {
			scrollView.scrollTo(0, view.getBottom()-scrollHeight);
		}
	}

	/**
	 * Up and down move focus within the row. Left and right change progress by one step and act
	 * only on a SeekBar. Confirm clicks the focused view only if it is enabled. Cancel calls the
	 * listener when one is set.
	 */
	private void performAction(NavAction action) {
		switch (action) {
			case NavUp:
				focusPrevious();
				break;
			case NavDown:
				focusNext();
				break;
			case NavLeft:
				// This guard skips the action when no row or no valid focused index exists, for
				// example before any focus groups are given.
				if (focusGroups == null || currentRow < 0 ||
						currentRow >= focusGroups.length ||
						focusIndexes[currentRow] < 0 ||
						focusIndexes[currentRow] >= focusGroups[currentRow].length) break;
				View left = activity.findViewById(focusGroups[currentRow][focusIndexes[currentRow]]);
				if (left != null && left instanceof SeekBar) {
					((SeekBar)left).incrementProgressBy(-1);
				}
				break;
			case NavRight:
				if (focusGroups == null || currentRow < 0 ||
						currentRow >= focusGroups.length ||
						focusIndexes[currentRow] < 0 ||
						focusIndexes[currentRow] >= focusGroups[currentRow].length) break;
				View right = activity.findViewById(focusGroups[currentRow][focusIndexes[currentRow]]);
				if (right != null && right instanceof SeekBar) {
					((SeekBar)right).incrementProgressBy(1);
				}
				break;
			case NavConfirm:
				if (focusGroups == null || currentRow < 0 ||
						currentRow >= focusGroups.length ||
						focusIndexes[currentRow] < 0 ||
						focusIndexes[currentRow] >= focusGroups[currentRow].length) break;
				View view = activity.findViewById(focusGroups[currentRow][focusIndexes[currentRow]]);
				if (view != null && view.isEnabled()) {
					view.performClick();
				}
				break;
			case NavCancel:
				if (listener != null) {
					listener.onCancel();
				}
				break;
		}
	}

	/**
	 * Returns true only when the view's nearest ScrollView ancestor is root itself. A view nested
	 * inside an inner ScrollView does not count.
	 */
	private boolean isInScrollView(ViewGroup root, View view) {
		ScrollView scrollParent = findScrollParent(view);
		if (scrollParent != null) {
			return scrollParent.equals(root);
		}
		return false;
	}

	/**
	 * An index outside the active row, or one naming a missing or disabled view, is ignored and
	 * the old highlight stays. Otherwise the index is stored and the whole row is redrawn, so
	 * exactly the chosen view is highlighted.
	 */
	public void focusItem(int index) {
		int i;
		if (index < 0 || index >= groupSize) return;

		View view = activity.findViewById(focusGroups[currentRow][index]);
		if (view == null || !view.isEnabled()) return;

		focusIndexes[currentRow] = index;
		// Missing or disabled views are skipped here and keep whatever highlight state they
		// already had.
		for (i=0; i<groupSize; i++) {
			view = activity.findViewById(focusGroups[currentRow][i]);
			if (view == null || !view.isEnabled()) continue;

			if (i != focusIndexes[currentRow]) {
				// API 21 and later mark focus with selected state plus 4 elevation. Earlier
				// versions use pressed state instead.
				if (Build.VERSION.SDK_INT >= 21) {
					view.setSelected(false);
					view.setElevation(0.0f);
				} else {
					view.setPressed(false);
				}
				continue;
			}

			if (Build.VERSION.SDK_INT >= 21) {
				view.setSelected(true);
				view.setElevation(4.0f);
			} else {
				view.setPressed(true);
			}

			scrollToView(view, i);
		}
	}

	public boolean isControllerReady() {
		return controllerReady;
	}

	/**
	 * Reads controller state 4. It returns false once release has cleared the controller.
	 */
	public boolean isMogaPro() {
		return (controller != null && controller.getState(4) == 1);
	}

	/**
	 * Matches fixed d-pad, enter and back codes, plus user-mapped codes from
	 * EmulatorSettings.activeKeyMap at indexes 12–15, 2 and 3. Unmatched keys return false. An
	 * exception thrown while matching or acting is swallowed and reported as false, because
	 * handled is set only after the action runs.
	 */
	public boolean handleKeyCode(int keyCode) {
		boolean handled = false;
		try {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || (keyCode == EmulatorSettings.activeKeyMap[14])) {
				performAction(NavAction.NavDown);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || (keyCode == EmulatorSettings.activeKeyMap[12])) {
				performAction(NavAction.NavUp);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || (keyCode == EmulatorSettings.activeKeyMap[15])) {
				performAction(NavAction.NavLeft);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || (keyCode == EmulatorSettings.activeKeyMap[13])) {
				performAction(NavAction.NavRight);
			} else if (keyCode == android.view.KeyEvent.KEYCODE_ENTER || keyCode == EmulatorSettings.activeKeyMap[2] || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
				performAction(NavAction.NavConfirm);
			} else if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == EmulatorSettings.activeKeyMap[3] || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
				performAction(NavAction.NavCancel);
			} else {
				return false;
			}
			handled = true;
		} catch (Exception ignored) {}

		return handled;
	}

	/**
	 * Searches forward from the item after the current one, wrapping to 0, for at most groupSize
	 * tries, and keeps the current index if nothing is enabled. Example: size 4, current 3, item 0
	 * disabled. index 4 wraps to 0, which is skipped, and 1 is chosen.
	 */
	public void focusNext() {
		int i=0, index = focusIndexes[currentRow]+1;
		View view;
		for (i=0; i<groupSize; i++) {
			if (index >= groupSize) {
				index = 0;
			}

			view = activity.findViewById(focusGroups[currentRow][index]);
			if (view == null || !view.isEnabled()) {
				index++;
				continue;
			}

			focusIndexes[currentRow] = index;
			break;
		}

		// This redraws the row's highlight in the same way as focusItem.
		for (i=0; i<groupSize; i++) {
			view = activity.findViewById(focusGroups[currentRow][i]);
			if (view == null || !view.isEnabled()) continue;

			if (i != focusIndexes[currentRow]) {
				if (Build.VERSION.SDK_INT >= 21) {
					view.setSelected(false);
					view.setElevation(0.0f);
				} else {
					view.setPressed(false);
				}
				continue;
			}

			if (Build.VERSION.SDK_INT >= 21) {
				view.setSelected(true);
				view.setElevation(4.0f);
			} else {
				view.setPressed(true);
			}

			scrollToView(view, i);
		}
	}

	public boolean shouldIgnoreKey(int keyCode) {
		return false;
	}

	/**
	 * Mirrors focusNext going backwards. Example: size 4 and current 0 start at -1, which wraps to
	 * 3.
	 */
	public void focusPrevious() {
		int i=0, index = focusIndexes[currentRow]-1;
		View view;
		for (i=0; i<groupSize; i++) {
			if (index < 0) {
				index = groupSize-1;
			}

			view = activity.findViewById(focusGroups[currentRow][index]);
			if (view == null || !view.isEnabled()) {
				index--;
				continue;
			}

			focusIndexes[currentRow] = index;
			break;
		}

		for (i=0; i<groupSize; i++) {
			view = activity.findViewById(focusGroups[currentRow][i]);
			if (view == null || !view.isEnabled()) continue;

			if (i != focusIndexes[currentRow]) {
				if (Build.VERSION.SDK_INT >= 21) {
					view.setSelected(false);
					view.setElevation(0.0f);
				} else {
					view.setPressed(false);
				}
				continue;
			}

			if (Build.VERSION.SDK_INT >= 21) {
				view.setSelected(true);
				view.setElevation(4.0f);
			} else {
				view.setPressed(true);
			}

			scrollToView(view, i);
		}
	}

	/**
	 * A row outside focusGroups, or a call while disabled, leaves the state unchanged. The
	 * remembered index is restored through focusItem. If that item is now disabled, the highlight
	 * does not move.
	 */
	public void setFocusGroup(int row) {
		if (!enabled) return;
		if (focusGroups == null || row < 0 || row >=focusGroups.length) return;
		currentRow = row;
		groupSize = focusGroups[currentRow].length;
		if (groupSize > 0) {
			View groupParent = activity.findViewById(focusGroups[currentRow][0]);
			if (groupParent != null) {
				scrollView = findScrollParent(groupParent);
			}
		}
		focusItem(focusIndexes[currentRow]);
	}

	/**
	 * Nulling the controller makes later pause, resume and isMogaPro calls do nothing or return
	 * false.
	 */
	public void release() {
		if (controller != null) {
			controller.exit();
			controller = null;
		}
	}

	public void pause() {
		if (controller != null) {
			controller.onPause();
		}
	}

	public void resume() {
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!enabled) {
				enabled = true;
				setFocusGroup(0);
			}
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					setDirectionHeld(RIGHT, true);
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					setDirectionHeld(LEFT, true);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					setDirectionHeld(DOWN, true);
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					setDirectionHeld(UP, true);
					break;
				case KeyEvent.KEYCODE_BUTTON_A:
					performAction(NavAction.NavConfirm);
					break;
				case KeyEvent.KEYCODE_BUTTON_B:
					performAction(NavAction.NavCancel);
					break;
			}
		} else {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					setDirectionHeld(RIGHT, false);
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					setDirectionHeld(LEFT, false);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					setDirectionHeld(DOWN, false);
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					setDirectionHeld(UP, false);
					break;
			}
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// Any motion event enables navigation. An axis value beyond ±0.5 holds that direction, and
		// anything in between releases both directions of the axis. Example: x 0.8 holds RIGHT, x
		// 0.2 clears it, and x -0.7 then moves left.
		final float x = event.getAxisValue(MotionEvent.AXIS_X);
		final float y = event.getAxisValue(MotionEvent.AXIS_Y);
		if (!enabled) {
			enabled = true;
			setFocusGroup(0);
		}
		if (x > 0.5f) {
			setDirectionHeld(RIGHT, true);
		} else if (x < -0.5f) {
			setDirectionHeld(LEFT, true);
		} else {
			setDirectionHeld(LEFTRIGHT, false);
		}
		if (y > 0.5f) {
			setDirectionHeld(DOWN, true);
		} else if (y < -0.5f) {
			setDirectionHeld(UP, true);
		} else {
			setDirectionHeld(UPDOWN, false);
		}
	}

	@Override
	public void onStateEvent(StateEvent event) {
		// Only state 1 events are handled. controllerReady becomes whether the action is 1. This
		// does not change enabled.
		if (event.getState() == 1) {
			controllerReady = event.getAction() == 1;
		}

	}
}
