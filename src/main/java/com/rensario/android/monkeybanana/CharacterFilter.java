/*
 * Lets through only the characters in CHARACTERS and drops every other character from each edit.
 */
package com.rensario.android.monkeybanana;

import android.text.InputFilter;
import android.text.Spanned;

// 名前に使える文字だけを通す
class CharacterFilter implements InputFilter {

	static final String CHARACTERS = "-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			if (CHARACTERS.indexOf(source.charAt(i)) >= 0) {
				kept.append(source.charAt(i));
			}
		}
		// Returning null keeps the edit unchanged; for source "a#b" the builder holds "ab", length
		// 2 against 3, so "ab" is inserted in its place.
		return kept.length() == end - start ? null : kept;
	}
}
