/*
 * Caches one app-wide Typeface, set to the platform sans-serif on first request, and applies a
 * given typeface to the leaf views of a layout tree.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {
	private static Typeface typeface;

	public static Typeface getDefaultTypeface(Context context) {
		if (typeface != null) {
			return typeface;
		}

		typeface = Typeface.SANS_SERIF;
		return typeface;
	}

	/**
	 * Recurses into every ViewGroup. For a leaf that is not a TextView, the cast throws, the
	 * exception is swallowed, and the leaf is skipped.
	 */
	public static void applyTypeface(Typeface typeface, ViewGroup root) {
		if (root == null || typeface == null) {
			return;
		}

		for (int i=0; i<root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			if(view instanceof ViewGroup) {
				applyTypeface(typeface, (ViewGroup) view);
			} else {
				try {
					((TextView) view).setTypeface(typeface);
				} catch (Exception ignored) {}
			}
		}
	}
}
