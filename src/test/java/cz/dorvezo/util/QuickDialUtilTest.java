/*
 * Checks the quick-dial store. The first free slot is the lowest id that no item uses. An entry
 * handed back by another screen in a result intent is saved into that slot. The second test saves
 * one item at id 0, then passes a result that also carries id 0, once with RESULT_OK and once with
 * RESULT_CANCELED. Two stored items afterwards show that only the OK result was saved.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cz.dorvezo.module.quickdial.data.QuickDialItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The quick-dial store: free slots and entries saved from other screens. */
@RunWith(RobolectricTestRunner.class)
public class QuickDialUtilTest {
	private static QuickDialItem item(int id, String name, String number) {
		QuickDialItem item = new QuickDialItem(id);
		item.setName(name);
		item.setNumber(number);
		return item;
	}

	@Test
	public void theFirstFreeSlotIsTheLowestUnusedId() {
		List<QuickDialItem> items = new ArrayList<QuickDialItem>();
		assertEquals(0, QuickDialUtil.getFirstFreeSlot(items));
		items.add(item(0, "A", "1"));
		items.add(item(1, "B", "2"));
		items.add(item(3, "C", "3"));
		// Ids 0, 1 and 3 are taken, so the gap at 2 is found before the end of the list.
		assertEquals(2, QuickDialUtil.getFirstFreeSlot(items));
	}

	@Test
	public void anEntryReturnedByAnotherScreenIsStoredInTheFirstFreeSlot() {
		Application app = RuntimeEnvironment.getApplication();
		List<QuickDialItem> items = new ArrayList<QuickDialItem>();
		items.add(item(0, "Alice", "777"));
		QuickDialUtil.save(app, items);

		Intent result = new Intent();
		item(0, "Bob", "888").putToIntent(result);
		QuickDialUtil.saveInOnActivityResult(Activity.RESULT_OK, result);
		QuickDialUtil.saveInOnActivityResult(Activity.RESULT_CANCELED, result);

		List<QuickDialItem> stored = QuickDialUtil.load(app);
		assertEquals(2, stored.size());
		// Bob's item arrived with id 0, which Alice already holds, so it was stored at the first
		// free slot, 1.
		assertEquals(1, QuickDialUtil.queryByNumber("888").getId());
		assertEquals("", stored.get(1).getLabel());
	}
}
