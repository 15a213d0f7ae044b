/*
 * Passes the text to Base64Helper.Base64Codec.decodeString and returns the result unchanged.
 */
package com.quameto.android.solitaires;

final class StringDecoder {
	public static final String decode(String text) {
		text = Base64Helper.Base64Codec.decodeString(text);
		return text;
	}
}
