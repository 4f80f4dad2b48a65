// Stand-in for the social-network SDK (com.facebook.android): an error answered by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
