/*
 * Hashes bytes with MD5 and writes the 16-byte digest as 32 lowercase hex characters, or returns
 * null if the digest fails.
 */
package com.evralix.videoshare.wxapi;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * The lowercase hex MD5 of the bytes.
	 */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				// Masking with 0xFF prints negative bytes as two digits: -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
