package cz.dorvezo.libsoftphone.data;

/**
 * Ringtone the application hands to the engine for a ringtone URI (Observer.ringtoneForURI).
 */
public final class RingtoneRecord {
}
