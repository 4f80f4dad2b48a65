package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

/** 
 * Every time when the state of android telephonic system changes
 * (e.g. when the incoming call arrives) it sends out the message.
 * This code can detect this message and applies proper action
 * (e.g. put SIP call to hold state)
 */



public class IncomingGSMCallReceiver extends BroadcastReceiver {
	
    /**
     * Puts SIP calls on hold or plays music into them,
     * depending on the gsmCallInterruptionBehavior option.
     */
	private void setAllSIPCallsToOnHold(){
		// Any value other than "hold" or "music" leaves SIP calls untouched.
		final String gsmInterruptionBehavior  = Instance2.Settings.getOptionValue("gsmCallInterruptionBehavior");

		if (gsmInterruptionBehavior.equals("hold")) {
			Softphone.Calls.setActiveGroup(""); // forces any SIP calls to go on hold
		} else if (gsmInterruptionBehavior.equals("music")) {
			Softphone.Calls.startSimulatedMicrophone(Settings.simulatedMicrophoneResource);
		}
 	}
	
	/**
	 * Stops the simulated microphone if it is running.
	 */
	private void makeSIPCallPossible(){
		if(Softphone.Calls.isSimulatedMicrophone()){
			Softphone.Calls.stopSimulatedMicrophone();
		}
	}
	
	/**
	 * Return true if there is an active GSM call.
	 */
	public static boolean isGSMCall(){
		boolean isCall = false;
		try 
		{
			// Get the phone service. 
			String serviceName = Context.TELEPHONY_SERVICE;
			// Any failure, including a missing telephony service, is swallowed and reported as no
			// call.
			TelephonyManager phoneService = (TelephonyManager) SoftphoneApplication.sInstance.getSystemService(serviceName);
			// Ringing and off-hook both count as an active call.
			isCall = phoneService.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		}
		catch(Exception ee){
		}

		return isCall;
	}
	
	/**
	 * Deals with the situation when there is incoming GSM call.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!SoftphoneApplication.running())
			return;

		String mAction = intent.getAction();
		// The null check covers broadcasts that carry no action.
		if (mAction != null && mAction.equals("android.intent.action.PHONE_STATE")) {

			// The call state is read from TelephonyManager, not from the intent extras, so every
			// PHONE_STATE broadcast re-checks the current state.
			if (!isGSMCall()) {
				// If no GSM call is active/ringing -> resume normal SIP audio.
				makeSIPCallPossible(); // stop simulated microphone (if any)
				JNI.log3("IncomingGSMCallReceiver: CALL_STATE_IDLE");
			} 
			else{
				// In this stage there is an outgoing or incoming call.
				setAllSIPCallsToOnHold(); // hold SIP calls or play music (if any)
				JNI.log3("IncomingGSMCallReceiver: CALL_STATE != CALL_STATE_IDLE");
			}
		}
	}
}
