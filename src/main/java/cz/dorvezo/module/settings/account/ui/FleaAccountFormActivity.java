package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.util.Util;

public class FleaAccountFormActivity extends AccountFormActivity
{
	@Override
	protected void doSaveAccount()
	{
		// If the username has at least three characters, the host is derived from its first three characters
		String username = mAccountXml.getChildValue("username");
		String host;
		if (username != null && username.length() >= 3)
		{
			// For username "alice", host becomes "sipali.provider.example:5070".
			host = "sip" + username.substring(0, 3) + ".provider.example:5070";
			mAccountXml.addOrReplaceChild("host", host);
			Util.saveAccount(mAccountXml);
		}
		else
			super.doSaveAccount();
	}

}
