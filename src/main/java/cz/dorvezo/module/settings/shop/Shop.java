/*
 * Decides whether this device's login has bought the app or its addons, and opens the purchase
 * page. An item counts as bought when the SHA-1 hex made by getAppString from the login, a fixed
 * salt and the item name appears in a purchase list. hasBought posts to AndroidUtil.handler and
 * checks the cached list in apps.txt first. It asks the shop server only when the main item is
 * missing there, and every successful server reply overwrites that cache through
 * synchronizeWithServer.
 */
package cz.dorvezo.module.settings.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.settings.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Shop
{

	public static final String SOFTPHONE = null;
	public static final String ENCODING = "UTF-8";
	private static final String localFileName = "apps.txt";


	private interface PartialShopListener
	{
		public void onCheckStart();
		public void onResult(boolean result, List<String> addonsBought, List<String> addonsNotBought);
	}

	/**
	 * Reports on the calling thread after a single read of at most 4096 characters. If the file
	 * cannot be opened or read, result stays false and every addon is marked not bought. If the
	 * read returns -1, both lists stay empty.
	 */
	private static void hasBoughtLocal(String thing, List<String> addons, String login, PartialShopListener listener)
	{
		listener.onCheckStart();
		// if the file exists locally read this information and fire the callback
		boolean result = false;
		List<String> bought = new ArrayList<String>();
		List<String> notBought = new ArrayList<String>();
		try {
			FileInputStream fis = new FileInputStream(JNI.makePath(localFileName));
			InputStreamReader in = new InputStreamReader(fis, ENCODING);
			char[] buff = new char[4096];
			int res = in.read(buff, 0, buff.length);
			in.close();
			fis.close();
			if (res >= 0) {
				String response = new String(buff);
				String app = getAppString(login, thing);
				// Matching is a plain substring search, so an item counts as bought wherever its
				// hash appears in the text.
				if (response.indexOf(app) >= 0)
					result = true;
				else
					result = false;
				for (String cur : addons) {
					String appString = getAppString(login, cur);
					if (!Settings.demo && response.indexOf(appString) < 0)
						notBought.add(cur);
					else
						bought.add(cur);
				}
			}
		} catch (Exception e) {
			notBought.addAll(addons);
		}
		listener.onResult(result, bought, notBought);
	}

	/**
	 * Truncates and rewrites apps.txt with the server reply; failures are swallowed, so callers
	 * never learn whether the cache changed.
	 */
	private static void synchronizeWithServer(String serverString)
	{
		// synchronise the local information acquired via shop server with what we have locally
		try {
			FileOutputStream fos = new FileOutputStream(JNI.makePath(Shop.localFileName), false);
			OutputStreamWriter out = new OutputStreamWriter(fos, Shop.ENCODING);
			out.write(serverString);
			out.close();
			fos.close();
		} catch (Exception e) {}
	}

	/**
	 * Joins the login, the salt and the item name with colons and hashes the UTF-8 bytes. The
	 * result is the token searched for in the cache and in server replies; it is null only if
	 * UTF-8 is unsupported.
	 */
	private static String getAppString(String login, String app)
	{
		String hash = null;
		try {
			hash = JNI.sha1HexaString((login + ":SHOP_SALT_PLACEHOLDER:" + app).getBytes(ENCODING));
		} catch (UnsupportedEncodingException ex) {}
		return hash;
	}

	/**
	 * Sends the URL-encoded login, OS version code, application id and app version code. A 200
	 * reply with a body is cached and classified like the local file, and demo mode also makes the
	 * main result true. Any other outcome gives false with null lists.
	 */
	private static void hasBoughtServer(final String thing, final List<String> addons, final String login, final PartialShopListener listener)
	{
		listener.onCheckStart();
		// now make an asynchronous call to the shop server to check whether that purchase has been bought
		String getRequest = "https://shop.vendor.example/api/apps?customer=" + URLEncoder.encode(login) + "&api=" + URLEncoder.encode(Settings.osVersionCode) + "&app=" + URLEncoder.encode(Instance2.Settings.getApplicationId()) + "&ver=" + URLEncoder.encode(Integer.toString(Settings.appVersionCode));
		JNI.log2("Shop.hasBoughtServer " + getRequest);
		final boolean requestStarted = JNI.getHttps(getRequest, new HttpsCallback() {
				@Override
				public void onResponse(int httpCode, String response)
				{
					if (httpCode == 200 && response != null) { // success
						String appString = getAppString(login, thing);
						JNI.log2("appString = " + appString);
						JNI.log2("response = " + response);
						synchronizeWithServer(response);
						List<String> bought = new ArrayList<String>();
						List<String> notBought = new ArrayList<String>();
						for (String cur : addons) {
							String addString = getAppString(login, cur);
							if (!Settings.demo && response.indexOf(addString) < 0)
								notBought.add(cur);
							else
								bought.add(cur);
						}
						listener.onResult(Settings.demo || response.indexOf(appString) >= 0, bought, notBought);
					} else {
						listener.onResult(false, null, null);
					}
				}
			});
		if (!requestStarted) { // In case we cannot even start the request we do not get the time/thread warranty via the callback
			listener.onResult(false, null, null);
		}
	}

	/**
	 * Like hasBoughtServer, but sends only the customer id and classifies a caller-given list with
	 * no main item. Both lists are null after a failed reply or a request that never started.
	 * Items must be full names such as application id, dot, addon id.
	 */
	public static void checkAllServer(final List<String> things, final ShopAllAppsCheckListener listener)
	{
		final String login = AndroidUtil.getUniqueId();
		final String getRequest = "https://shop.vendor.example/api/apps?customer=" + URLEncoder.encode(login);
		JNI.log2("Shop.checkAllServer " + getRequest);
		final boolean requestStarted = JNI.getHttps(getRequest, new HttpsCallback() {
				@Override
				public void onResponse(int httpCode, String response)
				{
					if (httpCode == 200 && response != null) { // success
						synchronizeWithServer(response);
						List<String> bought = new ArrayList<String>();
						List<String> notBought = new ArrayList<String>();
						for (String app : things) {
							String appString = getAppString(login, app);
							if (!Settings.demo && response.indexOf(appString) < 0)
								notBought.add(app);
							else
								bought.add(app);
						}
						listener.onCheckServerResult(bought, notBought);
					} else {
						listener.onCheckServerResult(null, null);
					}
				}
			});
		if (!requestStarted) { // In case we cannot even start the request we do not get the time/thread warranty via the callback
			listener.onCheckServerResult(null, null);
		}
	}

	/**
	 * Listener order is onLocalCheckStart, onLocalResult, then either onResult(true) or
	 * onServerCheckStart, onServerResult and onResult with the server verdict. A local hit ends
	 * the check with no network request. A miss, including a missing cache file, falls through to
	 * the server.
	 */
	public static void hasBought(final String thing, final List<String> extraThingsLocal, final ShopListener listener)
	{
		AndroidUtil.handler.post(new Runnable() {
			@Override
			public void run()
			{
				final String login = AndroidUtil.getUniqueId(); // get the login name assigned to the current device
				hasBoughtLocal(thing, extraThingsLocal, login, new PartialShopListener() {
					@Override
					public void onCheckStart()
					{
						listener.onLocalCheckStart();
					}

					@Override
					public void onResult(boolean result, List<String> addonsBought, List<String> addonsNotBought)
					{
						listener.onLocalResult(result, addonsBought, addonsNotBought);
						if (result)
							listener.onResult(true);
						else
							hasBoughtServer(thing, extraThingsLocal, login, new PartialShopListener() {
								@Override
								public void onResult(boolean result, List<String> addonsBought, List<String> addonsNotBought)
								{
									listener.onServerResult(result, addonsBought, addonsNotBought);
									listener.onResult(result);
								}

								@Override
								public void onCheckStart()
								{
									listener.onServerCheckStart();
								}
							});
					}
				});
			}
		});
	}

	/**
	 * A non-null thing is appended to the application id after a dot, so application id A with
	 * addon Z gives app=A.Z, the same name AddOnsActivity later checks. Null buys the application
	 * itself.
	 */
	public static void buyWithBrowser(String thing, Context context)
	{
		final String login = AndroidUtil.getUniqueId(); // get the login name assigned to the current device
		Uri url = Uri.parse("https://shop.vendor.example/purchase?customer=" + login + "&api=" + Settings.osVersionCode + "&app=" + Instance2.Settings.getApplicationId() + (thing == null ? "" : "." + thing) + "&ver=" + Settings.appVersionCode);
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		context.startActivity(intent);
	}
}
