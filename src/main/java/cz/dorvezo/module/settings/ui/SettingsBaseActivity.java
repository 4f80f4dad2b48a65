/*
 * Builds a settings screen whose layout is supplied by subclasses: onCreate stacks an optional
 * title view from the intent extra above the subclass's createMainView content, which is padded
 * and wrapped by decorateMainView in a ScrollView. Because every public setContentView overload
 * throws, onCreate installs the layout through super.setContentView. Row helpers produce vertical
 * wrappers; createChildRow can route a view through trackSelection, which adds an arrow and touch
 * highlighting. The back key either finishes directly or goes through saveAndClose, which
 * subclasses can override. Static getTranslatedString strips the "localized" markup or delegates
 * "resources:" values to Translator.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.components.AutoAdjustFontTextView;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Color;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Translator;

import java.util.Stack;

public abstract class SettingsBaseActivity extends SoftphoneActivity {

	public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";

	protected static final int DIALOG_DELETE = 1;
	protected static final int DIALOG_VALIDATION = 2;
	protected static final int DIALOG_SDES_TRANSPORT_WARNING = 3;
	protected static final int DIALOG_SDES_TRANSPORT_ERROR = 4;
	protected static final int DIALOG_REALLY_EXIT = 5;

	protected ControlFactory mControlFactory = new ControlFactory(this);


	/**
	 * Subclasses overriding saveAndClose get it on back only when Settings.ignoreBackKeyInForm is
	 * false; when true the default back handling runs and saveAndClose is skipped.
	 */
	@Override
	public void onBackPressed() {
		
		if (Settings.ignoreBackKeyInForm) {			
			super.onBackPressed();			
		} else {
			saveAndClose(); 
		}
		
	}
	
	/**
	 * Base behaviour just finishes, so the RESULT_OK set in onCreate is what the caller receives.
	 */
	protected void saveAndClose() {
		
		finish();
		
	}
	
	/**
	 * Throws here, so a subclass must override it before any code path calls it.
	 */
	protected void closeWithoutSaving() {
		
		throw new RuntimeException("closeWithoutSaving not supported in SettingsBaseActivity.");
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Root is vertical, so the title (if any) sits above the scrolled content.
		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setBackgroundColor(0xffffffff);
		
		View titleView = createTitleView();
		if (titleView != null) {
			
			mainView.addView(titleView);
			
		}
		
		View subView = createMainView();
		if (subView != null) {
			// Padding scales with the screen, e.g. 720x1280 gives 18 px left and right and 12 px
			// top and bottom.
			subView.setPadding(SCREEN_WIDTH / 40, SCREEN_HEIGHT / 100, SCREEN_WIDTH / 40, SCREEN_HEIGHT / 100);
			mainView.addView(decorateMainView(subView));
		}

		// Must call super because this class's own setContentView overloads all throw.
		super.setContentView(mainView);
		// Result is set before anything can finish, so the activity reports RESULT_OK unless a
		// subclass sets another result.
		setResult(Activity.RESULT_OK);
		
	}
	
	protected View createPageTitleRightIconX() {
		return null;
	}
	
	protected abstract View createMainView();
	
	protected LinearLayout createChildRow(String title, boolean isTrackSeleted) {

		// A null title becomes an empty row title instead of reaching the factory as null.
		String s = title == null ? "" : title;
		TextView titleView = mControlFactory.createRowTitleView(s);
		return createChildRow(titleView, isTrackSeleted);

	}
	
	protected LinearLayout createChildRow(View view, boolean isTrackSeleted) {

		LinearLayout rowWrapper = new LinearLayout(this);
		rowWrapper.setOrientation(LinearLayout.VERTICAL);
		
		if (view != null) {
			
			// The view is added before trackSelection so that it already has rowWrapper as parent;
			// trackSelection then swaps a highlight row into rowWrapper and puts the touch
			// listener on rowWrapper.
			rowWrapper.addView(view);
			
			if (isTrackSeleted) {
				
				trackSelection(view);
				
			}
			
		}

		return rowWrapper;

	}
	
	/**
	 * Walks the view tree iteratively with a stack and recolours only leaf TextViews; ViewGroups
	 * are descended into but not coloured themselves.
	 */
	private void applyTextColor(View contentView, int color) {
		Stack<View> stack = new Stack<View>(); 
		stack.push(contentView);
		
		while (stack.size() > 0) {
			View view = stack.pop();
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				int count = group.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = group.getChildAt(i);
					stack.push(child);
				}
			} else if (view instanceof TextView) {
				((TextView)view).setTextColor(color);
			}
		}
	}
	
	private void trackSelection(View view) {
		
		if (view == null) {
			return;
		}
		
		final LinearLayout row = new LinearLayout(this);
		ViewGroup rowParent;
		// With a parent, the new row replaces the view at the same index with the view's old
		// layout params, keeping order in the parent; without one, the listener goes on the row
		// itself.
		if (view.getParent() != null) {
			rowParent = (ViewGroup) view.getParent();
			int viewIndex = rowParent.indexOfChild(view);
			rowParent.removeViewAt(viewIndex);
			rowParent.addView(row, viewIndex, view.getLayoutParams());
		} else {
			rowParent = row;
		}
		
		// Weights 4 to 1 give the view four fifths of the row width and the arrow one fifth; the
		// row height is twice the subtitle text size in pixels.
		row.addView(view, new LinearLayout.LayoutParams(0, ControlFactory.TEXT_SUBTITLE_SIZE * 2, (float) 4.0));

		ImageView highLightArrow = new ImageView(this);
		
		highLightArrow.setImageDrawable(cz.dorvezo.softphone.theme.Assets.Images.plistSectionArrow.asDrawable());
		
		highLightArrow.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1.0));
		row.addView(highLightArrow);

		rowParent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Pressing or dragging shows a lighter title-colour background with white text;
				// release, cancel or any other action restores white background and black text.
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:

						row.setBackgroundColor(Color.makeColorLighter(ControlFactory.TEXT_TITLE_COLOR, 10));
						applyTextColor(row, 0xffffffff);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					default:
						row.setBackgroundColor(0xffffffff);
						applyTextColor(row, 0xff000000);
						break;
				}
				// Returning false leaves the event unconsumed, so click handling on the parent or
				// children still runs.
				return false;

			}
		});


		
	}

	
	protected LinearLayout createToggleSwitchRow(String title, CompoundButton checkBox) {
		
		AutoAdjustFontTextView titleView = new AutoAdjustFontTextView(this);
		titleView.setTextColor(0xff000000);
		titleView.setMaxTextSize(ControlFactory.TEXT_SUBTITLE_SIZE);
		titleView.setText(title);

		// The title's weight is the screen width minus a tenth of the height and the switch's
		// weight is a tenth of the height, so on 720x1280 the switch gets 128/720 of the row
		// width.
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(	0,
																					LinearLayout.LayoutParams.WRAP_CONTENT,
																					SCREEN_WIDTH - SCREEN_HEIGHT / 10);
		
		textLayoutParams.rightMargin = 5;
		textLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		LinearLayout containLayout = new LinearLayout(this);
		containLayout.addView(titleView, textLayoutParams);
		
		LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(	0,
																						LinearLayout.LayoutParams.WRAP_CONTENT,
																						SCREEN_HEIGHT / 10);
		checkboxLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		containLayout.addView(checkBox, checkboxLayoutParams);

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		// Row height is a fifteenth of the screen height, e.g. 85 px on a 1280 px screen.
		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SCREEN_HEIGHT / 15);
		row.addView(containLayout, rowLayoutParams);

		return row;
	}
	
	/**
	 * Do not use. Content is built from createMainView().
	 */
	@Override
	public final void setContentView(int layoutResID) {
		
		throw new RuntimeException("Use createMainView() instead");
		
	}
	
	/**
	 * Do not use. Content is built from createMainView().
	 */
	@Override
	public final void setContentView(View view) {
		
		throw new RuntimeException("Use createMainView() instead");
		
	}

	/**
	 * Do not use. Content is built from createMainView().
	 */	
	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
	
		throw new RuntimeException("Use createMainView() instead");

	}
	
	/**
	 * Translate string from xml file to local language. Shortcut for
	 * first evaluating string and then translating it.
	 *
	 * @param localizedValue supported format is
	 * "resources:{{key}}", or "localized:text[|key]" or "localized(lang:text)[|key]"
	 *
	 */
	public static String getTranslatedString(String localizedValue) {
		// localizedValue must not be null. Example "localized(en:Hello)|key": prefix removal gives
		// "en:Hello)|key", the colon cut gives "Hello)|key", the ')' just before '|' is removed
		// giving "Hello|key", and the pipe cut returns "Hello".
		if (localizedValue.startsWith("resources:")) {
			localizedValue = Translator.translate(localizedValue);
		} else {
			if (localizedValue.startsWith("localized:")) {
				localizedValue = localizedValue.substring("localized:".length());
			} else if (localizedValue.startsWith("localized(")) {
				localizedValue = localizedValue.substring("localized(".length());
				int colonPos = localizedValue.indexOf(':');
				if (colonPos >= 0) {
					localizedValue = localizedValue.substring(colonPos + 1);
				}
				int keyPos = localizedValue.indexOf('|');
				// The closing parenthesis is expected right before '|' or, without a key, as the
				// last character; if it is elsewhere the text is left unchanged.
				int closePos = keyPos >= 0 ? keyPos - 1 : localizedValue.length() - 1;
				if (closePos >= 0 && localizedValue.charAt(closePos) == ')') {
					localizedValue = localizedValue.substring(0, closePos) + localizedValue.substring(closePos + 1);
				}
			}
			// Any "|key" suffix is dropped for both "localized" forms and for unprefixed values,
			// but not for "resources:" values, which return from Translator as is.
			int pipePos = localizedValue.indexOf('|');
			if (pipePos >= 0) {
				localizedValue = localizedValue.substring(0, pipePos);
			}
		}
		return localizedValue;
	}
	
	protected View decorateMainView(View contentView) {
		
		ScrollView scrollMainView = new ScrollView(this);
		
		scrollMainView.setBackgroundColor(0xffffffff);
		
		scrollMainView.addView(contentView);
		
		return scrollMainView;
		
	}

	protected View createTitleView() {

		String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
		// An absent or empty title extra yields no title view, and onCreate then skips adding it.
		return !TextUtils.isEmpty(title) ? mControlFactory.createPageTitleView(title, null) : null;

	}
	
	protected void openWebPage(String address, boolean openEmbeded) {
		Intent intent;
		// Without embedding the system picks a handler for the URL; with embedding the explicit
		// class forces EmbededBrowserActivity to open it.
		if (!openEmbeded) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(address));
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(address));
			intent.setClass(this, EmbededBrowserActivity.class);
		}
		startActivity(intent);
	}
}
