/*
 * Base activity for the app's screens. Each lifecycle callback is routed through the static hooks
 * handleCreate, handleResume, handlePause and handleDestroy, which other activity classes can also
 * call. This keeps the application start-up, the keyboard setting, running-activity tracking, the
 * shared context and the theme in step across screens. onCreate registers the activity in the
 * application's running-activity list and onDestroy removes it, while resume and pause mark it
 * active or inactive there. Results from started activities go to every listener in mListeners,
 * which exists only after onCreate. The remaining helpers read or write views by resource id, keep
 * booleans in private SharedPreferences and build the call type dialog.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.IndexRunnable;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoftphoneActivity extends Activity {
    protected interface _ViewProcessor {
        public void process(View view);
    }

    /**
     * Dialog id handled by onCreateDialog; any other id falls through to the platform default.
     */
    public static final int DIALOG_CALL_TYPE_LIST = 6001;

    /**
     * Computed once when the class is initialized, so these sizes do not follow later changes of
     * screen size or orientation.
     */
    public static final int SCREEN_WIDTH = Util.getScreenWidth();
    public static final int SCREEN_HEIGHT = Util.getScreenHeight();

    /**
     * Pixel sizes from TextUtil, which scales them by screen height.
     */
    public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
    public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
    public static final int TEXT_LARGE_SIZE = TextUtil.getLargeSize();
    public static final int ROW_HEIGHT = Util.getRowHeight();

    /**
     * Static so that activities not extending this class can share the same start-up. It starts
     * the application with this activity and keeps the soft keyboard hidden when the window first
     * appears.
     */
    public static void handleCreate(Activity activity) {
        SoftphoneApplication.start(activity);
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Updates the theme id and its values, both held statically in ThemeManager, and stores the id
     * under the "currentTheme" option so every screen shares the choice. Each activity picks it up
     * when handleResume applies the theme.
     */
    protected void setCurrentTheme(String theme){
      ThemeManager.sCurrentThemeId = theme;
      ThemeManager.theme = ThemeManager.getThemeValues(theme);
      Instance.Settings.setOptionValue("currentTheme",theme);
    }

    /**
     * Marks the activity as running and makes it the context AndroidUtil uses before applying the
     * theme. As a result, theme changes made elsewhere show up each time a screen returns to the
     * foreground.
     */
    public static void handleResume(Activity activity) {
        AndroidUtil.log("Activity", "Resuming " + activity.getClass().getName());
        SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, true);

        AndroidUtil.setContext(activity);
        ThemeManager.applyTheme(activity);   
    }
    
    /**
     * Counterpart of handleResume: it clears the activity's running flag but leaves it in the
     * list, which only happens on destroy.
     */
    public static void handlePause(Activity activity) {
        AndroidUtil.log("Activity", "Pausing " + activity.getClass().getName());
        SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, false);
    }
    
    public static void handleDestroy(Activity activity){
    }

    /**
     * Returns the current listener count, which is the position the next listener given to
     * addOnResultListener will take; with two listeners registered it returns 2.
     */
    public int getListenerIndex() {
    
        return mListeners.size();
    }

    /**
     * Only valid after onCreate, since mListeners is created there.
     */
    public void addOnResultListener(IndexRunnable r){
      mListeners.add(r);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is started before the activity is pushed onto the running list.
        handleCreate(this);
        SoftphoneApplication.sInstance.mRunningActivities.push(this);
        // Created here, so listeners cannot be registered before onCreate.
        mListeners = new ArrayList<IndexRunnable>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleResume(this);
    }

    @Override
    protected void onPause() {
        // Pause bookkeeping runs before the platform's own pause handling, mirroring resume, where
        // it runs after.
        handlePause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handleDestroy(this);
        // Removal pairs with the push in onCreate.
        SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered listener receives the result code and data whatever the request code,
        // so each listener must tell from the data which request it answers. Nothing in this class
        // removes listeners.
        Iterator<IndexRunnable> i = mListeners.iterator();
        while(i.hasNext()) {
          IndexRunnable r = i.next();
          r.run(resultCode, data);
        }
    }

    /**
     * Wires a view to open startedActivity when clicked. If the layout has no view with that id,
     * nothing is wired and no error occurs.
     */
    public void setStartActivityView(int buttonResource, final Class<?> startedActivity) {
        View view = findViewById(buttonResource);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SoftphoneActivity.this, startedActivity);
                    startActivity(i);
                }
            });
        }
    }

    public void setFinishButton(int buttonResource) {
        View button = findViewById(buttonResource);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setImageViewResource(int viewResource, int drawableResurce) {
        ImageView view = (ImageView) findViewById(viewResource);
        view.setImageResource(drawableResurce);
    }

    /**
     * Null is shown as an empty string.
     */
    public void setTextViewString(int editResource, String newValue) {
        TextView edit = (TextView) findViewById(editResource);
        edit.setText(newValue == null ? "" : newValue);
    }

    protected void setTextViewString(int editResource, int resource) {
        TextView edit = (TextView) findViewById(editResource);
        edit.setText(getResources().getString(resource));
    }

    /**
     * Null is shown as empty, otherwise as decimal text; for example, 5060 becomes "5060".
     */
    protected void setTextViewInt(int editResource, Integer newValue) {
        setTextViewString(editResource, (newValue == null) ? null : newValue.toString());
    }

    /**
     * Null counts as unchecked.
     */
    protected void setCheckBox(int checkBoxResource, Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxResource);
        checkBox.setChecked(checked == null ? false : checked.booleanValue());
    }

    /**
     * Shows the negation of the value: false gives a checked box, while both true and null give an
     * unchecked one.
     */
    protected void setCheckBoxInverse(int checkBoxResource, Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxResource);
        checkBox.setChecked(!(checked == null || checked.booleanValue()));
    }

    protected int getSpinnerSelection(int spinnerResource) {
        Spinner spinner = (Spinner) findViewById(spinnerResource);
        return spinner.getSelectedItemPosition();
    }

    protected String getEditTextString(int editResource) {
        TextView edit = (TextView) findViewById(editResource);
        return edit.getText().toString();
    }

    protected boolean getCheckBoxBoolean(int checkBoxResource) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxResource);
        return checkBox.isChecked();
    }

    /**
     * Non-numeric text moves focus to the field and then rethrows NumberFormatException, so the
     * user lands on the bad entry. Integer.valueOf("") also throws, so an empty field throws
     * rather than returning null.
     */
    protected Integer getEditTextInt(int editResource) throws NumberFormatException {
        TextView edit = (TextView) findViewById(editResource);
        String s = edit.getText().toString();
        Integer result;
        if (s == null) {
            result = null;
        } else {
            try {
                result = Integer.valueOf(s);
            } catch (NumberFormatException e) {
                edit.requestFocus();
                throw e;
            }
        }
        return result;
    }

    protected void setSpinner(int spinnerResource, int selection) {
        Spinner spinner = (Spinner) findViewById(spinnerResource);
        spinner.setSelection(selection);
    }

    /**
     * Selects the position of the first entry in values equal to newValue, so values must be
     * ordered like the spinner's items. For example, with values {"udp","tcp"} and newValue "tcp",
     * position 1 is selected. If nothing matches, it returns false and leaves the spinner
     * untouched.
     */
    protected boolean setSpinner(int spinnerResource, String newValue, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (newValue.equals(values[i])) {
                setSpinner(spinnerResource, i);
                return true;
            }
        }
        return false;
    }

    /**
     * setName picks the preferences file, and commit writes synchronously, so the value is stored
     * when the method returns.
     */
    protected void saveBooleanProperty(String setName, String propertyName, boolean value) {
        SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(propertyName, value);
        editor.commit();
    }

    protected boolean loadBooleanProperty(String setName, String propertyName, boolean defaultValue) {
        SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
        return pref.getBoolean(propertyName, defaultValue);
    }

    /**
     * Only DIALOG_CALL_TYPE_LIST is built here: a titled list from the call_types array where
     * picking an entry shows a toast with that entry's index.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CALL_TYPE_LIST: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Call type")
                        .setItems(R.array.call_types, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AndroidUtil.toast("not yet implemented " + which, true);
                            }
                        }).show();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog, so alert dialog buttons get the small text
     * size every time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            TextUtil.updateTextSizeButton(alertDialog);
        }
    }

    /**
     * Result listeners, called by onActivityResult in the order they were added.
     */
    List<IndexRunnable> mListeners;
}
