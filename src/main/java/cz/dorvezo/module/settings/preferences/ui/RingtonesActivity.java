/*
 * Builds a ringtone chooser row for a preferences form and saves the user's pick as the default
 * ringtone. When the form asks for the custom element keyed "ringtones", device ringtones from
 * RingtoneManager and ringtones bundled with Instance2 are merged into one sorted list. The stored
 * default is then located in that list, and a dialog spinner is shown over it. Clicking an item
 * starts a preview: Instance2 plays String handles, and a looping MediaPlayer plays Uri items.
 * Dismissing the spinner or clicking again stops the preview, and OK saves the clicked item's
 * handle. The spinner, the list and the current index are shared between these callbacks.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.preferences.data.RingtoneComparator;
import cz.dorvezo.module.settings.preferences.data.RingtoneItem;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.FormDialogSpinner;
import cz.dorvezo.softphone.R;
import cz.dorvezo.sound.VoiceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings form that lets the user choose the default ringtone for incoming calls.
 *
 * The ringtone selection is created for the custom specifier with the key "ringtones".
 */
public class RingtonesActivity extends PreferencesFormActivity implements FormDialogSpinner.Observer {

    /**
     * Assigned only in createRingtones. onDialogOkButtonPressed calls it directly, so the row must
     * exist before OK can be handled.
     */
    private FormDialogSpinner<RingtoneItem> mRingtoneDialog;
    /**
     * Index into mRingtoneItems of the last clicked item. It starts as the stored default or 0,
     * and it is the value OK saves.
     */
    private int mCurrentIndexRingtone;

    /**
     * The spinner's ArrayAdapter wraps this list, so the positions the spinner reports index
     * straight into it.
     */
    private List<RingtoneItem> mRingtoneItems = new ArrayList<RingtoneItem>();
    /**
     * Player for the current device-ringtone preview, or null when none is playing.
     * stopRingtonePreview releases it and sets it back to null.
     */
    private MediaPlayer mPlayer;

    /**
     * Create form element.
     *
     */
    protected PlistSettingsActivity.ElementRecord createRingtones() {
        // Device entries are added before bundled ones, but the sort decides the final order. The
        // default index must therefore be looked up after sorting.
        loadDeviceRingtones(mRingtoneItems);
        loadApplicationRingtones(mRingtoneItems);
        Collections.sort(mRingtoneItems, new RingtoneComparator());
        mCurrentIndexRingtone = getDefaultRingtoneIndex(mRingtoneItems);
        // -1 means no entry matched the stored or system default, so the first sorted item is
        // preselected instead.
        if (mCurrentIndexRingtone == -1) {
            mCurrentIndexRingtone = 0;
        }

        LinearLayout view = new LinearLayout(this);

        TextView textView = mControlFactory.createRowTitleView(getString(R.string.ringtone));
        // Title and spinner each get width 0 and weight 1, so they split the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, //
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lp.rightMargin = 10;
        view.addView(textView, lp);

        mRingtoneDialog = new FormDialogSpinner<RingtoneItem>(this);
        mRingtoneDialog.setAdapter(new ArrayAdapter<RingtoneItem>( //
                this, R.layout.spinner, mRingtoneItems));
        mRingtoneDialog.setSelection(mCurrentIndexRingtone);
        mRingtoneDialog.setObserver(this);
        view.addView(mRingtoneDialog, new LinearLayout.LayoutParams(0, //
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        return new PlistSettingsActivity.ElementRecord(null, view);
    }

    /**
     * Search the default ringtone in list.
     *
     * @param ringtones   List of ringtones.
     * @return index of the default ringtone, or -1 if it is not in the list.
     */
    private int getDefaultRingtoneIndex(List<RingtoneItem> ringtones) {
        int res = -1;
        int index = 0;
        // The app's own stored handle takes priority. Only when it is empty does the system
        // default ringtone Uri, as a string, serve as the key.
        String defaultAppResId = Instance2.Ringtones.getDefaultHandle();
        if (TextUtils.isEmpty(defaultAppResId)) {
            Uri actualDefault = RingtoneManager.getActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_RINGTONE);
            // A missing system default becomes an empty string, which matches an item only if that
            // item's resource string is also empty.
            defaultAppResId = actualDefault != null ? actualDefault.toString() : "";
        }
        for (RingtoneItem ringtone : ringtones) {
            // Matching compares getResourceAsString text, and the first match wins.
            if (defaultAppResId.equals(ringtone.getResourceAsString())) {
                res = index;
                break;
            }
            index++;
        }
        return res;
    }

    /**
     * Fill list of ringtone from device.
     *
     * @param ringtones   List of ringtones.
     */
    private void loadDeviceRingtones(List<RingtoneItem> ringtones) {
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor ringtoneCursor = ringtoneManager.getCursor();

        // Reads every cursor row. The position after moveToNext is handed to getRingtoneUri so
        // each item gets its own Uri.
        while (!ringtoneCursor.isAfterLast() && ringtoneCursor.moveToNext()) {
            ringtones.add(new RingtoneItem( //
                    ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), //
                    ringtoneManager.getRingtoneUri(ringtoneCursor.getPosition())));
        }
    }

    /**
     * Fill list of ringtone included into application.
     *
     * @param ringtones   List of ringtones.
     */
    private void loadApplicationRingtones(List<RingtoneItem> ringtones) {
        /* Load ringtones */
        List<String> rawResIDs = new ArrayList<String>();
        // Fills rawResIDs with bundled ringtone handles. Each handle becomes the item's String
        // resource, and its title is looked up separately.
        Instance2.Ringtones.getRingtoneHandles(rawResIDs);
        for (String id : rawResIDs) {
            ringtones.add(new RingtoneItem( //
                    Instance2.Ringtones.getRingtoneTitle(id), id));
        }
    }

    @Override
    protected PlistSettingsActivity.ElementRecord createPSCustomSpecifierElement(final FormElement data) {
        // @formatter:off
        String key = data.getStringValue("Key");
        // Only the "ringtones" key is handled here. A missing key or any other key goes to the
        // parent class.
        if (key == null) {
            return super.createPSCustomSpecifierElement(data);
        }
        else if (key.equals("ringtones")) {
            return createRingtones();
        }
        else {
            return super.createPSCustomSpecifierElement(data);
        }
        // @formatter:on
    }

    @Override
    public void onDialogSpinnerDismissed(FormDialogSpinner<?> dialog) {
        stopRingtonePreview();
    }

    @Override
    public void onDialogSpinnerItemClicked(FormDialogSpinner<?> dialog, int which) {
        // A running preview is stopped first, so only one preview plays at a time.
        stopRingtonePreview();

        // A click only records the choice. It is persisted when OK is pressed.
        mCurrentIndexRingtone = which;

        RingtoneItem chosenRingtone = mRingtoneItems.get(which);
        // Bundled ringtones carry String handles and play through Instance2. Every other item is
        // cast to Uri and played in a local MediaPlayer.
        if (chosenRingtone.getResource() instanceof String) {
            Instance2.Ringtones.playRingtonePreview(chosenRingtone.getResourceAsString());
        } else {
            mPlayer = MediaPlayer.create(this, ((Uri) chosenRingtone.getResource()));
            // MediaPlayer.create gives null when it cannot prepare the Uri. In that case neither
            // the preview nor the vibration starts.
            if (mPlayer != null) {
                mPlayer.setLooping(true);

                mPlayer.start();

                // Vibration goes with the device preview and is stopped together with the player.
                VoiceUnit.vibrate();
            }
        }
    }

    @Override
    public void onDialogOkButtonPressed() {
        // Reapplies the last clicked index to the spinner before that item is saved.
        mRingtoneDialog.setSelection(mCurrentIndexRingtone);

        RingtoneItem chosenRingtone = mRingtoneItems.get(mCurrentIndexRingtone);
        // The saved string is the one getDefaultRingtoneIndex compares against the next time this
        // form is built.
        Instance2.Ringtones.setDefaultHandle(chosenRingtone.getResourceAsString());
        Instance2.Ringtones.save();
    }

    /**
     * Either kind of preview may be active. The local player and its vibration are released if
     * present, and Instance2 is asked to stop its preview in every case.
     */
    private void stopRingtonePreview() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;

            VoiceUnit.stopVibrate();
        }
        Instance2.Ringtones.stopRingtonePreview();
    }
}
