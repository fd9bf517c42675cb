/*
 * Basic WifiRisk carrying a level, a type and the time it was found; subclasses fix the level and
 * type.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

public class WifiRiskImpl implements WifiRisk {
    protected final Context mContext;
    private final RiskLevel level;
    private final RiskType type;
    private final long foundTime;

    public WifiRiskImpl(Context context, RiskLevel level, RiskType type, long foundTime) {
        this.mContext = context;
        this.level = level;
        this.type = type;
        this.foundTime = foundTime;
    }

    @Override
    public RiskLevel getRiskLevel() {
        return level;
    }

    @Override
    public RiskType getRiskType() {
        return type;
    }

    @Override
    public long getRiskFoundTime() {
        return foundTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WifiRiskImpl that = (WifiRiskImpl) o;
        // Equal means same class, level and type; found time and context are ignored, so a later
        // find of the same risk counts as a duplicate in WifiReputationImpl.
        return level == that.level && type == that.type;
    }

    @Override
    public int hashCode() {
        // Built from level and type only, matching equals.
        return 31 * level.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return type + "(" + level + ")";
    }
}
