/*
 * Coupons screen with a single button that opens CouponDetailsActivity for the G.729 addon. The
 * button passes the title, the description, the addon id and whether that addon is currently
 * enabled as intent extras.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Root screen of coupons.
 * Contains single button - "G.729".
 */
public class CouponActivity extends SoftphoneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coupons);
		
		Button g729 = (Button)findViewById(R.id.coupons_g729);
		g729.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The enabled state is read at click time, so the details screen opens already
				// locked or unlocked as appropriate.
				String addon = Instance2.Settings.getG729AddonId(); 
				Intent i = new Intent(CouponActivity.this, CouponDetailsActivity.class);
				i.putExtra("ENABLED", Instance2.Settings.isAddonEnabled(addon));
				i.putExtra("INTENT_EXTRA_TITLE", getString(R.string.g729));
				i.putExtra("NAME", addon);
				i.putExtra("DESCRIPTION", getString(R.string.g729_description));
				startActivity(i);
				
			}
		});
	}

}
