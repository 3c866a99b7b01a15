/*
 * Encrypts and decrypts short texts with DES in ECB mode with PKCS5 padding, using a fixed key.
 * The constructor builds the key once and keeps one cipher for each direction. encrypt writes the
 * cipher bytes as upper-case hex, and decrypt parses that hex back to bytes before decrypting.
 * Null passes through both methods unchanged.
 */
package com.melnevik.smart.data;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of text stored in the local database (camera passwords): encrypt gives
 * upper-case hex, decrypt reverses it. A null text stays null.
 */
public class DesUtils {

	/**
	 * DESKeySpec uses the first 8 bytes of this array as the key and throws if it has fewer.
	 */
	private static final byte[] KEY = "Dk7#q2Lm".getBytes(StandardCharsets.US_ASCII);

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public DesUtils() throws Exception {
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY));
		// ECB maps equal texts to equal output; the padding rounds every input up to a multiple of
		// 8 bytes.
		encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key);
		decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, key);
	}

	public String encrypt(String plain) throws Exception {
		if (plain == null)
			return null;
		// "abc" is 3 UTF-8 bytes, padded to 8, giving 16 hex characters; an 8-byte text gets a
		// full extra block and gives 32. doFinal leaves the cipher ready for the next call.
		byte[] data = encryptCipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02X", b & 0xff));
		return hex.toString();
	}

	public String decrypt(String cipher) throws Exception {
		if (cipher == null)
			return null;
		// Two hex characters make one byte; an odd trailing character is ignored, and a non-hex
		// pair throws NumberFormatException.
		byte[] data = new byte[cipher.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(cipher.substring(i * 2, i * 2 + 2), 16);
		// Input that is not a whole number of 8-byte blocks or has bad padding makes doFinal
		// throw.
		return new String(decryptCipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
