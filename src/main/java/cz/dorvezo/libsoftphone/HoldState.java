package cz.dorvezo.libsoftphone;

/**
 * Hold state of one side of a call, as reported in HoldStates.
 */
public enum HoldState {
	None,
	Held
}
