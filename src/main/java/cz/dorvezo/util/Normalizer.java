package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Utility class to normalize text strings to remove the accents
 * (diacritic marks i.e. combining characters such as combining diaeresis)
 * from Unicode characters.
 * 
 * <p>
 * On Android SDK versions prior to 9 the normalization is implemented via JNI,
 * on SDK versions greater than or equal to 9 the java.text.Normalizer() is used, which
 * is implemented on Java level instead.
 *
 */
public final class Normalizer
{
	private static String normalize(String accented)
	{
		try
		{
			if (Build.VERSION.SDK_INT < 9)
			{
				accented = Native.normalize(accented);
			}
			else
			{
				accented = Java.normalize(accented);
			}
		} 
		catch (Throwable f)
		{
			// on failure the input is returned unchanged
		}
		return accented;
	}
	
	/**
	 * Removes accents and other diacritic marks from supplied string.
	 * 
	 * @param accented - text string
	 * @return string without diacritic marks
	 */
	public static String removeAccents(String accented)
	{
		// NFD splits e.g. "é" into "e" plus U+0301, and the regex drops runs of combining marks,
		// leaving "e". Letters without a decomposition, such as "ø", are unchanged.
		return normalize(accented)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	private final static class Native
	{
		private Native(){};
		private native static String normalize(String accented);
	}
	
	/**
	 * Only reached behind the SDK check in normalize.
	 */
	@TargetApi(9)
	private final static class Java
	{
		private Java(){};
		private static String normalize(String accented)
		{
			return java.text.Normalizer.normalize(accented, java.text.Normalizer.Form.NFD);
		}
	}
};
