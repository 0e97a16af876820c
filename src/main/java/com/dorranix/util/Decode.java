/*
 * Provides an MD5 hex digest and a JSON-object check. md5 hashes the text's UTF-8 bytes and writes
 * each byte as two hex digits, so its result is always 32 characters.
 */
package com.dorranix.util;

import org.json.JSONObject;

import java.security.MessageDigest;

public class Decode {

	/**
	 * MD5 摘要，32 位小写十六进制
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including null text, reaches the caller as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 是否为 JSON 对象文本
	 */
	public static boolean isJson(String text) {
		if (text == null) {
			return false;
		}
		try {
			// Only JSON object text passes; an array such as [1], plain text or an empty string
			// makes JSONObject throw, giving false.
			new JSONObject(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
