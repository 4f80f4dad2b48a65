package cz.dorvezo.libsoftphoneEx;

public final class Voicemail {

    /**
     * Voicemail box of an account (InstanceEx.Registration.getVoicemail): message counts and the
     * number to dial for the box.
     */
    public static final class Record {
        public int newMessages;
        public int oldMessages;
        public String messageAccount;
    }
}
