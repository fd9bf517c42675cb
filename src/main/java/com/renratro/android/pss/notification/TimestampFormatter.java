package com.renratro.android.pss.notification;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * A notification's time as the device shows dates and times.
 */
public final class TimestampFormatter
{
	private TimestampFormatter()
	{
	}

	public static CharSequence format(Context context, Date date)
	{
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}
}
