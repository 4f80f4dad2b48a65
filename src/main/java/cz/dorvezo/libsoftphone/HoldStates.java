/*
 * Pairs the local and remote hold state of one call.
 */
package cz.dorvezo.libsoftphone;

public final class HoldStates {
	public HoldState local;
	public HoldState remote;

	protected HoldStates(HoldState local, HoldState remote) {
		super();
		this.local = local;
		this.remote = remote;
	}
};
