/*
 * Builds the views that settings screens are assembled from: page titles, group headings,
 * separators, row labels and footers, all sized from the screen dimensions held in
 * SoftphoneActivity. Constructing a factory overwrites the shared static TEXT_TITLE_COLOR with the
 * current theme's settings title color. Every title view and every gradient title separator reads
 * that static when it is created, so they follow the most recently constructed factory.
 * TEXT_TITLE_SIZE and TEXT_SUBTITLE_SIZE are computed once, when the class is initialized.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.AutoAdjustFontTextView;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.Color;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public final class ControlFactory {
	
	/**
	 * Fill color of the plain one-pixel separator lines made by createSeparatorView.
	 */
	public static final int SEPARATOR_COLOR = -6250336;
	
	/**
	 * Not final: each ControlFactory constructor replaces it with the theme's title color, so the
	 * initial value only applies before the first factory exists.
	 */
	public static int TEXT_TITLE_COLOR = 0xff0000ff;
	public static final int TEXT_FOOTER_COLOR = 0xff606060;
	
	/**
	 * Title text size in pixels, a twentieth of screen height, fixed when the class loads; for
	 * example, a 1280-pixel-high screen gives 64 px.
	 */
	public static final int TEXT_TITLE_SIZE = SoftphoneActivity.SCREEN_HEIGHT / 20;
	/**
	 * Also used as a height unit: row labels and group titles are twice this tall, and page titles
	 * are two and a half times as tall.
	 */
	public static final int TEXT_SUBTITLE_SIZE = TextUtil.getLargeSize();

	public static final int BG_COLOR = 0xffffffff;
	public static final int TEXT_COLOR = 0xff000000;
	
	/**
	 * Context used to create every view this factory returns.
	 */
	private Context mContext;

	ControlFactory(Context context) {
		mContext = context;
		// title color comes from the current theme
		TEXT_TITLE_COLOR = ThemeManager.theme.colors.settingsTitleTextColor;
	}
	
	public View createSeparatorView() {
		View line = new View(mContext);
		line.setBackgroundColor(SEPARATOR_COLOR);
		
		// -1 is MATCH_PARENT, so the line spans the full width and is exactly 1 pixel high.
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 1);
		// Equal gaps above and below of a fiftieth of screen height, using integer division; for
		// example, 1280 / 50 gives 25 px.
		lineParams.setMargins(0, SoftphoneActivity.SCREEN_HEIGHT / 50, 0, SoftphoneActivity.SCREEN_HEIGHT / 50);
		line.setLayoutParams(lineParams);
		return line;
	}
	
	/**
	 * With a non-empty title, returns a vertical stack holding an all-caps single-line label and a
	 * gradient underline. With a null or empty title, returns an empty layout, or one holding a
	 * plain separator when the group is not the first on the page, so the first group gets no
	 * leading line.
	 */
	@SuppressLint("NewApi")
	public View createGroupTitle(String title, boolean firstGroupOnPage) {
		final int margin = SoftphoneActivity.SCREEN_HEIGHT / 50;
		
		LinearLayout myLinearLayout = new LinearLayout(mContext);
		if (!TextUtils.isEmpty(title)) {
			AutoAdjustFontTextView myTextView = new AutoAdjustFontTextView(mContext);
			myTextView.setText(title);
			myTextView.setTextColor(TEXT_TITLE_COLOR);
			myTextView.setGravity(Gravity.CENTER_VERTICAL);
			myTextView.setSingleLine();
			myTextView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
			
			// setAllCaps exists only from API level 14, which is why the NewApi lint warning is
			// suppressed; on older devices the title keeps its original case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				myTextView.setAllCaps(true);
			}
			
			myLinearLayout.setOrientation(LinearLayout.VERTICAL);
			// The label row is twice the subtitle size tall and is indented by the margin on its
			// left and top.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, TEXT_SUBTITLE_SIZE * 2);
			lp.setMargins(margin, margin, 0, 0);
			myLinearLayout.addView(myTextView, lp);
			// Underline thickness is a 240th of screen height; for example, 1280 / 240 gives 5 px.
			lp = new LinearLayout.LayoutParams(-1, SoftphoneActivity.SCREEN_HEIGHT / 240);
			lp.setMargins(0, 0, 0, margin);
			myLinearLayout.addView(createTitleSeparatorView(), lp);
		} else {
			if (!firstGroupOnPage) {
				myLinearLayout.addView(createSeparatorView());
			}
		}
		
		return myLinearLayout;
	}
	
	public View createTitleSeparatorView() {
		// Colors run from slightly lighter at the bottom to slightly darker at the top, derived
		// from TEXT_TITLE_COLOR at call time. The view gets no layout params, so callers size it
		// when adding it.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.makeColorLighter(TEXT_TITLE_COLOR,10), Color.makeColorDarker(TEXT_TITLE_COLOR,10) });
		View line = new View(mContext);
		Util.setBackgroundDrawable(line, gd);
		return line;
	}
	
	/**
	 * Page heading with large single-line title text, an optional icon to the right of the text,
	 * and a gradient underline below.
	 */
	public View createPageTitleView(String title, View titleIcon) {
		AutoAdjustFontTextView myTextView = new AutoAdjustFontTextView(mContext);
		myTextView.setText(title);
		myTextView.setGravity(Gravity.CENTER_VERTICAL);
		myTextView.setTextColor(TEXT_TITLE_COLOR);
		myTextView.setSingleLine();
		myTextView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
		myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_TITLE_SIZE);
		

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Height is 2.5 times the subtitle size in integer arithmetic, so a subtitle size of 30
		// gives 75 px; side margins are a twentieth of screen width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, TEXT_SUBTITLE_SIZE * 5 / 2);
		lp.setMargins(SoftphoneActivity.SCREEN_WIDTH / 20, 0, SoftphoneActivity.SCREEN_WIDTH / 20, 0);
		lp.gravity = Gravity.CENTER_VERTICAL;
		
        if(titleIcon!=null) {
            LinearLayout containView = new LinearLayout(mContext);
            containView.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 makes the text take all the space the icon leaves over,
            // which keeps the icon at the right edge.
            LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            containView.addView(myTextView, lpText);
            containView.addView(titleIcon);
            containView.setPadding(0, 5, 0, 5);
            layout.addView(containView, lp);
        }
        else        
            layout.addView(myTextView, lp);
		
		// Underline thickness is a 200th of screen height, followed by a bottom gap of a fiftieth
		// of screen height.
		lp = new LinearLayout.LayoutParams(-1, SoftphoneActivity.SCREEN_HEIGHT / 200);
		lp.setMargins(0, 0, 0, SoftphoneActivity.SCREEN_HEIGHT / 50);
		layout.addView(createTitleSeparatorView(), lp);
		
		return layout;
	}
	
	/**
	 * Black single-line row label whose auto-adjusting font is capped at the subtitle size; the
	 * caller supplies the layout params.
	 */
	public TextView createRowTitleView(String title, LinearLayout.LayoutParams layoutParams) {
		AutoAdjustFontTextView title1 = new AutoAdjustFontTextView(mContext);
		
		title1.setLayoutParams(layoutParams);
		title1.setTextColor(ControlFactory.TEXT_COLOR);
		title1.setMaxTextSize(ControlFactory.TEXT_SUBTITLE_SIZE);
		title1.setText(title);
		title1.setSingleLine();
		title1.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
		title1.setGravity(Gravity.CENTER_VERTICAL);
		return title1;
	}	
	
	public TextView createRowTitleView(String title) {
		// Default params: full width and twice the subtitle size in height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, TEXT_SUBTITLE_SIZE * 2);
		return createRowTitleView(title, layoutParams);
	}
	
	/**
	 * Italic footer text; a null footer becomes an empty string rather than being passed to
	 * setText.
	 */
	public TextView createTextViewFooter(String footer) {
		FormTextView item = new FormTextView(mContext, "");
		item.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		item.setTextColor(TEXT_FOOTER_COLOR);
		item.setText(android.text.TextUtils.isEmpty(footer) ? "" : footer);
		
		return item;
	}
	
	/**
	 * Always returns a layout, empty when the footer is null or empty, so callers can add the
	 * result unconditionally; otherwise the footer is indented by a 32nd of screen width.
	 */
	public LinearLayout createTextFooter(String footer) {
		LinearLayout layout = new LinearLayout(mContext);
		if (!android.text.TextUtils.isEmpty(footer)) {
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
			lp.setMargins(SoftphoneActivity.SCREEN_WIDTH / 32, 0, 0, 0);
			layout.addView(createTextViewFooter(footer), lp);
		}
		return layout;
	}
}
