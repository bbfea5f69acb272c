/*
 * Encrypts and decrypts strings with AES using raw key bytes supplied by the caller, and turns the
 * ciphertext into Base64 text and back. decrypt expects the Base64 output of encrypt made with the
 * same key bytes.
 */
package com.syvatro.mypermissions.utils;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESencrp {

	private static final String ALGO = "AES";

	public static String encrypt(String Data, byte[] esK) throws Exception {
		Key key = generateKey(esK);
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] encVal = c.doFinal(Data.getBytes());
		return Base64.encodeToString(encVal, Base64.DEFAULT);
	}

	public static String decrypt(String encryptedData, byte[] esK) throws Exception {
		Key key = generateKey(esK);
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.DECRYPT_MODE, key);
		byte[] decordedValue = Base64.decode(encryptedData, Base64.DEFAULT);
		byte[] decValue = c.doFinal(decordedValue);
		return new String(decValue);
	}

	/**
	 * Wraps the bytes as the AES key directly, with no derivation. Their length must therefore be
	 * a valid AES key size (16, 24 or 32 bytes), or Cipher.init throws.
	 */
	private static Key generateKey(byte[] esK) throws Exception {
		return new SecretKeySpec(esK, ALGO);
	}
}
