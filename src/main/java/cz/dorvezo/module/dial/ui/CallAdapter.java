/*
 * Shows the calls held in CallActivity's static sList and sSelectedItem as list rows, either only
 * the selected item when collapsed or the whole list when expanded. getCount, getItem and
 * fixPosition choose the rows, and while another call is being picked they leave out the row at
 * mSelectedPosition. getView inflates one of three layouts, sizes it as a percentage of the
 * application height, then bindView fills a view holder kept in the row's tag. bindState,
 * bindTimer and bindBalance are public and each fetches the holder from the tag again, so one part
 * of a row can be refreshed without rebinding all of it.
 */
package cz.dorvezo.module.dial.ui;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.call.CallItem;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * Call list adapter.
 */
public class CallAdapter extends BaseAdapter {

    /**
     * Percentages used by the sizing methods: the row height is a share of the application height,
     * text heights and vertical margins are shares of that row, and horizontal margins are shares
     * of the screen width. For an application height of 1000 and a width of 1080 this gives a 250
     * row, 100 large text, 50 small text, 12 vertical margin (250*5/100 with integer division) and
     * 21 horizontal margin.
     */
    public static final int CALL_ITEM_PERCENT_TEXT_LARGE_HEIGHT = 40;
    public static final int CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT = 20;
    public static final int CALL_ITEM_PERCENT_MARGIN_HORIZONTAL = 2;
    public static final int CALL_ITEM_PERCENT_MARGIN_VERTICAL = 5;
    public static final int CALL_ITEM_PERCENT_HEIGHT = 25;

    /**
     * Values passed to pickAnotherCall. Each one chooses the banner text shown in mConferenceView,
     * and getPickType returns the stored value.
     */
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_SWITCH = 3;

    /**
     * Created once when the class loads and shared by every row. bindState compares a view's
     * current compound drawable with these by reference, so a drawable is only set again when it
     * differs.
     */
    private static final Drawable CALL_ESTABLISHED_DRAWABLE = Assets.Images.callEstablishedIcon.asDrawable();
    private static final Drawable CALL_INCOMMING_DRAWABLE = Assets.Images.callIncomingIcon.asDrawable();
    private static final Drawable CALL_ON_HOLD_DRAWABLE = Assets.Images.callOnHoldIcon.asDrawable();
    private static final Drawable CONF_ACTIVE_DRAWABLE = Assets.Images.confActiveIcon.asDrawable();
    private static final Drawable CONF_ESTABLISHED_DRAWABLE = Assets.Images.confEstablishedIcon.asDrawable();
    private static final Drawable CONF_INACTIVE_DRAWABLE = Assets.Images.confInactiveIcon.asDrawable();
    private static final Drawable CONF_MIXING_DRAWABLE = Assets.Images.confMixingIcon.asDrawable();

    /**
     * mExpanded decides between one row and the full list. setExpanded changes it and also resets
     * the pick state.
     */
    public CallActivity mActivity;
    public final int mChildLayout;
    public boolean mExpanded;
    public final int mGroupCollapsedLayout;
    public final int mGroupExpandedLayout;
    public final LayoutInflater mLayoutInflater;
    private final TextView mConferenceView;
    /**
     * Defaults to the conference pick. It only changes when pickAnotherCall is called.
     */
    private int mPickType = PICK_TYPE_CONFERENCE;
    /**
     * Index in sList of the call that started a pick, left out of the expanded list. setExpanded
     * sets it to Integer.MAX_VALUE, which isPickingAnotherCall, getCount and fixPosition treat as
     * no pick in progress.
     */
    private int mSelectedPosition;

    /**
     * getItemViewType returns one of these and getViewTypeCount reports three, so a recycled view
     * is only handed back for the same kind of layout. The expanded group type follows the
     * collapsed one as 1.
     */
    private static final int ITEM_TYPE_CHILD = 2;
    private static final int ITEM_TYPE_COUNT = 3;
    private static final int ITEM_TYPE_GROUP_COLLAPSED = 0;
    private static final int ITEM_TYPE_GROUP_EXPANDED = ITEM_TYPE_GROUP_COLLAPSED + 1;

    /**
     * conferenceView is the banner that pickAnotherCall fills and shows and that setExpanded hides
     * again. The three layout ids are kept for getView.
     */
    public CallAdapter(CallActivity activity, int groupCollapsedLayout, int groupExpandedLayout, int childLayout, TextView conferenceView) {
        mConferenceView = conferenceView;
        mActivity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        mGroupCollapsedLayout = groupCollapsedLayout;
        mGroupExpandedLayout = groupExpandedLayout;
        mChildLayout = childLayout;
    }

    /**
     * Looks up the child views only the first time a view is seen and caches them in the view's
     * tag. Later calls on a recycled view return the same holder.
     */
    public GroupViewHolder getGroupViewHolder(View convertView) {
        GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new GroupViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.call_group_label);
            viewHolder.calls = (TextView) convertView.findViewById(R.id.call_group_calls);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.call_group_photo);
            convertView.setTag(viewHolder);
        }
        return viewHolder;
    }

    /**
     * On first use this applies the theme, caches the child views and installs the click
     * listeners. The listeners read holderFinal.callId when clicked, not when installed, so after
     * bindView reuses the row for another call they act on the new call.
     */
    public CallViewHolder getCallViewHolder(View convertView) {
        CallViewHolder viewHolder = (CallViewHolder) convertView.getTag();
        if (viewHolder == null) {
            ThemeManager.applyTheme(mActivity, convertView);
            viewHolder = new CallViewHolder();
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.call_item_photo);
            viewHolder.layoutPhoto = convertView.findViewById(R.id.call_item_layout_photo);
            viewHolder.dtmfText = (TextView) convertView.findViewById(R.id.call_item_dtmf_text);
            viewHolder.dtmfLayout = convertView.findViewById(R.id.call_item_dtmf_layout);
            viewHolder.name = (TextView) convertView.findViewById(R.id.call_item_name);
            viewHolder.country = (TextView) convertView.findViewById(R.id.call_item_country);
            viewHolder.duration = (TextView) convertView.findViewById(R.id.call_item_duration);
            viewHolder.state = (TextView) convertView.findViewById(R.id.call_item_state);
            viewHolder.record = convertView.findViewById(R.id.call_item_layout_record);
            viewHolder.recording = (CheckedTextView) convertView.findViewById(R.id.call_item_record);
            viewHolder.balance = (TextView) convertView.findViewById(R.id.call_item_balance);
            viewHolder.account = (TextView) convertView.findViewById(R.id.call_item_account);
            viewHolder.codec = (TextView) convertView.findViewById(R.id.call_item_codec);
            viewHolder.dtmfXButton = convertView.findViewById(R.id.call_item_dtmf_xbutton);
            viewHolder.secureLayout = convertView.findViewById(R.id.call_item_layout_text_header_secure);
            viewHolder.secureText = (TextView) convertView.findViewById(R.id.call_item_secure_text);
            viewHolder.secureImage = (ImageView) convertView.findViewById(R.id.call_item_secure_image);
            viewHolder.signal = (ImageView) convertView.findViewById(R.id.call_item_signal);
            viewHolder.moreCallsIndicator = convertView.findViewById(R.id.call_item_more_calls_indicator);

            final CallViewHolder holderFinal = viewHolder;
            viewHolder.dtmfXButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // callId stays null until bindView binds a call to this holder, so a click
                    // before that does nothing.
                    if (holderFinal.callId != null) {
                        Softphone.Calls.clearDTMFDigits(holderFinal.callId);
                    }

                }

            });

            viewHolder.secureLayout.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // The click only counts while the header is visible, and bindTimer sets it to
                    // GONE for unencrypted calls. The security data is stored in CallActivity's
                    // statics before the dialog is shown. Removing the dialog first makes the
                    // activity build it again with the new values instead of reusing a cached one.
                    if (holderFinal.callId != null && v.getVisibility() == View.VISIBLE) {
                        CallActivity.sSecurity = Softphone.Calls.getSecurity(holderFinal.callId);
                        CallActivity.sZrtpCallerId = Softphone.Calls.getZrtpCallerId(holderFinal.callId);
                        mActivity.removeDialog(CallActivity.DIALOG_SECURE_INFO);
                        mActivity.showDialog(CallActivity.DIALOG_SECURE_INFO);
                    }
                }
            });

            convertView.setTag(viewHolder);

        }

        return viewHolder;

    }

    /**
     * Adds a loss score and a jitter score, both with integer division, and maps the sum to 1 to 5
     * bars. A sum below 2 gives 5, 2 or 3 gives 4, 4 gives 3, 5 gives 2 and 6 or more gives 1. For
     * 12 percent loss and a jitter of 85 the sum is 2+2=4, so 3 bars are shown.
     */
    @SuppressWarnings("deprecation")
    private int signalBarsFromPacketLoss(int percentPacketLoss,
            int maxJitter) {
        int signal = (percentPacketLoss / 5) + (maxJitter / 40);
        return signal >= 2 ? signal < 4 ? 4
                : signal < 5 ? 3 : signal < 6 ? 2 : 1 : 5;
    }

    /**
     * Starts from the exclamation icon, which is kept for any value outside 1 to 5. Whatever icon
     * is picked, the signal view is made visible.
     */
    @SuppressWarnings("deprecation")
    public void setBars(int bars, CallViewHolder holder) {
        Drawable drawable = Assets.Images.icoExcl.asDrawable();
        switch (bars) {
            case 1:
                drawable = Assets.Images.signal1.asDrawable();
                break;
            case 2:
                drawable = Assets.Images.signal2.asDrawable();
                break;
            case 3:
                drawable = Assets.Images.signal3.asDrawable();
                break;
            case 4:
                drawable = Assets.Images.signal4.asDrawable();
                break;
            case 5:
                drawable = Assets.Images.signal5.asDrawable();
                break;
        }

        holder.signal.setImageDrawable(drawable);
        holder.signal.setVisibility(View.VISIBLE);

    }

    /**
     * Uses INVISIBLE rather than GONE, so the row layout keeps the space for the icon.
     */
    private void hideBars(CallViewHolder holder) {
        holder.signal.setVisibility(View.INVISIBLE);

    }

    /**
     * Rows whose layout has no signal view are skipped. Otherwise the bars are hidden when no call
     * is bound, or worked out from the call's statistics. Adding 0.5 before the int cast rounds
     * maxJitter to the nearest whole number, so 39.6 becomes 40 and adds one to the score.
     */
    public void setBars(CallViewHolder holder) {
        if (holder.signal != null) {
            if (holder.callId == null) {
                hideBars(holder);
            } else {
                Call.Statistics stat = Softphone.Calls.getStatistics(holder.callId);
                this.setBars(
                        signalBarsFromPacketLoss(stat.jitterBufferPacketLossPercentage, (int) (stat.maxJitter + 0.5)),
                        holder);
            }

        }

    }

    public boolean isExpanded() {
        return this.mExpanded;
    }

    /**
     * Clears any pick in progress and hides its banner before redrawing, so the new row count does
     * not still leave out the picked call. The new mode is also saved in the account management
     * settings.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        mSelectedPosition = Integer.MAX_VALUE;
        mConferenceView.setVisibility(View.GONE);
        notifyDataSetChanged();
        Settings.accountManagement.setExpanded(mActivity, expanded);
    }

    public boolean isPickingAnotherCall() {
        return mSelectedPosition != Integer.MAX_VALUE;

    }

    /**
     * Remembers where the currently selected item sits in sList so the expanded list hides it. The
     * banner text comes from the pick type, and res stays 0 for any other value.
     */
    public void pickAnotherCall(int type) {
        mPickType = type;
        mSelectedPosition = CallActivity.sList.indexOf(CallActivity.sSelectedItem);
        int res = 0;
        switch (type) {
            case PICK_TYPE_ATTENDED_TRANSFER:
                res = R.string.attended;
                break;
            case PICK_TYPE_CONFERENCE:
                res = R.string.conference;
                break;
            case PICK_TYPE_SWITCH:
                res = R.string.pick_call_switch;
                break;
        }

        mConferenceView.setText(mActivity.getResources().getText(res));
        mConferenceView.setVisibility(View.VISIBLE);
    }

    public int getPickType() {
        return mPickType;
    }

    /**
     * Turns an adapter position into an sList index by stepping over mSelectedPosition. With four
     * calls and mSelectedPosition 1, positions 0, 1 and 2 map to 0, 2 and 3. With
     * Integer.MAX_VALUE no position is shifted.
     */
    public int fixPosition(int position) {
        return position >= mSelectedPosition ? position + 1 : position;

    }

    /**
     * Collapsed mode always has exactly one row. Expanded mode has one row per list entry, minus
     * one while a pick is in progress, matching the entry that fixPosition steps over.
     */
    @Override
    public int getCount() {
        if (mExpanded) {
            int size = CallActivity.sList.size();
            int out = (mSelectedPosition == Integer.MAX_VALUE) ? 0 : 1;
            return size - out;
        }

        return 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The same answer holds for every position. Rows can only be clicked when more than one call
     * is allowed and more than one call is not yet terminated.
     */
    @Override
    public boolean isEnabled(int position) {
        if (Util.getMaxAllowedCalls() == 1
                || InstanceEx.Calls.getNonTerminalCallCount() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * In collapsed mode the position is ignored and the selected item is returned.
     */
    @Override
    public CallItem getItem(int position) {
        return mExpanded ? CallActivity.sList.get(fixPosition(position))
                : CallActivity.sSelectedItem;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Group rows use different layouts when expanded and when collapsed, so their view type
     * follows mExpanded to match the layout that getView inflates.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).isGroup() ? (mExpanded ? ITEM_TYPE_GROUP_EXPANDED
                : ITEM_TYPE_GROUP_COLLAPSED) : ITEM_TYPE_CHILD;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    /**
     * Inflates a layout only when no recycled view is given. The background and the sizes are
     * applied again on every call, so each row follows the current application height before
     * bindView fills it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallItem ci = getItem(position);

        if (convertView == null) {
            int layoutType;
            if (ci.isGroup()) {
                layoutType = mExpanded ? mGroupExpandedLayout : mGroupCollapsedLayout;
            } else {
                layoutType = mChildLayout;
            }
            convertView = mLayoutInflater.inflate(layoutType, parent, false);

        }

        Util.setBackgroundDrawable(convertView, Assets.Images.callBg.asDrawable());
        if (!ci.isGroup()) {
            calculateSizeLayoutCallView(convertView);
        } else {
            calculateSizeLayoutCallGroupView(convertView);
        }
        bindView(convertView, ci);

        return convertView;
    }

    /**
     * Sizes a call row from the application height. For a height of 1200 the row is 300 tall, the
     * name 120, the small texts 60, the record text 39, the secure text 36 and the country text
     * 30.
     */
    public void calculateSizeLayoutCallView(View convertView) {
        // Height of call layout
        int layoutHeight = (Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT) / 100;
        // Width of call layout
        int layoutWidth = Util.getScreenWidth();
        // Sets the height on the row's existing layout params, so the row must already have
        // params, which inflating with a parent gives it.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        params.height = layoutHeight;

        // Set margins of content
        ViewGroup content = (ViewGroup) convertView.findViewById(R.id.call_item_content_layout);
        // The cast needs the content layout's parent to give it margin params.
        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        contentParams.leftMargin = (layoutWidth * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL) / 100;
        contentParams.rightMargin = (layoutWidth * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL) / 100;
        contentParams.topMargin = (layoutHeight * CALL_ITEM_PERCENT_MARGIN_VERTICAL) / 100;
        contentParams.bottomMargin = (layoutHeight * CALL_ITEM_PERCENT_MARGIN_VERTICAL) / 100;

        // Adjust texts sizes.
        TextUtil.adjustChildTextView(convertView, R.id.call_item_name, (layoutHeight * CALL_ITEM_PERCENT_TEXT_LARGE_HEIGHT) / 100);

        int heightSmallText = (layoutHeight * CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT) / 100;
        TextUtil.adjustChildTextView(convertView, R.id.call_item_dtmf_text, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_duration, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_state, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_record, (layoutHeight * 13) / 100);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_balance, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_account, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_codec, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_item_secure_text, (layoutHeight * 12) / 100);
        TextView incallText = (TextView) convertView.findViewById(R.id.call_item_country);

        // Fits the country text as it is now in the view into half the small text height. The
        // shift by one halves it, for example 60 becomes 30.
        TextUtil.adjustTextViewFontSize(incallText, incallText.getText().toString(), heightSmallText >> 1);
    }

    //---------------------------------------------------------------------------------------------
    //    METHODS FOR CALL GROUP VIEW
    //---------------------------------------------------------------------------------------------

    public void calculateSizeLayoutCallGroupView(View convertView) {
        // Height of call layout
        int layoutHeight = (Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT) / 100;
        // Width of call layout
        int layoutWidth = Util.getScreenWidth();
        // Adjust texts sizes.
        int heightSmallText = ((layoutHeight * CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT) / 100);
        // Group rows only scale their two texts, both to the small text height of a full row.
        TextUtil.adjustChildTextView(convertView, R.id.call_group_calls, heightSmallText);
        TextUtil.adjustChildTextView(convertView, R.id.call_group_label, heightSmallText);

        // Margins are only set when the layout has a content view. The vertical margin uses 2
        // percent of the row height instead of the 5 percent used for call rows.
        View content = convertView.findViewById(R.id.content_view);
        if (content != null) {
            ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            contentParams.leftMargin = (layoutWidth * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL) / 100;
            contentParams.rightMargin = (layoutWidth * CALL_ITEM_PERCENT_MARGIN_HORIZONTAL) / 100;
            contentParams.topMargin = (layoutHeight * 2) / 100;
            contentParams.bottomMargin = (layoutHeight * 2) / 100;
        }

    }

    //---------------------------------------------------------------------------------------------
    //    END METHODS FOR CALL GROUP VIEW
    //---------------------------------------------------------------------------------------------

    public void bindView(View view, CallItem ci) {

        // Nothing to bind while the activity is finishing.
        if (mActivity.isFinishing()) {
            return;
        }

        // Group items also carry a call, and the collapsed branch below reads its hold state
        // through call.callId.
        cz.dorvezo.data.call.Call call = ci.call();
        if (ci.isGroup()) {
            GroupViewHolder holder = getGroupViewHolder(view);
            // A group holder is not tied to one call.
            holder.callId = null;
            holder.label.setText(String.format(mActivity.getString(R.string.group),
                    ci.group().size()));
            // An expanded group is a header only as tall as the small text: for an application
            // height of 1000 that is 250*20/100 = 50.
            if (mExpanded) {
                // just the header
                int sizeLayout = ((Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT) / 100)
                        * ((CALL_ITEM_PERCENT_TEXT_SMALL_HEIGHT)) / 100;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = sizeLayout;
            } else {
                // A collapsed group takes a full row and lists its members through their string
                // form. It shows the inactive icon when the call is held locally.
                int sizeLayout = ((Util.getApplicationHeight() * CALL_ITEM_PERCENT_HEIGHT) / 100);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = sizeLayout;
                // a collapsed group shows the names
                holder.calls.setText(TextUtils.join(", ", ci.group()));
                HoldStates holdState = Softphone.Calls.getHoldStates(call.callId);
                if (holdState.local == HoldState.Held) {
                    holder.photo.setImageDrawable(CONF_INACTIVE_DRAWABLE);
                } else {
                    holder.photo.setImageDrawable(CONF_ACTIVE_DRAWABLE);
                }

            }
        } else {
            CallViewHolder holder = getCallViewHolder(view);

            // Storing the ids on the holder lets the click listeners and setBars reach the call
            // later.
            holder.accountId = call.accountId;
            holder.callId = call.callId;
            // the background level reflects the position of a child call in its group
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                if (call.isChild()) {
                    // In a group of three, the call at index 0 gets level 3 and the call at index
                    // 2 gets level 1. Calls that are not children get level 0.
                    drawable.setLevel(call.group.size() - call.group.indexOf(call));
                } else {
                    drawable.setLevel(0);
                }
            }

            // A quick dial entry takes its photo from quick dial storage, and Integer.valueOf
            // needs the attribute to be a decimal integer string. Otherwise the photo comes from
            // the contact at entry.contactId.
            String quickdialIdString = call.entry.attributes.get("KEY_QUICKDIAL_ID");
            Bitmap photo = null;
            if (quickdialIdString != null) {
                photo = QuickDialUtil.loadPhoto(mActivity, Integer.valueOf(quickdialIdString));
            } else {
                photo = Contact.Utils.getPhoto(mActivity.mContentResolver,
                        ContentUris.withAppendedId(Contact.CONTENT_URI, call.entry.contactId));
            }

            // A real photo wins. Without one, a silhouette is shown only when the setting asks for
            // it, otherwise the photo area is removed from the layout.
            if (photo != null) {
                holder.photo.setImageDrawable(new RoundedBitmapDrawable(photo, 5.0f));
                holder.layoutPhoto.setVisibility(View.VISIBLE);
            } else if (Settings.showPhotoOnCallIfNoContact) {
                holder.layoutPhoto.setVisibility(View.VISIBLE);
                holder.photo.setImageDrawable(ThemeManager.getSilhouettePhoto());
            } else {
                holder.layoutPhoto.setVisibility(View.GONE);
            }

            // Falls back to the number when the name is null or empty.
            if (call.entry.name == null || call.entry.name.length() == 0) {
                holder.name.setText(call.entry.number);
            } else {
                holder.name.setText(call.entry.name);
            }

            holder.account.setText(call.account);
            // The country is shown with a flag above it when a flag drawable exists. Without a
            // country the view is INVISIBLE, so it still takes its space.
            if (call.country != null) {
                holder.country.setText(call.country);
                holder.country.setVisibility(View.VISIBLE);
                Drawable flag = Assets.Images.Flags.get(call.country).asDrawable();
                if (flag != null) {
                    holder.country.setCompoundDrawablesWithIntrinsicBounds(null, flag, null,
                            null);
                }
            } else {
                holder.country.setVisibility(View.INVISIBLE);
            }
            // The state is fetched once and shared by bindState and bindTimer, so both parts of
            // the row show the same state.
            CallState state = Softphone.Calls.getCallState(call.callId);
            bindState(view, call.callId, state);
            bindTimer(view, call.callId, state);
            bindBalance(view, call.callId, call.accountId);
            // The indicator for more calls is shown only when collapsed and more than one call is
            // not terminated.
            holder.moreCallsIndicator
                    .setVisibility(!isExpanded() && InstanceEx.Calls.getNonTerminalCallCount() > 1 ? View.VISIBLE
                            : View.INVISIBLE);
        }
    }

    /**
     * Fetches the hold states that the caller did not pass.
     */
    public void bindState(View view, String callId, CallState state) {
        bindState(view, callId, state, Softphone.Calls.getHoldStates(callId));
    }

    /**
     * Fetches the call state that the caller did not pass.
     */
    public void bindState(View view, String callId, HoldStates holdStates) {
        bindState(view, callId, Softphone.Calls.getCallState(callId), holdStates);
    }

    /**
     * conf comes from the selected item, not from the bound call, so every row gets the conference
     * wording and icons while the selected item is a group or a child call.
     */
    public void bindState(View view, String callId, CallState state, HoldStates holdStates) {
        CallViewHolder holder = getCallViewHolder(view);
        boolean conf = CallActivity.sSelectedItem.isGroup()
                || CallActivity.sSelectedItem.call().isChild();
        // An empty DTMF string removes the DTMF area from the layout.
        String dtmf = Softphone.Calls.getDTMFDigits(callId);
        if (dtmf.equals("")) {
            holder.dtmfLayout.setVisibility(View.GONE);
        } else {
            holder.dtmfLayout.setVisibility(View.VISIBLE);
            holder.dtmfText.setText(dtmf);
        }

        // The state text follows this order: local hold first, then remote hold, then any state
        // other than Established, then Established, whose label is shown only when the setting
        // asks for it. The photo is only marked selected for Established calls that are not held
        // locally.
        if (holdStates.local == HoldState.Held) {
            holder.photo.setSelected(false);
            if (conf) {
                holder.state.setText(R.string.conf_mixing);
            } else {
                holder.state.setText(R.string.on_hold);
            }
        } else if (holdStates.remote == HoldState.Held) {
            holder.photo.setSelected(state == CallState.Established);
            holder.state.setText(R.string.placed_on_hold);
        } else if (state != CallState.Established) {
            holder.photo.setSelected(false);
            holder.state.setText(CallState.getLabel(view.getContext(), state));
            if (state == CallState.IncomingRinging) {
                // Comparing by reference avoids setting the incoming icon again on every refresh.
                if (holder.state.getCompoundDrawables()[0] != CALL_INCOMMING_DRAWABLE) {
                    holder.state.setCompoundDrawablesWithIntrinsicBounds(CALL_INCOMMING_DRAWABLE, null, null, null);
                }
            }
        } else {
            holder.photo.setSelected(true);
            holder.state.setText(Settings.showCallEstablishedState ? CallState.getLabel(view.getContext(), state) : null);
        }

        // Only Established calls, and Terminated calls with a duration, get the hold or
        // established icon. A Terminated call with a zero duration breaks out and leaves the state
        // and duration visibility as they were.
        switch (state) {
            case Terminated:
                if (Softphone.Calls.getCallRecord(callId).duration == 0) {
                    break;
                }
                // a terminated call with a duration is shown like an established one
            case Established:
                // When either side holds the call, the state text shows a mixing or hold icon and
                // the timer is hidden.
                if (holdStates.local == HoldState.Held
                        || holdStates.remote == HoldState.Held) {
                    if (conf) {
                        if (holder.state.getCompoundDrawables()[0] != CONF_MIXING_DRAWABLE) {
                            holder.state.setCompoundDrawablesWithIntrinsicBounds(
                                    CONF_MIXING_DRAWABLE, null, null,
                                    null);
                        }
                    } else {
                        if (holder.state.getCompoundDrawables()[0] != CALL_ON_HOLD_DRAWABLE) {
                            holder.state.setCompoundDrawablesWithIntrinsicBounds(
                                    CALL_ON_HOLD_DRAWABLE, null, null,
                                    null);
                        }
                    }
                    holder.state.setVisibility(View.VISIBLE);
                    holder.duration.setVisibility(View.INVISIBLE);

                } else {
                    // When the call is active, the timer is shown with an established icon and the
                    // state text is hidden.
                    if (conf) {
                        if (holder.duration.getCompoundDrawables()[0] != CONF_ESTABLISHED_DRAWABLE) {
                            holder.duration.setCompoundDrawablesWithIntrinsicBounds(
                                    CONF_ESTABLISHED_DRAWABLE, null, null,
                                    null);
                        }
                    } else {
                        if (holder.duration.getCompoundDrawables()[0] != CALL_ESTABLISHED_DRAWABLE) {
                            holder.duration.setCompoundDrawablesWithIntrinsicBounds(
                                    CALL_ESTABLISHED_DRAWABLE, null, null,
                                    null);
                        }
                    }
                    holder.state.setVisibility(View.INVISIBLE);
                    holder.duration.setVisibility(View.VISIBLE);
                }
                break;
            // Every other state shows the state text. The timer is hidden, and it is removed from
            // the layout when the setting does not ask to show the established state.
            default:
                holder.state.setVisibility(View.VISIBLE);
                holder.duration.setVisibility(Settings.showCallEstablishedState ? View.INVISIBLE : View.GONE);
        }

        // The recording control stays hidden while recording is in its initial state. After that
        // it is checked only while Recording.
        RecordState recState = Softphone.Calls.getRecordState(callId);

        if (recState != RecordState.Initial) {
            holder.recording.setChecked(recState == RecordState.Recording);
            holder.record.setVisibility(View.VISIBLE);
        } else {
            holder.record.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Updates the security header for any state, then the timer, recording time, codec and bars
     * only for Established calls. In other states those texts keep their previous values.
     */
    public void bindTimer(View view, String callId, CallState state) {
        CallViewHolder holder = getCallViewHolder(view);

        InstanceEx.Calls.RTPSecurity security = Softphone.Calls.getSecurity(callId);
        if (security != null && security.state != InstanceEx.Calls.RTPSecurity.State.Unencrypted) {
            boolean zrtp = (security.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp);
            Drawable secureDrawable;
            // A ZRTP call with the mitm flag gets the green or red lock variant, chosen by whether
            // the 16 bit is set in cacheEntryFlags. Other calls get the locked icon when encrypted
            // and the unlocked icon otherwise.
            if (zrtp && security.zrtp.mitm) {
                if ((security.zrtp.cacheEntryFlags & 16) != 0) {
                    secureDrawable = Assets.Images.lockedGreenM.asDrawable();
                } else {
                    secureDrawable = Assets.Images.lockedRedM.asDrawable();
                }
            } else if (security.state == InstanceEx.Calls.RTPSecurity.State.Encrypted) {
                secureDrawable = Assets.Images.locked.asDrawable();
            } else {
                secureDrawable = Assets.Images.unlocked.asDrawable();
            }
            // Any key exchange other than ZRTP is labelled with the SDES string.
            int stringId = (zrtp) ? R.string.zrtp : R.string.sdes;
            holder.secureText.setText(stringId);
            holder.secureImage.setImageDrawable(secureDrawable);

            holder.secureLayout.setVisibility(View.VISIBLE);
        } else {
            holder.secureLayout.setVisibility(View.GONE);
        }

        switch (state) {
            case Established:
                holder.duration
                        .setText(Softphone.Calls.getCallRecord(callId).getElapsedLabel());

                // The record label is followed by the recorded time from DateUtils. For example,
                // 75 seconds gives the label followed by 01:15.
                holder.recording.setText(mActivity.getResources().getText(R.string.record)
                        + " "
                        + DateUtils.formatElapsedTime(Softphone.Calls
                                .getRecordedDuration(callId)));
                if (Settings.Show.Calls.codec) {
                    NatTraversalStatus st = Softphone.Calls.getNatTraversalStatus(callId);
                    // The codec text gets the NAT traversal friendly name and a colon in front of
                    // it when a name exists. The text is only updated when the codec setting is
                    // on.
                    holder.codec.setText(((st.friendlyName == null) ? "" : (st.friendlyName + ":"))
                            + Softphone.Calls.getCodecString(callId));
                }
                setBars(holder);
                break;
        }

    }

    /**
     * A per-call rate wins over the account balance. When there is neither, the balance text is
     * left unchanged.
     */
    public void bindBalance(View view, String callId, String accountId) {
        CallViewHolder holder = getCallViewHolder(view);

        CallRate.Record rate = Softphone.Calls.getCallRate(callId);
        if (rate != null) {
            holder.balance.setText(rate.formattedRate);
        } else {
            Balance.Record balance = InstanceEx.Registration.getBalance(accountId);
            if (balance != null) {
                holder.balance.setText(balance.balanceString);
            }
        }

    }

    /**
     * Both holders use the callId and accountId fields they inherit from ViewCall. bindView sets
     * them for call rows and clears callId for group rows.
     */
    static class GroupViewHolder extends ViewCall { TextView label, calls; ImageView photo; }

    static class CallViewHolder extends ViewCall {
        ImageView photo, secureImage, signal;
        View layoutPhoto, dtmfLayout, record, dtmfXButton, secureLayout, moreCallsIndicator;
        TextView dtmfText, name, country, duration, state, balance, account, codec, secureText;
        CheckedTextView recording;
    }
}
