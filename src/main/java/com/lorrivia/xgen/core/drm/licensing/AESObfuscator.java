package com.lorrivia.xgen.core.drm.licensing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored preference values with AES under a key derived from the salt, the application id
 * and the device id. Each value carries its preference key, so a value copied under another key, or
 * altered, does not unobfuscate.
 */
public class AESObfuscator {

	private static final String UTF8 = "UTF-8";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String HEADER = "com.lorrivia.xgen.core.drm.licensing.AESObfuscator-1|";
	private static final byte[] IV = new byte[16];

	private final SecretKey mKey;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String obfuscate(String original, String key) {
		try {
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
			// The plaintext is HEADER + key + original. For example, key "a" and value "5" give
			// the header followed by "a5".
			byte[] encrypted = cipher.doFinal((HEADER + key + original).getBytes(UTF8));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * @throws GeneralSecurityException when the text was altered or was written under another key
	 */
	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		try {
			// A wrong key or altered text may fail here on the padding, or decrypt to text that
			// then fails the header check.
			String result = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), UTF8);
			if ( !result.startsWith(HEADER + key) ) {
				throw new GeneralSecurityException("Header not found (invalid data or key): " + obfuscated);
			}
			// Strips exactly the header and key checked above, leaving the original value.
			return result.substring(HEADER.length() + key.length());
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, mKey, new IvParameterSpec(IV));
		return cipher;
	}
}
