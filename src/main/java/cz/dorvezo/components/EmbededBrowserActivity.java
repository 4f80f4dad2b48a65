/*
 * Activity that shows a single WebView, optionally under a header view, and loads the URI from its
 * launching intent. onCreate builds the whole layout through createMainView, which subclasses
 * override to add views, and getHeader supplies the optional top view. WebView state is saved with
 * the instance state and restored instead of reloading the URI.
 */
package cz.dorvezo.components;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class EmbededBrowserActivity extends SoftphoneActivity {

	WebView mWebView;
	private boolean mDestroyed = false;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mWebView.saveState(outState);
	}
	
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}
	
	protected LinearLayout createMainView(Bundle savedInstanceState){
		// Window features must be requested before setContentView, which onCreate calls only after
		// this method returns.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);

		View header = getHeader();
		if(header != null){
			llMain.addView(header);
		}
		
		mWebView = new WebView(this);
		WebSettings ws = mWebView.getSettings();
	    ws.setJavaScriptEnabled(true);
	    ws.setJavaScriptCanOpenWindowsAutomatically(true);
	    ws.setSavePassword(false);
	    mWebView.setWebViewClient(Settings.embededBrowserClient == null ? new WebViewClient() : Settings.embededBrowserClient);
	    mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				EmbededBrowserActivity parent = (EmbededBrowserActivity)view.getContext();
				// WebView progress runs 0–100 while the window progress bar runs 0–10000, so 50
				// becomes 5000; the destroyed check skips updates that arrive after onDestroy.
				if(parent != null && !parent.mDestroyed) setProgress(newProgress * 100);
			}
		});
	    
	    
	    if(savedInstanceState == null){
	    	Uri uri = getIntent().getData();
	    	if(uri != null)
	    		mWebView.loadUrl(uri.toString());
	    }else{
	    	mWebView.restoreState(savedInstanceState);
	    }
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    // With weight 1 the WebView takes all the height left over by the header and by any views
	    // appended later.
	    params.weight = 1;
	    llMain.addView(mWebView,params);
	    return llMain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    View main = createMainView(savedInstanceState);
		setContentView(main);
		
	}

	protected View getHeader(){
		return null;
	}
}
