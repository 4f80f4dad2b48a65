/*
 * Contact detail screen that offers the shown contact as a vCard over Android Beam. On API 14 and
 * later, with an NFC adapter present, onCreate registers the activity as the NDEF push callback.
 * When a push happens, createNdefMessage builds vCard text from the contact name and the inherited
 * mNumbers and mCategory lists and wraps it in one MIME record of type text/vcard.
 */
package cz.dorvezo.module.contact.ui;

import android.annotation.SuppressLint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;

@SuppressLint("NewApi")
public class NfcContactDetailActivity extends ContactDetailActivity implements NfcAdapter.CreateNdefMessageCallback
{
    private NfcAdapter mNfcAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On older devices or without NFC hardware, mNfcAdapter stays null and no callback is
        // registered.
        if (Build.VERSION.SDK_INT >= 14 && NfcAdapter.getDefaultAdapter(this) != null)
        {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            mNfcAdapter.setNdefPushMessageCallback(this, this);
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        String vCard = createVCard();
        NdefMessage ndefMessage;
        // NdefRecord.createMime exists only from API 16; below that the same MIME record is built
        // by hand with an empty id. Both paths encode with the platform default charset.
        if (Build.VERSION.SDK_INT >= 16)
        {
            NdefRecord[] ndefRecord = new NdefRecord[] { NdefRecord
                    .createMime("text/vcard", vCard.getBytes()) };
            ndefMessage = new NdefMessage(ndefRecord);
        }
        else
        {
            NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/vcard".getBytes(), new byte[0], vCard.getBytes());
            ndefMessage = new NdefMessage(ndefRecord);
        }

        return ndefMessage;
    }

    String createVCard()
    {
        String name = getContactName();

        // now lets make the list of phone numbers which we want to have in iBeam
        // categories: 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other
        String newLine = "\n";
        String numbers = "";
        // mCategory is read in parallel with mNumbers by index; a number whose category is not 1
        // to 7 is left out. For example, number 123 with category 2 adds "TEL;MOBILE:123" and a
        // newline.
        for (int nr = 0; nr < mNumbers.size(); nr++)
        {
            if (mCategory.get(nr).equals(1))
            {
                numbers = numbers.concat("TEL;HOME:" + mNumbers.get(nr) + newLine);
            }
            else if (mCategory.get(nr).equals(2))
            {
                numbers = numbers.concat("TEL;MOBILE:" + mNumbers.get(nr) + newLine);
            }
            else if (mCategory.get(nr).equals(3))
            {
                numbers = numbers.concat("TEL;WORK:" + mNumbers.get(nr) + newLine);
            }
            else if (mCategory.get(nr).equals(4))
            {
                numbers = numbers.concat("TEL;WORK FAX:" + mNumbers.get(nr) + newLine);
            }
            else if (mCategory.get(nr).equals(5))
            {
                numbers = numbers.concat("TEL;HOME FAX:" + mNumbers.get(nr) + newLine);
            }
            else if (mCategory.get(nr).equals(6))
            {
                numbers = numbers.concat("TEL;PAGER:" + mNumbers.get(nr) + newLine);
            }
            else if (mCategory.get(nr).equals(7))
            {
                numbers = numbers.concat("TEL;OTHER:" + mNumbers.get(nr) + newLine);
            }
        }

        // and now create a vCard
        String vCard = new String("BEGIN:VCARD" + newLine + "VERSION:2.1" + newLine + "N:;" + name
                + newLine + numbers + "END:VCARD");
        
        return vCard;
    }
}
