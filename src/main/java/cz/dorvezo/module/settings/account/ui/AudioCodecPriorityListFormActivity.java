/*
 * Fills the priority list form with audio codecs: payload numbers as values and display names as
 * titles. A value and its title pair up by index only if both calls return the codecs in the same
 * order. "G.729a" is locked when its add-on is disabled.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.FormElement;

import java.util.ArrayList;
import java.util.List;

public class AudioCodecPriorityListFormActivity extends PriorityListFormActivity
{
	@Override
	protected List<String> getPriorityListValues(FormElement params)
	{
		CodecInfo[] codecs = InstanceEx.Registration.getAllAudioCodecs();

		ArrayList<String> ret = new ArrayList<String>();
		for (int i=0; i<codecs.length; i++)
			ret.add(codecs[i].payloadNumber);

		return ret;
	}

	// Here we could override to be more specific
	// for the title
	@Override
	protected List<String> getPriorityListTitles(FormElement params)
	{
		CodecInfo[] codecs = InstanceEx.Registration.getAllAudioCodecs();

		ArrayList<String> ret = new ArrayList<String>();
		for (int i=0; i<codecs.length; i++)
			ret.add(codecs[i].displayName);

		return ret;
	}

	@Override
	public boolean isItemLocked(String item)
	{
		// The check matches "G.729a" exactly, so any other item string is never locked here.
		if (item.equals("G.729a") && !Instance2.Settings.isAddonEnabled(Instance2.Settings.getG729AddonId()))
			return true;
		else
			return false;
	}
}
