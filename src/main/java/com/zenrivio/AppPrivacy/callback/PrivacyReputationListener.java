package com.zenrivio.AppPrivacy.callback;

import com.zenrivio.cloudscan.mc20.AppReputation;

import java.util.List;

/** Told when apps' privacy reputations change and when apps leave (removed from the device). */
public interface PrivacyReputationListener {
    void onPrivacyReputationChanged(List<AppReputation> reputations);

    void onPrivacyReputationRemoved(List<String> pkgNames);
}
