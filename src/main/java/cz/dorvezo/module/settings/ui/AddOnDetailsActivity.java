/*
 * Shows one addon's description. While the addon is not enabled, it also offers two ways to buy
 * it: the purchase page in the device browser, or instructions for buying from a PC. Title, addon
 * id, description and enabled flag all come from the launching intent's extras.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.module.settings.shop.Shop;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Assets;

public class AddOnDetailsActivity extends SettingsBaseActivity
{
	public static final String ADDON_NAME = "NAME";
	public static final String ADDON_DESCRIPTION = "DESCRIPTION";
	public static final String ADDON_ENABLED = "ENABLED";

	private boolean mIsAddonEnabled = false;
	private LinearLayout mBuyLayout;
	private View mBuyView;
	private View mBuyWithPCView;
	private ImageView mEnabledIcon;

	@Override
	public View createMainView()
	{
		LinearLayout mainContentView = new LinearLayout(this);
		mainContentView.setOrientation(LinearLayout.VERTICAL);

		String description = getIntent().getStringExtra(ADDON_DESCRIPTION);
		// The HTML description is flattened to plain text, then Linkify detects links again; a
		// missing extra gives empty text.
		TextView descriptionTextView = mControlFactory.createTextViewFooter(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description).toString());
		Linkify.addLinks(descriptionTextView, Linkify.ALL);
		mainContentView.addView(descriptionTextView);
		mainContentView.addView(mControlFactory.createSeparatorView());

		mBuyLayout = new LinearLayout(this);
		mBuyLayout.setOrientation(LinearLayout.VERTICAL);

		mBuyView = createChildRow(getString(R.string.buy_with_android_browser), true);
		mBuyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// ADDON_NAME holds the bare addon id, and buyWithBrowser prefixes the application
				// id.
				Shop.buyWithBrowser(getIntent().getStringExtra(ADDON_NAME), AddOnDetailsActivity.this);
			}
		});

		mBuyLayout.addView(mBuyView);
		mBuyLayout.addView(mControlFactory.createSeparatorView());

		mBuyWithPCView = createChildRow(getString(R.string.buy_with_pc_browser), true);
		mBuyWithPCView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AddOnDetailsActivity.this, BuyWithPCActivity.class);
				intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.buy_with_pc_browser));
				startActivity(intent);
			}
		});

		mBuyLayout.addView(mBuyWithPCView);

		mainContentView.addView(mBuyLayout);

		return mainContentView;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Relies on super.onCreate having built the title and main views, since mBuyLayout and
		// mEnabledIcon are set only in createTitleView and createMainView.
		super.onCreate(savedInstanceState);

		mIsAddonEnabled = getIntent().getBooleanExtra(ADDON_ENABLED, false);
		// Enabled addons hide the buy rows and show the unlocked icon; a missing flag counts as
		// not enabled.
		if (mIsAddonEnabled) {
			mBuyLayout.setVisibility(View.GONE);
			mEnabledIcon.setImageDrawable(Assets.Images.unlocked.asDrawable());
		} else {
			mBuyLayout.setVisibility(View.VISIBLE);
			mEnabledIcon.setImageDrawable(Assets.Images.locked.asDrawable());
		}
	}

	@Override
	protected View createTitleView()
	{
		mEnabledIcon = new ImageView(this);
		return mControlFactory.createPageTitleView(getIntent().getStringExtra("INTENT_EXTRA_TITLE"), mEnabledIcon);
	}
}
