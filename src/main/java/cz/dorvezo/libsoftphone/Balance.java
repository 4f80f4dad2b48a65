/*
 * Holds an account balance both as display text and as a float amount.
 */
package cz.dorvezo.libsoftphone;

public final class Balance {

	public final static class Record {
		public String balanceString;
		public float balance;

		protected Record(String balanceString, float balance) {
			this.balanceString = balanceString;
			this.balance = balance;
		}
	};
}
