/*
 * Browser activity that appends a button bar below the WebView and reacts to its OK and cancel
 * buttons; OK stores eulaAgreed as 1 and closes, cancel just closes.
 */
package cz.dorvezo.components;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;

public class EulaWebActivity extends EmbededBrowserActivity implements View.OnClickListener {

	
	protected int getButtonsResource(){
		return R.layout.eula_buttons ;
	}
	@Override
	protected LinearLayout createMainView(Bundle savedInstanceState) {
		LinearLayout main = super.createMainView(savedInstanceState);
		LayoutInflater li = getLayoutInflater();
		// The layout named by getButtonsResource must contain views with ids eula_ok and
		// eula_cancel, or the listener lines below fail.
		View buttons= li.inflate(getButtonsResource(), null);
		main.addView(buttons);
		buttons.findViewById(R.id.eula_ok).setOnClickListener(this);
		buttons.findViewById(R.id.eula_cancel).setOnClickListener(this);
		
		return main;
	}
	protected void onOk(){
		Instance2.Settings.setOptionValue("eulaAgreed", "1");
		finish();
	}
	protected void onCancel(){
		finish();
	}
	public void onClick(View v) {
		if(v.getId() == R.id.eula_ok){
			onOk();
		}else if (v.getId() == R.id.eula_cancel){
			onCancel();
		}
		
		
	}
	
	// Consumes the back key so the dialog can only be left through its buttons
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back report false without reaching the superclass handler.
		return keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
	}
	
	

}
