/*
 * Mutable detail-list row holding an icon, action text, label, number and optional intent;
 * toString returns the action text.
 */
package cz.dorvezo.module.history.data;

import android.content.Intent;

public class HistoryDetailItem {

	public HistoryDetailItem() {
		// default constructor
	}

	public HistoryDetailItem(int icon) {
		this.icon = icon;
	}

	public int icon;
	public String action;
	public String label;
	public String number;
	public Intent intent;

	@Override
	public String toString() {
		return action;
	}
}
