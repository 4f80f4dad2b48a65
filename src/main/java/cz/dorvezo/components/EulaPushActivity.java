/*
 * EULA screen that loads the bundled push resource. Both of its buttons record agreement and
 * return RESULT_OK, and they differ only in the notification settings they store: agreeing selects
 * push mode with keepAwake2 cleared, and declining selects fg with keepAwake2 set to always. A
 * progress dialog covers the WebView until the page finishes loading.
 */
package cz.dorvezo.components;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.io.InputStream;

public class EulaPushActivity extends EulaWebActivity {
	
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected int getButtonsResource() {
		return R.layout.eula_buttons;
	}
	
	@Override
	protected void onOk() {
		Instance2.Settings.setOptionValue("icm", "push");
		Instance2.Settings.setOptionValue("keepAwake2", "");
		Instance2.Settings.setOptionValue("eulaAgreed", "1");
    	setResult(RESULT_OK);
    	finish();		
	}
	
	@Override
	protected void onCancel() {
		Instance2.Settings.setOptionValue("icm", "fg");
		Instance2.Settings.setOptionValue("keepAwake2", "always");
		Instance2.Settings.setOptionValue("eulaAgreed", "1");
    	setResult(RESULT_OK);
    	finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate builds mWebView through createMainView, so it must run before the WebView
		// is configured below.
		super.onCreate(savedInstanceState);
		URL pushUrl = new URL("resource:"+R.raw.push);
		InputStream input = pushUrl.open();
		String content = Util.convertStreamToString(input);
	    
	    // Cancelling the dialog, e.g. with back, closes the whole activity rather than just the
	    // dialog.
	    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
	    	public void onCancel(DialogInterface dialog) {
	    		dialog.dismiss();
	    		EulaPushActivity.this.finish();
	    	}
		});
		// Replaces the client installed by EmbededBrowserActivity; the dialog is dismissed 100 ms
		// after the page finishes.
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				AndroidUtil.handler.postDelayed(new Runnable() {
					public void run() {
						if(mProgressDialog != null){
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
				}, 100);
				
			}
		});
		mWebView.loadData(content, "text/html; charset=UTF-8",null);
		
	}
}
