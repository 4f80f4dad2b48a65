/*
 * Shows the native SIP log in a black web view and lets the user clear it, copy it, send it to a
 * server with a description, save it to a file, search it, jump to a position, or push it to a
 * bonded Bluetooth device. onCreate escapes the log text into HTML and loads it into mLog, while
 * buttons and menu items open numbered dialogs that onCreateDialog builds through the legacy
 * showDialog mechanism. sBluetooth is set in onCreate and read by the menu callbacks to hide or
 * disable the Bluetooth item. sBluetoothDevices is filled when the Bluetooth dialog is built and
 * read again when a device is picked. The jump item starts SipLogJumperDialogActivity with the
 * current scroll size and offset, and onActivityResult scrolls to the position it returns.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines SipLogActivity activity. The activity allows showing
 * SipLog
 */
public class SipLogActivity extends SoftphoneActivity
{

    /** Send SipLog id */
    private static final int SEND_DIALOG = 1;

    /** Save SipLog id */
    private static final int SAVE_DIALOG = 2;

    /** Dialog showing success id */
    private static final int POST_OK_DIALOG = 3;

    /** Dialog showing error id */
    private static final int POST_ERROR_DIALOG = 4;

    /** Dialog showing bluetooth */
    private static final int BLUETOOTH_DIALOG = 5;

    /** constant to set the log view to html mode */
    private static final String TEXT_HTML = "text/html";

    /**
     * Web view holding the escaped log; besides display it supplies the scroll size and offset for
     * the jumper and hosts the find dialog.
     */
    ScrollableWebView mLog;

    /** Class to bluetooth devices */
    private static BluetoothAdapter sBluetooth;

    /** bluetooth device. Key device name, value MAC */
    private static Map<String, String> sBluetoothDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_log);
        mLog = (ScrollableWebView) findViewById(R.id.sip_log_log);
        // The log is read only here, so the view shows a snapshot; for example "a<b & 5%" becomes
        // "a&lt;b &amp; 5&#37;" after the replacements below, while the copy button later reads
        // the live log instead.
        String text = Instance.Log.getLog();
        // & is replaced first. Replacing it later would turn the &lt; and &gt; entities produced
        // next into literal text. Newlines become <br>, and % becomes a numeric entity that
        // renders as the same character.
        text = "<font color='#18F018'><pre>"
            + text
                .replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\n", "<br>")
                .replace("%", "&#37;");
        // The black background pairs with the green font tag prepended to the text.
        mLog.setBackgroundColor(Color.BLACK);
        // A 6 px default and minimum size keeps many log lines on screen; the standard family is
        // then set to the fixed family so the pre block renders monospaced.
        mLog.getSettings().setDefaultFontSize(6);
        mLog.getSettings().setMinimumFontSize(6);
        mLog.getSettings().setStandardFontFamily(
                                                 mLog.getSettings().getFixedFontFamily());
        // Null base and history URLs load the string as a standalone page in UTF-8.
        mLog.loadDataWithBaseURL(null, text, TEXT_HTML, "utf-8", null);

        Button clear = (Button) findViewById(R.id.sip_log_clear);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View src)
            {
                // The view is emptied before the native log is cleared, so the copy button and
                // later reads also get the cleared log.
                mLog.loadData("", TEXT_HTML, "utf-8");
                Instance.Log.clearLog();
            }
        });
        Button send = (Button) findViewById(R.id.sip_log_send_to_dorvezo);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View src)
            {
                showDialog(SEND_DIALOG);
            }
        });
        // The send button keeps its listener but is hidden, which leaves the send dialog
        // unreachable from this screen.
        if( Settings.hideSipLogSendToDorvezo )
        {
            send.setVisibility(View.GONE);
        }

        Button copy = (Button) findViewById(R.id.sip_log_copy_all);
        copy.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressWarnings("deprecation")
            public void onClick(View src)
            {
                // The "clipboard" service is cast to the old text ClipboardManager; it copies the
                // raw log text, not the escaped HTML shown in the view.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService("clipboard");
                clipboardManager.setText(Instance.Log.getLog());
            }
        });

        // Each time the web view renders a new picture, including after the initial load and after
        // clearing, it pages to the end so the newest log lines are visible.
        mLog.setPictureListener(new WebView.PictureListener() {

            @Override
            @SuppressWarnings("deprecation")
            public void onNewPicture(WebView view, Picture picture)
            {
                mLog.pageDown(true);
            }
        });
        // getDefaultAdapter returns null on a device without Bluetooth; the menu callbacks test
        // for that null before touching the adapter.
        sBluetooth = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        // showDialog creates each id once and reuses it, so the edit fields keep earlier text and
        // the Bluetooth device list is built only on the first show.
        Dialog dialog;
        switch( id )
        {
            case SEND_DIALOG: {
                final EditText edSend = new EditText(this);
                edSend.setText("");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(this
                        .getResources()
                            .getString(R.string.description)).setMessage(
                                    getResources()
                                        .getString(
                                                            R.string.please_enter_description))
                    .setPositiveButton(getResources()
                        .getString(R.string.send),
                                       new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                        String description = edSend.getText().toString();
                        // The callback may arrive after the user has left; the isFinishing check
                        // avoids showing a dialog on a finishing activity. Only status 200 counts
                        // as success, any other code shows the error dialog.
                        HttpsCallback callback = new HttpsCallback() {

                            @Override
                            public void onResponse(int httpStatusCode,
                                    String response)
                            {
                                if( !SipLogActivity.this.isFinishing() )
                                {
                                    if( httpStatusCode == 200 )
                                    {
                                        SipLogActivity.this.showDialog(POST_OK_DIALOG);
                                    }
                                    else
                                    {
                                        SipLogActivity.this.showDialog(POST_ERROR_DIALOG);
                                    }
                                }
                            }
                        };
                        // A false return means the post was not started, and the error dialog is
                        // shown at once from the button handler.
                        boolean ok = JNI.postSipLog(Settings.SIP_LOG_URL,
                                                    description, callback);
                        if( !ok )
                        {
                            showDialog(POST_ERROR_DIALOG);
                        }
                    }
                }).setNegativeButton(getResources()
                    .getString(R.string.cancel),
                                     new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                    }
                }).setView(edSend);
                dialog = builder.create();
            }
            break;
            case SAVE_DIALOG: {
                final EditText edSave = new EditText(this);
                // The path defaults to siplog.txt in the external storage root; whatever text the
                // user leaves in the field is passed unchanged to JNI.saveSipLog.
                edSave
                    .setText(Environment
                        .getExternalStorageDirectory()
                            .getPath() + "/siplog.txt");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(this
                        .getResources()
                            .getString(R.string.save)).setMessage(
                                    getResources()
                                        .getString(
                                                            R.string.please_enter_filename))
                    .setPositiveButton(getResources()
                        .getString(R.string.save),
                                       new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                        String filename = edSave.getText().toString();
                        JNI.saveSipLog(filename);
                    }
                }).setNegativeButton(getResources()
                    .getString(R.string.cancel),
                                     new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                    }
                }).setView(edSave);
                dialog = builder.create();
            }
            break;
            // getText rather than getString keeps any styling in the message resource.
            case POST_OK_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(this
                        .getResources()
                            .getString(R.string.result_two_hundred))
                    .setMessage(
                                getResources()
                                    .getText(R.string.please_also_send))
                    .setPositiveButton(getResources().getString(R.string.ok),
                                       new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {

                    }
                });
                dialog = builder.create();
            }
            break;
            case POST_ERROR_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error).setMessage(
                                                            R.string.post_log_failed)
                    .setPositiveButton(getResources().getString(R.string.ok),
                                       new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {

                    }
                });
                dialog = builder.create();
            }
            break;
            case BLUETOOTH_DIALOG: {
                // Keys are device names, so two bonded devices with the same name collapse into
                // one entry, and the later address in iteration order wins.
                sBluetoothDevices = new HashMap<String, String>();
                for( BluetoothDevice device : sBluetooth.getBondedDevices() )
                {
                    sBluetoothDevices.put(device.getName(), device.getAddress());
                }
                // With no bonded devices the second setTitle replaces the first, leaving a
                // title-only dialog whose OK button just dismisses it.
                if( sBluetoothDevices.isEmpty() )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                        .setTitle(
                                  getResources()
                                      .getString(
                                                 R.string.select_bluetooth_device))
                        .setTitle(R.string.no_bluetooth_device).setNegativeButton(
                                                                                  R.string.ok,
                                                                                  null);
                    dialog = builder.create();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The list shows names in keySet order; the click index is later applied to
                    // values().toArray(), which works because both views of the same HashMap
                    // iterate in matching order.
                    builder.setTitle(
                                     getResources()
                                         .getString(
                                                    R.string.select_bluetooth_device))
                        .setItems(sBluetoothDevices.keySet().toArray(new String[0]),
                                  new DialogInterface.OnClickListener() {

                                      @Override
                                      public void onClick(DialogInterface dialog,
                                              int item)
                                      {

                                          // Send the saved log over Bluetooth OPP
                                          String fileName = Environment
                                              .getExternalStorageDirectory()
                                              .getPath()
                                                  + "/sip.log";
                                          // The log is written to external storage first, where the
                                          // Bluetooth share provider can read it by file URI.
                                          JNI.saveSipLog(fileName);
                                          // The row tells the Bluetooth share provider which file
                                          // to send, its type, the target MAC address taken at the
                                          // clicked index, a direction of 0 and the current time
                                          // in milliseconds.
                                          ContentValues values = new ContentValues();
                                          values
                                              .put("uri",
                                                   Uri
                                                       .fromFile(new File(fileName))
                                                       .toString());
                                          values.put("mimetype", "text/plain");
                                          values
                                              .put(
                                                   "destination",
                                                   (String) sBluetoothDevices
                                                       .values().toArray()[item]);
                                          values.put("direction", 0);
                                          values
                                              .put("timestamp",
                                                   System.currentTimeMillis());
                                          getContentResolver()
                                              .insert(
                                                      Uri.parse("content://com.android.bluetooth.opp/btopp"),
                                                      values);
                                      }
                                  });
                    dialog = builder.create();
                }
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated calls from adding the inflated items twice.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sip_log_menu, menu);
        // Without an adapter the Bluetooth item is hidden rather than merely disabled.
        if( sBluetooth == null )
        {
            menu.findItem(R.id.menu_sip_log_bluetooth).setVisible(false);
        }

        // The search item relies on WebView.showFindDialog, which exists only from Honeycomb on,
        // hence the TargetApi annotation below.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            menu.findItem(R.id.menu_sip_log_search).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // This runs before each menu display, so the Bluetooth item follows whether the radio is
        // on at that moment and its title explains why it is disabled.
        if( sBluetooth != null )
        {
            MenuItem i = menu.findItem(R.id.menu_sip_log_bluetooth);
            i.setEnabled(sBluetooth.isEnabled());
            i.setTitle(i.isEnabled() ? R.string.send_over_bluetooth
                : R.string.bluetooth_disabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int res = item.getItemId();
        // The jumper receives the total vertical scroll size as its maximum and the current offset
        // as its start; request code 0 is not checked on return.
        if( res == R.id.menu_sip_log_jump_to )
        {
            Intent i = new Intent(this, SipLogJumperDialogActivity.class);
            i.putExtra(SipLogJumperDialogActivity.INTENT_EXTRA_ALL_CHARACTERS,
                       mLog.getVScrollSize());
            i.putExtra(SipLogJumperDialogActivity.INTENT_EXTRA_POS_CHARACTERS,
                       mLog.getVScrollOffset());
            startActivityForResult(i, 0);
        }
        else if( res == R.id.menu_sip_log_save )
        {
            showDialog(SAVE_DIALOG);
        }
        else if( res == R.id.menu_sip_log_search )
        {
            // The result reports whether the find dialog could be shown.
            handled = mLog.showFindDialog(null, true);
        }
        else if( res == R.id.menu_sip_log_bluetooth )
        {
            showDialog(BLUETOOTH_DIALOG);
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // data is null when the jumper closes without a result intent; resultCode is not checked,
        // so only the presence of data and a valid position decide.
        if( data != null )
        {
            // A missing position falls back to -1, which the next test treats as no jump.
            int pos = data
                .getExtras()
                .getInt(SipLogJumperDialogActivity.INTENT_EXTRA_POS_CHARACTERS,
                        -1);
            if( pos >= 0 )
            {
                // Only the vertical offset is set; x stays at 0 so the left edge of the log
                // remains visible.
                mLog.scrollTo(0, pos);
            }
        }

    }
}
