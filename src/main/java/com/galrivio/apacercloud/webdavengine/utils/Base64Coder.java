/*
 * Has only static members and no instances. The charset is fixed to UTF-8, so the same text gives
 * the same header on every device whatever its default charset.
 */
package com.galrivio.apacercloud.webdavengine.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 for the Basic Authorization header.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Encodes the UTF-8 bytes of text on one line (no line breaks, as a header value needs).
	 */
	public static String encodeString(String text) {
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
