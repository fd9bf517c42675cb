/*
 * Receives the results of the SDK's account, country, usage and plan calls as separate events, so
 * implementers must supply every method. VPNServiceFacade.Results provides no-op defaults and
 * sends both failure events to one handler.
 */
package com.zenrivio.vpn_sdk.listners;

import com.lanrinor.sdk.model.DataUsageResponse;
import com.lanrinor.sdk.model.UserInfo;

import java.util.List;

/**
 * Results of the VPN SDK's account and place calls.
 */
public interface AuthenticateUserCallback {
    /** A place the VPN connects to. */
    class CountryStructure {
        /**
         * The iso code is the only field getCountries passes up; id and name are set once and
         * never change.
         */
        public final String iso;
        public final int id;
        public final String name;

        public CountryStructure(String iso, int id, String name) {
            this.iso = iso;
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Called for authentication failures, alongside onNetworkError for transport errors.
     */
    void onAuthFaliure(Throwable error);

    void onAuthSuccess();

    void onCountryListResponse(List<CountryStructure> countryList);

    void onDataUsageResponse(DataUsageResponse dataUsageResponse);

    void onNetworkError(Throwable throwable);

    void onNeedPermission();

    void onPlanChangeRequested();

    void onUserInfo(UserInfo userInfo);

    void onCountrySelected(String countryCode);

    void onInitialized(boolean isInitialized);
}
