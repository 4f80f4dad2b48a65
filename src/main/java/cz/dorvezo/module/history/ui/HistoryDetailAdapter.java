/*
 * Fills the rows of a history detail list from HistoryDetailItem entries. Each row is built by
 * ArrayAdapter's getView, then its icon, label and number are bound through a ViewHolder cached in
 * the view's tag. Text sizes and the bold action text are set once per row view, when its holder
 * is first created. The first row's touch listener dials that item's number, and every other row
 * gets an empty listener.
 */
package cz.dorvezo.module.history.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.TextUtil;

/**
 * The <code>ListAdapter</code> used to display history detail.
 * 
 */
public class HistoryDetailAdapter extends ArrayAdapter<HistoryDetailItem> {
	
	/**
	 * Creates a new <code>HistoryDetailAdapter</code>.
	 * 
	 * @param context
	 * @param resource
	 * @param textViewResourceId
	 */
	public HistoryDetailAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	static final class ViewHolder {
		public ImageView icon;
		public TextView label;
		public TextView number;
	}
	
	/**
	 * On a recycled view the holder is already stored in the tag. The findViewById lookups and
	 * text sizing therefore run only once per view.
	 */
	private ViewHolder getViewHolder(View view){
	    ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.number = (TextView) view.findViewById(R.id.number);
            int textSize = TextUtil.getSmallSize();
            holder.label.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.number.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);

            TextView actionView = (TextView) view.findViewById(R.id.action);
            // The action text is 20% larger than the small size, so 30 px gives 36 px. Integer
            // division truncates the result.
            actionView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize*120/100);
            actionView.setTypeface(null, Typeface.BOLD);
            view.setTag(holder);
        }
        return holder;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = super.getView(position, convertView, parent);
        bindView(view, getItem(position));
        // A listener is set at every position because a recycled convertView may still carry the
        // dial listener from row 0.
        if (position == 0) {
            view.setOnTouchListener(new DialOnTouchListener(getContext(),
                    QuickdialCallEntry.createFromNumber((getItem(position)).number)));
        } else {
            view.setOnTouchListener(new EmptyOnTouchListener());
        }
        return view;
	}
	
    private void bindView(View view, HistoryDetailItem item) {
	    final ViewHolder holder = getViewHolder(view);
		
        holder.icon.setImageResource(item.icon);
        
        // Visibility is set in both branches because a recycled view may have hidden this field
        // for a previous item.
        if(item.label != null) {
            holder.label.setText(item.label);
            holder.label.setVisibility(View.VISIBLE);
        } else {
            holder.label.setVisibility(View.GONE);
        }
        if(item.number != null) {
            holder.number.setText(item.number);  
            holder.number.setVisibility(View.VISIBLE);
        }
        else{
            holder.number.setVisibility(View.GONE);
        }
	}

}
