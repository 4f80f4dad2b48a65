/*
 * Shows a dialed number that grows from an on-screen keypad and can switch to a system-keyboard
 * edit box. A display view and an edit box share one slot, and only one of them is visible at a
 * time. While displaying, mText holds the number; while editing, the edit box does. After a
 * change, refresh formats the number through Callee, passes it and its country flag to the
 * listener, and picks single-line or wrapped layout. displayContactName looks up a matching name
 * and shows or hides a third row for it.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.Util;

public class TextWithSwKeyboardLayout extends LinearLayout {
	private static final float HEIGHT_COEFFICIENT = 0.9f;
	private static final float MIN_TEXT_SIZE = 14f;
	private AutoAdjustFontTextView mTextView;
	private AutoAdjustFontTextView mContactTextView;
	private AutoAdjustFontEditText mEditText;

	private boolean mEditing;

	private String mContactName;

	private String mText;

	private boolean isContactDisplayed;

	/**
	 * Number of lines the text may wrap to once it has shrunk to its minimum size; fixed at
	 * construction.
	 */
	private final int MAX_LINES;

	private ChangeInterface mChangedInterface;

	public TextWithSwKeyboardLayout(Context context) {
		this(context, null);
	}

	public TextWithSwKeyboardLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);

		final int textColor = context.getResources().getColor(R.color.dialing_text_color);
		mContactName = "";
		mText = "";

		int maxHPerLine = 28; // in pixels

		// Integer math on 16% of the screen height, with 28 px per line, e.g. a 1280 px screen
		// gives 204 / 28 = 7 lines.
		MAX_LINES = Util.getScreenHeight() * 16 / 100 / maxHPerLine;

		mTextView = new AutoAdjustFontTextView(context);
		mTextView.setText(mText);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(textColor);
		mTextView.setTextHeightCoefficient(HEIGHT_COEFFICIENT);
		mTextView.setMinTextSize(MIN_TEXT_SIZE);

		mContactTextView = new AutoAdjustFontTextView(context, null, 0);
		mContactTextView.setGravity(Gravity.CENTER);
		mContactTextView.setTextColor(textColor);
		mContactTextView.setSingleLine();
		mContactTextView.setEllipsize(TruncateAt.END);
		mContactTextView.setTextHeightCoefficient(HEIGHT_COEFFICIENT);
		mContactTextView.setMinTextSize(MIN_TEXT_SIZE * 0.75f);

		mEditText = new AutoAdjustFontEditText(context, null, 0);
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.setClickable(true);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setTextColor(textColor);
		mEditText.setMinTextSize(MIN_TEXT_SIZE);
		mEditText.setTextHeightCoefficient(HEIGHT_COEFFICIENT);
		mEditText.setText(mText);

		// Limit input to dialing character set, if configured thus.
		if (Settings.dialingNumberOnly)
			mEditText.setKeyListener(Settings.accountManagement.getDialerKeyListener());
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// trigger relayout
				mEditText.requestLayout();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// trigger redisplay of contact name
				displayContactName(s.toString());
			}
		});

		// sync the text entered to the editbox
		mEditText.setText(mText);
		// Set to true first so the call below sees a change and runs its leave-editing branch,
		// which starts the view in display mode with the keyboard hidden.
		mEditing = true;
		setEditingInternal(false, false);

		// Tapping anywhere on the layout asks for edit mode; setEditing ignores this unless dialer
		// edit mode is enabled in Settings.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(true);
			}
		});
		mChangedInterface = null;
		// Losing focus ends editing, and ending editing copies the edit box text back into mText.
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setEditing(false);
				}
			}
		});

		addView(mTextView);
		addView(mEditText);
		addView(mContactTextView);

		// Starts with the contact row hidden; displayContactName shows it again when a name is
		// found.
		updateLayout(false);
	}

	public String getText() {
		// While editing, the edit box holds the current number, so mText is refreshed from it
		// first.
		if (mEditing)
			mText = mEditText.getText().toString();
		return mText;
	}

	public void setText(String text) {
		mText = text;
		mEditText.setText(mText);
		mTextView.setText(mText);
		// refresh then replaces the display text with the formatted number and notifies the
		// listener.
		refresh();
		displayContactName(mText);
	}

	public void setEditing(boolean editing) {
		if (Settings.enableDialerEditMode)
			setEditingInternal(editing, true);
	}

	private void setEditingInternal(boolean editing, boolean callListener) {
		// Returns early when the mode is unchanged, so repeated calls neither copy text again nor
		// toggle the keyboard.
		if (editing == mEditing)
			return;
		// User is done with editing, switch from the editable to the
		// non-editable view
		if (mEditing) {
			mText = mEditText.getText().toString();
			mTextView.setText(mText);
			mEditText.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
		} else {
			mEditText.setText(mText);
			mEditText.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			mEditText.requestFocus();
			// Puts the caret after the last character, e.g. at index 4 for "0420".
			mEditText.setSelection(mText.length());

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		}
		mEditing = editing;
		// Callers that pass false skip refresh, so the listener is not told about that mode
		// change.
		if (callListener)
			refresh();
	}

	public void displayContactName(String number) {
		// Stays false for an empty number or one without a named entry; the old name then stays in
		// mContactName, but its row is hidden.
		boolean isDisplay = false;
		if (!TextUtils.isEmpty(number)) {
			CallEntry entry = QuickdialCallEntry.createFromNumber(number);
			if (entry.name != null && entry.name.length() > 0) {
				mContactName = entry.name;
				mContactTextView.setText(mContactName);
				isDisplay = true;
			}
		}

		// Relayouts only when the row's visibility flips; a new name while the row is already
		// shown just updates its text.
		if (isContactDisplayed ^ isDisplay) {
			updateLayout(isDisplay);
		}

	}

	public void addChar(char c) {
		// Forces display mode without notifying the listener, which first copies any edited text
		// into mText so the key appends to it.
		setEditingInternal(false, false);
		// With dialingNumberOnly set, only digits and + , # * are appended; rejected keys still
		// trigger the refresh below.
		if (!Settings.dialingNumberOnly || (c == '+') || (c == ',') || (c == '#') || (c == '*') || ((c >= '0') && (c <= '9')))
			mText += c;
		mTextView.setText(mText);
		refresh();
		displayContactName(mText);
	}

	public void deleteChar() {
		setEditing(false);
		int length = mText.length();
		// Empty text has nothing to delete, so there is no refresh or name lookup either.
		if (length == 0)
			return;
		mText = mText.substring(0, length - 1);
		mTextView.setText(mText);
		refresh();
		displayContactName(mText);
	}

	private void updateLayout(boolean showContactName) {
		isContactDisplayed = showContactName;
		LinearLayout.LayoutParams textViewLP;
		LinearLayout.LayoutParams contactViewLP = null;

		if (showContactName) {
			// Splits the available height 2:1 by weight, for example 90 px gives 60 for the number
			// and 30 for the contact name.
			textViewLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 2f);
			contactViewLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1f);
		} else {
			textViewLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}

		textViewLP.rightMargin = 3;
		textViewLP.leftMargin = 3;

		mTextView.setLayoutParams(textViewLP);
		// Both views share one params object, so they always take the same slot and margins.
		mEditText.setLayoutParams(textViewLP);
		if (contactViewLP != null) {
			mContactTextView.setLayoutParams(contactViewLP);
			mContactTextView.setVisibility(View.VISIBLE);
		} else {
			mContactTextView.setVisibility(View.GONE);
		}
	}

	// refreshes Text of the TextEdit, countryIcon and homenumber
	public void refresh() {

		// countryIcon update
		String mUpdatedNumber;
		String flag = null;
		Callee callee = new Callee(mText);
		CountryCodeRecord ccr = callee.getCountryRecord();
		// A flag is passed only when the country record has one of at least two characters;
		// otherwise the listener gets null.
		if ((ccr != null) && (ccr.mFlag != null) && (ccr.mFlag.length() >= 2))
			flag = ccr.mFlag;

		// home number update
		mUpdatedNumber = callee.humanReadable();

		// The display view gets the formatted number, while mText keeps the raw text passed to the
		// listener.
		mTextView.setText(mUpdatedNumber);

		if (mChangedInterface != null)
			mChangedInterface.changed(mEditing, mText, flag);

		// Once auto-sizing has shrunk the display text to its minimum, both views may wrap up to
		// MAX_LINES; otherwise they stay single-line.
		if (mTextView.getTextSize() <= mTextView.getMinTextSize()) {
			mTextView.setSingleLine(false);
			mEditText.setSingleLine(false);
			mTextView.setMaxLines(MAX_LINES);
			mEditText.setMaxLines(MAX_LINES);
		} else {
			mTextView.setSingleLine(true);
			mEditText.setSingleLine(true);
		}

		mTextView.setIncludeFontPadding(false);
		requestLayout();
	}

	public void setChangeListener(ChangeInterface listener) {
		mChangedInterface = listener;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public interface ChangeInterface {
		/**
		 * Called from refresh with the current mode, the raw number and a country flag, or null
		 * when there is none.
		 */
		public void changed(boolean isEditing, String number, String countryFlag);
	}

	public void setTextColor(int color) {
		if (mTextView != null)
			mTextView.setTextColor(color);
		if (mEditText != null)
			mEditText.setTextColor(color);
		if (mContactTextView != null)
			mContactTextView.setTextColor(color);
	}
}
