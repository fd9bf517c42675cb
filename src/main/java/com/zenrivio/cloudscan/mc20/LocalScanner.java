package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * Answers app reputations from the local cache only, without asking the cloud.
 */
public final class LocalScanner {
    private static LocalScanner instance;
    private final Context context;

    private LocalScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocalScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LocalScanner(context);
        }
        return instance;
    }

    public AppReputation getAppReputation(String pkgName) {
        return ReputationStoreFactory.getInstance(context).getAppReputation(pkgName);
    }

    /** A language other than the cached ratings' drops them (the type says who asks). */
    public void checkLocale(String locale, int type) {
        ReputationStore store = ReputationStoreFactory.getInstance(context);
        if (!locale.equals(store.getLocale())) {
            store.clear();
            ((ReputationStoreImpl) store).initialize();
        }
    }

    /** The apps rated in another language than the cache's are asked again. */
    public void checkLocale(java.util.List<? extends BaseReputation> reputations) {
        String locale = ReputationStoreFactory.getInstance(context).getLocale();
        for (BaseReputation rp : reputations) {
            if (!locale.equals(rp.locale)) {
                com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).requestReputationUpdate(rp.pkgName);
            }
        }
    }

    /** The rated apps: all of them, or only the notable ones (which the user may want blocked). */
    public java.util.List<PrivacyReputation> getReputations(boolean all) {
        com.zenrivio.AppPrivacy.reputation.ReputationManager manager =
                com.zenrivio.AppPrivacy.reputation.ReputationManager.getInstance(context);
        return all ? manager.getPrivacyReputation(com.zenrivio.AppPrivacy.sdk.Constants.PRIVACY_RATING_ALL, false)
                : manager.getNotableReputation(false);
    }

    /** The app's ad libraries as the cloud named them, or null. */
    public java.util.List<RiskyLib> getRiskyLibs(String pkgName) {
        java.util.List<AdLibrary> libs = com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).getRiskyLibs(pkgName);
        if (libs == null) {
            return null;
        }
        java.util.List<RiskyLib> list = new java.util.ArrayList<RiskyLib>();
        for (AdLibrary lib : libs) {
            RiskyLib r = new RiskyLib();
            r.pkgName = pkgName;
            r.name = lib.name;
            r.descList = lib.descriptions;
            list.add(r);
        }
        return list;
    }
}
