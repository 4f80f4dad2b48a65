package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.util.ArrayList;

public class HistoryList extends ArrayList<HistoryListItem> {

	/**
	 * Version of identifier for Java's serialization.
	 */
	private static final long serialVersionUID = 6316872371343794367L;

	public HistoryList() {
	}

	public HistoryList(CallHistory.Record[] records) {
		fill(records, null);
	}

	/**
	 * Flattens records into rows. A record that does not group with its neighbour becomes a plain
	 * item. A run of grouped records becomes one header item, followed by its children when
	 * expanded. Null records are skipped; a null array leaves the list unchanged.
	 */
	public void fill(CallHistory.Record[] records, Boolean[] expanded) {
		if (records == null) {
			return;
		}

		// calculate map of groups
		int[] count = new int[records.length];
		// count[i] holds the size of the i-th run. There is at most one run per record, so the
		// array is sized to the input and unused slots stay 0.
		int groups = 0;
		CallHistory.Record last = null;
		
		for (CallHistory.Record record : records) {
			if (record == null) {
				continue;
			}
			
			// Each record is compared with the previous non-null record; the first is compared
			// with null.
			if (record.group(last)) {
				// For records A1, A2, B where A1 and A2 group, count becomes {2, 1, 0} and groups
				// 2.
				count[groups - 1]++;
			} else {
				count[groups++] = 1;
			}

			last = record;
		}

		// fill arraylist of items
		
		// setup optimal arraylist size
		ensureCapacity(groups);

		// variables for filling
		int g = 0;
		HistoryGroup group = null;
		int e = 0;

		if (expanded != null) {
			
			// count the number of expandable groups 
			e = expanded.length;
			// Flags are matched to the tail of expanded. With a length of 5 and two multi-record
			// runs, e starts at 3, so the runs use expanded[3] and expanded[4].
			for (int i = 0; i < count.length && count[i] > 0; i++) {
				if (count[i] > 1) {
					e--;
				}
			}
		}

		// add items to arraylist
		for (CallHistory.Record record : records) {
			if (record == null) {
				continue;
			}

			// create item
			HistoryListItem item = new HistoryListItem(record);

			// filter group of one
			if (count[g] == 1) {
				// A run of one is never wrapped in a group.
				++g;
				add(item);
				continue;
			}

			// create group
			if (group == null) {
				group = new HistoryGroup(count[g]);

				// check whether we should expand this group
				if (expanded != null) {
					// An index outside expanded leaves the group collapsed, but e still advances
					// so later groups keep their alignment.
					if (e >= 0 && e < expanded.length) {
						group.expanded = expanded[e];
					}
					e++;
				}
			}

			// add item to group
			group.add(item);

			// if we have collected the whole group,
			// append it to the list
			if (group.size() == count[g]) {
				// The header goes in before its children so expanded children follow it directly.
				++g;
				add(new HistoryListItem(group));

				// append its children when expanded
				if (group.expanded) {
					addAll(group);
				}

				group = null;
			}
		}
	}

	/**
	 * Merges item into the row at index when their records group, putting item's records first.
	 * Returns false when either is null or they do not group.
	 */
	public boolean join(int index, HistoryListItem item) {
		HistoryListItem current = get(index);

		if (current == null || item == null) {
			return false;
		}

		CallHistory.Record first, second;

		// For a group, only its first record is compared.
		if (current.isGroup()) {
			// just compare the date of the first item in group
			first = current.group.get(0).record;
		} else {
			first = current.record;
		}

		if (item.isGroup()) {
			// just compare the date of the first item in group
			second = item.group.get(0).record;
		} else {
			second = item.record;
		}

		if (first.group(second)) {
			if (current.isGroup()) {
				if (item.isGroup()) {
					if (current.group.expanded) {
						// When expanded, the new children are also inserted right after the header
						// so the visible rows match the group's order.
						addAll(index + 1, item.group);
					}
					current.group.addAll(0, item.group);
				} else {
					if (current.group.expanded) {
						add(index + 1, item);
					}
					current.group.add(0, item);
				}
			} else {
				HistoryGroup group;
				if (item.isGroup()) {
					group = item.group;
				} else {
					group = new HistoryGroup(2);
					group.add(item);
				}
				// A plain row becomes a group: item's group is reused or a new one is made,
				// current is appended, and a header replaces the row.
				group.add(current);
				set(index, new HistoryListItem(group));
			}
			return true;
		}

		return false;
	}
}
