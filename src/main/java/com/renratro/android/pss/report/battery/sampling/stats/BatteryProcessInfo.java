package com.renratro.android.pss.report.battery.sampling.stats;

import java.io.Serializable;

/**
 * An object describing collected process data.
 */
public class BatteryProcessInfo implements Serializable {

	/**
	 * The name of a process or service or application.
	 */
	public String Name;

	/**
	 * The application package name of this process.
	 */
	public String DefaultPackageName;

	/**
	 * The type of this drain sink.
	 */
	public String DrainType;

	/**
	 * Percentage of total power consumption this process or service or application used since last charging event.
	 */
	public double Percent;
	
	/**
	 * Same unit suffix as the other power fields; the share of total consumption is held in
	 * Percent.
	 */
	public double PowerInMAs;

	/**
	 * Percentage of total power consumption this process used when according to Android it is was in foreground.
	 */
	public double NoCoveragePercent;

	/**
	 * Power this process used for CPU since last charging event.
	 */
	public double TotalCpuPowerInMAs;

	/**
	 * Time this process used the CPU in foreground since last charging event.
	 */
	public long CpuFgTimeInMs;

	/**
	 * the amount of cpu time this UID used since the device was last charged.
	 */
	public long CpuTimeInMs;

	/**
	 * the amount of time this UID held a wakelock while the device was running on battery.
	 */
	public long WakeLockTimeInMs;

	/**
	 * Power this process used for Wake Lock since last charging event.
	 */
	public double WakeLockPowerInMAs;

	/**
	 * the amount of time this UID used an active GPS sensor while the device was running on battery.
	 */
	public long GpsTimeInMs;

	/**
	 * Power this process used for GPS since last charging event.
	 */
	public double GpsPowerInMAs;

	/**
	 * the number of packages sent over TCP that were received in the foreground for an application package with this UID.
	 */
	public long TcpPacketsReceived;

	/**
	 * the number of packages sent over TCP that were sent in the foreground for an application package with this UID.
	 */
	public long TcpPacketsSent;

	/**
	 * the number of bytes received over TCP that were received in the foreground for an application package with this UID.
	 */
	public long TcpBytesReceived;

	/**
	 * the number of bytes sent over TCP that were sent in the foreground for an application package with this UID.
	 */
	public long TcpBytesSent;

	/**
	 * Power this process or service or application used for accessing any network form since last charging event.
	 */
	public double TotalDataPowerInMAs;

	/**
	 * Power this process used for the mobile network since the device was last charged.
	 */
	public double MobileDataPowerInMAs;

	/**
	 * Power this process used for the wifi network since the device was last charged.
	 */
	public double WifiDataPowerInMAs;

	/**
	 * The amount of time WiFi was running since the device was last fully charged.
	 * Return the total time in milliseconds that Wifi has been running.
	 */
	public long WifiRunningTimeInMs;

	/**
	 * Power this process used while Wifi was turned on since last charging event.
	 */
	public double WifiRunningPowerInMAs;

	/**
	 * Accumulated real power used by sensors by this process while in foreground.
	 */
	public double SensorsPowerInMAs;

	/**
	 * Accumulated real power used by this process for WiFi scans.
	 */
	public double WifiScansPowerInMAs;

	/**
	 * The amount of time for which this process had a top-app process state since the device was last charged.
	 */
	public long UsageTimeInMs;
}
