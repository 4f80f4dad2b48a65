package cz.dorvezo.rate;

import cz.dorvezo.softphone.settings.AccountManagement;
import cz.dorvezo.softphone.settings.Settings;

import java.util.HashMap;

/**
 * Call rates per number, queried once through the account management hook and kept.
 */
public class RateCache {

	/**
	 * Returned while a query runs; compare by reference.
	 */
	public static final String LOADING = new String("loading");

	public interface RateQueryCallcack {
		void onRateQuerySuccess(String number, String rate);
	}

	private final HashMap<String, String> mRates = new HashMap<String, String>();
	/**
	 * While a query runs, the callback of the latest caller for its number.
	 */
	private final HashMap<String, RateQueryCallcack> mCallbacks = new HashMap<String, RateQueryCallcack>();

	/**
	 * Returns the known rate, LOADING while the query runs (the callback then gets the rate), or
	 * null when there is no rate for the number.
	 */
	public String queryNumber(String number, RateQueryCallcack callback) {
		if (mRates.containsKey(number)) {
			if (mRates.get(number) == LOADING)
				mCallbacks.put(number, callback);
			return mRates.get(number);
		}
		mRates.put(number, LOADING);
		mCallbacks.put(number, callback);
		boolean started = Settings.accountManagement.getNumberRate(number, new AccountManagement.RateCallback() {
			public void onRate(String number, String rate) {
				mRates.put(number, rate);
				RateQueryCallcack callback = mCallbacks.remove(number);
				if (rate != null && callback != null)
					callback.onRateQuerySuccess(number, rate);
			}
		});
		if (!started) {
			mRates.put(number, null);
			mCallbacks.remove(number);
		}
		return mRates.get(number);
	}
}
