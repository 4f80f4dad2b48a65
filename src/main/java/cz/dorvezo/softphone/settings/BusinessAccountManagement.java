/*
 * Keeps the base fix that holds the bottom area at its minimum height and adds a top one:
 * R.id.inflatable_layout is set to the first measured height of R.id.list_layout. The top fix uses
 * the plain ChangeLayoutListener, which does not track a minimum.
 */
package cz.dorvezo.softphone.settings;

import cz.dorvezo.components.SizeChangerLayout;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.softphone.R;

public class BusinessAccountManagement extends AccountManagement {
	
	@Override
	public void fixBusinessLayout(CallActivity callActivity) {
		super.fixBusinessLayout(callActivity);
		SizeChangerLayout sizeChangerTop = (SizeChangerLayout) callActivity.findViewById(R.id.list_layout);
		sizeChangerTop.setOnSizeChangedListener(new ChangeLayoutListener(callActivity, R.id.inflatable_layout));
	}
}
