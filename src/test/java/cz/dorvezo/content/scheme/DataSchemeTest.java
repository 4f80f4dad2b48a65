/*
 * Checks that data: URLs carry their content in the URL itself: a base64 body read as text, a
 * percent-encoded XML body parsed, and a percent-encoded color read as an opaque ARGB int.
 */
package cz.dorvezo.content.scheme;

import cz.dorvezo.content.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataSchemeTest {
	@Test
	public void theContentComesFromTheUrlItself() {
		assertEquals("Hello", new URL("data:text/plain;base64,SGVsbG8=").asString());
		assertEquals("b", new URL("data:text/xml,%3Ca%3Eb%3C%2Fa%3E").asXML().getValue());
		assertEquals(Integer.valueOf(0xffff0000), new URL("data:,%23ff0000").asColor());
		// A data: URL with a type but no comma has no body, so asString gives null.
		assertNull(new URL("data:text/plain").asString());
	}
}
