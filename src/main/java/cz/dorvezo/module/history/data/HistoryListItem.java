package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone2.CallHistory;

/**
 * A row is a group header (group set, record null), a child (both set) or a plain record (group
 * null).
 */
public class HistoryListItem {

	// record in group
	public CallHistory.Record record;

	// information about contact
	public ContactInfo info;

	// group of records
	public HistoryGroup group;

	public HistoryListItem(CallHistory.Record record) {
		this.record = record;
	}

	public HistoryListItem(HistoryGroup group) {
		this.group = group;
	}

	// this item is group
	public boolean isGroup() {
		return group != null && record == null;
	}

	// this item is child of some group
	public boolean isChild() {
		return group != null && record != null;
	}

	// update record with the new one
	public void update(CallHistory.Record record) {
		this.record = record;
		
		// update group if possible
		if (group != null) {
			// A new record can change the missed or recording flags, so the owning group
			// recomputes them.
			group.update();
		}
	}
}
