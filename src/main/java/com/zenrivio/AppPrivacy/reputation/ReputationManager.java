/*
 * Answers queries for apps' privacy reputations and relays reputation events to its own listeners.
 * Queries walk the app lists of AppListRefresher or of the ap-package AppPrivacyManager, and turn
 * each matching AppData into a new PrivacyReputation through toReputation. Events come in once
 * start registers this object with the AppPrivacy-package AppPrivacyManager. Until stop, each
 * callback hands its list on, as the same object, to every registered listener. One instance per
 * process holds the application context and the listener list.
 */
package com.zenrivio.AppPrivacy.reputation;

import android.content.Context;

import com.zenrivio.AppPrivacy.callback.PrivacyReputationListener;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.AppPrivacy.sdk.Constants;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppListRefresher;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.ReputationStoreFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The privacy reputations of the apps the last full scan rated, by rating status (the
 * Constants.PRIVACY_RATING_* bits). While started, its listeners hear the reputation changes.
 */
public class ReputationManager implements PrivacyReputationListener {
    private static ReputationManager instance;
    private final Context context;
    /**
     * A copy-on-write list lets a listener register or unregister during a callback, because each
     * loop walks a snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<PrivacyReputationListener> listeners =
            new CopyOnWriteArrayList<PrivacyReputationListener>();

    private ReputationManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance. It keeps the application context, and contexts
     * passed in later calls are ignored.
     */
    public static synchronized ReputationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReputationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Listeners registered here hear reputation events only between start and stop.
     */
    public void start() {
        AppPrivacyManager.getInstance(context).registerListener(this);
    }

    public void stop() {
        AppPrivacyManager.getInstance(context).unregisterListener(this);
    }

    /**
     * Returns false for null and for a listener already in the list, so each listener is called
     * once per event.
     */
    public boolean registerListener(PrivacyReputationListener listener) {
        return listener != null && listeners.addIfAbsent(listener);
    }

    public boolean unregisterListener(PrivacyReputationListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void onPrivacyReputationChanged(List<com.zenrivio.cloudscan.mc20.AppReputation> reputations) {
        for (PrivacyReputationListener l : listeners) {
            l.onPrivacyReputationChanged(reputations);
        }
    }

    @Override
    public void onPrivacyReputationRemoved(List<String> pkgNames) {
        for (PrivacyReputationListener l : listeners) {
            l.onPrivacyReputationRemoved(pkgNames);
        }
    }

    /** Drops the cached cloud ratings. */
    public void clearData() {
        ReputationStoreFactory.getInstance(context).clear();
    }

    /**
     * Maps a BaseReputation rating to its status bit. Any rating outside the four listed becomes
     * PRIVACY_RATING_UNKNOWN.
     */
    static int status(int rating) {
        switch (rating) {
            case BaseReputation.RATING_HIGH:
                return Constants.PRIVACY_RATING_HIGH;
            case BaseReputation.RATING_MEDIUM:
                return Constants.PRIVACY_RATING_MEDIUM;
            case BaseReputation.RATING_LOW:
                return Constants.PRIVACY_RATING_LOW;
            case BaseReputation.RATING_GOOD:
                return Constants.PRIVACY_RATING_GOOD;
            default:
                return Constants.PRIVACY_RATING_UNKNOWN;
        }
    }

    /**
     * Builds a new PrivacyReputation on each call and turns the two booleans into
     * PRIVACY_PROP_IS_TRUE or PRIVACY_PROP_IS_FALSE. descList refers to the same list object.
     */
    private static PrivacyReputation toReputation(AppData app) {
        PrivacyReputation rp = new PrivacyReputation(app.pkgName);
        rp.rating = app.appRating;
        rp.score = app.appScore;
        rp.category = app.appCategory;
        rp.categoryCode = app.appCategoryCode;
        rp.categoryRating = app.appCategoryRating;
        rp.notable = app.isNotable ? PrivacyReputation.PRIVACY_PROP_IS_TRUE : PrivacyReputation.PRIVACY_PROP_IS_FALSE;
        rp.whiteListed = app.isWhiteListApp ? PrivacyReputation.PRIVACY_PROP_IS_TRUE : PrivacyReputation.PRIVACY_PROP_IS_FALSE;
        rp.summary = app.notableDesc;
        rp.descList = app.descList;
        return rp;
    }

    /** The rated apps whose status is one of the given bits (kept apps count too). */
    public List<PrivacyReputation> getPrivacyReputation(int status, boolean scanCache) {
        List<PrivacyReputation> list = new ArrayList<PrivacyReputation>();
        for (AppData app : AppListRefresher.getInstance(context).getApps()) {
            // status may combine bits with |. Asking for PRIVACY_RATING_HIGH |
            // PRIVACY_RATING_MEDIUM includes an app rated RATING_HIGH, because status(RATING_HIGH)
            // is the high bit. An unrecognised rating matches only when the unknown bit is asked
            // for.
            if ((status(app.appRating) & status) != 0) {
                list.add(toReputation(app));
            }
        }
        return list;
    }

    /**
     * Returns the first app whose package name equals pkgName as a new reputation, or null when
     * none has it.
     */
    public PrivacyReputation getPrivacyReputation(String pkgName) {
        for (AppData app : AppListRefresher.getInstance(context).getApps()) {
            if (app.pkgName.equals(pkgName)) {
                return toReputation(app);
            }
        }
        return null;
    }

    public int getCount(int status) {
        return getPrivacyReputation(status, false).size();
    }

    /** High and medium risk apps the user has not kept. */
    public List<PrivacyReputation> getRiskyReputation(boolean scanCache) {
        List<PrivacyReputation> list = new ArrayList<PrivacyReputation>();
        for (AppData app : com.zenrivio.ap.managers.AppPrivacyManager.getInstance(context).getAppList()) {
            // Keeps apps whose rating is numerically above RATING_LOW and that are not marked
            // trusted.
            if (app.appRating > BaseReputation.RATING_LOW && !app.isTrusted) {
                list.add(toReputation(app));
            }
        }
        return list;
    }

    /**
     * Comes straight from the ap-package AppPrivacyManager's own count, not from
     * getRiskyReputation's list.
     */
    public int getRiskyCount() {
        return com.zenrivio.ap.managers.AppPrivacyManager.getInstance(context).getRiskyAppCount();
    }

    /** Apps the cloud marks notable (they reach private data) that the user has not kept. */
    public List<PrivacyReputation> getNotableReputation(boolean scanCache) {
        List<PrivacyReputation> list = new ArrayList<PrivacyReputation>();
        for (AppData app : com.zenrivio.ap.managers.AppPrivacyManager.getInstance(context).getAppList()) {
            if (app.isNotable && !app.isTrusted) {
                list.add(toReputation(app));
            }
        }
        return list;
    }

    public int getNotableReputationCount() {
        return getNotableReputation(false).size();
    }
}
