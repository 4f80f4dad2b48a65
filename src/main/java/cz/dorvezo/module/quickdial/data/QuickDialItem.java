/*
 * Holds one quick-dial entry, with a fixed id plus a name, label, number and optional avatar
 * bitmap. It can be copied under a new id and round-tripped through an Intent using private extra
 * keys. The setters turn null into an empty string, and an entry counts as valid only when both
 * name and number are non-empty.
 */
package cz.dorvezo.module.quickdial.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

public class QuickDialItem implements Serializable {

	private static final long serialVersionUID = -7302135747773978540L;

	/**
	 * Id value −2, kept apart from real entry ids; no other code here uses it.
	 */
	public static final int ID_NO_ENTRY = -2;

	private static final String EXTRA_ID = "id";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_LABEL = "label";
	private static final String EXTRA_BITMAP = "bitmap";
	private static final String EXTRA_NUMBER = "number";

	/**
	 * Final, so moving an entry to another id needs copy(int).
	 */
	private final int mId;
	private String mName = "";
	private String mLabel = "";
	private String mNumber = "";
	private Bitmap mBitmapAvatar = null;

	public QuickDialItem(int id) {
		mId = id;
	}

	public QuickDialItem copy(int id) {
		QuickDialItem tempItem = new QuickDialItem(id);

		// Fresh String and Bitmap instances keep the copy apart from this item; a null avatar
		// stays null.
		tempItem.mLabel = new String(mLabel);
		tempItem.mName = new String(mName);
		tempItem.mNumber = new String(mNumber);
		tempItem.mBitmapAvatar = (mBitmapAvatar == null ? null : Bitmap.createBitmap(mBitmapAvatar));

		return tempItem;
	}

	public QuickDialItem copy() {
		return copy(mId);
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mNumber);
	}

	public void putToIntent(Intent intent) {
		intent.putExtra(EXTRA_NAME, mName);
		intent.putExtra(EXTRA_ID, mId);
		intent.putExtra(EXTRA_LABEL, mLabel);
		intent.putExtra(EXTRA_BITMAP, mBitmapAvatar);
		intent.putExtra(EXTRA_NUMBER, mNumber);
	}

	public static QuickDialItem getFromIntent(Intent intent) {
		// A missing id extra becomes 0. The fields are assigned directly, not through the setters,
		// so a missing string extra gives null instead of an empty string.
		QuickDialItem quickDialItem = new QuickDialItem(intent.getIntExtra(EXTRA_ID, 0));
		quickDialItem.mName = intent.getStringExtra(EXTRA_NAME);
		quickDialItem.mLabel = intent.getStringExtra(EXTRA_LABEL);
		quickDialItem.mNumber = intent.getStringExtra(EXTRA_NUMBER);
		// The avatar travels as a Parcelable Bitmap extra and can be null.
		quickDialItem.mBitmapAvatar = intent.getParcelableExtra(EXTRA_BITMAP);
		return quickDialItem;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = (name == null ? "" : name);
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = (label == null ? "" : label);
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = (number == null ? "" : number);
	}

	public Bitmap getBitmapAvatar() {
		return mBitmapAvatar;
	}

	public void setBitmapAvatar(Bitmap bitmapAvatar) {
		mBitmapAvatar = bitmapAvatar;
	}

}
