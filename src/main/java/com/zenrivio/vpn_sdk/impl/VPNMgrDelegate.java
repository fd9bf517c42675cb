/*
 * Gives callers a VPNManager that forwards to a single manager found through the SDK service
 * registry. getVPNManger looks the manager up under the "mfe.vpn" name on first use and caches it
 * in a static field, which setVPNServiceAPI can overwrite. Each forwarding method checks that
 * field first. With no manager, commands do nothing and queries return false, null or
 * DISCONNECTED. Delegate instances hold no state of their own, so all of them forward to the same
 * static manager.
 */
package com.zenrivio.vpn_sdk.impl;

import android.content.Context;

import androidx.annotation.Keep;

import com.zenrivio.sdk.framework.core.Sdk;
import com.zenrivio.vpn_sdk.interfaces.VPNManager;
import com.zenrivio.vpn_sdk.listners.AuthenticateUserCallback;
import com.zenrivio.vpn_sdk.listners.VPNStatusListner;
import com.lanrinor.sdk.listener.VpnStatusListener;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

@Keep
public class VPNMgrDelegate  implements VPNManager {

    /**
     * Volatile so that a manager set on one thread is visible to the unsynchronized forwarding
     * methods running on other threads.
     */
    private static volatile VPNManager mImpl;

    /**
     * Synchronized so concurrent first calls perform one lookup; if the lookup yields null, the
     * next call tries again. It returns the manager itself rather than a delegate. The cast throws
     * ClassCastException if the registered service is not a VPNManager.
     */
    public static synchronized VPNManager getVPNManger(Context mContext) {
        if(mImpl == null) {
            mImpl = (VPNManager)Sdk.getInstance().getService(mContext, "mfe.vpn");
        }
        return mImpl;
    }

    /**
     * An instance method that writes the static field, so it changes the target for every delegate
     * and lets later getVPNManger calls skip the lookup.
     */
    public void setVPNServiceAPI(VPNManager impleVpnService) {
        VPNMgrDelegate.mImpl = impleVpnService;
    }

    @Override
    public boolean isVPNPermissionGranted() {
        if(mImpl != null) {
            return mImpl.isVPNPermissionGranted();
        }
        return false;
    }

    @Override
    public void retryLastConnection(AuthenticateUserCallback callback) {
        // As with the other commands, a missing manager turns this into a silent no-op and the
        // callback is never invoked.
        if(mImpl != null) {
            mImpl.retryLastConnection(callback);
        }
    }

    @Override
    public void startVpn(String country, Set<String> packageNames) {
        if(mImpl != null) {
            mImpl.startVpn(country, packageNames);
        }
    }

    @Override
    public void updatePackagesAndRetryLastConnection(Set<String> packageNames) {
        if(mImpl != null) {
            mImpl.updatePackagesAndRetryLastConnection( packageNames);
        }
    }

    @Override
    public void getCountryList(AuthenticateUserCallback callback) {
        if(mImpl != null) {
            mImpl.getCountryList(callback);
        }
    }

    @Override
    public void stopVpn() {
        if(mImpl != null) {
            mImpl.stopVpn();
        }
    }

    @Override
    public List<VpnStatusListener> getStatusListeners() {
        // Like the other queries, null is the answer when no manager is available.
        if(mImpl != null) {
            return mImpl.getStatusListeners();
        }
        return null;
    }

    @Override
    public void removeStatusCallbackListner(VPNStatusListner listner) {
        if(mImpl != null) {
            mImpl.removeStatusCallbackListner(listner);
        }
    }

    @Override
    public void addStatusCallbackListner(VPNStatusListner listner) {
        if(mImpl != null) {
            mImpl.addStatusCallbackListner(listner);
        }
    }

    @Override
    public String getSelectedCountry() {
        if(mImpl != null) {
            return mImpl.getSelectedCountry();
        } else {
            return null;
        }
    }

    @Override
    public void toggleKillSwitch(Boolean status) {
        if(mImpl != null) {
            mImpl.toggleKillSwitch(status);
        }
    }

    @Override
    public boolean isInitialized() {
        if(mImpl != null) {
            return mImpl.isInitialized();
        } else {
            return false;
        }
    }


    @Override
    public boolean isVPNConnectionInProgress() {
        if(mImpl != null) {
            return mImpl.isVPNConnectionInProgress();
        } else {
            return false;
        }
    }

    @Override
    public boolean isVpnConnected() {
        if(mImpl != null) {
            return mImpl.isVpnConnected();
        } else {
            return false;
        }
    }

    @Override
    public VPNStatusListner.ConnectionStatus getCurrentConnectionStatus() {
        if(mImpl != null) {
            return mImpl.getCurrentConnectionStatus();
        } else {
            // With no manager the status is DISCONNECTED rather than null, so callers can switch
            // on the result directly.
            return VPNStatusListner.ConnectionStatus.DISCONNECTED;
        }
    }

    @Override
    public void getDataUsage(AuthenticateUserCallback callback) {
        if(mImpl != null) {
            mImpl.getDataUsage(callback);
        }
    }

    @Override
    public void getUserDetails(AuthenticateUserCallback callback) {
        if(mImpl != null) {
            mImpl.getUserDetails(callback);
        }
    }

    @Override
    public void init(InputStream tbApikeyInputStream) {
        if(mImpl != null) {
            mImpl.init(tbApikeyInputStream);
        }
    }

    @Override
    public void authenticateUser(String email, Class serviceClass, boolean noAccessToken, String deviceToken) {
        if(mImpl != null) {
            mImpl.authenticateUser(email, serviceClass, noAccessToken, deviceToken);
        }
    }

    @Override
    public void requestPlanChange(AuthenticateUserCallback callback) {
        if(mImpl != null) {
            mImpl.requestPlanChange(callback);
        }
    }

    @Override
    public boolean isAuthenticated() {
        // The short-circuit keeps this from dereferencing a missing manager and yields false when
        // none is set.
        return (mImpl != null) && mImpl.isAuthenticated();
    }

    @Override
    public void addCallbackListner(AuthenticateUserCallback callback) {
        if(mImpl != null) {
            mImpl.addCallbackListner(callback);
        }
    }

    @Override
    public void clearAuthentication() {
        if(mImpl != null) {
            mImpl.clearAuthentication();
        }
    }
}
