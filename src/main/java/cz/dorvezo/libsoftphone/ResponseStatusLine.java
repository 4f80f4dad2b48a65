/*
 * Holds a response status code and reason phrase, both as strings.
 */
package cz.dorvezo.libsoftphone;

public final class ResponseStatusLine {
	
	public String code;
	public String phrase;
	
	protected ResponseStatusLine(String code, String phrase) {
		this.code = code;
		this.phrase = phrase;
	}
	
}
