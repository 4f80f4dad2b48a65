package cz.dorvezo.data.call;

/**
 * An entry of the in-call list: a single Call or a conference Group of calls
 */
public interface CallItem {

	/**
	 * True for a Group
	 */
	boolean isGroup();

	/**
	 * The group itself, or the group a call belongs to (null for a call outside any group)
	 */
	Group group();

	/**
	 * The call itself, or the call representing a group
	 */
	Call call();
}
