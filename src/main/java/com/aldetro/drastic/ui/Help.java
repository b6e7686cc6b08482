/*
 * Shows the emulator's help topics and loads each chosen topic from a raw text resource. A topic
 * button calls loadTextResource. That method reads the lines on a worker thread and turns each
 * line's leading tag into spans. It then posts the result to the UI thread. On TV, and for plain
 * topics, the whole text goes into one TextView. Sectioned and FAQ topics are built by
 * renderSections into a clickable index above content blocks. goBack, the back button and the
 * gamepad cancel step back through the ViewAnimator children. Key events are remapped by
 * ICadeMapper before Android dispatches them, and key-down codes are handed to GamepadNavigator.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

public class Help extends Activity implements OnClickListener {
	/*
	 * Available text item types
	 * <b>  = Bold text
	 * <t1> = Header 1, large text
	 * <t2> = Header 2, large text
	 * <c1> = Centered header 1, large text
	 * <c2> = Centered header 2, large text
	 * <i> = Italic text
	 */

	private static final int[][] buttonIds = new int[][] {
		{ R.id.btn_help_instructions, R.id.btn_help_faq, R.id.btn_help_changelog, R.id.btn_help_about }
	};

	/**
	 * Child 0 is the topic menu, child 1 the single text view and child 2 the sectioned scroll
	 * view, as used by goBack and the loader.
	 */
	private ViewAnimator animator;
	/**
	 * Only looked up in the non-TV layout, so it stays null on TV; only the sectioned path, which
	 * TV never takes, displays child 2 and uses it.
	 */
	private ScrollView scrollView;
	private LinearLayout indexLayout;
	private LinearLayout contentLayout;
	private TextView helpText;

	private GamepadNavigator controller;
	private ICadeMapper keyRemapper;

	/**
	 * Scroll position saved when an index entry is tapped, so the next back returns there instead
	 * of leaving the sections.
	 */
	private int savedScrollY;
	private boolean returnToSection;

	private boolean isTv;

	/**
	 * Each back press undoes one level. From the menu the activity closes. From plain text it
	 * returns to the menu. From sections it first scrolls back to the saved position if an index
	 * jump is pending, and otherwise clears both layouts and returns to the menu.
	 */
	private void goBack() {
		if (this.animator.getDisplayedChild() == 0)
		{
			finish();
		}
		else if (this.animator.getDisplayedChild() == 1)
		{
			// The old topic's text goes with it; a load also replaces what the view holds.
			this.helpText.setText("");
			this.animator.setDisplayedChild(0);
		}
		else if (this.animator.getDisplayedChild() == 2)
		{
			if (this.returnToSection) {
				this.scrollView.smoothScrollTo(0, this.savedScrollY);
				this.returnToSection = false;
			} else {
				this.contentLayout.removeAllViews();
				this.indexLayout.removeAllViews();
				this.animator.setDisplayedChild(0);
			}
		}
	}

	/**
	 * SECTION lines start a new index entry and a new content block in renderSections; the TV and
	 * plain paths ignore the kind.
	 */
	enum LineKind {
		SECTION, PLAIN_TEXT};

		/**
		 * One output line with its spans; the source text already ends in the newline added by the
		 * loader.
		 */
		private class TextLine {
			public Spannable text;
			public LineKind kind;
			public TextLine(String source, LineKind kind) {
				this.text = new SpannableString(source);
				this.kind = kind;
			}
			public int getLength() {
				return this.text.length();
			}
			public void applySpan(Object what, int start, int end, int flags) {
				this.text.setSpan(what, start, end, flags);
			}
		}

		/**
		 * Decides which tag marks a section: "<b>" for FAQ_TEXT, "<t1>" for SECTIONED_TEXT, none
		 * for PLAIN_TEXT.
		 */
		enum ContentType {PLAIN_TEXT, SECTIONED_TEXT, FAQ_TEXT};

		/**
		 * The lock is held only while the thread is created and started; the reading and parsing
		 * run unlocked on the new thread.
		 */
		private synchronized void loadTextResource(final int textResourceId, final ContentType type) {
			Thread loadTextThread = new Thread(new Runnable() {
				@Override
				public void run() {
					long startTime = System.currentTimeMillis();
					InputStream textStream = null;
					InputStreamReader textReader = null;
					BufferedReader textBufferedReader = null;
					final List<TextLine> textLines = new ArrayList<TextLine>();
					String textLine = null;
					LineKind lineKind = LineKind.PLAIN_TEXT;
					TextLine helpLine = null;
					try {
						textStream = Help.this.getApplicationContext().getResources().openRawResource(textResourceId);
						textReader = new InputStreamReader(textStream);
						textBufferedReader = new BufferedReader(textReader);
						// readLine drops the line terminator, so every branch appends "\n" again.
						// Lines are joined by append and would otherwise run together.
						while ((textLine = textBufferedReader.readLine()) != null) {
							lineKind = LineKind.PLAIN_TEXT;
							// Only the leading tag is stripped and the first matching branch wins.
							// For example, "<b>Intro" becomes a bold "Intro\n", and it is a
							// SECTION only in FAQ content.
							if (textLine.startsWith("<b>"))
							{
								// Bold header 
								if (type == ContentType.FAQ_TEXT) lineKind = LineKind.SECTION;
								textLine = textLine.substring(3);
								helpLine = new TextLine(textLine + "\n", lineKind);
								// The span covers the whole line, newline included, from 0 to
								// getLength.
								helpLine.applySpan(new StyleSpan(Typeface.BOLD), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else if (textLine.startsWith("<t1>"))
							{
								// Level 1 large text
								if (type == ContentType.SECTIONED_TEXT) lineKind = LineKind.SECTION;
								textLine = textLine.substring(4);
								helpLine = new TextLine(textLine + "\n", lineKind);
								helpLine.applySpan(new RelativeSizeSpan(1.2f), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								helpLine.applySpan(new StyleSpan(Typeface.BOLD), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else if (textLine.startsWith("<t2>"))
							{
								// Level 2 large text
								textLine = textLine.substring(4);
								helpLine = new TextLine(textLine + "\n", lineKind);
								helpLine.applySpan(new RelativeSizeSpan(1.1f), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								helpLine.applySpan(new StyleSpan(Typeface.BOLD), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else if (textLine.startsWith("<c1>"))
							{
								// Centered level 1 large text
								textLine = textLine.substring(4);
								helpLine = new TextLine(textLine + "\n", lineKind);
								helpLine.applySpan(new RelativeSizeSpan(1.2f), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								helpLine.applySpan(new StyleSpan(Typeface.BOLD), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								helpLine.applySpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else if (textLine.startsWith("<c2>"))
							{
								// Centered level 2 large text
								textLine = textLine.substring(4);
								helpLine = new TextLine(textLine + "\n", lineKind);
								helpLine.applySpan(new RelativeSizeSpan(0.8f), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								helpLine.applySpan(new StyleSpan(Typeface.BOLD), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								helpLine.applySpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else if (textLine.startsWith("<i>"))
							{
								// Italic text
								textLine = textLine.substring(3);
								helpLine = new TextLine(textLine + "\n", lineKind);
								helpLine.applySpan(new StyleSpan(Typeface.ITALIC), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else if (textLine.startsWith("- "))
							{
								// Bullet item
								textLine = textLine.substring(2);
								// Bullet lines are always PLAIN_TEXT, so a bullet never starts a
								// section; 8 is the gap between bullet and text.
								helpLine = new TextLine(textLine + "\n", LineKind.PLAIN_TEXT);
								helpLine.applySpan(new BulletSpan(8), 0, helpLine.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								textLines.add(helpLine);
							}
							else
							{
								// Normal text
								helpLine = new TextLine(textLine + "\n", lineKind);
								textLines.add(helpLine);
							}
						}
					}
					catch (IOException ignored) {
					}
					try {
						// Closing the BufferedReader also closes the reader and stream it wraps.
						if (textBufferedReader != null) textBufferedReader.close();
					}
					catch (IOException ignored) {
					}

					// Display text
					if (textLines.size() > 0) {
						long endTime = System.currentTimeMillis();
						long duration = endTime - startTime;
						long extraDelay = 0;
						// Makes the text appear no sooner than 250 ms after the load began. For
						// example, a 40 ms read waits 210 ms more, while a 300 ms read or a
						// negative duration adds no delay.
						if (duration >= 0L && duration < 250L) extraDelay = 250L - duration;

						// Posting through a view runs the display code on the UI thread, where
						// views must be changed.
						Help.this.animator.postDelayed(new Runnable() {
							@Override
							public void run() {
								// TV always uses the single text view, whatever the content type.
								if (Help.this.isTv) {
									int i = 0;
									int len = textLines.size();
									// A second tap's load replaces the first's text.
									Help.this.helpText.setText("");
									for (i = 0; i < len; i++) {
										Help.this.helpText.append(textLines.get(i).text);
									}
									Help.this.animator.setDisplayedChild(1);
								} else {
									switch (type) {
									case SECTIONED_TEXT:
									case FAQ_TEXT: {
										Help.this.contentLayout.removeAllViews();
										Help.this.indexLayout.removeAllViews();
										Help.this.renderSections(textLines);
										Help.this.animator.setDisplayedChild(2);
										break;
									}
									case PLAIN_TEXT:
									default: {
										int i = 0;
										int len = textLines.size();
										Help.this.helpText.setText("");
										for (i = 0; i < len; i++) {
											Help.this.helpText.append(textLines.get(i).text);
										}
										Help.this.animator.setDisplayedChild(1);
									}
									}
								}
							}
						}, extraDelay);
					}
				}
			});

			loadTextThread.start();
		}

		/**
		 * Lines are accumulated into one content TextView. Each SECTION line adds the current view
		 * to contentLayout and creates an index entry. It then starts a new content view, which
		 * begins with the section line itself. Lines before the first section form a leading
		 * block, and that block is added even when it is empty.
		 */
		private void renderSections(List<TextLine> textLines) {
			LayoutInflater inflater = getLayoutInflater();
			this.contentLayout.removeAllViews();
			this.indexLayout.removeAllViews();
			int indexViewIndex = 0;

			// The layouts are cleared first, so an empty list leaves both blank.
			if (textLines == null || textLines.size() <= 0) return;
			TextView contentTextView = (TextView)inflater.inflate(R.layout.help_text_view, null);
			contentTextView.setTypeface(Typeface.MONOSPACE);
			for (TextLine textLine : textLines) {
				if (textLine.kind == LineKind.SECTION) {
					// New section and new index
					final TextView indexTextView = (TextView)inflater.inflate(R.layout.help_text_view, null);
					indexTextView.setTypeface(Typeface.MONOSPACE);
					indexTextView.append(textLine.text);
					// The block that ends here is added before the next one is inflated, which
					// keeps the content in document order.
					this.contentLayout.addView(contentTextView);
					indexTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// The tag is the content view that starts with this section, set once
							// that view has been inflated.
							TextView sectionTextView = (TextView)v.getTag();
							Help.this.savedScrollY = Help.this.scrollView.getScrollY();
							// getTop is measured inside contentLayout, so the index layout's
							// height is added to reach the scroll position.
							Help.this.scrollView.smoothScrollTo(0, sectionTextView.getTop() + Help.this.indexLayout.getHeight());
							Help.this.returnToSection = true;
						}
					});
					indexTextView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean processed = false;
							TextView view = (TextView)v;
							// ACTION_CANCEL falls through to ACTION_UP, so both restore the normal
							// colour.
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								view.setTextColor(getResources().getColor(R.color.item_highlight));
								break;
							}
							case MotionEvent.ACTION_CANCEL: {
							}
							case MotionEvent.ACTION_UP: {
								view.setTextColor(getResources().getColor(R.color.item_big));
								break;
							}
							}
							// Returning false leaves the event unconsumed, so the click listener
							// still gets the tap.
							return processed;
						}
					});
					// Index entries are inserted at increasing positions, keeping them in document
					// order.
					this.indexLayout.addView(indexTextView, indexViewIndex);
					indexViewIndex++;
					contentTextView = (TextView)inflater.inflate(R.layout.help_text_view, null);
					contentTextView.setTypeface(Typeface.MONOSPACE);
					indexTextView.setTag(contentTextView);
				}
				contentTextView.append(textLine.text);
			}
			// The last section's block has no following SECTION line, so it is added after the
			// loop.
			this.contentLayout.addView(contentTextView);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// A null remap means the key is swallowed: true is returned and nothing is dispatched.
			KeyEvent remappedEvent = this.keyRemapper.remapKeyEvent(event);
			if (remappedEvent != null) {
				return super.dispatchKeyEvent(remappedEvent);
			}
			return true;
		}

		@Override
		public void onClick(View v) {
			int buttonId = v.getId();
			int resourceId = 0;
			ContentType contentType = null;
			switch(buttonId) {
			case R.id.btn_help_back: this.goBack(); return;
			case R.id.btn_help_instructions: {
				resourceId = R.raw.drastic_readme;
				contentType = ContentType.SECTIONED_TEXT;
				break;
			}
			case R.id.btn_help_faq: {
				resourceId = R.raw.help_faq;
				contentType = ContentType.FAQ_TEXT;
				break;
			}
			case R.id.btn_help_changelog: {
				resourceId = R.raw.help_changelog;
				contentType = ContentType.PLAIN_TEXT;
				break;
			}
			case R.id.btn_help_about: {
				resourceId = R.raw.help_about;
				contentType = ContentType.PLAIN_TEXT;
				break;
			}
			default: return;
			}

			this.loadTextResource(resourceId, contentType);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// If state is being restored while settings are not loaded, the activity reports
			// result 4113 and closes without building any views.
			if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
				/* settings not loaded while restoring state: report back and close */
				this.setResult(4113);
				this.finish();
			}
			else {
				this.isTv = UiUtils.isTelevision(this);
				if (isTv) {
					// The TV theme is set before setContentView so the inflated layout uses it.
					this.setTheme(R.style.AppTvTheme);
					this.setContentView(R.layout.help_tv);
				} else {
					this.setContentView(R.layout.help);
					this.contentLayout = (LinearLayout)findViewById(R.id.help_content_layout);
					this.indexLayout = (LinearLayout)findViewById(R.id.help_index_layout);
					this.scrollView = (ScrollView)findViewById(R.id.set_content);
				}
				this.returnToSection = false;
				this.savedScrollY = 0;
				((LinearLayout)this.findViewById(R.id.btn_help_back)).setOnClickListener(this);
				this.animator = (ViewAnimator)findViewById(R.id.help_animator);

				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				this.animator.setInAnimation(fadeInAnimation);
				this.animator.setOutAnimation(fadeOutAnimation);

				this.helpText = (TextView) this.findViewById(R.id.tw_help);
				this.helpText.setTypeface(Typeface.MONOSPACE);

				((TextView)this.findViewById(R.id.btn_help_instructions)).setOnClickListener(this);
				((TextView)this.findViewById(R.id.btn_help_faq)).setOnClickListener(this);
				((TextView)this.findViewById(R.id.btn_help_changelog)).setOnClickListener(this);
				((TextView)this.findViewById(R.id.btn_help_about)).setOnClickListener(this);

				// The native version string is the fallback. It is replaced by versionName plus "
				// build " plus versionCode, for example "x build 42", whenever the package lookup
				// succeeds.
				String strVersion = DraSticJNI.getVersionString(0);

				try { PackageManager pMgr = getPackageManager(); if(pMgr != null){ PackageInfo pInfo; try {pInfo = pMgr .getPackageInfo(getPackageName(), 0); if(pInfo != null){strVersion = pInfo.versionName + " build " + pInfo.versionCode;}} catch (NameNotFoundException ignored) {}}}catch(Exception ignored){}
				((TextView)this.findViewById(R.id.help_version)).setText(strVersion);

				// Gamepad navigation works over the topic button grid, and its cancel does the
				// same as the back button.
				this.controller = new GamepadNavigator(this, Help.buttonIds, new CancelCallback() {
						@Override
						public void onCancel() {
							Help.this.goBack();
						}
						});
				this.keyRemapper = ICadeMapper.getInstance();
			}
		}

		@Override
		public void onDestroy() {
			// controller is null when onCreate took the early-finish path.
			if (this.controller != null) this.controller.release();
			super.onDestroy();
		}



		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int key = event.getKeyCode();
			// The navigator alone decides whether the key-down is consumed.
			return this.controller.handleKeyCode(key);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Key-up is never consumed here.
			return false;
		}

		@Override
		public void onPause() {
			if (this.controller != null) this.controller.pause();
			super.onPause();
		}

		@Override
		public void onResume() {
			if (this.controller != null) this.controller.resume();
			super.onResume();
		}
	};
