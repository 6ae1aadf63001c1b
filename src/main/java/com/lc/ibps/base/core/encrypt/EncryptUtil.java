/*
 * Hashes UTF-8 text with SHA-256 and returns 64 lowercase hex characters. A null text throws
 * NullPointerException.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具。
 */
public class EncryptUtil {

	/**
	 * SHA-256摘要，小写十六进制。
	 */
	public static String encryptSha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// For a Byte argument, %02x formats a negative value as unsigned, so -1 becomes
				// "ff", and values below 16 get a leading zero.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
