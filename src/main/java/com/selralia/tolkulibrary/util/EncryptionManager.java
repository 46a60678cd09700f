/*
 * Converts text to and from Base64 of its UTF-8 bytes, passing null through unchanged.
 */
package com.selralia.tolkulibrary.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of the UTF-8 text, the form message texts take on the server and in the local table.
 */
public class EncryptionManager {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Returns null for null.
	 */
	public static String encodeBase64(String text) {
		if(text == null) return null;
		// NO_WRAP keeps the output on one line, with no line breaks inside long texts.
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	/**
	 * Returns null for null; text that is not valid Base64 is returned unchanged.
	 */
	public static String decodeBase64(String encoded) {
		if(encoded == null) return null;
		try {
			return new String(Base64.decode(encoded, Base64.DEFAULT), UTF8);
		} catch (IllegalArgumentException e) {
			// Input that is not Base64 comes back as it is, so plain unencoded text still displays
			// as itself.
			return encoded;
		}
	}

}
