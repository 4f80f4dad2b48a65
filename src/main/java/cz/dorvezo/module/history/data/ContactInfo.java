/*
 * Mutable holder for one looked-up contact, plus two shared empty instances, LOADING and REMOVED.
 */
package cz.dorvezo.module.history.data;

public class ContactInfo {

	public long id;
	public String key;
	public String name;
	public String label;
	public String number;

	public static final ContactInfo LOADING = new ContactInfo();
	public static final ContactInfo REMOVED = new ContactInfo();

}
