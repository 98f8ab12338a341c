/*
 * Checks the hex output of EncryptUtils.encrypt by its length, by a round trip through the SDK
 * test's decrypt helper, by its case, and by the IV changing from call to call.
 */
package com.fensatra.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EncryptUtilsTest {

	@Test
	public void ciphertextIsPaddedToNextBlockAndEndsWithIv() throws Exception {
		// 5 bytes gain 11 pad bytes; 16 bytes gain a whole block.
		String shortHex = EncryptUtils.encrypt("hello", "0123456789abcdef");
		// Hex doubles the byte count: one padded block plus a 16-byte IV is 32 bytes, so 64
		// characters.
		assertEquals((16 + 16) * 2, shortHex.length());
		assertEquals("hello", FensaTraShareSDKTest.decrypt(shortHex, "0123456789abcdef"));
		String blockHex = EncryptUtils.encrypt("0123456789abcdef", "0123456789abcdef");
		assertEquals((32 + 16) * 2, blockHex.length());
		assertEquals("0123456789abcdef", FensaTraShareSDKTest.decrypt(blockHex, "0123456789abcdef"));
		assertEquals(blockHex.toLowerCase(), blockHex);
		// A fresh IV each time.
		assertNotEquals(shortHex, EncryptUtils.encrypt("hello", "0123456789abcdef"));
	}

}
