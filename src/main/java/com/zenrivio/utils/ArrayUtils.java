package com.zenrivio.utils;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Array helpers.
 */
public class ArrayUtils {

	/** A copy of the texts in the alphabetical order of the user's language. */
	public static CharSequence[] sort(CharSequence[] texts) {
		CharSequence[] sorted = texts.clone();
		final Collator collator = Collator.getInstance();
		Arrays.sort(sorted, new Comparator<CharSequence>() {
			@Override
			public int compare(CharSequence a, CharSequence b) {
				return collator.compare(a.toString(), b.toString());
			}
		});
		return sorted;
	}
}
