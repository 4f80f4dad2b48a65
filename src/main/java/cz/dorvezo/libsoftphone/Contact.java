/*
 * Plain holder of a contact's title, username and domain, created only within this package.
 */
package cz.dorvezo.libsoftphone;

public final class Contact {

	public String title;
	public String username;
	public String domain;

	protected Contact(String title, String username, String domain) {
		this.title = title;
		this.username = username;
		this.domain = domain;
	}

}
