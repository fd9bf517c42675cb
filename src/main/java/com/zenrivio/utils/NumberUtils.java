package com.zenrivio.utils;

import com.ixsarix.exceptions.OverflowException;

/**
 * Reads numbers from text sent by the server.
 */
public class NumberUtils {

	/** A decimal long; OverflowException when it does not fit (or is no number). */
	public static long parseLong(String text) throws OverflowException {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new OverflowException(text);
		}
	}
}
