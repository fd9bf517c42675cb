package com.zenrivio.egcard;

/**
 * An engagement card that tells its host when the user has completed it.
 */
public interface EgCardListener {

    interface EgCardCallback {
        void onCompleted(String engageName);
    }

    void setListener(EgCardCallback callback);
}
