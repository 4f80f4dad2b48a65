package cz.dorvezo.module.history.ui;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.module.history.data.ContactInfo;
import cz.dorvezo.module.history.data.HistoryList;
import cz.dorvezo.module.history.data.HistoryListItem;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An adapter for the history list.
 */
public class HistoryListAdapter extends BaseAdapter
{
	/*
	 * TYPES ***********************************************************************************************************
	 */

	public final class HistoryViewHolder
	{
		public TextView date;

		public TextView name;

		public TextView count;

		public TextView label;

		public TextView number;

		public TextView result;

		public ImageView recording;

		public ImageView groupIcon;

		public ImageView typeArrowIcon;

		public ImageView call;
	}

	/*
	 * CONSTANTS *******************************************************************************************************
	 */

	private static final int ITEM_TYPE_GROUP = 0;
	private static final int ITEM_TYPE_CHILD = 1;
	private static final int ITEM_TYPE_COUNT = 2;

	/*
	 * FIELDS **********************************************************************************************************
	 */

	private final int[] GROUP_STATE_COLLAPSED = new int[0];

	/**
	 * Drawable state for the group arrow: the empty set selects the collapsed image,
	 * state_expanded the expanded one.
	 */
	private final int[] GROUP_STATE_EXPANDED = new int[] { android.R.attr.state_expanded };

	/**
	 * The actual item list.
	 */
	private final HistoryList mList = new HistoryList();

	/**
	 * Contact info cached by number.
	 */
	private final HashMap<String, ContactInfo> mInfo = new HashMap<String, ContactInfo>();

	/**
	 * Icons shown in call details.
	 */
	private final Drawable mIconIncoming;

	private final Drawable mIconOutgoing;

	private final Drawable mIconForward;

	private final Drawable mIconMissed;

	private final Drawable mIconFailed;

	/**
	 * Layout inflater reference for performance optimization.
	 */
	private final LayoutInflater mLayoutInflater;

	/**
	 * The layout id that will be inflated.
	 */
	private final int mLayout;

	/**
	 * A list of items that should be expanded.
	 */
	private Boolean[] mExpanded;

	/**
	 * A loading view shown while the history is read.
	 */
	private ProgressDialog mLoading;

	/**
	 * An owning activity.
	 */
	HistoryListActivity mActivity;

	/*
	 * CONSTRUCTORS ****************************************************************************************************
	 */

	/**
	 * Constructor.
	 *
	 * @param activity
	 *            The activity used to construct this adapter.
	 * @param layout
	 *            The layout id used for list items.
	 */
	public HistoryListAdapter(final HistoryListActivity activity, final int layout)
	{
		// Cache the activity.
		mActivity = activity;

		// Cache icons.
		final Resources r = activity.getResources();

		mIconIncoming = r.getDrawable(R.drawable.ic_call_incoming);
		mIconOutgoing = r.getDrawable(R.drawable.ic_call_outgoing);
		mIconForward = r.getDrawable(R.drawable.ic_call_forward);
		mIconMissed = r.getDrawable(R.drawable.ic_call_missed);
		mIconFailed = r.getDrawable(R.drawable.ic_call_failed);

		// Cache the other stuff
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mLayout = layout;

	}

	private HistoryViewHolder getViewHolder(final View view)
	{
		HistoryViewHolder holder = (HistoryViewHolder) view.getTag();

		if (holder == null)
		{
			holder = new HistoryViewHolder();

			holder.date = (TextView) view.findViewById(R.id.date);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.count = (TextView) view.findViewById(R.id.count);
			holder.label = (TextView) view.findViewById(R.id.label);
			holder.number = (TextView) view.findViewById(R.id.number);
			holder.result = (TextView) view.findViewById(R.id.result);
			holder.recording = (ImageView) view.findViewById(R.id.recording);
			holder.groupIcon = (ImageView) view.findViewById(R.id.icon);
			// The view id comes from Settings and may be R.id.icon. In that case typeArrowIcon and
			// groupIcon are the same view.
			holder.typeArrowIcon = (ImageView) view.findViewById(Settings.historyListCallTypeImageResource);
			holder.call = (ImageView) view.findViewById(R.id.call);

			final int textSizeMedium = TextUtil.getSmallSize();
			// Integer math truncates. Example: 20 px gives 24 px, 17 px gives 20 px.
			final int textSizeLarge = textSizeMedium * 120 / 100;

			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
			holder.count.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
			holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
			holder.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
			holder.result.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);

			holder.name.setTypeface(null, Typeface.BOLD);
			holder.count.setTypeface(null, Typeface.BOLD);

			view.setTag(holder);
		}

		return holder;
	}

	/**
	 * Returns a serializable instance state.
	 */
	public Boolean[] onSaveInstanceState()
	{
		// One flag per group, in list order. Restoring relies on the reloaded list producing its
		// groups in the same order.
		final ArrayList<Boolean> list = new ArrayList<Boolean>();

		for (final HistoryListItem item : mList)
		{
			if (item.isGroup())
			{
				list.add(item.group.expanded);
			}
		}

		return list.toArray(new Boolean[list.size()]);
	}

	/**
	 * Restores instance state
	 */
	public void onRestoreInstanceState(final Boolean[] expanded)
	{
		mExpanded = expanded;
	}

	/**
	 * Displays a progress dialog or removes it from the screen.
	 *
	 * @param context
	 *            to reference
	 * @param enable
	 *            loading status
	 */
	public void setLoading(final Context context, final boolean enable)
	{
		// Main logic
		if (enable)
		{
			if (context != null)
			{
				// Only one dialog at a time. A null context shows nothing, while hiding still
				// works.
				if (mLoading == null)
				{
					// The last argument makes the dialog cancelable by the user, which leaves
					// mLoading set until setLoading(false).
					mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
				}
			}
		}
		else if (mLoading != null)
		{
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * Sets a new data set.
	 *
	 * @param data
	 *            properly sorted array of records
	 */
	public void changeData(CallHistory.Record[] data)
	{
		// A negative limit means no limit. Otherwise only the first records are kept, which
		// assumes newest first as documented. Example: limit 100 with 150 records keeps 100; limit
		// 0 keeps none.
		if (Settings.historyListLimit >= 0 && data != null && data.length > Settings.historyListLimit)
		{
			CallHistory.Record[] limitedData = new CallHistory.Record[Settings.historyListLimit];
			System.arraycopy(data, 0, limitedData, 0, Settings.historyListLimit);
			data = limitedData;
		}

		// Clear the original array.
		mList.clear();

		// Fill items in, expanding when necessary.
		mList.fill(data, mExpanded);

		// Clear the expanded array properly.
		mExpanded = null;

		// Notify changes
		notifyDataSetChanged();
	}

	/**
	 * Updates data in the existing array.
	 *
	 * @param data
	 *            updated records
	 */
	public void updateData(CallHistory.Record[] data)
	{
		// Update existing records.
		for (int i = 0; i < data.length; i++)
		{
			final CallHistory.Record r = data[i];

			// The record can be null.
			if (r == null)
			{
				continue;
			}

			final HistoryListItem item = findItem(r.id);

			// Update it if the record exists.
			if (item != null)
			{
				item.update(r);

				// Mark as null in the array.
				data[i] = null;
			}
		}

		// Create the new list.
		HistoryList newList = new HistoryList(data);

		// Sanity check data.
		if (newList.size() > 0 && mList.size() > 0)
		{
			// The last new record meets the current top row. If join takes it in, it is not
			// inserted again as a separate row.
			HistoryListItem in = newList.get(newList.size() - 1);

			// Check possible joins.
			if (mList.join(0, in))
			{
				newList.remove(newList.size() - 1);
			}
		}

		// Add new items at the top.
		mList.addAll(0, newList);

		// Refresh ui.
		notifyDataSetChanged();
		// The list has not laid itself out again yet, so these values still describe the rows
		// visible before the insertion.
		final View topItem = mActivity.mListView.getChildAt(0);
		final int firstPosition = mActivity.mListView.getFirstVisiblePosition();
		final int offsetTop = topItem != null ? topItem.getTop() : 0;

		// Keep the previously visible items in place.
		mActivity.mListView.setSelectionFromTop(firstPosition + newList.size(), offsetTop);
	}

	/**
	 * Finds a list item with a given id, also checking grouped items.
	 *
	 * @param id
	 *            the id of the item
	 * @return the found list item or null
	 */
	private HistoryListItem findItem(long id)
	{
		for (final HistoryListItem item : mList)
		{
			// Search child items when required.
			if (item.isGroup())
			{
				for (final HistoryListItem child : item.group)
				{
					if (child.record.id == id)
					{
						return child;
					}
				}
			}
			else
			{
				if (item.record.id == id)
				{
					return item;
				}
			}
		}

		// No item found.
		return null;
	}

	/**
	 * Expands and collapses a record and its attached group.
	 *
	 * @param position
	 *            position to toggle
	 */
	public void toggleGroup(int position)
	{
		HistoryListItem item = mList.get(position);

		// The position must hold a group header; a plain item has no group. Children are inserted
		// directly after the header, which is the layout removeItem and getItemId rely on.
		if (item.group.expanded)
		{
			// Collapse immediately the given group.
			mList.removeAll(item.group);
		}
		else
		{
			// Expand the group.
			mList.addAll(position + 1, item.group);
		}

		// Change state.
		item.group.expanded = !item.group.expanded;

		// Refresh the UI.
		notifyDataSetChanged();
	}

	/**
	 * Removes an item.
	 *
	 * @param position
	 *            absolute position within list
	 * @return array containing ids of removed items
	 */
	public long[] removeItem(final int position)
	{
		final long[] ids;
		final HistoryListItem item = mList.remove(position);

		// Remove items of the group as well.
		if (item.isGroup())
		{
			ids = new long[item.group.size()];

			for (int i = 0; i < ids.length; i++)
			{
				final HistoryListItem child = item.group.get(i);

				ids[i] = child.record.id;
			}

			// Expanded children occupy the rows after the header. They must go before the
			// neighbour check, so that position then points at the row that followed the whole
			// group.
			if (item.group.expanded)
			{
				// Remove all items immediately.
				mList.removeAll(item.group);
			}

			// Join the neighbours when possible.
			if (position > 0 && position < mList.size())
			{
				HistoryListItem in = mList.get(position - 1);

				// The earlier neighbour is offered to the row now at position. It is dropped from
				// its own slot only when join reports success.
				if (mList.join(position, in))
				{
					mList.remove(position - 1);
				}
			}
		}

		// Remove only the selected item.
		else
		{
			ids = new long[] { item.record.id };

			// This is a child of a group.
			if (item.isChild())
			{
				// Joining two, make another alone.
				if (item.group.size() == 2)
				{
					// The group still contains this item, so its index locates it among the
					// expanded rows.
					final int index = item.group.indexOf(item);

					// Remove the parent item.
					mList.remove(position - 1 - index);

					// Mark the other child as individual again.
					item.group.get(index ^ 0x01).group = null;
				}

				// Remove the item and update the group.
				else
				{
					item.group.remove(item);
				}
			}

			// This is a simple item, remove it and join neighbours.
			else
			{
				// Simple join neighbours.
				if (position > 0 && position < mList.size())
				{
					HistoryListItem in = mList.get(position - 1);

					if (mList.join(position, in))
					{
						mList.remove(position - 1);
					}
				}
			}
		}

		// Refresh the UI.
		notifyDataSetChanged();

		return ids;
	}

	/*
	 * Adapter specific ************************************************************************************************
	 */

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		// While the loading dialog is up the adapter reports non-empty, so the list's empty view
		// is not shown during loading.
		return mLoading == null && mList.isEmpty();
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		final HistoryListItem item = mList.get(position);

		// Return the id of the first item in the group.
		if (item.isGroup())
		{
			// Groups return the negated id of their first record, so a header never shares an id
			// with that record's own row while expanded. This matters because ids are declared
			// stable. Example: first record id 42 gives group id -42.
			return -item.group.get(0).record.id;
		}

		// Return the id for the record.
		else
		{
			return item.record.id;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		HistoryListItem item = mList.get(position);

		// Separate view types keep group views, which have the count made visible in newView, from
		// being recycled for single rows and vice versa.
		return item.isGroup() ? ITEM_TYPE_GROUP : ITEM_TYPE_CHILD;
	}

	@Override
	public int getViewTypeCount()
	{
		return ITEM_TYPE_COUNT;
	}

	/*
	 * Implementation **************************************************************************************************
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the current item.
		final HistoryListItem item = mList.get(position);

		if (convertView == null)
		{
			// Visibility of count and result is decided once here per view type. bindView does not
			// reset it.
			convertView = newView(parent, item);
		}

		// Display the item.
		bindView(convertView, item);

		return convertView;
	}

	/**
	 * Creates a new list item view.
	 *
	 * @param parent
	 *            The parent that this new view will eventually be attached to
	 * @param item
	 *            item to bind to
	 * @return A newly inflated view (do not bind it!)
	 */
	private View newView(final ViewGroup parent, final HistoryListItem item)
	{
		final View result;

		// Everything changes, the layout depends on user choice, item type and it's state.
		result = mLayoutInflater.inflate(mLayout, parent, false);

		// Show/hide the count.
		if (item.isGroup())
		{
			View count = result.findViewById(R.id.count);
			count.setVisibility(View.VISIBLE);
		}

		// Show/hide the record result.
		else
		{
			if (Settings.showHistoryListResult)
			{
				View result2 = result.findViewById(R.id.result);
				result2.setVisibility(View.VISIBLE);
			}
		}

		// Attach to call image.
		HistoryViewHolder holder = getViewHolder(result);
		// Placeholder only. bindView replaces it on every bind with a listener for the bound
		// number.
		holder.call.setOnTouchListener(new EmptyOnTouchListener());

		return result;
	}

	/**
	 * Gets the number to be called for a given position in the adapter.
	 *
	 * @param possition
	 *            to return call number for
	 * @return the number to be called or an empty string
	 */
	public String getNumber(final int possition)
	{
		String result = "";

		// Get the view.
		final HistoryListItem item = (HistoryListItem) getItem(possition);

		if (item == null)
		{
			result = "";
		}
		else if (item.info != null)
		{
			result = item.info.number;

		}
		else
		{
			// Get the proper item.
			HistoryListItem real = item.isGroup() ? item.group.get(0) : item;

			// Load the quick dial item from the database.
			QuickDialItem qdi = QuickDialUtil.queryByNumber(real.record.number);

			// For quick dial use the 'presentable' number preferable.
			result = qdi != null ? qdi.getNumber() : real.record.number;
		}

		// Return the call number.
		return result;
	}

	/**
	 * Binds the given view to the item.
	 *
	 * @param convertView
	 *            the view to bind
	 * @param item
	 *            item to bind
	 */
	private void bindView(final View convertView, HistoryListItem item)
	{
		final Context context = convertView.getContext();

		String name = null;
		String label = null;
		String number = null;
		Bitmap bitmap = null;
		QuickDialItem quickDial = null;

		// Get the holder.
		HistoryViewHolder holder = getViewHolder(convertView);

		// Should show grouped items.
		final boolean isGroup = item.isGroup();

		// Records
		holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name));

		if (isGroup)
		{
			// Groups contains at least two records, use the first one.
			HistoryListItem real = item.group.get(0);

			// Apply special background.
			if (Settings.historyListBackgroundColorDT)
			{
				convertView.setBackgroundResource(real.group.expanded ? R.color.history_list_lightgrey
						: R.drawable.list_child_background);
			}

			// Show the first record in place of the group.
			item = real;
		}

		// The current entry is a child in some group.
		else if (item.isChild())
		{
			// Apply special background.
			convertView.setBackgroundResource(R.drawable.list_child_background);
		}

		// The current entry contains a simple background.
		else
		{
			// Apply special background.
			if (Settings.historyListBackgroundColorDT)
			{
				convertView.setBackgroundResource(R.drawable.list_child_background);
			}
			else
			{
				convertView.setBackgroundResource(0);
			}
		}

		// Attach to the call image.
		holder.call.setOnTouchListener(new DialOnTouchListener(mActivity, QuickdialCallEntry
				.createFromNumber(item.record.number)));

		// Get call details.
		ContactInfo info = mInfo.get(item.record.number);

		// Setup contact info.
		if (info == null)
		{
			// Marking the number LOADING before the query keeps later binds of the same number
			// from starting another query.
			mInfo.put(item.record.number, ContactInfo.LOADING);

			Contact.Phone.Lookup.startQuery(mActivity.mQueryHandler, HistoryListActivity.QUERY_TOKEN, item.record.number, item.record.number);
		}
		else if (info == ContactInfo.REMOVED)
		{
			// REMOVED drops contact info the item may have held from an earlier bind.
			item.info = null;
		}
		else if (info != ContactInfo.LOADING)
		{
			item.info = info;
		}

		// Formatting here is too complicated to choose when binding the view, will do it all at runtime.
		if (item.info != null)
		{
			name = item.info.name;
			label = item.info.label;
			number = item.info.number;
			bitmap = Contact.Utils.getPhoto(mActivity.getContentResolver(), ContentUris.withAppendedId(
					Contact.CONTENT_URI, item.info.id));
		}
		else
		{
			// Get call details from quick dial.
			quickDial = QuickDialUtil.queryByNumber(item.record.number);

			// Bind quick dial details.
			if (quickDial != null)
			{
				name = quickDial.getName();
				label = quickDial.getLabel();
				number = quickDial.getNumber();
				bitmap = QuickDialUtil.loadPhoto(context, quickDial.getId());
			}
		}

		// When nothing is found.
		if (item.info == null && quickDial == null)
		{
			holder.name.setText(item.record.title);
			holder.label.setVisibility(View.GONE);
			holder.number.setText(item.record.number);

			// With no contact or quick dial entry, the number is set but stays hidden; the title
			// stands in as the name.
			holder.number.setVisibility((View.GONE));

			holder.call.setImageResource(R.drawable.bitmap_history_list_no_contact);
			holder.call.setBackgroundResource(0);
		}

		// One of those is found.
		else
		{
			holder.name.setText(name);

			// Hide the label for groups unless explicitly told to show it.
			if (!Settings.showHistoryListTypeGroup && isGroup)
			{
				holder.label.setVisibility(View.GONE);
			}
			else
			{
				holder.label.setText(label);
				holder.label.setVisibility(View.VISIBLE);
			}

			// Show number?
			holder.number.setText(number);

			if (Settings.showHistoryListNumber)
			{
				holder.number.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.number.setVisibility(View.GONE);
			}

			// Set contact icon.
			if (bitmap != null)
			{
				holder.call.setImageBitmap(bitmap);
			}
			else
			{
				holder.call.setImageDrawable(ThemeManager.getSilhouettePhoto());
			}

			holder.call.setBackgroundResource(Settings.historyContactBackground);
		}

		// Date is shared by groups and single items.
		holder.date.setText(item.record.getDateLabel(context));

		// Groups only.
		if (isGroup)
		{
			// Show group details.
			if (item.group.missed)
			{
				holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name_missed));
			}

			holder.count.setText(String.format(mActivity.getResources().getString(R.string.number_calls_formatter),
					item.group.size()));

			// Display a graphical recording sticker if this group contains it.
			if (item.group.recording)
			{
				holder.recording.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.recording.setVisibility(View.INVISIBLE);
			}

			// Show group expansion arrows.
			holder.groupIcon
					.setImageState(item.group.expanded ? GROUP_STATE_EXPANDED : GROUP_STATE_COLLAPSED, true);

			// Keep the original image when using the black call history icon.
			if (Settings.historyListCallTypeImageResource != R.id.icon)
			{
				holder.groupIcon.setVisibility(View.VISIBLE);
				holder.typeArrowIcon.setVisibility(View.INVISIBLE);
			}
		}

		// Single item only.
		else
		{
			// Keep the original image when using the black call history icon.
			if (Settings.historyListCallTypeImageResource != R.id.icon)
			{
				holder.groupIcon.setVisibility(View.INVISIBLE);
				holder.typeArrowIcon.setVisibility(View.VISIBLE);
			}

			// Display tiny call result.
			holder.result.setText(item.record.getResultLabel(context));

			// Display a graphical recording sticker.
			holder.recording.setVisibility(item.record.recording != null ? View.VISIBLE : View.INVISIBLE);

			// Set proper image.
			switch (item.record.result)
			{
			case canceled:
				holder.typeArrowIcon.setImageDrawable(mIconFailed);
				break;
			case busy:
			case unanswered:
				holder.typeArrowIcon.setImageDrawable(mIconFailed);
				break;
			case accepted:
				holder.typeArrowIcon.setImageDrawable(mIconIncoming);
				break;
			case initiated:
			case answered:
				holder.typeArrowIcon.setImageDrawable(mIconOutgoing);
				break;
			// Falls through on purpose: a missed call also gets the missed-name color, besides the
			// icon it shares with rejected.
			case missed:
				holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name_missed));
			case rejected:
				holder.typeArrowIcon.setImageDrawable(mIconMissed);
				break;
			case forwarded:
				holder.typeArrowIcon.setImageDrawable(mIconForward);
				break;
			case error:
				holder.typeArrowIcon.setImageDrawable(item.record.direction == CallHistory.Direction.incoming ? mIconMissed
						: mIconFailed);
				break;
			}
		}
	}

	/**
	 * Sets contact information for the given caller id.
	 *
	 * @param callerId
	 *            The caller id
	 * @param info
	 *            Contact info to associate with it
	 */
	public void setContactInfo(final String callerId, final ContactInfo info)
	{
		mInfo.put(callerId, info);
	}

	/**
	 * Clear info for a given callerId.
	 *
	 * @param callerId
	 *            caller id to clear
	 */
	public void clearContactInfo(final String callerId)
	{
		mInfo.put(callerId, ContactInfo.REMOVED);
	}

	/**
	 * Clear all info.
	 */
	public void clearContactInfo()
	{
		mInfo.clear();
	}
}
