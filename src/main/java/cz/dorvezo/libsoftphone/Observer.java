package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.RingtoneRecord;

/**
 * Receives the engine's events (Instance.setObserver). The engine delivers them on the main
 * thread.
 */
public interface Observer {
	void onRegistrationStateChanged(String accountId);
	void onRegistrationErrorMessage(String accountId, String msg);
	void onBalance(String accountId);
	void onIncomingCall(String accountId);
	void onAudioRouteChanged();
	void onCallStateChanged(String callId);
	void onCallHoldStateChanged(String callId);
	void onCallRate(String callId);
	void onDNSQueryDone(long query, DNSSRVRecord[] result);
	void handleThrowable(Throwable t);
	RingtoneRecord ringtoneForURI(String uri);
}
