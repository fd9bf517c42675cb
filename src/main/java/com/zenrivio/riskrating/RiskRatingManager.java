/*
 * Keeps a map from status URI to RiskLevel and takes the overall level as the highest ordinal
 * among them, with an empty map counting as Safe. register, unregister and setRating each change
 * the map under its lock and then recompute. When the maximum differs from the last one, observers
 * receive the new RiskLevel, and a flag is set that stays set until clearRiskChanged is called.
 */
package com.zenrivio.riskrating;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Holds the risk level that each registered status (a feature, the licence) rates itself at, and
 * tells its observers when the highest of them changes.
 */
public class RiskRatingManager extends Observable {
    private static RiskRatingManager sInstance;

    private final Context mContext;
    private final Map<String, RiskLevel> mRatings = new HashMap<String, RiskLevel>();
    private RiskLevel mRiskLevel = RiskLevel.Safe;
    private boolean mRiskChanged = false;

    private RiskRatingManager(Context context) {
        mContext = context;
    }

    /** One manager per application. */
    public static synchronized RiskRatingManager getInstance(Context context) {
        // A different application context replaces the instance, so the earlier ratings and
        // observers are dropped.
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new RiskRatingManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Adds the status at Safe; one already registered keeps its level. */
    public void register(String uri) {
        synchronized (mRatings) {
            if (!mRatings.containsKey(uri)) {
                mRatings.put(uri, RiskLevel.Safe);
            }
        }
        update();
    }

    public void unregister(String uri) {
        synchronized (mRatings) {
            mRatings.remove(uri);
        }
        update();
    }

    public void setRating(String uri, RiskLevel level) {
        synchronized (mRatings) {
            mRatings.put(uri, level);
        }
        update();
    }

    public boolean isRiskChanged() {
        return mRiskChanged;
    }

    public void clearRiskChanged() {
        mRiskChanged = false;
    }

    private void update() {
        RiskLevel highest = RiskLevel.Safe;
        synchronized (mRatings) {
            for (RiskLevel level : mRatings.values()) {
                // Ordinal follows the enum's declaration order; for example, ratings {Info,
                // Medium} give Medium, because its ordinal 4 is above Info's 1.
                if (level.ordinal() > highest.ordinal()) {
                    highest = level;
                }
            }
        }
        if (highest != mRiskLevel) {
            mRiskLevel = highest;
            mRiskChanged = true;
            // Observable.notifyObservers does nothing unless setChanged has been called first.
            setChanged();
            notifyObservers(highest);
        }
    }
}
