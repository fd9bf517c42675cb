/*
 * Holds a battery level as an immutable BigDecimal that is never null, because null input becomes
 * zero, and compares, equates and hashes it by value.
 */
package com.renratro.android.battery.prediction.model;

import java.math.BigDecimal;

/**
 * Wrapper for the battery percentage.
 */
public final class BatteryPercent implements Comparable<BatteryPercent> {

    private final BigDecimal percent;

    public BatteryPercent(BatteryPercent percent) {
        this.percent = null == percent ? BigDecimal.ZERO : percent.percent;
    }

    public BatteryPercent(double percent) {
        // BigDecimal.valueOf goes through the double's shortest string form, so 0.95 becomes
        // exactly 0.95 rather than its binary expansion.
        this.percent = BigDecimal.valueOf(percent);
    }

    public BatteryPercent(BigDecimal percent) {
        this.percent = null == percent ? BigDecimal.ZERO : percent;
    }

    public BigDecimal bigDecimalValue() {
        return percent;
    }

    public double doubleValue() {
        return percent.doubleValue();
    }

    public String toString() {
        return String.valueOf(percent);
    }

    public int compareTo(BatteryPercent batteryPercent) {
        return percent.compareTo(batteryPercent.percent);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BatteryPercent)) {
            return false;
        }

        BatteryPercent other = (BatteryPercent) o;
        // Follows BigDecimal.equals, so 0.5 and 0.50 are unequal here even though compareTo
        // returns 0 for them.
        return percent.equals(other.percent);
    }

    @Override
    public int hashCode() {
        return percent.hashCode();
    }

}
