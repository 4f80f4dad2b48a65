/*
 * Settings page for call forwarding, with an enable checkbox, a forward-to number and an ad hoc
 * forwarding checkbox. Initial values come from preferences and the option store, and
 * updateControlls keeps field visibility in step as the checkbox or the number changes.
 * saveAndClose writes all three back as options and persists them before the base class closes the
 * page.
 */
package cz.dorvezo.module.settings.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.R;

public class ForwardingActivity extends SettingsBaseActivity {
	/**
	 * When forwarding is on, the number row shows and the ad hoc button row shows only while the
	 * number is empty. When forwarding is off, the number row hides and the button row shows; for
	 * example, enabled with an empty number shows both rows.
	 */
	private void updateControlls() {
		CheckBox forwardingEnabled = (CheckBox)findViewById(R.id.forwarding_enabled);
		View forwardingButtonLayout = findViewById(R.id.forwarding_button_layout);
		View forwardToLayout = findViewById(R.id.forwarding_forward_to_layout);
		
		boolean forwarding = forwardingEnabled.isChecked();
		if(forwarding){
			TextView forwardTo =(TextView)findViewById(R.id.forwarding_forward_to);
			boolean empty = forwardTo.getText().toString().length() == 0;
			
			forwardToLayout.setVisibility(View.VISIBLE);
			forwardingButtonLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
		else{
			forwardToLayout.setVisibility(View.GONE);
			forwardingButtonLayout.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected View createMainView() {
		// Inflated without a parent; the base activity decides where it is placed.
		return getLayoutInflater().inflate(R.layout.forwarding, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The checkboxes are read through PreferencesUtil, while the number comes from the option
		// store.
		boolean forwarding = PreferencesUtil.getBooleanPreference("forwardingEnabled");
		setCheckBox(R.id.forwarding_enabled, forwarding);
		setTextViewString(R.id.forwarding_forward_to, Instance.Settings.getOptionValue("forwardingNumber"));
		setCheckBox(R.id.forwarding_button, PreferencesUtil.getBooleanPreference("adhocForwarding"));
		
		
		CheckBox forwardingEnabled = (CheckBox)findViewById(R.id.forwarding_enabled);
		forwardingEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateControlls();
			}
		});
		TextView forwardTo = (TextView)findViewById(R.id.forwarding_forward_to);
		forwardTo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateControlls();
			}
		});
		// Called once so the initial visibility matches the loaded values, because the listeners
		// fire only on later changes.
		updateControlls();
	}

	@Override
	protected void saveAndClose() {
		
		// Booleans are stored as option strings through boolean2String.
		Instance2.Settings.setOptionValue("forwardingEnabled", PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.forwarding_enabled)));
		Instance2.Settings.setOptionValue("forwardingNumber", getEditTextString(R.id.forwarding_forward_to));
		Instance2.Settings.setOptionValue("adhocForwarding", PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.forwarding_button)));
		// Persists the options before the base class closes the page.
		Instance2.System.savePersistentData();
		super.saveAndClose();
	}

}
