package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.module.contact.ui.SafeAlphabetIndexer;
import cz.dorvezo.softphone.R;

/**
 * Cursor adapter with alphabet sections taken from a sort-key column (see SafeAlphabetIndexer).
 * The first row of each section shows the section name in its R.id.section view.
 */
public abstract class SectionCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {
	private static final Object[] NO_SECTIONS = new Object[0];

	private final int mSectionColumn;
	private final int mSecondarySectionColumn;
	private SafeAlphabetIndexer mIndexer;

	/**
	 * Row view parts of the section header; subclasses add their own views.
	 */
	public static class ViewHolder {
		public TextView section;
	}

	/**
	 * @param sectionColumn column the section letter is taken from
	 * @param secondarySectionColumn column used when the first one is empty, or -1
	 */
	public SectionCursorAdapter(Context context, int layout, int sectionColumn, int secondarySectionColumn) {
		super(context, layout, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mSectionColumn = sectionColumn;
		mSecondarySectionColumn = secondarySectionColumn;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mIndexer = newCursor == null ? null : new SafeAlphabetIndexer(newCursor, mSectionColumn, mSecondarySectionColumn);
		return super.swapCursor(newCursor);
	}

	/**
	 * Returns the holder kept in the view's tag, making one the first time.
	 */
	protected ViewHolder getViewHolder(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = getViewHolder(view, new ViewHolder());
			view.setTag(holder);
		}
		return holder;
	}

	/**
	 * Fills the section part of holder from view.
	 */
	protected ViewHolder getViewHolder(View view, ViewHolder holder) {
		holder.section = (TextView) view.findViewById(R.id.section);
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = getViewHolder(view);
		int section = getSectionForPosition(position);
		if (section >= 0 && getPositionForSection(section) == position) {
			holder.section.setText(getSections()[section].toString());
			holder.section.setVisibility(View.VISIBLE);
		} else {
			holder.section.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public Object[] getSections() {
		return mIndexer == null ? NO_SECTIONS : mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mIndexer == null ? 0 : mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
	}
}
