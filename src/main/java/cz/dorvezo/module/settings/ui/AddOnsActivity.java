/*
 * Lists the addons allowed by the Settings.Addons flags, each opening a details screen, and offers
 * restoring earlier purchases. Restore asks the shop server which of the G729 and ZRTP addons this
 * device's login owns and enables those. It also runs when the activity is destroyed.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.shop.Shop;
import cz.dorvezo.module.settings.shop.ShopAllAppsCheckListener;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AddOnsActivity extends SettingsBaseActivity
{

	private View mG729View;
	private View mZrtpView;
	private View mRestoreView;
	private ProgressBar mProgressBar;

	@Override
	public View createMainView()
	{
		LinearLayout mainContentView = new LinearLayout(this);
		mainContentView.setOrientation(LinearLayout.VERTICAL);

		// Each group appears only when its addon flag is set, so either view field can stay null.
		if (Settings.Addons.G729.addon) {
			LinearLayout groupCodecsView = (LinearLayout)mControlFactory.createGroupTitle(getString(R.string.codecs), false);
			mG729View = createChildRow(getString(R.string.g729), true);
			mG729View.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					startActivity(createIntent(Instance2.Settings.getG729AddonId(), R.string.g729, R.string.g729_description));
				}
			});
			groupCodecsView.addView(mG729View);
			mainContentView.addView(groupCodecsView);
		}

		if (Settings.Addons.Zrtp.addon) {
			LinearLayout groupzrtpView = (LinearLayout)mControlFactory.createGroupTitle(getString(R.string.security), false);

			mZrtpView = createChildRow(getString(R.string.zrtp_for_outgoing_calls), true);
			mZrtpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					startActivity(createIntent(Instance2.Settings.getZrtpAddonId(), R.string.zrtp_for_outgoing_calls, R.string.zrtp_addon_description));
				}
			});
			groupzrtpView.addView(mZrtpView);
			mainContentView.addView(groupzrtpView);
		}

		// The separator is added only if at least one addon group was added.
		if (mainContentView.getChildCount() != 0) {
			mainContentView.addView(mControlFactory.createSeparatorView());
		}

		mRestoreView = createChildRow(getString(R.string.restore_purchases), true);
		mRestoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				restore();
			}
		});
		mainContentView.addView(mRestoreView);

		mainContentView.addView(mControlFactory.createTextFooter(getString(R.string.if_already_bought)));

		mProgressBar = new ProgressBar(this);
		mProgressBar.setVisibility(View.GONE);
		mainContentView.addView(mProgressBar);

		return mainContentView;
	}


	/**
	 * The enabled flag is read from Instance2 at click time, and the bare addon id goes in
	 * ADDON_NAME.
	 */
	private Intent createIntent(String addonIdStr, int titleId, int descriptionId)
	{
		Intent intent = new Intent();
		intent.setClass(this, AddOnDetailsActivity.class);
		intent.putExtra("INTENT_EXTRA_TITLE", getString(titleId));
		intent.putExtra(AddOnDetailsActivity.ADDON_ENABLED, Instance2.Settings.isAddonEnabled(addonIdStr));
		intent.putExtra(AddOnDetailsActivity.ADDON_NAME, addonIdStr);
		intent.putExtra(AddOnDetailsActivity.ADDON_DESCRIPTION, getString(descriptionId));
		return intent;
	}


	@Override
	protected void onDestroy()
	{
		// Leaving the screen runs a restore, so purchases the server reports get enabled even
		// without a press of the restore row.
		restore();
		super.onDestroy();
	}


	private void restore()
	{
		// Both addons are always checked, named as application id, dot and addon id, the same app
		// name the purchase page was opened with.
		List<String> apps = new ArrayList<String>();
		apps.add(Instance2.Settings.getApplicationId() + "." + Instance2.Settings.getG729AddonId());
		apps.add(Instance2.Settings.getApplicationId() + "." + Instance2.Settings.getZrtpAddonId());

		mProgressBar.setVisibility(View.VISIBLE);
		Shop.checkAllServer(apps, new ShopAllAppsCheckListener() {
			@Override
			public void onCheckServerResult(List<String> boughtAddons, List<String> notBoughtAddons)
			{
				int messageResId = R.string.error;
				// Null lists mean the server check failed, so the error message is shown and
				// nothing is enabled.
				if (boughtAddons != null) {
					messageResId = R.string.addons_restored;
					Util.enableAddonsInList(boughtAddons);
				}
				// When restore was started from onDestroy the activity is finishing, so addons are
				// still enabled but no view is touched.
				if (!isFinishing()) {
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(AddOnsActivity.this, messageResId, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
