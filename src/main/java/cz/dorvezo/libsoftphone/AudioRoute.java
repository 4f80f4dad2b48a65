package cz.dorvezo.libsoftphone;

/**
 * Audio output of a call. The names are the ones the engine lists in
 * Instance.Audio.getAvailableAudioRoutes.
 */
public enum AudioRoute {
	Receiver,
	Speaker,
	BluetoothSCO
}
