/*
 * Lists SIP accounts as rows that show a default-account mark, the title, an incoming-call-mode
 * icon and a trailing button. In drag mode the trailing icon is a drag handle. Otherwise it opens
 * the account edit form, and tapping a row makes that account the default. After a new default is
 * set, the list is reloaded from the enabled accounts and redrawn, so the mark moves to the chosen
 * row.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * 
 * SIP account list view
 *
 */
public class SipAccountListView extends DragListView<ListData> {

    public SipAccountListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SipAccountListView(Context context, List<ListData> list) {
        super(context, list);
    }

    @Override
    public void addRowView(DragItemList rowView, ListData account) {
        //
        // If not default account (or not enabled type) then show
        // empty image instead of the 'choose' icon
        //
        addImageView(rowView, account.mDef && mIsEnabledType ? Assets.Images.statusIconChoose.asDrawable() : getResources().getDrawable(R.drawable.empty));

        //
        // Text choose value
        //
        FormTextView tmpTextView = new FormTextView(getContext());
        tmpTextView.setText(account.mTitle);
        tmpTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        tmpTextView.setSingleLine();
        tmpTextView.setEllipsize(TextUtils.TruncateAt.END);
        tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsText.rightMargin = 5;
        paramsText.leftMargin = 5;
        rowView.addView(tmpTextView, paramsText);

        //
        // Incoming call type
        //
        Drawable rightImage;
        // Push, Foreground and Background each map to their own icon, and any other mode shows the
        // empty drawable.
        switch (account.mIncomingCallMode) {
            case Push:
                rightImage = Assets.Images.statusIconIncomingPush.asDrawable();
                break;

            case Foreground:
                rightImage = Assets.Images.statusIconIncoming.asDrawable();
                break;

            case Background:
                rightImage = Assets.Images.statusIconIncomingBgr.asDrawable();
                break;
            
                default:
                    rightImage = getResources().getDrawable(R.drawable.empty);
        }
        addImageView(rowView, rightImage);

        //
        // Image with edit or drag&drop (depend on list/drag mode)
        //
        mRightImageView = addImageView(rowView, mIsDragMode == true ? Assets.Images.dragdropIcon.asDrawable() : Assets.Images.generalEdit.asDrawable());
        if (!mIsDragMode) {
            mRightImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The account is read from the row's tag when the button is clicked, not from
                    // the addRowView parameter.
                    ListData account = (ListData) rowView.getTag(R.key.row_data);
                    Intent intent = new Intent();
                    // The form activity gets the tag "editaccount" and the account id, which
                    // together pick the form and the account to edit.
                    intent.putExtra("INTENT_EXTRA_PLIST_TAG", "editaccount");
                    intent.putExtra("INTENT_EXTRA_ID", account.mId);
                    intent.setClass(getContext(), Settings.formActivity);
                    getContext().startActivity(intent);
                }
            });
        }
        // Rows can be clicked only in list mode and only when mIsEnabledType is set; in drag mode
        // a tap must not change the default.
        if (mIsEnabledType && !mIsDragMode) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If on passive list
                    if (!mIsDragMode) {
                        ListData account = (ListData) rowView.getTag(R.key.row_data);
                        // Stores the tapped account as the default, then replaces mListData with
                        // the enabled accounts and calls fillData so every row is rebuilt with the
                        // new mark.
                        InstanceEx.Registration.setDefaultAccountId(account.mId);
                        // Refresh list
                        mListData = Util.getEnabledAccounts();
                        fillData();
                    }
                }
            });
        }
    }

    /**
     * Returns the base list's mFirstIndexDrag, read as it stands.
     */
    public int getFirstIndexDrag() {
        return mFirstIndexDrag;
    }

    public int getLastIndexDrag() {
        return mLastIndexDrag;
    }

}
