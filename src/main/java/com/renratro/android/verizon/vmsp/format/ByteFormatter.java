package com.renratro.android.verizon.vmsp.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shares of the storage, in percent, and their labels.
 */
public final class ByteFormatter
{
	private ByteFormatter()
	{
	}

	/** part as a share of total, in percent; 0 when total is not positive. */
	public static float percentOf( long part, long total )
	{
		return total > 0 ? part * 100f / total : 0f;
	}

	/** A percentage as its label: whole numbers without decimals, others with one. */
	public static String formatPercent( float percent )
	{
		return new DecimalFormat( "0.#", DecimalFormatSymbols.getInstance( Locale.getDefault() ) ).format( percent );
	}
}
