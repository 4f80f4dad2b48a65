package cz.dorvezo.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.util.Util;

/**
 * Tab indicator: icon and caption (R.layout.tab_caption_view), themed by ThemeManager.applyTab,
 * with an active look for the selected tab and an inactive one for the others.
 */
public class TabCaptionViewLayout extends LinearLayout {
	private final String mTabId;
	private final ImageView mIcon;
	private final TextView mText;

	private Drawable mIconActive;
	private Drawable mIconInactive;
	private Drawable mBackgroundActive;
	private Drawable mBackgroundInactive;
	private Theme.StatefulColor mTextColor;

	public TabCaptionViewLayout(String tabId, Context context, String caption) {
		super(context);
		mTabId = tabId;
		// ThemeManager finds the tab by this description
		setContentDescription(context.getString(R.string.theme_tab));
		LayoutInflater.from(context).inflate(R.layout.tab_caption_view, this, true);
		mIcon = (ImageView) findViewById(R.id.icon);
		mText = (TextView) findViewById(R.id.text);
		mText.setText(caption);
	}

	public String getTabId() {
		return mTabId;
	}

	public void setTabSelected() {
		applyState(true);
	}

	public void setTabDeselected() {
		applyState(false);
	}

	/**
	 * Shows the active or the inactive icon, background and text color, where the theme gave one.
	 */
	private void applyState(boolean active) {
		Drawable icon = active ? mIconActive : mIconInactive;
		if (icon != null) {
			mIcon.setImageDrawable(icon);
		}
		Drawable background = active ? mBackgroundActive : mBackgroundInactive;
		if (background != null) {
			Util.setBackgroundDrawable(this, background);
		}
		if (mTextColor != null) {
			mText.setTextColor(active ? mTextColor.active : mTextColor.inactive);
		}
	}

	public void setIconActive(Drawable icon) {
		mIconActive = icon;
	}

	public void setIconInactive(Drawable icon) {
		mIconInactive = icon;
	}

	public void setBackgroundActive(Drawable background) {
		mBackgroundActive = background;
	}

	public void setBackgroundInactive(Drawable background) {
		mBackgroundInactive = background;
	}

	public void setTextColor(Theme.StatefulColor color) {
		mTextColor = color;
	}
}
