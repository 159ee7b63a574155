package com.evralix.util;

import java.util.Random;

/**
 * 处理数字类型工具类
 */
public class NumberUtil {
	/**
	 * 禁止实例化
	 */
	private NumberUtil() {
	}

	/**
	 * 字符串转整型
	 * 
	 * @param string
	 *            字符串
	 * @return 转换后的整形数字
	 */
	public static final int parseInt(String string) {
		// Null or non-integer input gives 0.
		return parseInt(string, 0);
	}

	/**
	 * 字符串转长整型
	 * 
	 * @param string
	 *            字符串
	 * @return 转换后的整形数字
	 */
	public static final long parseLong(String string) {
		return parseLong(string, 0);
	}

	/**
	 * 字符串转整型
	 * 
	 * @param string
	 *            字符串
	 * @param defaultValue
	 *            默认值
	 * @return 转换后的整形数字
	 */
	public static final int parseInt(String string, int defaultValue) {
		// Input is checked with StringUtil.isInt instead of catching NumberFormatException.
		if (StringUtil.isInt(string)) {
			return Integer.parseInt(string);
		}

		return defaultValue;
	}

	/**
	 * 字符串转长整型
	 * 
	 * @param string
	 *            字符串
	 * @param defaultValue
	 *            默认值
	 * @return 转换后的整形数字
	 */
	public static final long parseLong(String string, long defaultValue) {
		if (StringUtil.isLong(string)) {
			return Long.parseLong(string);
		}

		return defaultValue;
	}

	/**
	 * 字符串转浮点型
	 * 
	 * @param str
	 *            字符串
	 */
	public static float parseFloat(String str) {
		return parseFloat(str, 0);
	}

	/**
	 * 字符串转float型
	 * 
	 * @param string
	 *            字符串
	 * @param defaultValue
	 *            默认值
	 * @return 浮点数
	 */
	public static final float parseFloat(String string, float defaultValue) {
		// Unlike the other parsers, this one catches the exception. Null, "" or "abc" give
		// defaultValue, while "NaN", "1e3" (1000.0) and "1.5f" parse.
		try {
			return Float.parseFloat(string);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 字符串转浮点型
	 * 
	 * @param string
	 *            字符串
	 * @return 转换后的double数值
	 */
	public static final double parseDouble(String string) {
		return parseDouble(string, 0);
	}

	/**
	 * 字符串转浮点型
	 * 
	 * @param string
	 *            字符串
	 * @param defaultValue
	 *            默认值
	 * @return 转换后的double数值
	 */
	public static final double parseDouble(String string, double defaultValue) {
		if (StringUtil.isDouble(string)) {
			return Double.parseDouble(string);
		}

		return defaultValue;
	}

	/**
	 *  布尔类型转换
	 * 
	 * @param string
	 *            字符串
	 * @return 转换后的boolean值
	 */
	public static final boolean parseBoolean(String string) {
		return parseBoolean(string, false);
	}

	/**
	 *  布尔类型转换，满足以下条件，均可转换为true: "1" || "true" ||(不区分大小写)
	 * "on" ||(不区分大小写)
	 * 
	 * @param string
	 *            字符串
	 * @param defaultValue
	 *            默认值
	 * @return 转换后的boolean值
	 */
	public static final boolean parseBoolean(String string, boolean defaultValue) {
		// Only empty input returns defaultValue. Any other value besides "1", "true" or "on" gives
		// false even when defaultValue is true, so "yes" gives false.
		if (StringUtil.isEmpty(string)) {
			return defaultValue;
		}

		return StringUtil.isSame(string, "1") || StringUtil.isSame(string.toLowerCase(), "true")
				|| StringUtil.isSame(string.toLowerCase(), "on");
	}

	/*
	 * 获取随机数
	 * 
	 * @param fromZeroToMaxValue 从零到此数的整数（包含此数）
	 * 
	 * @return 数字
	 */
	public static final int getRandomNumber(int fromZeroToMaxValue) {
		// The argument is included, and a negative argument throws.
		return getRandomNumber(0, fromZeroToMaxValue);
	}

	/**
	 * 获取随机数
	 * 
	 * @param minValue
	 *            最小值
	 * @param maxValue
	 *            最大值
	 * @return 数字
	 */
	public static final int getRandomNumber(int minValue, int maxValue) {
		// Both ends are included. For (3, 5), nextInt(3) gives 0..2, and adding 3 gives 3..5. If
		// maxValue < minValue, the bound is not positive and nextInt throws
		// IllegalArgumentException.
		return new Random().nextInt(maxValue + 1 - minValue) + minValue;
	}

	/**
	 * 判断一个数值是否位于两个值之间
	 * 
	 * @param value
	 *            当前值
	 * @param min
	 *            最小值
	 * @param max
	 *            最大值
	 * @return 是否在最小值(含)与最大值(含)之间
	 */
	public static final boolean isValueBetween(int value, int min, int max) {
		// Both ends are included. When min > max, this is always false.
		return value >= min && value <= max;
	}
}
