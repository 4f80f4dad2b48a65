/*
 * Converts call actions to and from the lowercase strings stored in settings. fromString and
 * toString are inverse for all ten constants, and any string without a match reads as ShowOptions.
 */
package cz.dorvezo.data.call;

/**
 * Call Action
 */
public enum Action {
	AutoCall,
	VoiceCall,
	VideoCall,
	Text,
	ShowOptions,
	GsmCall,
	WebCallback,
	CallThrough,
	ShowGsmOptions,
	Off
	;


	/**
	 * Matching is exact and case-sensitive, so "AutoCall" or "" both yield ShowOptions. A null
	 * value throws NullPointerException because equals is called on it.
	 */
	public static Action fromString(String value) {
		return ((value.equals("autoCall")) ? AutoCall :
			(value.equals("voiceCall")) ? VoiceCall :
			(value.equals("videoCall")) ? VideoCall :
				(value.equals("webCallback")) ? WebCallback :
					(value.equals("callThrough")) ? CallThrough : 
						(value.equals("gsmCall")) ? GsmCall :
							(value.equals("text")) ? Text :
								(value.equals("options")) ? ShowOptions :
									(value.equals("gsmOptions")) ? ShowGsmOptions :
										(value.equals("off")) ? Off : ShowOptions);
	}
	
	
	@Override
	public String toString() {
		String value;
		switch (this) {
		case AutoCall:
			value = "autoCall";
			break;
		case VoiceCall:
			value = "voiceCall";
			break;
		case VideoCall:
			value = "videoCall";
			break;
		case WebCallback:
			value = "webCallback";
			break;
		case CallThrough:
			value = "callThrough";
			break;
		case GsmCall:
			value = "gsmCall";
			break;
		case Text:
			value = "text";
			break;
		case ShowOptions:
			value = "options";
			break;
		case ShowGsmOptions:
			value = "gsmOptions";
			break;
		case Off:
			value = "off";
			break;
		// Reached only by a constant that has no case of its own; it then reads as "options", the
		// same fallback fromString uses.
		default:
			value = "options";
			break;
		}
		return (value);
	}
}
