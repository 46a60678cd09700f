/*
 * A static wrapper over android.util.Base64; the file variant reads the whole file into memory and
 * passes the bytes to encodeBytes.
 */
package com.selralia.bases.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 encoding (standard alphabet, padded, no line breaks), done by android.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the bytes. Null in, null out.
	 */
	public static String encodeBytes(byte[] source) {
		if (source == null) {
			return null;
		}
		// NO_WRAP leaves out the line breaks the Android encoder would otherwise insert.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Reads the whole file and returns its bytes encoded.
	 */
	public static String encodeFromFile(String filename) throws IOException {
		if (filename == null) {
			throw new IOException("No file name");
		}
		InputStream in = new FileInputStream(filename);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// read gives -1 at end of file; each chunk of up to 8192 bytes is appended, so the
			// whole file sits in memory before encoding.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return encodeBytes(out.toByteArray());
		} finally {
			in.close();
		}
	}
}
