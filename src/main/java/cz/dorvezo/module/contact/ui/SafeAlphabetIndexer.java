/*
 * Section indexer that groups cursor rows by the uppercase first character of one column, falling
 * back to a secondary column and then to the localized "other" label. init scans the whole cursor
 * once, records each new label with the row index where it first appears, and rewinds the cursor;
 * the lookup methods then work only on these arrays. setCursor reruns the scan for a new cursor.
 */
package cz.dorvezo.module.contact.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SafeAlphabetIndexer implements SectionIndexer
{

    private String[]          mSections;
    private int[]             mPositions;

    private int               mColumnIndex;
    private int               mSecondaryColumnIndex;

    /**
     * A label that reappears after another one does not start a new section: rows A, A, B, A give
     * sections A at 0 and B at 2, and row 3 then maps to B.
     */
    private Map<String, Integer> mSection2Position;

    public SafeAlphabetIndexer(Cursor cursor, int mColumnIndex, int mSecondaryColumnIndex)
    {
        super();
        this.mColumnIndex = mColumnIndex;
        this.mSecondaryColumnIndex = mSecondaryColumnIndex;

        init(cursor);
    }

    private void init(Cursor cursor)
    {
        mSection2Position = new HashMap<String, Integer>();

        List<String> listSections = new ArrayList<String>();
        List<Integer> listPositions = new ArrayList<Integer>();

        if (cursor.moveToFirst())
        {
            int currentIndex = 0;
            do
            {
                String s = cursor.getString(mColumnIndex);
                // A negative secondary index disables the fallback column.
                if ((s == null || s.length() == 0) && mSecondaryColumnIndex >= 0)
                    s = cursor.getString(mSecondaryColumnIndex);

                if (s == null || s.length() == 0)
                {
                    // The application instance supplies resources because no Context is passed in.
                    Context context = SoftphoneApplication.sInstance;
                    s = context.getResources().getText(R.string.other).toString();
                }
                else
                    s = s.substring(0, 1).toUpperCase();

                Integer position = mSection2Position.get(s);
                if (position == null)
                {
                    mSection2Position.put(s, currentIndex);
                    listSections.add(s);
                    listPositions.add(currentIndex);
                }
                currentIndex++;
            }
            while (cursor.moveToNext());
        }

        // Positions were added with a strictly increasing row counter, so mPositions is ascending,
        // which the binary search in getSectionForPosition needs.
        mSections = new String[listSections.size()];
        mPositions = new int[listSections.size()];
        
        Iterator<Integer> iterPositions = listPositions.iterator();
        
        int iter = 0;
        for (String s : listSections)
        {
            mPositions[iter] = iterPositions.next();
            mSections[iter] = s;
            iter++;
        }
        
        // Leaves the cursor on its first row after the scan.
        cursor.moveToFirst();
    }

    public void setCursor(Cursor cursor)
    {
        init(cursor);
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // Empty indexes answer 0; out-of-range section indexes are clamped, e.g. 5 with three
        // sections reads section 2.
        if (mSections.length == 0)
            return 0;

        if (sectionIndex < 0)
            sectionIndex = 0;
        else if (sectionIndex >= mSections.length)
            sectionIndex = mSections.length - 1;

        String section = mSections[sectionIndex];
        return mSection2Position.get(section);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Binary search for the last section starting at or before position. With starts [0, 4, 9]
        // and position 6: middle 1 (4 < 6) sets start 2, middle 2 (9 > 6) sets end 1, so 1 is
        // returned. With no sections, end is -1.
        int start = 0;
        int end = mSections.length - 1;

        while (start <= end)
        {
            int middle = (start + end) / 2;
            int position2 = mPositions[middle];

            if (position2 == position)
            {
                end = middle;
                break;
            }
            else if (position2 < position)
                start = middle + 1;
            else
                // position2 > position
                end = middle - 1;
        }

        return end;
    }

    @Override
    public Object[] getSections()
    {
        return mSections;
    }

}
