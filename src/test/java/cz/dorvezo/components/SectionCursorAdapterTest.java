/*
 * Checks how SectionCursorAdapter builds alphabetical sections from a cursor column: one
 * upper-cased section per first letter, each section mapped to its first row and each row to its
 * section. A helper fills a three-column MatrixCursor and wraps it in an adapter whose bindView
 * does nothing, since only the indexing is under test.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SectionCursorAdapterTest {

	/**
	 * Column 1 holds sort_key and column 2 alt_key; the first test passes -1 as the secondary
	 * column and the second passes 2, so alt_key is used for a row whose sort_key is empty.
	 */
	private static SectionCursorAdapter adapter(String[][] rows, int secondaryColumn) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "sort_key", "alt_key" });
		for (int i = 0; i < rows.length; i++) {
			cursor.addRow(new Object[] { i, rows[i][0], rows[i][1] });
		}
		SectionCursorAdapter adapter = new SectionCursorAdapter(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, 1, secondaryColumn) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
			}
		};
		adapter.changeCursor(cursor);
		return adapter;
	}

	@Test
	public void sectionsStartAtTheFirstRowOfEachLetter() {
		SectionCursorAdapter adapter = adapter(new String[][] { { "adam", null }, { "Alice", null }, { "bob", null },
				{ "Carl", null }, { "carol", null } }, -1);
		assertArrayEquals(new Object[] { "A", "B", "C" }, adapter.getSections());
		// Sections A, B and C begin at rows 0, 2 and 3; asking for section 7, past the last one,
		// gives the start of the last section, 3.
		assertEquals(2, adapter.getPositionForSection(1));
		assertEquals(3, adapter.getPositionForSection(7));
		assertEquals(0, adapter.getSectionForPosition(1));
		// Row 4 falls in the C group, the third section, index 2.
		assertEquals(2, adapter.getSectionForPosition(4));

		// With the cursor dropped, the section list is empty and a position maps to -1.
		adapter.changeCursor(null);
		assertEquals(0, adapter.getSections().length);
		assertEquals(-1, adapter.getSectionForPosition(0));
	}

	@Test
	public void secondaryColumnStandsInForAnEmptySortKey() {
		// Row 0 has an empty sort key, so its alt_key value puts it in section Y; row 1 keeps its
		// own sort key and lands in Z, section 1.
		SectionCursorAdapter adapter = adapter(new String[][] { { "", "yuki" }, { "zoe", "x" } }, 2);
		assertArrayEquals(new Object[] { "Y", "Z" }, adapter.getSections());
		assertEquals(1, adapter.getSectionForPosition(1));
	}
}
