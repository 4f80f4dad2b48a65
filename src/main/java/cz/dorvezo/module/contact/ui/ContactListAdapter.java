/*
 * Cursor adapter for a sectioned contact list that shows each row's name, number and photo and
 * feeds the pinned section header. Every lookup reads the row id from cursor column 0 and maps it
 * through the activity's japaneseRawId2Id before building a CallEntry, so getId, getNumber and
 * bindView resolve ids the same way. Content changes arriving while paused are deferred: onPause
 * sets mPaused, onContentChanged then only records mChanged, and onResume replays the refresh
 * through the activity's startSearch. In pick mode, onResume instead returns a contact chosen from
 * search and finishes the activity.
 */
package cz.dorvezo.module.contact.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.components.SectionCursorAdapter;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class ContactListAdapter extends SectionCursorAdapter implements PinnedHeaderListView.PinnedHeaderAdapter
{
    private ContactListActivity mActivity;
    
    private ProgressDialog mLoading;
    private boolean mPaused;
    private boolean mChanged;

    private String mLastUsedSection = null;

    public ContactListAdapter(ContactListActivity activity, int layout, boolean japaneseMode)
    {
        super(activity, layout, japaneseMode ? 7 : 6, japaneseMode ? 8 : -1);
        mActivity = activity;
    }

    @Override
    protected ContactViewHolder getViewHolder(View view)
    {
        // The holder is cached in the view's tag, so the lookups and the sizing below run once per
        // inflated row view, not on every bind.
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        if (holder == null)
        {
            holder = (ContactViewHolder) super.getViewHolder(view, new ContactViewHolder());
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.number = (TextView) view.findViewById(R.id.number);
            holder.call = (ImageView) view.findViewById(R.id.call);

            TextUtil.applyTextSize(view, TextUtil.getSmallSize());

            // The call image is sized to the shared row image size and its parent row is forced to
            // the common row height.
            ViewGroup.LayoutParams callLP = holder.call.getLayoutParams();
            int PHOTO_SIZE = Util.getRowImageSize();
            callLP.width = PHOTO_SIZE;
            callLP.height = PHOTO_SIZE;

            ViewGroup.LayoutParams itemLP = ((View) holder.call.getParent()).getLayoutParams();
            itemLP.height = SoftphoneActivity.ROW_HEIGHT;

            view.setTag(holder);
        }
        return holder;
    }

    private final class ContactViewHolder extends ViewHolder
    {
        public TextView name;
        public TextView number;
        public ImageView call;
    }

    /**
     * Showing is idempotent: a second request while the dialog is up, or one with a null context,
     * does nothing. The dialog is indeterminate and cancelable, and while it exists
     * onContentChanged does not start a new search.
     */
    public void setLoading(Context context, boolean flag)
    {
        if (flag)
        {
            if (context != null && mLoading == null)
            {
                mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
            }
        }
        else if (mLoading != null)
        {
            mLoading.dismiss();
            mLoading = null;
        }

    }

    public void onResume()
    {
        // when we are in select contact mode and contact have been selected from search we should pick it up
        // and finish the activity
        if (ContactListActivity.sLastSearchResult != null && mActivity.mMode == ContactListActivity.MODE_PICK)
        {
            // The static result is cleared before finishing so it is not delivered again the next
            // time the list resumes.
            mActivity.setResult(Activity.RESULT_OK, new Intent().setData(ContactListActivity.sLastSearchResult));
            ContactListActivity.sLastSearchResult = null;
            mActivity.finish();
        }
        else
        {
            mPaused = false;
            // sRefreshNeeded lets other code request a reload through a static flag; both flags
            // are reset once the refresh has been started.
            if (mChanged || ContactListActivity.sRefreshNeeded)
            {
                onContentChanged();
                mChanged = false;
                ContactListActivity.sRefreshNeeded = false;
            }
        }
    }

    public long getId(int position)
    {
        // Returns 0 when there is no cursor or the position cannot be reached.
        long contactId = 0;
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position))
        {
            long id = cursor.getLong(0);
            contactId = mActivity.japaneseRawId2Id(id);
        }

        return contactId;
    }

    public String getNumber(int position)
    {
        // Falls back to an empty string when there is no cursor, the position is out of range, or
        // no CallEntry exists for the id.
        String number = "";
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position))
        {
            long id = cursor.getLong(0);
            CallEntry entry = CallEntry.createFromId(mActivity.japaneseRawId2Id(id));
            number = (entry == null) ? "" : entry.getNumber();
        }

        return number;
    }

    public void onPause()
    {
        mPaused = true;
        mChanged = false;
    }

    @Override
    protected void onContentChanged()
    {
        // While paused only the flag is set; when resumed, no new search starts while the loading
        // dialog is showing.
        if (mPaused)
            mChanged = true;
        else if (mLoading == null)
            mActivity.startSearch();
    }

    @Override
    public boolean isEmpty()
    {
        // A null cursor reports non-empty so the list does not switch to its empty view before the
        // first cursor arrives.
        return getCursor() == null ? false : super.isEmpty();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ContactViewHolder holder = getViewHolder(view);

        long id = cursor.getLong(0);

        id = mActivity.japaneseRawId2Id(id);
    
        CallEntry entry = CallEntry.createFromId(id);
        // Rows whose id yields no CallEntry are left as they are.
        if (entry != null)
        {
            // In the pick-a-contact mode the row image must not start a call.
            if (mActivity.mMode == ContactListActivity.MODE_PICK)
            {
                holder.call.setVisibility(View.GONE);
                holder.call.setOnTouchListener(new EmptyOnTouchListener());
            }
            else if (cursor != null)
            {
                holder.call.setOnTouchListener(new DialOnTouchListener(context, entry));
            }

            holder.name.setText(entry.getName());
            holder.number.setText(entry.getNumber());

            // The photo is looked up with the mapped id; without one the theme's silhouette is
            // shown.
            Bitmap photo = Contact.Utils.getPhoto(mActivity.mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, id));
            if (photo != null)
            {
                holder.call.setImageBitmap(photo);
            }
            else
            {
                holder.call.setImageDrawable(ThemeManager.getSilhouettePhoto());
            }
        }
    }

    // 0 = gone, 1 = visible, 2 = pushed up
    @Override
    public int getPinnedHeaderVisibility(int position)
    {
        // Returns 2 when the next row starts a new section, e.g. a section starting at 5 makes
        // position 4 satisfy 4 == 5 - 1. The final row (count == position + 1) stays at 1.
        int count = getCount();
        
        if ( count == 0 )
            return 0;
        else  if ( count != position+1 && position == getPositionForSection(getSectionForPosition(position+1))-1) 
            return 2;
        else
            return 1;
    }

    @Override
    public void configurePinnedHeader(View headerView, int position, int alpha)
    {
        // The header view's tag caches its TextView, and that TextView's tag caches its default
        // text color as an Integer.
        TextView header = (TextView) headerView.getTag();
        if (header == null)
        {
            header = (TextView) headerView.findViewById(R.id.header);
            header.setTag(header.getTextColors().getDefaultColor());
            headerView.setTag(header);
        }

        // getSectionForPosition returns -1 for a position before the first section or with no
        // sections, so the array access can throw; the last shown label is kept then.
        try {
            header.setText(getSections()[getSectionForPosition(position)].toString());
            mLastUsedSection = getSections()[getSectionForPosition(position)].toString();
        }
        catch (Exception e)
        {
            header.setText(mLastUsedSection);
        }
        if (alpha == 255)
        {
            // Opaque: use the default section-header text color
            header.setTextColor((Integer) header.getTag());
        }
        else
        {
            // Faded: use a translucent text color
            int color = (Integer) header.getTag();
            // Keeps the default RGB and replaces only alpha, e.g. alpha 128 gives a
            // half-transparent default color.
            header.setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        }
        // The background fades with the same alpha as the text.
        header.getBackground().setAlpha(alpha);
    }
}
