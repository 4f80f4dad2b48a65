/*
 * Sets up the NFC contact exchange screen. If no default account is registered, it shows a short
 * notice and closes at once. Otherwise it registers itself with the NFC adapter as the callback
 * that supplies outgoing NDEF push messages.
 */
package cz.dorvezo.softphone.nfc;

import android.annotation.SuppressLint;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.widget.Toast;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

@SuppressLint("NewApi")
public class NfcBaseActivity extends SoftphoneActivity implements NfcAdapter.CreateNdefMessageCallback {

    public NfcAdapter mNfcAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nfc_contact_exchange);

        // An empty default account id means no account is active. Returning right after finish()
        // means the NFC adapter is never set up for a screen that is closing.
        if (InstanceEx.Registration.getDefaultAccountId().equals("")) {
            Toast.makeText(this, R.string.nfc_no_active_account, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Passing this twice makes the activity both the screen the push is tied to and the
        // callback asked for the message when a push is about to happen.
        mNfcAdapter.setNdefPushMessageCallback(this, this);
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        //TODO: override this method and generate the message
        return null;
    }
}
