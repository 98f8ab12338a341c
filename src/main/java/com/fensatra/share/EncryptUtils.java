/*
 * Encrypts a string with AES in CBC mode and returns lowercase hex. encrypt pads the input itself,
 * uses a fresh random IV from generateRandomIV, appends that IV after the ciphertext, and
 * bytes2hex encodes the whole buffer.
 */
package com.fensatra.share;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

	private static final char HEX_DIGITS[] = "0123456789abcdef".toCharArray();
	private static final String ALGORITHM_AES = "AES";
	private static final String ALGORITHM_AES_CBC_NOPADDING = "AES/CBC/NoPadding";
	private static final int BLOCK_LENGTH = 16;

	public static String encrypt(String src, String secret) throws Exception {
		// The secret's bytes in the platform charset are the raw key, so there must be 16, 24 or
		// 32 of them or cipher init throws.
		SecretKeySpec skeySpec = new SecretKeySpec(secret.getBytes(), ALGORITHM_AES);
		Cipher cipher = Cipher.getInstance(ALGORITHM_AES_CBC_NOPADDING);

		byte[] ivBytes = generateRandomIV();
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] srcBytes = src.getBytes();
		int srcLen = srcBytes.length;
		// NoPadding needs whole blocks, so 1 to 16 bytes valued 0,1,2… are always added: 20 bytes
		// gain 12 (to 32), 32 bytes gain a full 16 (to 48).
		int len = srcLen + (BLOCK_LENGTH - srcLen % BLOCK_LENGTH);
		byte[] targetBytes = new byte[len];
		System.arraycopy(srcBytes, 0, targetBytes, 0, srcLen);
		for (int i = 0; i < len - srcLen; i++) {
			targetBytes[i + srcLen] = (byte) i;
		}
		byte[] encrypted = cipher.doFinal(targetBytes);
		// Ciphertext then IV: 20 input bytes give 32 + 16 = 48 bytes, so 96 hex chars.
		byte[] resultBytes = new byte[encrypted.length + BLOCK_LENGTH];
		System.arraycopy(encrypted, 0, resultBytes, 0, encrypted.length);
		System.arraycopy(ivBytes, 0, resultBytes, encrypted.length, BLOCK_LENGTH);
		return bytes2hex(resultBytes);
	}

	private static String bytes2hex(byte[] datas) {
		int len = datas.length;
		char[] results = new char[len * 2];
		int targetIndex = 0;
		for (byte tmpByte : datas) {
			// The mask drops the sign-extended bits, so byte 0xab yields 'a' then 'b'.
			results[targetIndex++] = HEX_DIGITS[tmpByte >>> 4 & 0x0f];
			results[targetIndex++] = HEX_DIGITS[tmpByte & 0x0f];
		}
		return new String(results);
	}

	private static byte[] generateRandomIV() {
		SecureRandom random = new SecureRandom();
		byte[] datas = new byte[BLOCK_LENGTH];
		random.nextBytes(datas);
		return datas;
	}

}
