/*
 * Restyles a view tree inflated from XML by replacing each view whose content description equals
 * one of seven resource string markers with a control from mControlFactory or a form widget.
 * applySettingStyle recurses into children before converting the view itself, so a wrapped child
 * row already holds converted children. Each replacement takes the old view's id and its index in
 * the parent.
 */
package cz.dorvezo.module.settings.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.softphone.R;

public abstract class SettingBaseXmlFormActivity extends SettingsBaseActivity {
	/**
	 * The markers are resolved from resources once, when the class loads, and compared against
	 * content descriptions.
	 */
	private static final String FORM_GROUP_TITLE = AndroidUtil.getResourceString(R.string.form_group_title);
	private static final String FORM_SUB_TITLE = AndroidUtil.getResourceString(R.string.form_subtitle);
	private static final String FORM_FOOTER = AndroidUtil.getResourceString(R.string.form_footer);
	private static final String FORM_BUTTON = AndroidUtil.getResourceString(R.string.form_button);
	private static final String FORM_SEPARATOR = AndroidUtil.getResourceString(R.string.form_separator);
	private static final String FORM_CHILD_ROW = AndroidUtil.getResourceString(R.string.form_child_row);
	private static final String FORM_EDIT_TEXT = AndroidUtil.getResourceString(R.string.form_edit_text);

	protected void applySettingStyle(View view) {
		if (view instanceof ViewGroup && ((ViewGroup)view).getChildCount() > 0) {
			final int count = ((ViewGroup)view).getChildCount();
			// The count is read once; each replacement removes and re-adds at the same index, so
			// the child count stays the same.
			for (int i = 0; i < count; i++ ){
				final View child = ((ViewGroup)view).getChildAt(i);
				applySettingStyle(child);
			}
		}
		changeToSettingsStyle(view);
	}
    
    private void changeToSettingsStyle(View view){
    	// Views without a content description, or whose type does not fit their marker, are left
    	// as they are.
    	if (view.getContentDescription() != null) {
			String typeString = view.getContentDescription().toString();
			if (typeString.equals(FORM_GROUP_TITLE)) {
				if (view instanceof TextView) {
					View groupTitle = mControlFactory.createGroupTitle(((TextView)view).getText().toString(), false);
					replaceView(view, groupTitle);
				}
			} else if (typeString.equals(FORM_SUB_TITLE)) {
				if (view instanceof TextView) {
					TextView rowTitle = mControlFactory.createRowTitleView(((TextView)view).getText().toString());
					// The subtitle keeps the original's layout params but takes its height from
					// the factory's row title.
					ViewGroup.LayoutParams viewLP = view.getLayoutParams();
					viewLP.height = rowTitle.getLayoutParams().height;
					rowTitle.setLayoutParams(viewLP);
					replaceView(view, rowTitle);
				}
			} else if (typeString.equals(FORM_FOOTER)) {
				if (view instanceof TextView) {
					View footer = mControlFactory.createTextFooter(((TextView)view).getText().toString());
					replaceView(view, footer);
				}
			} else if (typeString.equals(FORM_BUTTON)) {
				if (view instanceof Button) {
					Button button = new FormButton(this);
					button.setText(((Button)view).getText());
					button.setLayoutParams(view.getLayoutParams());
					replaceView(view, button);
				}
			} else if (typeString.equals(FORM_EDIT_TEXT)) {
				if (view instanceof EditText) {
					FormEditText editText = new FormEditText(this);
					editText.setText(((EditText)view).getText());
					editText.setLayoutParams(view.getLayoutParams());
					replaceView(view, editText);
				}
			} else if (typeString.equals(FORM_SEPARATOR)) {
				View separator = mControlFactory.createSeparatorView();
				replaceView(view, separator);
			} else if (typeString.equals(FORM_CHILD_ROW)) {
				// The clickable flag is read before it is cleared and is passed to createChildRow.
				final boolean isTrackSeleted = view.isClickable();
				view.setClickable(false);
				View childRow;
				if (view.getParent() == null) {
					childRow = createChildRow(view, isTrackSeleted);
				} else {
					// Detach the view so it can be wrapped, keeping its slot with a placeholder
					ViewGroup parentView = (ViewGroup)view.getParent();
					final int viewIndex = parentView.indexOfChild(view);
					parentView.removeViewAt(viewIndex);
					childRow = createChildRow(view, isTrackSeleted);
					childRow.setId(view.getId());
					view = new View(this);
					view.setId(childRow.getId());
					parentView.addView(view, viewIndex);
				}
				replaceView(view, childRow);
			}
		}
    }
    
    private void replaceView(View oldView, View newView) {
    	 // Copying the id lets later findViewById lookups by the original id reach the new view.
    	 newView.setId(oldView.getId());
    	 ViewGroup parent = (ViewGroup)oldView.getParent();
    	 int index = parent.indexOfChild(oldView);
    	 parent.removeView(oldView);
    	 parent.addView(newView, index);    	  
    }
}
