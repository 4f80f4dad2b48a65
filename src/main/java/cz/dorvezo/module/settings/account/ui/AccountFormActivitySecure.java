/*
 * Sets up two spinners on the secure account form, which the parent form opens for the SRTP pane.
 * The "zrtpOutgoing" spinner is reset and locked when the ZRTP add-on is disabled. For
 * "sdesOutgoing", on a non-TLS transport, the second entry shows a warning and the third shows an
 * error and snaps back to the first. The parent's onCreateDialog builds both dialogs.
 */
package cz.dorvezo.module.settings.account.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.softphone.theme.Assets;

public class AccountFormActivitySecure extends AccountFormActivity
{
	@Override
	protected void customizePSMultiValueFieldSpecifier(final FormSpinner pss, final ImageView locked)
	{
		String tag = pss.getXmlTag();

		// Without the ZRTP add-on, reset the spinner to the first value and lock it
		if (tag.equals("zrtpOutgoing")
			&& !Instance2.Settings.isAddonEnabled(Instance2.Settings.getZrtpAddonId()))
		{
			pss.setSelection(0);
			pss.setEnabled(false);
			locked.setImageDrawable(Assets.Images.locked.asDrawable());
		}
		if (tag.equals("sdesOutgoing"))
		{
			pss.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// SDES choices are only checked when the transport is not TLS
					String transport = mAccountXml.getChildValue("transport");
					// The transport is read from the account at each selection, so a TLS transport
					// chosen earlier skips both checks.
					if ((transport != null) && (transport.equals("tls") || transport.equals("tls+sip:")))
						return;
					switch(position){
						case 1:
							showDialog(DIALOG_SDES_TRANSPORT_WARNING);
							break;

						case 2:
							showDialog(DIALOG_SDES_TRANSPORT_ERROR);
							// Selecting entry 0 falls through the switch, so this reset shows no
							// second dialog.
							pss.setSelection(0);
							break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{}
			});
		}
	}

}
