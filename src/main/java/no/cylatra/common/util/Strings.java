/*
 * Treats a string as empty when it is null or has zero length.
 */
package no.cylatra.common.util;

public class Strings {

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
