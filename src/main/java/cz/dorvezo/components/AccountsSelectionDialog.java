/*
 * Builds and immediately shows a modal dialog that lists every enabled account as one row. Each
 * row shows a default-account marker, the account title with an optional voicemail line, the
 * registration label with the balance, and the status icon mirrored on the right. The constructor
 * sizes the frame from screen-width buckets and computes the font sizes from the window metrics.
 * It then calls fillEnabledAccounts, so the font fields must be set before any row is built.
 * Tapping a row makes that account the default and dismisses the dialog; touching outside the
 * dialog's centred bounds also dismisses it.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.Util;

import java.util.List;

public class AccountsSelectionDialog
{
	/**
	 * Screen size is read once, when the class loads, and shared by every dialog.
	 */
	private static final int SCREEN_WIDTH = Util.getScreenWidth();

	private static final int SCREEN_HEIGHT = Util.getScreenHeight();

	private static final int COLOR_TEXT_ACCOUNT_TITLE = 0xff000000;

	private static final int COLOR_TEXT_ACCOUNT_TITLE_HL = Color.parseColor("#365387");

	private static final int COLOR_TEXT_ACCOUNT_VOICE_MAIL = 0xffff0000;

	private static final int COLOR_TEXT_BALANCE_STATUS = Color.parseColor("#808080");

	private static final int COLOR_TEXT_BALANCE_AMOUNT = COLOR_TEXT_BALANCE_STATUS;

	private static final int ROW_HEIGHT = Util.getRowHeight();

	/**
	 * Once there are more rows than this, the scroll view height is capped to show exactly this
	 * many.
	 */
	private static final int MAX_ACCOUNTS_SHOW = 4;

	/**
	 * Pixel height of the separator between rows; it is also part of the scroll-height cap.
	 */
	private static final int LINE_HEIGHT = 2;

	private static final float MARGIN_H_PERCENT = 4;

	/**
	 * The dialog is 92% of the screen width, with a 4% margin on each side; for example 720 * 92 /
	 * 100 = 662.4, which becomes 662 px.
	 */
	private static final int DIALOG_WIDTH = (int) (SCREEN_WIDTH * (100 - 2 * MARGIN_H_PERCENT) / 100);

	/**
	 * These are positions in STATUS_ICON_LIST and must stay in step with that array's order.
	 */
	private static final int STATUS_ICON_INDEX_CHANGING_INOUT = 6;
	private static final int STATUS_ICON_INDEX_OUT = 5;
	private static final int STATUS_ICON_INDEX_NO = 4;
	private static final int STATUS_ICON_INDEX_INOUT = 3;
	private static final int STATUS_ICON_INDEX_FORWARD = 2;
	private static final int STATUS_ICON_INDEX_CHOOSE = 1;
	private static final int STATUS_ICON_INDEX_ERROR = 0;

	private MyDialog mDialog = null;

	private static final URL STATUS_ICON_LIST[] = new URL[] 
	{
		Assets.Images.statusIconErr, 
		Assets.Images.statusIconChoose, 
		Assets.Images.statusIconForward, 
		Assets.Images.statusIconInOut, 
		Assets.Images.statusIconNo, 
		Assets.Images.statusIconOut, 
		Assets.Images.statusIconChangeInOut
	};

	/**
	 * Each table is indexed by getIndexOfScreen (0 to 3), so each must keep four entries, one per
	 * width bucket.
	 */
	private static final int BG_BORDER_TOP_HEIGHT[] =  {26, 41, 56, 74};
	private static final int BG_BORDER_LEFT_WIDTH[] =  {11, 17, 25, 32};
	private static final int BG_BORDER_GRADIENT_HEIGHT[] =  {5, 7, 9, 11};

	/**
	 * Sizes in scaled units, set per instance by initFontSizeConstants; they stay zero until it
	 * runs.
	 */
	private int TEXT_FONT_SIZE;
	private int TEXT_FONT_SIZE_TITLE_ACCOUNT;

	private LinearLayout mAccountsListView;

	public AccountsSelectionDialog(Activity activity, String alertMessage)
	{
		mDialog = new MyDialog(activity);
		// The window feature has to be requested before setContentView, or Android rejects it.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = mDialog.getWindow();
		// A transparent window background lets only the layout's own drawables form the visible
		// frame.
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_accounts);
		ThemeManager.applyTheme(mDialog, activity);
		// Needs the dialog's window for display metrics, and must run before fillEnabledAccounts
		// uses the sizes.
		initFontSizeConstants();

		LinearLayout layout = (LinearLayout) mDialog.findViewById(R.id.layout_account_dialog);
		layout.getLayoutParams().width = DIALOG_WIDTH;

		ScrollView scroll = (ScrollView) mDialog.findViewById(R.id.dialog_scroll_view);
		scroll.setPadding(0, 0, 0, 0);
		int indexOfScreen = getIndexOfScreen();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scroll.getLayoutParams();
		// Left, right and bottom margins equal the side-border width for this bucket, so the list
		// sits inside the drawn frame.
		params.rightMargin = params.leftMargin = params.bottomMargin = BG_BORDER_LEFT_WIDTH[indexOfScreen];

		TextView textAccountTitle = (AutoAdjustFontTextView) mDialog.findViewById(R.id.dialog_account_title);
		params = (LinearLayout.LayoutParams) textAccountTitle.getLayoutParams();
		// The title is pushed below the top gradient and given the top border's height.
		params.topMargin = BG_BORDER_GRADIENT_HEIGHT[indexOfScreen];
		params.height = BG_BORDER_TOP_HEIGHT[indexOfScreen];

		mAccountsListView = (LinearLayout) mDialog.findViewById(R.id.list_accounts);
		fillEnabledAccounts(activity, scroll);
		mDialog.show();
	}

	private void initFontSizeConstants()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Dividing by density lets setTextSize turn the value back into roughly 48% of the row
		// height; with ROW_HEIGHT 96 and density 2 this gives 23, and TEXT_FONT_SIZE becomes (int)
		// 12.65 = 12.
		TEXT_FONT_SIZE_TITLE_ACCOUNT = (int) (0.48 * ROW_HEIGHT / metrics.density);
		TEXT_FONT_SIZE = (int) (0.55f * TEXT_FONT_SIZE_TITLE_ACCOUNT);
	}

	/**
	 * Maps screen width to a bucket: below 320 gives 0, 320–479 gives 1, 480–639 gives 2, and 640
	 * or more gives 3; a 540 px screen uses bucket 2.
	 */
	private int getIndexOfScreen()
	{
		int iconIndex = 0;

		if (SCREEN_WIDTH < 320)
		{
			iconIndex = 0;
		}
		else if (SCREEN_WIDTH < 480)
		{
			iconIndex = 1;
		}
		else if (SCREEN_WIDTH < 640)
		{
			iconIndex = 2;
		}
		else
		{
			iconIndex = 3;
		}
		return iconIndex;
	}

	private class MyDialog extends Dialog
	{
		public MyDialog(Context context)
		{
			super(context);
		}

		/**
		 * Assumes the dialog is centred on screen and builds its rectangle from the decor view
		 * size; any event with raw coordinates outside that rectangle dismisses. Every event is
		 * consumed. The offsets are all zero, so the hit box is exactly the decor bounds.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			final View window = getWindow().getDecorView();
			float xTouch = event.getRawX();
			float yTouch = event.getRawY();

			int xOffset = 0;
			int yOffset = 0;
			int wOffset = 0;
			int hOffset = 0;

			int wDialog = window.getWidth();
			int hDialog = window.getHeight();

			// Halving by shift centres the box; a 720 px screen and a 662 px dialog give x = 29.
			int xDialog = ((SCREEN_WIDTH - wDialog) >> 1);
			int yDialog = ((SCREEN_HEIGHT - hDialog) >> 1);

			// dismiss when touched outside the centered dialog
			if (xTouch < xDialog + xOffset || xTouch > xDialog + wDialog + wOffset
					|| yTouch < yDialog + yOffset || yTouch > yDialog + hDialog + hOffset)
			{
				dismiss();
			}
			return true;
		}
	}

	/**
	 * Chooses an icon from the account's registration state; a registered account is further split
	 * on whether forwarding is on, and any state not listed falls to the error icon.
	 */
	private int getStatusIconIndex(String accountId)
	{
		RegistrationState status = InstanceEx.Registration.getRegistrationState(accountId);
		int iconIndex;

		switch (status)
		{
			case NotRegistered:
				iconIndex = STATUS_ICON_INDEX_OUT;
				break;

			case Registered:
				boolean isForwarded = Util.ifForwardOn(InstanceEx.Registration.findAccountById(accountId));
				iconIndex = isForwarded ? STATUS_ICON_INDEX_FORWARD : STATUS_ICON_INDEX_INOUT;
				break;

			case Discovering:
			case Registering:
			case Unregistering:
				iconIndex = STATUS_ICON_INDEX_CHANGING_INOUT;
				break;

			default:
				iconIndex = STATUS_ICON_INDEX_ERROR;
		}
		return iconIndex;
	}

	/**
	 * Rebuilds the list from scratch, so clearing first stops repeat calls from duplicating rows.
	 * Separators are inserted only when a child already exists, so n accounts produce 2n - 1
	 * children that alternate row, line, row. An empty list leaves the container empty and sets no
	 * backgrounds.
	 */
	private void fillEnabledAccounts(final Context context, ScrollView scrollView)
	{
		mAccountsListView.removeAllViews();
		final List<ListData> enabledList = Util.getEnabledAccounts();

		for (final ListData account : enabledList)
		{
			LinearLayout detailGroup = new LinearLayout(context);
			detailGroup.setBackgroundResource(R.drawable.no_rounded_bg);
			LinearLayout.LayoutParams layoutDetailGroup = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, ROW_HEIGHT);
			detailGroup.setGravity(Gravity.CENTER);

			LinearLayout rightLinearLayout = new LinearLayout(context);
			LinearLayout leftLinearLayout = new LinearLayout(context);

			Bitmap statusIconBmp = ((BitmapDrawable)STATUS_ICON_LIST[getStatusIconIndex(account.mId)].asDrawable()).getBitmap();

			// The same params object is used for both the left and right icon of a row.
			LinearLayout.LayoutParams imageViewParams = createImageLayoutParams(statusIconBmp);

			if (mAccountsListView.getChildCount() > 0)
			{
				LinearLayout line = new LinearLayout(context);
				line.setBackgroundResource(R.drawable.account_line);
				mAccountsListView.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LINE_HEIGHT));
			}

			ImageView leftImageView = new ImageView(context);
			// The default account gets the choose icon; the others get an empty drawable that
			// still occupies the icon slot, keeping the text columns aligned.
			if (account.mDef == false)
			{
				leftImageView.setImageResource(R.drawable.empty);
			}
			else
			{
				leftImageView.setImageDrawable(STATUS_ICON_LIST[1].asDrawable());
			}

			detailGroup.addView(leftImageView, imageViewParams);

			// Weight 1 lets the title column take whatever width the icons and right column leave.
			LinearLayout.LayoutParams layoutDetail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					ROW_HEIGHT, 1.0f);

			leftLinearLayout.setGravity(Gravity.CENTER);
			leftLinearLayout.setOrientation(LinearLayout.VERTICAL);
			// Zero height with weight 1 makes the title fill what the fixed 40% voicemail line
			// leaves; if the voicemail text is empty that line is never added and the title takes
			// the full row.
			LinearLayout.LayoutParams layoutText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);

			addTextToRow(leftLinearLayout, account.mTitle, (account.mDef) ? COLOR_TEXT_ACCOUNT_TITLE_HL : COLOR_TEXT_ACCOUNT_TITLE, TEXT_FONT_SIZE_TITLE_ACCOUNT, Typeface.BOLD, layoutText, false);

			LinearLayout.LayoutParams layoutVoicemail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					ROW_HEIGHT * 40 / 100);
			layoutVoicemail.leftMargin = 3;
			addTextToRow(leftLinearLayout,
					getVoicemailString(account.mId),
					COLOR_TEXT_ACCOUNT_VOICE_MAIL, TEXT_FONT_SIZE,
					Typeface.NORMAL, layoutVoicemail, true);

			detailGroup.addView(leftLinearLayout, layoutDetail);

			LinearLayout.LayoutParams layoutDetail1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					ROW_HEIGHT);
			rightLinearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			rightLinearLayout.setOrientation(LinearLayout.VERTICAL);

			// Both right-hand texts share these params, so they split the height equally; if one
			// string is empty, the other fills the column.
			LinearLayout.LayoutParams layoutText1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f);

			addTextToRow(rightLinearLayout,
					getRegistrationString(account.mId),
					COLOR_TEXT_BALANCE_STATUS, TEXT_FONT_SIZE, Typeface.NORMAL,
					layoutText1, false);
			addTextToRow(rightLinearLayout,
					getBalanceString(account.mId),
					COLOR_TEXT_BALANCE_AMOUNT, TEXT_FONT_SIZE, Typeface.NORMAL, layoutText1, false);

			detailGroup.addView(rightLinearLayout, layoutDetail1);

			ImageView rightImageView = new ImageView(context);
			rightImageView.setImageBitmap(flipImage(statusIconBmp));

			detailGroup.addView(rightImageView, imageViewParams);

			// The account is captured per row, so each click sets the default account to its own
			// row.
			detailGroup.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					InstanceEx.Registration.setDefaultAccountId(account.mId);
					mDialog.dismiss();
				}
			});
			mAccountsListView.addView(detailGroup, layoutDetailGroup);
		}

		int size = enabledList.size();

		// Rounded corners go on the first and last children, which are rows because separators
		// only ever sit between rows.
		if (size > 1)
		{
			mAccountsListView.getChildAt(0).setBackgroundResource(R.drawable.top_rounded_bg);
			mAccountsListView.getChildAt(mAccountsListView.getChildCount() - 1)
			.setBackgroundResource(R.drawable.bottom_rounded_bg);

			if (size > MAX_ACCOUNTS_SHOW)
			{
				// Caps the list at four rows plus separators; with ROW_HEIGHT 96 this is 98 * 4 =
				// 392 px, because the constructor set the padding to zero.
				scrollView.getLayoutParams().height = (ROW_HEIGHT + LINE_HEIGHT) * MAX_ACCOUNTS_SHOW
						+ 2 * scrollView.getPaddingBottom();
			}
		}
		else if (size == 1)
		{
			mAccountsListView.getChildAt(0).setBackgroundResource(R.drawable.rounded_bg);
		}
	}

	/**
	 * Scaling x by -1 mirrors the image around x = 0, and translating by the width brings it back
	 * inside the bitmap, so a pixel at x lands at width - x. A null source returns null.
	 */
	private Bitmap flipImage(Bitmap src)
	{
		// create new matrix for transformation
		Bitmap bitmap = null;
		if (src == null)
		{
			return null;
		}
		else
		{
			bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
			Matrix m = new Matrix();
			m.setScale(-1, 1); // mirror horizontally
			m.postTranslate(src.getWidth(), 0);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(src, m, new Paint());
		}

		return bitmap;
	}

	/**
	 * Icons are square at 80% of the row height unless that exceeds the bitmap's height, in which
	 * case the bitmap's own size is used to avoid upscaling; with ROW_HEIGHT 96 the target is 76,
	 * and a 48×48 bitmap stays 48×48.
	 */
	private LinearLayout.LayoutParams createImageLayoutParams(Bitmap bitmap)
	{
		int width = ROW_HEIGHT * 80 / 100;
		int height = width;

		if (height > bitmap.getHeight())
		{
			height = bitmap.getHeight();
			width = bitmap.getWidth();
		}
		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(width, height);
		imageViewParams.rightMargin = 2;
		imageViewParams.leftMargin = 2;

		return imageViewParams;
	}

	/**
	 * Null or empty text adds no view at all, which lets weighted siblings take the space. The
	 * size is applied in scaled units, and an auto-adjusting view may replace it at measure time.
	 */
	private void addTextToRow(LinearLayout parentsView, String text, int textColor, int fontSize, int fontType, LinearLayout.LayoutParams layoutParams, boolean isAutoAdjust)
	{
		if (!TextUtils.isEmpty(text))
		{
			TextView view;
			if (isAutoAdjust)
			{
				view = new AutoAdjustFontTextView(mDialog.getContext());
			}
			else
			{
				view = new TextView(mDialog.getContext());				
			}
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setSingleLine();
			view.setEllipsize(TruncateAt.END);
			view.setText(text);
			view.setPadding(0, 0, 0, 0);
			view.setTextSize(fontSize);
			view.setTextColor(textColor);
			view.setTypeface(Typeface.SANS_SERIF, fontType);
			parentsView.addView(view, layoutParams);
		}
	}

	private String getBalanceString(String accountId)
	{
		Balance.Record balance = InstanceEx.Registration.getBalance(accountId);

		String result = "";
		if (balance != null)
		{
			result = balance.balanceString;
		}
		return result;
	}

	/**
	 * A line is produced only when there are new messages, for example "VoiceMail: 2/5" for 2 new
	 * and 5 old; zero new messages gives an empty string, which hides the line.
	 */
	private String getVoicemailString(String accountId)
	{
		Voicemail.Record voicemail = InstanceEx.Registration.getVoicemail(accountId);
		String result = "";

		if (voicemail != null)
		{
			if (voicemail.newMessages != 0)
			{
				result = "VoiceMail: " + voicemail.newMessages + "/" + voicemail.oldMessages;
			}
		}
		return result;
	}

	/**
	 * A null state yields an empty string, so no label view is added.
	 */
	private String getRegistrationString(String accountId)
	{
		RegistrationState status = InstanceEx.Registration.getRegistrationState(accountId);
		String result = "";

		if (status != null)
		{
			result += RegistrationState.getLabel(status);
		}
		return result;
	}
}
