/*
 * Plain unit tests of HistoryList and of the record order used by HistoryListQueryTask, with no
 * activity involved. Each record has only its number, date and result set, and every date is an
 * offset from NOON so that the day boundaries are fixed. fill turns an array ordered newest first
 * into group, child and single rows, using one expanded flag for each group. join folds a new call
 * into an existing top row.
 */
package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone2.CallHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How call records fold into the rows of the history list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {
	/**
	 * The 1000L makes every product long. 20000 * DAY is 1,728,000,000,000 ms, which would
	 * overflow an int.
	 */
	private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;
	/** Noon of a day, so that an hour either way stays on it. */
	private static final long NOON = 20000 * DAY + 12 * HOUR;

	private static CallHistory.Record record(String number, long date, CallHistory.Result result) {
		CallHistory.Record r = new CallHistory.Record();
		r.number = number;
		r.date = date;
		r.result = result;
		return r;
	}

	@Test
	public void runsOfANumbersCallsOnOneDayBecomeGroupsThatKeepTheirExpandedState() {
		// The two 555 calls on the NOON day become a group, left collapsed by the first flag
		// (false). The 555 call of the day before is a single row. The two 777 calls become a
		// second group, expanded by true, so its two children follow as rows 3 and 4, five rows in
		// all. A group that holds an answered call is not marked missed.
		CallHistory.Record[] records = {
				record("555", NOON + HOUR, CallHistory.Result.missed),
				record("555", NOON, CallHistory.Result.missed),
				record("555", NOON - DAY, CallHistory.Result.missed),
				record("777", NOON - 2 * DAY, CallHistory.Result.answered),
				record("777", NOON - 2 * DAY - HOUR, CallHistory.Result.missed) };

		HistoryList list = new HistoryList();
		list.fill(records, new Boolean[] { false, true });

		assertEquals(5, list.size());
		assertTrue(list.get(0).isGroup());
		assertTrue(list.get(0).group.missed);
		assertFalse(list.get(1).isGroup());
		assertTrue(list.get(2).isGroup());
		assertFalse(list.get(2).group.missed);
		assertTrue(list.get(3).isChild());
		assertTrue(list.get(4).isChild());
	}

	@Test
	public void aNewCallJoinsTheTopRowOfItsNumberAndDay() {
		HistoryList list = new HistoryList(new CallHistory.Record[] { record("555", NOON, CallHistory.Result.missed) });

		// join turns down a call from another day and returns false. A same-day call is taken into
		// the row, placed first as the newest, and the accepted result clears the group's missed
		// flag.
		assertFalse(list.join(0, new HistoryListItem(record("555", NOON - DAY, CallHistory.Result.missed))));
		assertTrue(list.join(0, new HistoryListItem(record("555", NOON + HOUR, CallHistory.Result.accepted))));

		assertEquals(1, list.size());
		assertEquals(2, list.get(0).group.size());
		assertEquals(NOON + HOUR, list.get(0).group.get(0).record.date);
		assertFalse(list.get(0).group.missed);
	}

	@Test
	public void changedRecordsAMonthApartSortNewestFirst() {
		CallHistory.Record older = record("555", NOON - 30 * DAY, CallHistory.Result.missed);
		CallHistory.Record newer = record("555", NOON, CallHistory.Result.missed);
		// A positive result places the older record after the newer one, so the list runs newest
		// first.
		assertTrue(new HistoryListQueryTask(null).compare(older, newer) > 0);
	}
}
