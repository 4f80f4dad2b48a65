/*
 * Holds one on/off flag for each call screen button. All flags start false and are public fields,
 * so any holder can set any combination without checks.
 */
package cz.dorvezo.data.call;

/**
 * Flags for the call screen buttons.
 */
public class CallStates {

	public boolean hold;
	public boolean mute;
	public boolean record;
	public boolean speaker;
	public boolean keypad;
	public boolean group;
	public boolean main;
	public boolean transfer;
	public boolean forward;
	public boolean hangup;
	public boolean switchbutton;
	public boolean close;
	public boolean retry;
	public boolean answer;
	public boolean ignore;
	public boolean reject;
	public boolean workspace;
}
