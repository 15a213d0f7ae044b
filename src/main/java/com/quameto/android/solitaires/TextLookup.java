package com.quameto.android.solitaires;

final class TextLookup {
	public static final String lookupText(String text) {
		text = Base64Helper.Base64Codec.decodeString(text);
		return text;
	}
}
