/*
 * Builds one map for each gesture (tap, double tap, long press), filled from settings when it is
 * created. The key "gsm" covers GSM accounts and "" covers every other account type.
 * dialActionForAccountType later reads the map by account type.
 */
package cz.dorvezo.data.call;

import cz.dorvezo.libsoftphone2.Instance2;

import java.util.HashMap;

/**
 * HashMap of dial actions for all account types.
 */
public final class DialActionSet extends HashMap<String, Action> {
	
	private static final long serialVersionUID = 1L;
	
	public static DialActionSet dialActionSetForSingleTap() {
		DialActionSet das = new DialActionSet();
		// A single tap uses one shared option, so both keys get the same action.
		das.put("", Action.fromString(Instance2.Settings.getOptionValue("dialActionOnTap")));
		das.put("gsm", Action.fromString(Instance2.Settings.getOptionValue("dialActionOnTap")));
		return das;		
	}
	
	public static DialActionSet dialActionSetForDoubleTap() {
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(Instance2.Settings.getOptionValue("dialActionOnDoubleTap")));
		das.put("gsm", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnDoubleTap")));
		return das;		
	}
	
	public static DialActionSet dialActionSetForLongPress() {
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(Instance2.Settings.getOptionValue("dialActionOnLongPress")));
		das.put("gsm", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnLongPress")));
		return das;		
	}
	
	public Action dialActionForAccountType(String accountType) {
		String key = "";
		if (accountType.equals("gsm")) {
			key = accountType;
		}
		// The factories always fill both keys, so this fallback matters only for sets built
		// another way. For example, "sip" maps to key "" and an empty set gives ShowOptions. A
		// null accountType throws.
		return containsKey(key) ? get(key) : (key.equals("gsm") ? Action.ShowGsmOptions : Action.ShowOptions);
	}

	/**
	 * Reads the settings directly rather than using a built set. Returns true only when both
	 * options parse to Off.
	 */
	public static boolean doubleTapIsOff() {
		Action sipDoubleTap = Action.fromString(Instance2.Settings.getOptionValue("dialActionOnDoubleTap"));
		Action gsmDoubleTap = Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnDoubleTap"));
		return sipDoubleTap == Action.Off && gsmDoubleTap == Action.Off;
	}
}
