/*
 * Checks that shading by a percent moves channels toward white or black and keeps alpha; 10% turns
 * 0x00 into 0x19 and 0xff into 0xe6.
 */
package cz.dorvezo.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ColorTest {
	@Test
	public void shadesMoveTowardsWhiteOrBlackAndKeepAlpha() {
		assertEquals(0xff1919ff, Color.makeColorLighter(0xff0000ff, 10));
		assertEquals(0x800000e6, Color.makeColorDarker(0x800000ff, 10));
		assertEquals(0xffffffff, Color.makeColorLighter(0xff123456, 100));
	}
}
