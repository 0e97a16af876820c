/*
 * Encrypts share-link text with AES using the key text from SystemSetting. That text must be 16,
 * 24 or 32 bytes in UTF-8, or init throws, which reaches the caller as a RuntimeException. A
 * 5-byte input pads to one 16-byte block, which encodes to 24 Base64 characters.
 */
package com.dorranix.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 分享链接参数加密：AES/ECB/PKCS5Padding，密钥为 SystemSetting.SHARE_SECRET_KEY 的 UTF-8 字节，
 * 输出为 URL 安全的 Base64 文本（带"="补位，不换行）
 */
public class dmSecret {

	public static String encrypt(String text) {
		try {
			SecretKeySpec key = new SecretKeySpec(SystemSetting.SHARE_SECRET_KEY.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
