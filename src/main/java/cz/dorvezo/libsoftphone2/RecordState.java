package cz.dorvezo.libsoftphone2;

/**
 * Recording state of a call's group: never started, recording, or paused after recording.
 */
public enum RecordState {
    Initial,
    Recording,
    Paused
}
