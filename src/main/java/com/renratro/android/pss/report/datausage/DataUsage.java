/*
 * Per-package received and transmitted byte counts, held as primitive longs.
 */
package com.renratro.android.pss.report.datausage;

import java.io.Serializable;

/**
 * No longer used
 *
 */
@Deprecated
public class DataUsage implements Serializable {

	public String PackageName;

	public long BytesReceived;

	public long BytesTransmitted;

}
