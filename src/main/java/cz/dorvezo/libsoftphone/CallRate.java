/*
 * Groups a call's pricing: one-time fee, per-minute and per-second prices, currency code and a
 * preformatted rate string, creatable only within this package.
 */
package cz.dorvezo.libsoftphone;

public final class CallRate {

	public final static class Record {
		public float oneTimeFee;
		public float pricePerMinute;
		public float pricePerSecond;
		public String currency;
		public String formattedRate;

		protected Record(float fee, float perMinute, float perSecond, String theCurrency, String rate_formatted) {
			this.oneTimeFee = fee;
			this.pricePerMinute = perMinute;
			this.pricePerSecond = perSecond;
			this.currency = theCurrency;
			this.formattedRate = rate_formatted;
		}
	};

}
