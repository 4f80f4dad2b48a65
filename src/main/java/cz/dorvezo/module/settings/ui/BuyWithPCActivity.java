/*
 * Shows the shop address and this device's code from Util.getLicense in a two-column table, with a
 * footer about buying in a browser.
 */
package cz.dorvezo.module.settings.ui;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

public class BuyWithPCActivity extends SettingsBaseActivity
{
	@Override
	protected View createMainView()
	{
		LinearLayout mainContentView = new LinearLayout(this);
		mainContentView.setOrientation(LinearLayout.VERTICAL);

		TableLayout table = new TableLayout(this);
		table.addView(createRow(R.string.url, "https://shop.vendor.example/"));
		table.addView(createRow(R.string.your_code, Util.getLicense()));

		mainContentView.addView(table);

		mainContentView.addView(mControlFactory.createSeparatorView());
		TextView footerView = mControlFactory.createTextViewFooter(getString(R.string.buy_in_browser));
		mainContentView.addView(footerView);

		return mainContentView;
	}

	/**
	 * The label is in small text and the value in bold, both sized in raw pixels from
	 * TEXT_SMALL_SIZE, with 5 px padding before the value.
	 */
	private TableRow createRow(int colTitleId, String colDataText)
	{
		TextView colTitleView = new TextView(this);
		colTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		colTitleView.setText(getString(colTitleId));
		TextView colDataView = new TextView(this);
		colDataView.setPadding(5, 0, 0, 0);
		colDataView.setTypeface(null, Typeface.BOLD);
		colDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		colDataView.setText(colDataText);
		TableRow rowView = new TableRow(this);
		rowView.addView(colTitleView);
		rowView.addView(colDataView);
		return rowView;
	}
}
