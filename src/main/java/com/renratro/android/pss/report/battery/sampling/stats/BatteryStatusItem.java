package com.renratro.android.pss.report.battery.sampling.stats;

import java.io.Serializable;
import java.util.Date;

/**
 * An object describing battery sample recorded by
 * {@link com.renratro.android.pss.report.battery.sampling.BatteryStatusRecorder}
 */
public class BatteryStatusItem implements Serializable {

	/**
	 * The time when broadcast is received.
	 */
	public Date Time;

	/**
	 * Battery charge as percentage, measured on scale from 0 to 100.
	 */
	public int BatteryLevel = -1;

	/**
	 * Battery charging state.
	 */
	public int BatteryStatus = -1;

	/**
	 * Battery condition.
	 */
	public int BatteryHealth = -1;

	/**
	 * Type of charging source.
	 */
	public int BatteryPlugType = -1;

	/**
	 * The current battery temperature in tenths of a degree Centigrade.
	 */
	public int BatteryTemperatureInDc = -1;

	/**
	 * The current battery voltage level in millivolt.
	 */
	public int BatteryVoltageInMv = -1;

	/**
	 * Screen, power save and doze state data associated with this status change.
	 */
	public int StatesData = -1;

}
