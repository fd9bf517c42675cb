/*
 * Per-package usage entry split into mobile, Wi-Fi and other networks; the counters are boxed Long
 * so that a report can leave zero counts as null.
 */
package com.renratro.android.pss.report.networkusage;

import java.io.Serializable;

public class NetworkUsage implements Serializable {

	public String PackageName;

	public String ApplicationName;

	public Long MobileBytesReceived;

	public Long MobileBytesTransmitted;

	public Long WifiBytesReceived;

	public Long WifiBytesTransmitted;

	public Long OtherBytesReceived;

	public Long OtherBytesTransmitted;
}
