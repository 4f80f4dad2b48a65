package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.libsoftphone.Observer;

/**
 * Engine events beyond the base Observer: voicemail, transfers, messages, the call repository
 * and the GSM and call-through hooks (InstanceEx.setObserver).
 */
public interface ObserverEx extends Observer {
    void onVoiceMail(String accountId);
    void onTransferOffered(String callId);
    void onTransferResult(String callId, boolean succeeded);
    void onIncomingMessage(int messageId);
    void onMessageStateChanged(int messageId);
    void onCallRepositoryChanged();
    /**
     * Returns true when the application placed the number as a GSM call itself.
     */
    boolean onGsmDirectDial(String accountId, String number);
    boolean onCallThroughResult(String accountId, boolean succeeded, String number);
}
