package cz.dorvezo.libsoftphone;

/**
 * Kind of data network the device is on, as told to the engine.
 */
public enum Network {
	NoneAvailable,
	Wifi,
	ThreeG
}
