/*
 * Shows a settings value as a reorderable list of key-value items and writes it back as the items'
 * keys joined by commas in their current order. The constructor that takes an XML tag starts with
 * an empty list. setValue fills it from a stored string by keeping only keys found among the
 * possible values. The base drag list then builds one row per item through addRowView. Rows read
 * lock state from the hosting PriorityListFormActivity, so the view must run inside that activity.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.account.data.StringValue;
import cz.dorvezo.module.settings.account.ui.PriorityListFormActivity;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Get list of key-values and return key values as joined string by ",".<br>
 * Display as 'drag drop' list of items.
 *
 */
public class PriorityListFormView extends DragListView<KeyValue> implements FormElementGuiBase {
    public static final String SIGN_SEPARATE_VALUE = ",";



    /**
     * When true the list must keep at least one item, so a lone remaining item gets no drag
     * handle.
     */
    private boolean mHasMinCount;

    private String mXmlTag;


    /**
     * The allowed items; setValue pairs each stored key with the value it has here.
     */
    private List<KeyValue> mPossibleListKeyValues;

    public PriorityListFormView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PriorityListFormView(Context context, String xmlTag, List<KeyValue> possibleKeyValues, boolean hasMinCount,
                                FormElement data) {
        super(context, new ArrayList<KeyValue>());
        mHasMinCount = hasMinCount;
        mXmlTag = xmlTag;
        mPossibleListKeyValues = possibleKeyValues;
    }

    /**
     * Walks the list in its current order and adds a comma only between keys, so items with keys
     * a, b and c give "a,b,c" with no trailing comma.
     */
    @Override
    public String getValueAsString() {
        StringBuffer strBuffer = new StringBuffer();
        Iterator<KeyValue> iterator = mListData.iterator();
        while (iterator.hasNext()) {
            strBuffer.append(iterator.next().getKey());
            if(iterator.hasNext()) {
                strBuffer.append(SIGN_SEPARATE_VALUE);
            }
        }
        return strBuffer.toString();
    }

    @Override
    public String getXmlTag() {
        return mXmlTag;
    }

    /**
     * Splits on commas and trims each key, so " sip, tls" gives the keys "sip" and "tls". A key is
     * kept only if it matches a possible key exactly, and it is appended to the current list, so a
     * key given twice is added twice. A null string adds nothing.
     */
    @Override
    public void setValue(String allValue) {
        String[] defs;
        if (allValue == null) {
            defs = new String[0];
        } else {
            defs = allValue.split(SIGN_SEPARATE_VALUE);
        }

        // Keep only keys that are among the possible values
        for (int i = 0; i < defs.length; i++) {
            defs[i] = defs[i].trim();

            for (int k = 0; k < mPossibleListKeyValues.size(); k++) {
                if (defs[i].equals(mPossibleListKeyValues.get(k).getKey())) {
                    // The item is built from the trimmed key and the value from the possible list,
                    // not from the stored string.
                    mListData.add(new KeyValue(defs[i], mPossibleListKeyValues.get(k).getValue()));
                    break;
                }
            }
        }
    }

    /**
     * Return true if the list has to keep at least one item
     * 
     * @return
     */
    public boolean hasMinCount() {
        return mHasMinCount;
    }

    @Override
    public void validatorError() throws FormValidatorException {

    }

    @Override
	public View getView() {
		return this;
	}

    /**
     * Builds one row: an optional lock icon, then the item's text, then the drag handle. The
     * item's value must be a StringValue, and that text is also the key used to ask the activity
     * whether the item is locked.
     */
    @Override
    public void addRowView(DragItemList rowView, KeyValue keyValue) {
        String value = ((StringValue) keyValue.getValue()).getString();
        boolean isLocked = ((PriorityListFormActivity)getContext()).isItemLocked(value);

            FormTextView tmpTextView = new FormTextView(getContext());
            tmpTextView.setText(value);
            tmpTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            tmpTextView.setSingleLine();
            tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
            tmpTextView.setEllipsize(TextUtils.TruncateAt.END);

            // Locked rows get a lock icon before the text and gray text.
            if (isLocked) {
                addImageView(rowView, Assets.Images.locked.asDrawable());
                tmpTextView.setTextColor(Color.GRAY);
            }

            // A width of zero with weight 1 makes the text take all width left between the icons,
            // and a long name is cut off with an ellipsis.
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            paramsText.rightMargin = 5;
            paramsText.leftMargin = 5;
            rowView.addView(tmpTextView, paramsText);

            mRightImageView = addImageView(rowView, Assets.Images.dragdropIcon.asDrawable());

            // Locked items and the last required item cannot be dragged
            if (mListData.size() == 1 && hasMinCount() || isLocked) {
                mRightImageView.setVisibility(View.INVISIBLE);
            }
       }
}
