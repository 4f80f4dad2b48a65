/*
 * Edits one quick-dial entry carried in the launching Intent: its name, number, label and photo. A
 * photo can come from a gallery pick or a camera capture, and both pass through CropImageActivity.
 * The result is then cut to a square, scaled against the theme silhouette size and shown by
 * setPhotoView. Picking a contact fills the name, label, number and photo from one of that
 * contact's phone rows. Saving, from the menu or the back key, checks that name and number are
 * filled, writes or removes the stored photo, copies the fields into the item and returns it with
 * RESULT_OK; deleting removes the photo and returns RESULT_REMOVED. A progress dialog shown before
 * a picker launches is dismissed on the next onResume.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles clicks for every interactive view in the screen through one onClick that dispatches on
 * the view id.
 */
public final class QuickDialEditActivity extends SoftphoneActivity implements View.OnClickListener
{
	private ImageView mPhotoView;

	private EditText mNumberTextField;

	/**
	 * Photo being edited; null means no photo, so setPhotoView shows a placeholder and
	 * saveQuickDial removes the stored photo.
	 */
	private Bitmap mPhoto;

	private Button mLabelButton;

	private EditText mLabelTextField;

	private EditText mNameTextField;

	private TextView mNameTextView;

	private TextView mLabelTextView;

	/**
	 * Entry read from the launching Intent in onCreate; saveQuickDial writes the edited fields
	 * into it and exit sends it back to the caller.
	 */
	private QuickDialItem mItem;

	private ImageView mRemoveIcon;
	
	/**
	 * Set when the photo or camera button starts a picker, and cleared in onResume once the
	 * activity is visible again.
	 */
	private ProgressDialog myProgressDialog = null;
	
	/**
	 * Armed by a back press while input is invalid and reset by a worker thread 3.5 s later; a
	 * second press inside that window leaves without saving.
	 */
	private boolean isBackKeyPressed = false;
	
	/**
	 * Returned by clearEntry without an item Intent, so the caller can tell a deletion from a
	 * save.
	 */
	public static final int RESULT_REMOVED = RESULT_FIRST_USER;

	private static final int REQUEST_PHOTO = 1;

	private static final int REQUEST_CONTACT = 2;

	private static final int REQUEST_CAMERA = 3;

	private static final int REQUEST_CROP_PHOTO = 4;

	private static final int DIALOG_SELECT_LABEL = 1;

	private static final int DIALOG_CUSTOM_LABEL = 2;

	private static final int DIALOG_DELETE = 3;

	private static final String PHOTO_STATE_KEY = "photo";

	private static final String LABEL_STATE_KEY = "label";

	/**
	 * Crop source for gallery picks; REQUEST_PHOTO sets it and clears mImageCaptureFile,
	 * REQUEST_CAMERA clears it.
	 */
	private Uri mImageuri;

	/**
	 * Crop source for camera captures; when non-null, REQUEST_CROP_PHOTO decodes from this file
	 * instead of mImageuri.
	 */
	private File mImageCaptureFile;

	private static final String IMAGE_FILE_NAME_DEFAULT = "camera";

	/**
	 * The column indexes below are positions in PROJECTION: 1 display name, 2 type, 3 label, 4
	 * number.
	 */
	private static final int LABEL_COLUMN_INDEX = 3;

	private static final int NAME_COLUMN_INDEX = 1;

	private static final int NUMBER_COLUMN_INDEX = 4;

	private static final int TYPE_COLUMN_INDEX = 2;

	private static final String ORDER = CommonDataKinds.Phone.NUMBER + " ASC";

	/**
	 * Limits the phone query to the rows of one contact; the argument is the last path segment of
	 * the picked URI, and ORDER sorts the rows by number.
	 */
	private static final String SELECTION = CommonDataKinds.Phone.CONTACT_ID + "=?";

	private static final String[] PROJECTION = new String[] { CommonDataKinds.Phone._ID,
			CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.TYPE,
			CommonDataKinds.Phone.LABEL, CommonDataKinds.Phone.NUMBER,
			CommonDataKinds.Phone.IS_SUPER_PRIMARY };

	/**
	 * Fixed file in the external storage root; the camera is told to write here and REQUEST_CAMERA
	 * reads the same path, so each capture overwrites the previous one.
	 */
	private File getImageCaptureFile()
	{
		return new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME_DEFAULT);
	}

	/**
	 * Scales mPhoto down so it covers the silhouette size, then cuts a centered square. Example: a
	 * 400x200 photo with a 100x100 target gives scaleW 0.25 and scaleH 0.5, so the scale is 0.5
	 * and the photo becomes 200x100; the square crop then starts at x=50 and is 100x100.
	 */
	protected void scalePhotoIfNeeded()
	{
		if (mPhoto != null)
		{
			final int width = mPhoto.getWidth();
			final int height = mPhoto.getHeight();
			int silhouetteSize[] = ThemeManager.getSilhouetteSize();
			// Without a theme silhouette size, the target is a square of the R.dimen.photo
			// dimension.
			if (null == silhouetteSize)
			{
				int photoSize = getResources().getDimensionPixelSize(R.dimen.photo);
				silhouetteSize = new int[] { photoSize, photoSize };
			}

			// Photos already within the target in both dimensions keep their size.
			if (silhouetteSize[0] < width || silhouetteSize[1] < height)
			{
				final float scaleW = ((float) silhouetteSize[0]) / ((float) width);
				final float scaleH = ((float) silhouetteSize[1]) / ((float) height);
				// Taking the larger ratio keeps both scaled sides at or above the target; the + .5
				// rounds to the nearest pixel.
				final float scale = (scaleW > scaleH) ? scaleW : scaleH;
				mPhoto = Bitmap.createScaledBitmap(mPhoto, (int) (((float) width) * scale + .5),

				(int) (((float) height) * scale + .5),

				true);
			}

			// Cuts equal margins from the longer side, leaving a square as large as the shorter
			// side.
			final int width1 = mPhoto.getWidth();
			final int height1 = mPhoto.getHeight();
			if (width1 > height1)
				mPhoto = Bitmap.createBitmap(mPhoto, (width1 - height1) / 2, 0, height1, height1);
			else if (width1 < height1)
				mPhoto = Bitmap.createBitmap(mPhoto, 0, (height1 - width1) / 2, width1, width1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only RESULT_OK is handled, so a cancelled picker, crop or camera leaves the current
		// photo and fields unchanged.
		if (resultCode == RESULT_OK)
			switch (requestCode)
			{
				case REQUEST_PHOTO:
					if (intent != null)
					{
						mImageCaptureFile = null;
						mImageuri = intent.getData();
						// Gallery images go through the crop screen; the crop result arrives as
						// REQUEST_CROP_PHOTO.
						Intent cropIntent = new Intent(this, CropImageActivity.class);
						cropIntent.putExtra("INTENT_EXTRA_URI", mImageuri);
						startActivityForResult(cropIntent, REQUEST_CROP_PHOTO);
					}
					break;

				case REQUEST_CROP_PHOTO:
					if (intent != null)
					{
						// Missing extras read as 0; an inSampleSize of 0 is treated by
						// BitmapFactory like 1, so the source is then decoded at full size.
						int startX = intent.getIntExtra("INTENT_EXTRA_CROP_X", 0);

						int startY = intent.getIntExtra("INTENT_EXTRA_CROP_Y", 0);

						int width = intent.getIntExtra("INTENT_EXTRA_CROP_WIDTH", 0);

						int sampleSize = intent.getIntExtra("INTENT_EXTRA_SCALE_RATIO", 0);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = sampleSize;
						Bitmap photo = null;
						// Decodes again from whichever source the earlier step left non-null: the
						// capture file for the camera, otherwise the content URI.
						if (mImageCaptureFile != null)
							photo = BitmapFactory.decodeFile(
									mImageCaptureFile.getAbsolutePath(), options);
						else
							try
							{
								final InputStream in = getContentResolver().openInputStream(mImageuri);
								try
								{
									photo = BitmapFactory.decodeStream(in, null, options);
								}
								finally
								{
									if (in != null)
										in.close();
								}
							}
							catch (FileNotFoundException e)
							{
							}
							catch (IOException e)
							{
							}

						// If decoding failed, including on a swallowed stream exception, the
						// previous photo stays.
						if (photo == null)
							break;
						mPhoto = photo;

						// Clamps the square into the bitmap: the origin is moved inside, then the
						// side is shortened to fit horizontally and then vertically.
						if (startX < 0)
							startX = 0;

						if (startY < 0)
							startY = 0;

						if (width < 0)
							width = 0;

						final int bitmapWidth = mPhoto.getWidth();
						final int bitmapHeight = mPhoto.getHeight();
						if (startX >= bitmapWidth)
							startX = bitmapWidth - 1;

						if (startY >= bitmapHeight)
							startY = bitmapHeight - 1;

						// Example: on a 300x200 bitmap with origin (250, 50) and width 100,
						// 250+100 exceeds 300, so width becomes 50; 50+50 fits in 200, so a 50x50
						// square is cut.
						if ((startX + width) > bitmapWidth)
							width = bitmapWidth - startX;

						if ((startY + width) > bitmapHeight)
							width = bitmapHeight - startY;

						mPhoto = Bitmap.createBitmap(mPhoto, startX, startY, width, width);
						scalePhotoIfNeeded();
						setPhotoView();
					}
					break;

				case REQUEST_CONTACT:
					// The last segment of the returned contact URI is passed as the CONTACT_ID
					// selection argument.
					final Uri lookupUri = intent.getData();
					final String[] args = new String[] { lookupUri.getLastPathSegment() };
					final ContentResolver contentResolver = getContentResolver();
					final Cursor cursor = contentResolver.query(
							Contact.Phone.CONTENT_URI, PROJECTION, SELECTION, args, ORDER);

					if (cursor != null)
					{
						// The cursor must stay open while the chooser is up, because onPick reads
						// the chosen row from it by position.
						final AlertDialog alertDialog = Contact.Phone.getDefault(this, cursor,
								new Contact.Phone.OnPickListener()
								{
									// Replaces the photo with the contact's photo and fills the
									// name, label and number from the chosen row. The label text
									// is built from the type and custom label columns.
									public void onPick(final int position)
									{
										mPhoto = Contact.Utils.getPhoto(contentResolver, Contact.Utils.getContactUri(lookupUri));
										scalePhotoIfNeeded();
										setPhotoView();

										cursor.moveToPosition(position);
										final int type = cursor.getInt(TYPE_COLUMN_INDEX);
										final String label = cursor.getString(LABEL_COLUMN_INDEX);
										mNameTextField.setText(cursor.getString(NAME_COLUMN_INDEX));
										final CharSequence contactType = Contact.Utils
												.getPhoneLabel(QuickDialEditActivity.this, type,
														label);
										mLabelButton.setText(contactType);
										mLabelTextField.setText(contactType);
										mNumberTextField.setText(cursor
												.getString(NUMBER_COLUMN_INDEX));
										// Clears any errors left by highLightError, since both
										// fields were just filled.
										mNameTextField.setError(null);
										mNumberTextField.setError(null);
									}
								});

						// With no dialog nothing will be dismissed, so the cursor is closed at
						// once; otherwise the dismiss listener closes it.
						if (alertDialog == null)
							cursor.close();

						else
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								public void onDismiss(final DialogInterface dialog)
								{
									cursor.close();
								}
							});
					}
					break;

				case REQUEST_CAMERA:
					mImageCaptureFile = getImageCaptureFile();
					// The file only exists if the camera wrote the capture; mImageuri is cleared
					// so the crop step reads this file.
					if (mImageCaptureFile.exists())
					{
						mImageuri = null;
						Intent cameraIntent = new Intent();
						cameraIntent.setClass(this, CropImageActivity.class);
						cameraIntent.putExtra("INTENT_EXTRA_IMAGE", mImageCaptureFile
								.getAbsolutePath());
						startActivityForResult(cameraIntent, REQUEST_CROP_PHOTO);
					}
					break;

				default:
					break;
			}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable(PHOTO_STATE_KEY, mPhoto);
		// Saves the label from the widget selected by the same setting that saveQuickDial uses.
		final TextView label = Settings.quickDialDescriptionEditText ? mLabelTextField
				: mLabelButton;
		savedInstanceState.putString(LABEL_STATE_KEY, label.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mPhoto = savedInstanceState.getParcelable(PHOTO_STATE_KEY);
		setPhotoView();
		// Both label widgets get the saved text, so either label mode shows it.
		mLabelButton.setText(savedInstanceState.getString(LABEL_STATE_KEY));
		mLabelTextField.setText(savedInstanceState.getString(LABEL_STATE_KEY));
	}
	
	private void cleanOnFinish()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for each of the three edit fields.
		imm.hideSoftInputFromWindow(mNameTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLabelTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mNumberTextField.getWindowToken(), 0);
	}

	@Override
	public void finish()
	{
		// mNameTextField is still null when onCreate finished early for a missing item, so the
		// keyboard cleanup is skipped then.
		if (mNameTextField != null)
			cleanOnFinish();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mItem = QuickDialItem.getFromIntent(getIntent());

		// Without an item in the Intent, the activity closes before the layout is set and the
		// views are bound.
		if (mItem == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.quick_dial_edit);

		// The configured caption replaces the default only for an entry without a label, which is
		// a new entry.
		if (Settings.quickdialNewCaption != 0 && TextUtils.isEmpty(mItem.getLabel()))
			setTextViewString(R.id.quick_dial_caption, Settings.quickdialNewCaption);

		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameTextField = (EditText) findViewById(R.id.name_edit);
		mLabelButton = (Button) findViewById(R.id.label_button);
		mLabelTextField = (EditText) findViewById(R.id.label_edit);
		mNumberTextField = (EditText) findViewById(R.id.number_edit);
		mNameTextView = (TextView) findViewById(R.id.name);
		mLabelTextView = (TextView) findViewById(R.id.label);
		mRemoveIcon = (ImageView) findViewById(R.id.remove_icon);

		mRemoveIcon.setImageDrawable(Assets.Images.generalCharX.asDrawable());

		mNameTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		mLabelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		mLabelTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		mNumberTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		mLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE - 2);

		mRemoveIcon.setOnClickListener(this);
		mPhotoView.setOnClickListener(this);
		mLabelButton.setOnClickListener(this);

		processButton(R.id.contacts, Assets.Images.quickDialContacts.asDrawable());
		processButton(R.id.camera, Assets.Images.quickDialCamera.asDrawable());
		processButton(R.id.delete, Assets.Images.quickDialDelete.asDrawable());

		Util.setBackgroundDrawable(findViewById(R.id.photo_view), Assets.Images.quickDialBackground
				.asDrawable());
		Util.setBackgroundDrawable(findViewById(R.id.content_view), Assets.Images.quickDialBackground
				.asDrawable());
		Util.setBackgroundDrawable(findViewById(R.id.control_view), Assets.Images.quickDialBackground
				.asDrawable());

		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Limits the number field to the account's dialer keys.
		if (Settings.dialingNumberOnly)
			mNumberTextField.setKeyListener(Settings.accountManagement.getDialerKeyListener());

		mNumberTextField.setText(TextUtils.isEmpty(mItem.getNumber()) ? "" : mItem.getNumber());
		
		// Refreshes the photo view on each edit, because the placeholder depends on whether the
		// number is empty.
		mNumberTextField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setPhotoView();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		final int silhouetteSize[] = ThemeManager.getSilhouetteSize();
		// The photo view is resized only when the theme gives exactly width and height.
		if (null != silhouetteSize && silhouetteSize.length == 2)
		{
			mPhotoView.getLayoutParams().width = silhouetteSize[0];
			mPhotoView.getLayoutParams().height = silhouetteSize[1];
		}

		// Loads the stored photo by item id; setPhotoView shows the placeholder if none comes
		// back.
		mPhoto = QuickDialUtil.loadPhoto(this, mItem.getId());

		setPhotoView();
		
		// Mirrors the name into the preview text, limited to two lines; an empty name shows
		// R.string.empty.
		mNameTextField.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				if (s.length() != 0)
				{
					mNameTextView.setText(s);
					TextUtil.limitTextViewLines(mNameTextView, 2);
				}
				else
					mNameTextView.setText(R.string.empty);
			}

			public void afterTextChanged(final Editable s)
			{
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}
		});

		mLabelTextField.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				mLabelTextView.setText(s.length() == 0 ? "" : s);
			}

			public void afterTextChanged(final Editable s)
			{
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}
		});

		// The fields are filled after the watchers are attached, so the preview views get their
		// first values.
		mNameTextField.setText(mItem.getName());

		if (!TextUtils.isEmpty(mItem.getLabel()))
		{
			mLabelButton.setText(mItem.getLabel());
			mLabelTextField.setText(mItem.getLabel());
		}
		else
		{
			// With no saved label, the label falls back to the configured default description, or
			// to an empty string.
			CharSequence contactType = Settings.defaultQuickdialDescription;
			if (TextUtils.isEmpty(contactType))
			{
				contactType = "";
			}
			mLabelButton.setText(contactType);
			mLabelTextField.setText(contactType);
		}
	}

	/**
	 * Wires a toolbar ImageButton to onClick and gives it the theme background, the icon and
	 * padding of 3/50 of the screen width; at 720 px that is 2160 / 50 = 43 px.
	 */
	private void processButton(int id, Drawable d)
	{
		final int p = SCREEN_WIDTH * 3 / 50;
		
		final ImageButton button = (ImageButton) findViewById(id);
		button.setOnClickListener(this);

		Util.setBackgroundDrawable(button, ThemeManager.theme.images.buttons.black.load());
		button.setImageDrawable(d);

		button.setPadding(p, p, p, p);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_SELECT_LABEL:
				final String labels[] = getResources().getStringArray(android.R.array.phoneTypes);
				dialog = (new AlertDialog.Builder(this).setCustomTitle(
						Util.createDialogTitle(this, getString(R.string.select_label))).setItems(
						labels, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int which)
							{
								// The last entry of the platform phone types array opens the
								// custom label dialog; any other entry sets the button text
								// directly.
								if (which == labels.length - 1)
									showDialog(DIALOG_CUSTOM_LABEL);

								else
									mLabelButton.setText(labels[which]);
							}
						})).create();
				break;

			case DIALOG_CUSTOM_LABEL:
				final EditText labelView = new EditText(this);

				labelView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				dialog = Util.createAlertDialog(this, R.string.custom_label, labelView, R.string.cancel, null, R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Only the label button takes the typed text; mLabelTextField is not
						// changed here.
						mLabelButton.setText(labelView.getText());
					}
				});
				break;

			case DIALOG_DELETE:
				dialog = Util.createAlertDialog(this, R.string.delete, R.string.delete_quickdial,
						R.string.cancel, null, R.string.delete, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Confirming deletion removes the photo and closes the screen with
								// RESULT_REMOVED.
								clearEntry();
							}
						});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.quick_dial_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void clearEntry()
	{
		// Removes only the stored photo and returns no item Intent; the caller acts on
		// RESULT_REMOVED.
		QuickDialUtil.removePhoto(this, mItem.getId());
		setResult(RESULT_REMOVED);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == R.id.menu_save)
		{
			// On invalid input saveQuickDial has already marked the empty fields, and the screen
			// stays open.
			if (saveQuickDial())
				exit();
			
		}
		else if (item.getItemId() == R.id.menu_cancel)
			finish();
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	private void exit()
	{
		final Intent intent = new Intent();
		// Puts the updated item into the result Intent so the caller receives the edited values.
		mItem.putToIntent(intent);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClick(final View view)
	{

		if (view.getId() == R.id.photo)
		{
			// The cancelable progress dialog stays up until onResume dismisses it after the picker
			// returns.
			myProgressDialog = ProgressDialog.show(QuickDialEditActivity.this, null, getString(R.string.loading), true, true);
			try
			{
				final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PHOTO);
			}
			catch (ActivityNotFoundException exception)
			{
				Toast.makeText(this, R.string.photo_picker, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.label_button)
			showDialog(DIALOG_SELECT_LABEL);
		else if (view.getId() == R.id.remove_icon)
		{
			// Drops the photo from the screen only; the stored photo is removed when the entry is
			// saved.
			mPhoto = null;
			setPhotoView();
		}
		else if (view.getId() == R.id.contacts)
			startActivityForResult(new Intent(this, ContactListActivity.class).setAction(Intent.ACTION_PICK),
					REQUEST_CONTACT);
		else if (view.getId() == R.id.camera)
		{
			myProgressDialog = ProgressDialog.show(QuickDialEditActivity.this, null, getString(R.string.loading), true, true);
			// After sleeping 500 ms on a separate thread, asks the camera to write into
			// getImageCaptureFile. Any exception is dropped, so a missing camera app shows no
			// message.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						sleep(500);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageCaptureFile()));
						startActivityForResult(intent, REQUEST_CAMERA);
					}
					catch (Exception ignore)
					{
					}

				}
			};
			thread.start();
		}
		else if (view.getId() == R.id.delete)
			showDialog(DIALOG_DELETE);
	}

	private boolean saveQuickDial()
	{
		// On invalid input nothing is written, neither the photo nor the item fields.
		if (!isInputValid())
		{
			highLightError();
			return false;
		}
		
		// The photo is stored or deleted under the item id before the fields are copied.
		if (mPhoto != null)
			QuickDialUtil.savePhoto(this, mPhoto, mItem.getId());
		else
			QuickDialUtil.removePhoto(this, mItem.getId());

		mItem.setName(mNameTextField.getText().toString());
		// Reads the label from the free-text field or from the type button, depending on the
		// setting.
		final TextView label = Settings.quickDialDescriptionEditText ? mLabelTextField
				: mLabelButton;

		mItem.setLabel(label.getText().toString());
		mItem.setNumber(mNumberTextField.getText().toString());
		
		return true;
	}

	private boolean isInputValid()
	{
		// Valid means both name and number are non-empty; the label may be empty.
		return mNameTextField.getText().length() != 0 && mNumberTextField.getText().length() != 0;
	}

	private void highLightError()
	{
		if (mNameTextField.getText().length() == 0)
			mNameTextField.setError(getString(R.string.invalid_name));

		if (mNumberTextField.getText().length() == 0)
			mNumberTextField.setError(getString(R.string.invalid_number));
	}
	
	@Override
	public void onBackPressed()
	{
		// Valid input is saved and returned. Invalid input needs two back presses within 3.5 s to
		// leave, and then the edits are discarded.
		if (saveQuickDial())
			exit();
		else
		{
			if (isBackKeyPressed)
				super.onBackPressed();
			else
			{
				Toast.makeText(this, R.string.back_key_exit_confirm, Toast.LENGTH_LONG)
						.show();
				isBackKeyPressed = true;
				new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(3500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						isBackKeyPressed = false;
					}
				}).start();
			}
		}
	}
	
    /**
     * With a photo, shows it as a rounded drawable (radius 5) sized to 90% of the theme quick-dial
     * button bitmap, so a 100x80 button gives 90x72, and shows the remove icon. Without one, shows
     * the add-photo image when the number is empty, otherwise the silhouette, at wrap-content
     * size. The drawable is set as the view background, not as its image.
     */
    public void setPhotoView()
    {
		Drawable drawable;
		LinearLayout.LayoutParams layoutParams;
		if (mPhoto != null)
		{
			drawable = new RoundedBitmapDrawable(mPhoto, 5);

			final Bitmap b = ThemeManager.getQuickDialButton();
			final int photoHeight = b.getHeight() - b.getHeight() / 10;
			final int photoWidth = b.getWidth() - b.getWidth() / 10;
			layoutParams = new LinearLayout.LayoutParams(photoWidth, photoHeight);
			mPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mRemoveIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			mRemoveIcon.setVisibility(View.INVISIBLE);			
			drawable = TextUtils.isEmpty(mNumberTextField.getText()) ? ThemeManager.getAddPhoto() : ThemeManager.getSilhouettePhoto();
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		mPhotoView.setLayoutParams(layoutParams);
		Util.setBackgroundDrawable(mPhotoView, drawable);
    }
	
	@Override
	protected void onResume()
	{
		// Dismisses the dialog from the photo or camera click once a picker returns or the
		// activity resumes.
		if (myProgressDialog != null)
		{
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		super.onResume();
	}
}
