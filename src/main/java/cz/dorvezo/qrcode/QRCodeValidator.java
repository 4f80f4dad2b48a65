package cz.dorvezo.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;

/**
 * Answers QRCodeActivity's scanned codes. A code holding an account with the fields the account
 * form requires is saved in place of the one account (keeping its id) and ends the scan; any other
 * code is refused and the scan goes on.
 */
public class QRCodeValidator extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		final boolean valid = provision(intent.getBundleExtra(QRCodeActivity.SCANNED_QR_CODE).getStringArrayList(QRCodeActivity.QR_CODES));
		SMSUtil.playSound(context, valid ? R.raw.qr_ack : R.raw.qr_error);
		// the answer goes out once the ordered broadcast of the scanned codes has ended
		AndroidUtil.handler.post(new Runnable() {
			public void run() {
				context.sendBroadcast(new Intent(QRCodeActivity.QRCODE_RESULT).putExtra(QRCodeActivity.QRCODE_RESULT, valid));
			}
		});
	}

	/** Saves the first code that holds a complete account; false when none does. */
	private static boolean provision(ArrayList<String> codes) {
		for (String code : codes) {
			XMLTree account = XMLTree.parse(code);
			if (account != null && account.getName().equals("account")
					&& SoftphoneApplication.sAppContext.getDefaultAccountTemplate().validate(account) == null) {
				for (XMLTree old : Util.getAccounts())
					if (!Util.getAccountType(old).equals("gsm"))
						account.setAttribute("id", old.getAttribute("id"));
				Util.saveAccount(account);
				return true;
			}
		}
		return false;
	}
}
