/*
 * Builds the rows of the SMS conversation list. getView reuses recycled rows through a ViewHolder
 * stored in the row's tag. Each row gets an unread marker, the recipient names resolved by
 * SMSListActivity.getAddresses, the message text and a relative date label. getDateLabel picks a
 * time, "yesterday", a weekday or a full date by comparing the sent time with midnight thresholds
 * counted back from today.
 */
package cz.dorvezo.module.sms.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.List;

class SMSListAdapter extends ArrayAdapter<SMS.Message> {

    /**
     * Used for inflating rows and for its getAddresses name lookup.
     */
    private final SMSListActivity mActivity;

    public SMSListAdapter(SMSListActivity activity, List<SMS.Message> items) {
        super(activity, R.layout.message_item, items);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a new row is inflated and has its child views looked up. A recycled row gets its
        // cached views back from the tag.
        if (rowView == null) {

            rowView = mActivity.getLayoutInflater().inflate(R.layout.sms_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.status = rowView.findViewById(R.id.status);
            viewHolder.name = (TextView) rowView.findViewById(R.id.name);
            viewHolder.text = (TextView) rowView.findViewById(R.id.text_message);
            viewHolder.date = (TextView) rowView.findViewById(R.id.time);
            viewHolder.arrowRight = (ImageView) rowView.findViewById(R.id.arrow_right);

            // Text sizes are set once at inflation, because recycled rows keep them.
            viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            viewHolder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        SMS.Message message = getItem(position);
        if (message != null) {
            // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows stay
            // aligned.
            viewHolder.status.setVisibility(message.getUnreadCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            viewHolder.name.setText(mActivity.getAddresses(message.getRecipientTitles()));
            // A null or empty text shows as an empty string.
            viewHolder.text.setText(TextUtils.isEmpty(message.getText()) ? "" : message.getText());
            viewHolder.date.setText(getDateLabel(mActivity, message.getSentDate()));
            viewHolder.arrowRight.setImageDrawable(Assets.Images.plistSectionArrow.asDrawable());
        }

        return rowView;
    }

    /**
     * Compares the sent time with local midnight today, then midnight yesterday, then midnight six
     * days before that. For example, if today is the 20th, a message sent at 09:00 on the 20th
     * shows its time, one on the 19th shows "yesterday", one on the 15th shows its weekday, and
     * one on the 12th shows its date.
     */
    private String getDateLabel(Context context, long date) {
        String label;
        Time treshold = new Time();
        treshold.setToNow();
        treshold.hour = 0;
        treshold.minute = 0;
        treshold.second = 0;

        if (date >= treshold.toMillis(false)) {
            label = DateUtils.formatDateTime(context, date, (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                    | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT));
        } else {
            // Moves the threshold from today's midnight to yesterday's midnight.
            treshold.monthDay--;
            if (date >= treshold.toMillis(true)) {
                label = context.getString(R.string.yesterday);
            } else {
                // A further six days back puts the threshold seven days before today's midnight.
                treshold.monthDay -= 6;
                if (date >= treshold.toMillis(true)) {
                    label = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY);
                } else {
                    label = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE);
                }
            }
        }
        return label;
    }

    /**
     * Holds a row's child views so that recycled rows skip repeated findViewById calls.
     */
    private static class ViewHolder {
        public View status;
        public TextView name;
        public TextView text;
        public TextView date;
        public ImageView arrowRight;
    }
}
