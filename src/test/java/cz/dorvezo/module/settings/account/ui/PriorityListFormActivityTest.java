package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.view.View;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static cz.dorvezo.softphone.ui.Steps.field;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The account's priority lists: codecs and DTMF methods, enabled in order and disabled. */
@RunWith(RobolectricTestRunner.class)
public class PriorityListFormActivityTest {
	/** Leaves the sub-form with OK, hands its account back to the form and saves the form. */
	private static XMLTree saveThrough(FleaAccountFormActivity form, Activity subForm) {
		// Order matters: OK finishes the sub-form, back hands its result to the form, and only the
		// form's own back writes the account.
		Steps.tap(subForm, "OK");
		Steps.back(form, subForm);
		form.onBackPressed();
		return Engine.accountById("acc1");
	}

	@Test
	public void lockedCodecGoesToTheDisabledCodecs() {
		// The stored order puts 18 first among the enabled codecs.
		FleaAccountFormActivity form = AccountFormActivityTest.editFromSettings("codecOrder", "18,9,0");
		Steps.tap(form, "Codecs for Wi-Fi");
		Activity codecs = Steps.nextForResult(form);

		assertEquals(AudioCodecPriorityListFormActivity.class, codecs.getClass());
		// On opening, the enabled list keeps 9 and 0 in their stored order.
		assertEquals("9,0", ((PriorityListFormView) field(codecs, "codecOrder")).getValueAsString());
		// 18 is taken out of the enabled list and leads the disabled one, ahead of 8 and 3.
		assertEquals("18,8,3", ((PriorityListFormView) field(codecs, "disabledCodecOrder")).getValueAsString());
		XMLTree account = saveThrough(form, codecs);
		// The moved order is what gets saved, not the stored one.
		assertEquals("9,0", account.getChildValue("codecOrder"));
		assertEquals("18,8,3", account.getChildValue("disabledCodecOrder"));
	}

	@Test
	public void draggedDtmfMethodIsEnabledFirst() {
		FleaAccountFormActivity form = AccountFormActivityTest.editFromSettings("dtmfOrder", "info");
		Steps.tap(form, "DTMF mode");
		PriorityListFormActivity dtmf = (PriorityListFormActivity) Steps.nextForResult(form);
		PriorityListFormView enabled = field(dtmf, "dtmfOrder");
		PriorityListFormView disabled = field(dtmf, "disabledDtmfOrder");
		// the one enabled method cannot be dragged away (MinCount), the others can
		assertEquals(View.INVISIBLE, dragHandle(enabled, 0).getVisibility());
		assertEquals(View.VISIBLE, dragHandle(disabled, 0).getVisibility());

		// rfc2833 starts as the first disabled method.
		KeyValue rfc2833 = disabled.getListData().get(0);
		assertEquals("rfc2833", rfc2833.getKey());
		// The drag is driven through the activity's callbacks directly, with null as the first
		// argument.
		dtmf.onDragStart(null, rfc2833, 0);
		shadowOf(getMainLooper()).idle();
		int[] at = new int[2];
		enabled.getChildAt(0).getLocationOnScreen(at);
		// Drops 1 pixel inside the top-left corner of the first enabled row on screen, so the
		// method lands before info.
		dtmf.onDragging(at[0] + 1, at[1] + 1);
		dtmf.onDragEnd(rfc2833);

		XMLTree account = saveThrough(form, dtmf);
		assertEquals("rfc2833,info", account.getChildValue("dtmfOrder"));
		// audio is the disabled method that remains.
		assertEquals("audio", account.getChildValue("disabledDtmfOrder"));
	}

	/** The drag image at the right end of the list's row. */
	private static View dragHandle(PriorityListFormView list, int row) {
		DragItemList item = (DragItemList) list.getChildAt(row);
		// The handle is the row's last child.
		return item.getChildAt(item.getChildCount() - 1);
	}
}
