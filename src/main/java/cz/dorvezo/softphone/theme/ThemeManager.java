/*
 * Applies the theme held in the static field to a tree of views. Each applyTheme overload picks a
 * root (an activity's decor view, a dialog's decor view, or a given view) and passes it to
 * applyViews. applyViews compares each view's content description with string resources, sets
 * backgrounds, icons, text colours or state drawables from the matching theme entry, then recurses
 * into the children. The activity is used only to resolve those strings, so dialog views are
 * matched with their containing activity's resources. While the theme field is null, applyViews
 * does nothing, but the image helpers dereference it directly and need it set first.
 */
package cz.dorvezo.softphone.theme;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public final class ThemeManager {

	/**
	 * Shared by every method here; applyViews returns at once while it is null, but
	 * getSilhouettePhoto, applyTab and the other helpers read it without a check.
	 */
	public static Theme theme = null;
	public static String sCurrentThemeId = null;

	/**
	 * These are declared native, so the library that implements them must be loaded before the
	 * first call, or the call throws UnsatisfiedLinkError.
	 */
	public static native String addTheme(String xsl); 
	
	public static native boolean removeTheme(String id);
	
	public static native String getThemeId(int idx);
	
	public static native int getThemeCount();
	
	public static native Theme getThemeValues(String id);
	
	/*
	 * APPLYING THEMES
	 */

	public static void applyTheme(Activity acitivity) {
		// The decor view is the window's top-level view, so the whole activity hierarchy,
		// including its content, is walked.
		View rootView = acitivity.getWindow().getDecorView();
		applyViews(acitivity, rootView);
	}

	public static void applyTheme(Dialog dialog, Activity containingActivity) {
		// A dialog has its own window, so its decor view is walked, while string lookups still go
		// through the containing activity.
		View rootView = dialog.getWindow().getDecorView();
		applyViews(containingActivity, rootView);
	}

	public static void applyTheme(Activity acitivity, View view) {
		applyViews(acitivity, view);
	}

	/*
	 * APPLYING SPECIFIC THEME AND ITEMS
	 */

	private static void applyViews(Activity activity, View view) {
		// A null child or a missing theme ends this branch of the recursion without touching any
		// view.
		if (view == null || theme == null) {
			return;
		}
		// The content description acts as a theme tag; views without one are still descended into
		// below.
		CharSequence csDescription = view.getContentDescription();
		if (csDescription != null) {
			String description = csDescription.toString();

			// This test stands alone rather than heading the else-if chain, so a view tagged as
			// background is still compared with every later tag. Some later tags are compared
			// ignoring case and others exactly.
			if (description.equalsIgnoreCase(activity.getString(R.string.theme_background))) {
				Drawable bgDrawable = theme.background.load();
				if (bgDrawable != null) {
					Util.setBackgroundDrawable(view, bgDrawable);
				}
			}

			// ABOUT & LOGO
			if (description.equals(activity.getString(R.string.theme_about))) {
				// Tagged about views get the about background, and an ImageView also gets the logo
				// as its image. Each is applied only if it loads non-null.
				Drawable logo = theme.images.about.background.load();
				if (logo != null) {
					Util.setBackgroundDrawable(view, logo);
				}

				if (view instanceof ImageView) {
					logo = theme.images.about.logo.load();
					if (logo != null) {
						((ImageView) view).setImageDrawable(logo);
					}
				}
			}
			// BACKGROUND DIALOG
			else if (description.equalsIgnoreCase(activity.getString(R.string.theme_background_dialog))) {
				Drawable bgDrawable = theme.images.accountPicker.load();
				if (bgDrawable != null) {
					Util.setBackgroundDrawable(view, bgDrawable);
				}
			}
			// BUTTONS
			else if (description.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_allbutton))) {
				Drawable bgDrawable = theme.images.allButtons.grid.load();
				if (bgDrawable != null) {
					Util.setBackgroundDrawable(view, bgDrawable);
				}
			} else if (description.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_allbutton_ico))) {
				Drawable bgDrawable = theme.images.allButtons.icons.load();
				if (bgDrawable != null) {
					Util.setBackgroundDrawable(view, bgDrawable);
				}
			} else if (description.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_button))) {
				int[] PRESSED_STATE = { android.R.attr.state_pressed };
				Drawable PRESSED_DRAWABLE = theme.images.keyHighlighter.load();
				// Only the pressed state is registered, so in any other state nothing matches and
				// the key shows no background until it is touched.
				StateListDrawable states = new StateListDrawable();
				states.addState(PRESSED_STATE, PRESSED_DRAWABLE);
				Util.setBackgroundDrawable(view, states);

			} else if (description.equalsIgnoreCase(activity.getString(R.string.theme_dial_button))) {
				// The button is chosen by view id. The extra button gets only an icon from a plain
				// bitmap, the others get a background plus an icon, and any other id is left as
				// is.
				if (view.getId() == R.id.dial_button_add) {
					applyDialButton(view, theme.images.addToContactsButton);
				} else if (view.getId() == R.id.dial_button_vm) {
					applyDialButton(view, theme.images.vmButton);
				} else if (view.getId() == R.id.dial_button_call) {
					applyDialButton(view, theme.images.sipButton);
				} else if (view.getId() == R.id.dial_button_delete) {
					applyDialButton(view, theme.images.backspaceButton);
				} else if (view.getId() == R.id.dial_button_extra) {
					applyDialButtonIcon(view, theme.images.xButton);
				} else if (view.getId() == R.id.dial_button_gsm) {
					applyDialButton(view, theme.images.gsmButton);
				}
			}

			// TEXT COLORs
			else if (description.equalsIgnoreCase(activity.getString(R.string.theme_color_text_keypad_number))) {
				// The cast assumes a view with this tag is a TextWithSwKeyboardLayout; any other
				// type throws ClassCastException.
				TextWithSwKeyboardLayout tv = (TextWithSwKeyboardLayout) view;
				tv.setTextColor(theme.colors.numberTextColor);
			}

			// TAB
			else if (description.equals(activity.getString(R.string.theme_tab))) {
				applyTab((TabCaptionViewLayout) view, theme.images.tab);
			}

			// NUMBER FIELD
			else if (description.equals(activity.getString(R.string.theme_number_field))) {
				Drawable bgDrawable = theme.images.numberField.load();
				Util.setBackgroundDrawable(view, bgDrawable);

			} else if (description.equals(activity.getString(R.string.theme_number_field_xbutton))) {
				Drawable bgDrawable = theme.images.xButton.load();
				Util.setBackgroundDrawable(view, bgDrawable);
			} else if (description.equals(activity.getString(R.string.theme_dial_top_bar_separator_line))) {
				// The separator line reuses the number text colour as a solid background colour.
				view.setBackgroundColor(theme.colors.numberTextColor);
			}

			// QUICK DIAL
			else if (description.equals(activity.getString(R.string.theme_quick_dial_button))) {

				// The view is resized to the bitmap's pixel width and height by editing its layout
				// params in place, so the view must already have layout params from its parent.
				Bitmap bt = theme.images.quickdial.button.getURL().asBitmap();
				view.getLayoutParams().height = bt.getHeight();
				view.getLayoutParams().width = bt.getWidth();

				Drawable bgDrawable = theme.images.quickdial.button.load();
				Util.setBackgroundDrawable(view, bgDrawable);
			} else if (description.equals(activity.getString(R.string.theme_color_text_top_bar))) {
				((TextView) view).setTextColor(theme.colors.numberTextColor);

			} else if (description.equals(activity.getString(R.string.theme_color_text_top_bar_active))) {
				((TextView) view).setTextColor(theme.colors.tabTextColor.active);
			}

			// BUTTONS
			else if (description.equals(activity.getString(R.string.theme_button_black))) {
				// The colour variant is chosen by tag; applyStandardButton works out which inner
				// view holds the text.
				applyStandardButton(view, theme.images.buttons.black);
			} else if (description.equals(activity.getString(R.string.theme_button_blue))) {
				applyStandardButton(view, theme.images.buttons.blue);
			} else if (description.equals(activity.getString(R.string.theme_button_green))) {
				applyStandardButton(view, theme.images.buttons.green);
			} else if (description.equals(activity.getString(R.string.theme_button_red))) {
				applyStandardButton(view, theme.images.buttons.red);
			} else if (description.equals(activity.getString(R.string.theme_button_yellow))) {
				applyStandardButton(view, theme.images.buttons.yellow);
			}
			// WORKSPACE
			else if (description.equals(activity.getString(R.string.theme_radio_button_workspace))) {
				applyWorkspaceRadioButton(view);
			}

		}
		// Children are visited depth-first whether or not their parent matched a tag, so tags can
		// appear at any depth.
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				applyViews(activity, viewGroup.getChildAt(i));
			}
		}
	}

	/*
	 * IMAGES & UI
	 */

	public static Drawable getSilhouettePhoto() {
		return theme.images.silhouette.load();
	}

	public static Drawable getAddPhoto() {
		return theme.images.quickdial.add.load();
	}

	public static void applyThemeQuickDialPhoto(View view, boolean isImageAdd) {
		// true gives the add placeholder; false gives the contact silhouette.
		Drawable drawable = isImageAdd ? theme.images.quickdial.add.load() : theme.images.silhouette.load();
		Util.setBackgroundDrawable(view, drawable);
	}

	public static int[] getSilhouetteSize() {
		// Returns the silhouette bitmap's size as {width, height}; a 96 x 120 bitmap gives [96,
		// 120].
		Bitmap bt = theme.images.silhouette.getURL().asBitmap();
		return new int[] { bt.getWidth(), bt.getHeight() };
	}

	public static Bitmap getQuickDialButton() {
		return theme.images.quickdial.button.getURL().asBitmap();
	}

	public static void applyTab(TabCaptionViewLayout tab, Theme.Tab tabModel) {
		// Icons are picked by the tab's id string. An unknown id keeps its icons but still gets
		// the shared background and text colour below.
		if (tab.getTabId().equals("Contacts")) {
			tab.setIconActive(theme.images.tab.icons.contacts.active.load());
			tab.setIconInactive(theme.images.tab.icons.contacts.inactive.load());
		} else if (tab.getTabId().equals("Dialer")) {
			tab.setIconActive(theme.images.tab.icons.keypad.active.load());
			tab.setIconInactive(theme.images.tab.icons.keypad.inactive.load());
		} else if (tab.getTabId().equals("History")) {
			tab.setIconActive(theme.images.tab.icons.history.active.load());
			tab.setIconInactive(theme.images.tab.icons.history.inactive.load());
		} else if (tab.getTabId().equals("QuickDial")) {
			tab.setIconActive(theme.images.tab.icons.quickdial.active.load());
			tab.setIconInactive(theme.images.tab.icons.quickdial.inactive.load());
		} else if (tab.getTabId().equals("SMS")) {
			tab.setIconActive(theme.images.tab.icons.sms.active.load());
			tab.setIconInactive(theme.images.tab.icons.sms.inactive.load());
		}

		tab.setBackgroundActive(theme.images.tab.background.active.load());
		tab.setBackgroundInactive(theme.images.tab.background.inactive.load());
		// The whole colour entry is passed, not a single colour; the top-bar text case reads only
		// its active value.
		tab.setTextColor(theme.colors.tabTextColor);
	}

	/*
	 * UI HELPERS
	 */

	private static void applyDialButton(View view, Theme.Button dialButton) {
		// The background goes on the button container, and applyDialButtonIcon puts the icon on
		// the container's first child.
		Drawable bgDrawable = dialButton.background.load();
		Util.setBackgroundDrawable(view, bgDrawable);
		applyDialButtonIcon(view, dialButton.icon);
	}

	private static void applyDialButtonIcon(View view, Theme.Bitmap iconButton) {
		// The view must be a LinearLayout; its first child receives the icon as its background,
		// not as an image.
		LinearLayout layout = (LinearLayout) view;
		View buttonIcon = layout.getChildAt(0);
		Drawable bgDrawable = iconButton.load();
		Util.setBackgroundDrawable(buttonIcon, bgDrawable);
	}

	private static void applyStandardButton(View view, Theme.StatefulBitmap buttonImage) {
		Button buttonText;
		// Two layouts are accepted: a LinearLayout wrapping a LinearLayout whose first child is
		// the Button, or the Button itself. The background always goes on the outer view.
		if (view instanceof LinearLayout) {
			view.setPadding(0, 4, 0, 4);
			LinearLayout linearlayout = (LinearLayout) ((LinearLayout) view).getChildAt(0);
			buttonText = (Button) linearlayout.getChildAt(0);
		} else {
			buttonText = (Button) view;
		}
		int width = Util.getScreenWidth();
		// Horizontal padding is 3% of screen width in integer maths: 720 px gives 2160 / 100 = 21
		// px on each side. The font is then fitted with 5% of screen height (1280 px gives 64) as
		// the size argument.
		int padding = width * 3 / 100;
		buttonText.setPadding(padding, 0, padding, 2);
		String text = buttonText.getText().toString();
		TextUtil.adjustTextViewFontSize(buttonText, text, Util.getScreenHeight() * 5 / 100);
		Drawable bgDrawable = buttonImage.load();
		Util.setBackgroundDrawable(view, bgDrawable);
	}

	public static void applyWorkspaceRadioButton(View view) {
		int[] PRESSED_STATE = { android.R.attr.state_pressed };
		int[] ACTIVED_DEFAULT_STATE = { android.R.attr.state_checked };
		int[] INACTIVED_DEFAULT_STATE = {};

		Drawable PRESSED_DRAWABLE = Assets.Images.pagingDotPressed.asDrawable();
		Drawable ACTIVED_DEFAULT_DRAWABLE = Assets.Images.pagingDotActive.asDrawable();
		Drawable INACTIVED_DEFAULT_DRAWABLE = Assets.Images.pagingDotInactive.asDrawable();

		// StateListDrawable takes the first state that matches. Pressed must therefore come before
		// checked, and the empty state set, which matches anything, must come last.
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED_STATE, PRESSED_DRAWABLE);
		states.addState(ACTIVED_DEFAULT_STATE, ACTIVED_DEFAULT_DRAWABLE);
		states.addState(INACTIVED_DEFAULT_STATE, INACTIVED_DEFAULT_DRAWABLE);

		Bitmap pressedDot = Assets.Images.pagingDotPressed.asBitmap();
		// setCompoundDrawables draws with the bounds already on the drawable, so they are set by
		// hand. The pressed dot's size is used for every state.
		states.setBounds(0, 0, pressedDot.getWidth(), pressedDot.getHeight());
		((RadioButton) view).setCompoundDrawables(states, null, null, null);
	}
}
