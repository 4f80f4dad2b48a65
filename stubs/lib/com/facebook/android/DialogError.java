// Stand-in for the social-network SDK (com.facebook.android): an error of a dialog or sign-in,
// such as a missing connection to the service.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
