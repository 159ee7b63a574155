/*
 * Null-tolerant emptiness and equality checks, plus parse probes that tell whether a string is a
 * valid int, long or double.
 */
package com.evralix.util;

import java.util.Map;

public class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isSame(String a, String b) {
		// null equals only null.
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isInt(String s) {
		try {
			// null, surrounding spaces and overflow all throw here and give false: " 1" and
			// "2147483648" both fail.
			Integer.parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isLong(String s) {
		try {
			Long.parseLong(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isDouble(String s) {
		try {
			// parseDouble trims spaces and accepts forms like "1e3" or "NaN"; a null input throws
			// and gives false.
			Double.parseDouble(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
