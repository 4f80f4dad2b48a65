/*
 * List-screen counterpart of SoftphoneActivity. It routes each lifecycle callback to the same
 * static hooks and to the application's running-activity list, so list screens are tracked and
 * themed like other screens. Unlike SoftphoneActivity, it adds itself to the list before calling
 * handleCreate, and it has no result listeners or view helpers. Alert dialog buttons get the small
 * text size before each display.
 */
package cz.dorvezo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;

import cz.dorvezo.softphone.SoftphoneApplication;

public class SoftphoneListActivity extends ListActivity {

    /**
     * Computed once at class initialization from the same helpers SoftphoneActivity uses, so both
     * classes see equal values.
     */
    public static final int SCREEN_WIDTH = Util.getScreenWidth();
    public static final int SCREEN_HEIGHT = Util.getScreenHeight();

    public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
    public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
    public static final int TEXT_LARGE_SIZE = TextUtil.getLargeSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftphoneApplication.sInstance.mRunningActivities.push(this);
        SoftphoneActivity.handleCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoftphoneActivity.handleResume(this);
    }

    @Override
    protected void onPause() {
        SoftphoneActivity.handlePause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SoftphoneActivity.handleDestroy(this);
        SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            TextUtil.updateTextSizeButton(alertDialog);
        }
    }
}
