package jp.ne.obbelor.googleplay_nizikano;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Checks Basic's helpers: Cipher_Encode output no longer contains the plain text and Cipher_Decode
 * restores the original bytes, ArrayInsert appends at the end, and ArrayDelete removes by index.
 */
public class BasicTest {
	@Test
	public void cipherRoundTrip() {
		byte[] secret = "uuid-1234".getBytes();
		byte[] encoded = Basic.Cipher_Encode(secret);
		assertFalse(new String(encoded).contains("uuid"));
		assertArrayEquals(secret, Basic.Cipher_Decode(encoded));
	}

	@Test
	public void insertAndDelete() {
		String[] three = { "a", "b", "c" };
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, Basic.ArrayInsert(three, "d"));
		assertArrayEquals(new String[] { "a", "c" }, Basic.ArrayDelete(three, 1));
	}
}
