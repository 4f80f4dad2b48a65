/*
 * Turns a conversation's message items into list rows, each of which is a load-earlier button, a
 * timestamp separator or a message bubble on the incoming or outgoing side. The context passed in
 * must implement EarlierMessages. getCount, getItem and getView ask it on every call whether
 * earlier messages exist, and while it says yes everything shifts down one position to make room
 * for the button at the top. Rows are recycled through a ViewHolder kept as the view's tag. Every
 * child is hidden before a row is filled, so nothing from the previous item stays visible.
 */
package cz.dorvezo.module.sms.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the messages of a conversation, optionally preceded by a button for loading earlier
 * messages.
 */
class ListMessageAdapter extends ArrayAdapter<MessageItem> {

    /**
     * This interface should be implemented by the list activity
     */
    public static interface EarlierMessages {

        /**
         * Callback when user wants to load earlier messages
         */
        void onLoadEarlierMessages();

        /**
         * Returns true if there are earlier messages
         * 
         * @return true if there are some earlier messages
         */
        boolean areAvailableEarlierMessages();
    }

    /**
     * Taken from the context once at construction, but its availability answer is read fresh on
     * every call rather than cached, so count, item mapping and view binding stay consistent with
     * each other.
     */
    private final EarlierMessages mEarlierMessages;

    public ListMessageAdapter(Context context, List<MessageItem> values) {
        super(context, R.layout.message_item, values);

        try {
            // A context without the interface fails the cast here, and the failure is rethrown as
            // IllegalArgumentException, so no adapter exists without a callback.
            mEarlierMessages = (EarlierMessages) getContext();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(
                    "The context must implemnt ListMessageAdapter.EarlierMessages interface.");
        }
    }

    @Override
    public int getCount() {
        // Example: with 5 messages and earlier messages available, the count is 6 and position 0
        // is the button.
        if (mEarlierMessages.areAvailableEarlierMessages()) {
            // add one for showing load earlier button 
            return super.getCount() + 1;
        } else {
            return super.getCount();
        }
    }

    @Override
    public MessageItem getItem(int position) {
        if (mEarlierMessages.areAvailableEarlierMessages()) {
            // The button row has no backing item, so callers get null for it. Example: position 3
            // maps to underlying index 2.
            if (position == 0) {
                return null;
            } else {
                return super.getItem(position - 1);
            }
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // Inflation and view lookups happen only for a new row. A recycled row reuses the holder
        // from its tag, which assumes every row handed back was created by this method.
        if (rowView == null) {

            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            rowView = inflater.inflate(R.layout.message_item, parent, false);

            // Text size is applied only at inflation, so recycled rows keep the size set when they
            // were created.
            TextUtil.applyTextSize(rowView, TextUtil.getSmallSize());

            viewHolder = new ViewHolder();

            viewHolder.mTextTheirMessage = (TextView) rowView.findViewById(R.id.their_message);

            viewHolder.mTextMessageTimeLine = (TextView)rowView.findViewById(R.id.message_time_line);
            viewHolder.mTimeLineView = rowView.findViewById(R.id.time_line);

            viewHolder.mTextMineMessage = (TextView) rowView.findViewById(R.id.mine_message);

            viewHolder.mIconSendFail = rowView.findViewById(R.id.text_icon_fail);
            viewHolder.mProgressBar = (ProgressBar) rowView.findViewById(R.id.progress_bar_send);

            viewHolder.mLoadEarlierButton = rowView.findViewById(R.id.load_earlier);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // reset
        viewHolder.mTextMineMessage.setVisibility(View.GONE);
        // A recycled row may still show the previous item's bubble, indicator, separator or
        // button. Each branch below makes visible only what its item needs.
        viewHolder.mTextTheirMessage.setVisibility(View.GONE);
        viewHolder.mProgressBar.setVisibility(View.GONE);
        viewHolder.mIconSendFail.setVisibility(View.GONE);
        viewHolder.mTimeLineView.setVisibility(View.GONE);

        viewHolder.mLoadEarlierButton.setVisibility(View.GONE);

        if (mEarlierMessages.areAvailableEarlierMessages() && position == 0) { // first item is load earlier button
            viewHolder.mLoadEarlierButton.setVisibility(View.VISIBLE);
            // The listener is set again each time row 0 is bound, and it forwards the click to the
            // owning context.
            viewHolder.mLoadEarlierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEarlierMessages.onLoadEarlierMessages();
                }
            });
        } else {
            // Position is passed unchanged because getItem already subtracts one while the button
            // occupies position 0.
            MessageItem messageItem = getItem(position);

            SMS.Message message = messageItem.getMessage();
            // A missing message or empty text leaves every child hidden, giving a blank row.
            if (message == null || TextUtils.isEmpty(message.getText())) {
                return rowView;
            }
            String messageText = message.getText();

            // time line entries have the form "datedatedate&<millis>"
            String[] tempDate = messageText.split("[&]");
            // Exactly two parts are required, so text with any other number of ampersands is shown
            // as an ordinary message. Example: "datedatedate&12345" splits into "datedatedate" and
            // "12345".
            if (tempDate.length == 2
                    && (tempDate[0] + "&").equals("datedatedate&")) {
                // -1 marks a failed parse. In that case the separator stays hidden and the row is
                // blank.
                long messageAt = -1;
                try {
                    messageAt = Long.parseLong(tempDate[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (messageAt != -1) {
                    // The date part follows the locale's medium date pattern, and a 24-hour time
                    // with seconds is always appended.
                    String pattern = ((SimpleDateFormat) SimpleDateFormat
                            .getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault()))
                            .toPattern();
                    SimpleDateFormat df = new SimpleDateFormat(pattern + " HH:mm:ss",
                            Locale.getDefault());
                    viewHolder.mTextMessageTimeLine.setText(df.format(new Date(messageAt)));
                    viewHolder.mTimeLineView.setVisibility(View.VISIBLE);
                }
            } else {
                String number = messageItem.getNumber();
                // The text is shown as plain text; a known number follows on a new line in a gray
                // font.
                Spanned spannedMessageText = Html.fromHtml(TextUtils.htmlEncode(messageText) + (number == null ? "" : ("<br /><font color=#7b6666>" + TextUtils.htmlEncode(number) + "</font>")));
                // Only incoming messages use the "their" bubble, and any other direction is shown
                // as one's own.
                if (message.getDirection() == SMS.Direction.incoming) {
                    viewHolder.mTextTheirMessage.setText(spannedMessageText);
                    viewHolder.mTextTheirMessage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mTextMineMessage.setText(spannedMessageText);
                    viewHolder.mTextMineMessage.setVisibility(View.VISIBLE);
                }

                // Indicators are sized to twice the small text size used at inflation. Example: a
                // small size of 14 gives a 28 by 28 indicator.
                int size = 2 * TextUtil.getSmallSize();

                // Statuses other than Sending and SendFailed show no indicator, because both
                // indicators were hidden in the reset above.
                if (message.getStatus() == SMS.Status.Sending) {
                    viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = viewHolder.mProgressBar.getLayoutParams();
                    layoutParams.width = size;
                    layoutParams.height = size;
                } else if (message.getStatus() == SMS.Status.SendFailed) {
                    viewHolder.mIconSendFail.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = viewHolder.mIconSendFail.getLayoutParams();
                    layoutParams.width = size;
                    layoutParams.height = size;
                    Util.setBackgroundDrawable(viewHolder.mIconSendFail,
                                                Assets.Images.badge.asDrawable());
                }

            }

        }

        return rowView;
    }

    /**
     * Holds the row's child views after the first lookup, so rebinding a recycled row needs no
     * findViewById calls.
     */
    private static class ViewHolder {
        TextView mTextMessageTimeLine = null;

        View mTimeLineView = null;

        TextView mTextTheirMessage = null;

        TextView mTextMineMessage = null;

        View mIconSendFail = null;

        ProgressBar mProgressBar = null;

        View mLoadEarlierButton = null;

    }

}
