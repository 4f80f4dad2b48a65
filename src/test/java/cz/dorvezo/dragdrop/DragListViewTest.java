/*
 * Drives two SipAccountListView instances in drag mode: an enabled list a, b, c above a disabled
 * list d, in one vertical layout. Each drag goes through drag start, drag moves and then drag end
 * or undo. The drag helper starts the drag on whichever list owns the account, then sends the same
 * screen point to both lists. The tests call fillData on both lists after a drop, so the rows
 * match the lists' data before ids are read. Each list's drag end and undo return whether that
 * list handled the account, which the tests check list by list.
 */
package cz.dorvezo.dragdrop;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.components.SipAccountListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The enabled and disabled account lists in drag mode, driven in the order SipAccountsActivity's
 * OnDragListener calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DragListViewTest {
	private SipAccountListView mEnabled;
	private SipAccountListView mDisabled;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidUtil.setContext(activity);
		mEnabled = list(activity, true, "a", "b", "c");
		mDisabled = list(activity, false, "d");
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(mEnabled);
		root.addView(mDisabled);
		activity.setContentView(root);
		// Idling runs any work posted while the lists were added, before the tests read their
		// children.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SipAccountListView list(Activity activity, boolean enabledType, String... ids) {
		List<ListData> accounts = new ArrayList<ListData>();
		for (String id : ids) {
			// Each account's title is its id upper-cased, and the fourth argument is true only for
			// a; ids() reads mId back.
			accounts.add(new ListData(id, ListData.IncomingCallMode.Foreground, id.toUpperCase(), id.equals("a"), "sip"));
		}
		SipAccountListView view = new SipAccountListView(activity, accounts);
		view.setEnabledType(enabledType);
		view.setDragMode(true);
		view.fillData();
		return view;
	}

	/** Starts dragging an account, then moves the finger to a fraction of the target row's height */
	private ListData drag(SipAccountListView list, int index, View target, float fraction) {
		ListData account = list.getListData().get(index);
		// updateChildViewInDragStart returns false when the account is not in that list, and only
		// then does the disabled list get the call.
		if (!mEnabled.updateChildViewInDragStart(account)) {
			mDisabled.updateChildViewInDragStart(account);
		}
		shadowOf(Looper.getMainLooper()).idle();
		int[] location = new int[2];
		target.getLocationOnScreen(location);
		// y is the target's top on screen plus a fraction of its height. 0.75 aims at the lower
		// part of row 2 and 0.25 at the upper part of the disabled list's first row. 5 lands five
		// heights below the disabled list's top, outside both lists. x is one pixel inside the
		// target's left edge.
		int y = location[1] + (int) (target.getHeight() * fraction);
		mEnabled.updateChildViewInDragging(location[0] + 1, y);
		mDisabled.updateChildViewInDragging(location[0] + 1, y);
		return account;
	}

	private static String ids(SipAccountListView list) {
		StringBuilder ids = new StringBuilder();
		for (ListData account : list.getListData()) {
			ids.append(account.mId);
		}
		return ids.toString();
	}

	@Test
	public void dragReordersWithinTheList() {
		// Dragging a, row 0, to the lower part of row 2 gives first index 0 and last index 2, and
		// the drop yields the order b, c, a.
		ListData a = drag(mEnabled, 0, mEnabled.getChildAt(2), 0.75f);
		assertEquals(0, mEnabled.getFirstIndexDrag());
		assertEquals(2, mEnabled.getLastIndexDrag());
		assertTrue(mEnabled.updateChildViewInDragEnd(a));
		mEnabled.fillData();
		mDisabled.fillData();
		assertEquals("bca", ids(mEnabled));
		assertEquals("d", ids(mDisabled));
		// A finished drop resets the drag indices to -1.
		assertEquals(-1, mEnabled.getFirstIndexDrag());
	}

	@Test
	public void dragMovesToTheOtherListOrIsUndoneOutsideBoth() {
		// Dragging b over the disabled list: the enabled list reports last index -1 and the
		// disabled list 0; only the disabled list takes the drop, so b lands ahead of d.
		ListData b = drag(mEnabled, 1, mDisabled.getChildAt(0), 0.25f);
		assertEquals(-1, mEnabled.getLastIndexDrag());
		assertEquals(0, mDisabled.getLastIndexDrag());
		assertFalse(mEnabled.updateChildViewInDragEnd(b));
		assertTrue(mDisabled.updateChildViewInDragEnd(b));
		mEnabled.fillData();
		mDisabled.fillData();
		assertEquals("ac", ids(mEnabled));
		assertEquals("bd", ids(mDisabled));

		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the work the first drop posted. d, now at index 1, is then dropped outside
		// both lists: neither list takes it, and only the list holding it undoes the drag, leaving
		// b, d.
		ListData d = drag(mDisabled, 1, mDisabled, 5f);
		assertFalse(mEnabled.updateChildViewInDragEnd(d));
		assertFalse(mDisabled.updateChildViewInDragEnd(d));
		assertFalse(mEnabled.undoDrag(d));
		assertTrue(mDisabled.undoDrag(d));
		assertEquals("bd", ids(mDisabled));
	}
}
