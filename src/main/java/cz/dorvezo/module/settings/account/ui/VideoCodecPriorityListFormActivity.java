/*
 * Fills the priority list with the video codecs from InstanceEx.Registration.getAllVideoCodecs
 * instead of the form's Values and Titles arrays. Payload numbers become item values and display
 * names become titles, both read in the same array order so fillPriorityLists pairs them index by
 * index; params is ignored.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.FormElement;

import java.util.ArrayList;
import java.util.List;

/**
 * アカウント設定画面で、VideoCodecList項目を押下したときに表示される画面のクラス<br>
 * ドラッグ&ドロップで優先順位の設定と，有効無効の設定を行います<br>
 *
 */
public class VideoCodecPriorityListFormActivity extends PriorityListFormActivity {
	
	@Override
	protected List<String> getPriorityListValues(FormElement params) {
		
		CodecInfo[] allCodecs = InstanceEx.Registration.getAllVideoCodecs();
		
		ArrayList<String> allPayloads = new ArrayList<String>();
		
		for(int i = 0; i < allCodecs.length; ++i) {
			
			allPayloads.add(allCodecs[i].payloadNumber);
			
		}
		
		return allPayloads;
		
	}

	@Override
	protected List<String> getPriorityListTitles(FormElement params) {
		
		CodecInfo[] allCodecs = InstanceEx.Registration.getAllVideoCodecs();
		
		ArrayList<String> allNames = new ArrayList<String>();
		
		for(int i = 0; i < allCodecs.length; ++i) {
			
			allNames.add(allCodecs[i].displayName);
			
		}
		
		return allNames;
		
	}
	
}
