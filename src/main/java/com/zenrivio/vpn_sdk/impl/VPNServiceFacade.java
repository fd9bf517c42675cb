package com.zenrivio.vpn_sdk.impl;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.android.vpn.VPNService;
import com.zenrivio.android.vpn.exception.GetPlanStatusException;
import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.exception.StartVPNException;
import com.zenrivio.android.vpn.exception.StopVPNException;
import com.zenrivio.android.vpn.result.callback.CountryListCallback;
import com.zenrivio.android.vpn.result.callback.CurrentUserCallback;
import com.zenrivio.android.vpn.result.callback.GetPlanStatusCallback;
import com.zenrivio.android.vpn.result.callback.LoginCallback;
import com.zenrivio.android.vpn.result.callback.LogoutCallback;
import com.zenrivio.android.vpn.result.callback.PurchaseCallback;
import com.zenrivio.android.vpn.result.callback.StartVPNCallback;
import com.zenrivio.android.vpn.result.callback.StopVPNCallback;
import com.zenrivio.android.vpn.result.data.RemainingTraffic;
import com.zenrivio.android.vpn.result.data.ServerCredentials;
import com.zenrivio.android.vpn.result.data.Subscriber;
import com.zenrivio.android.vpn.result.data.TrafficStats;
import com.zenrivio.android.vpn.result.data.User;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.TrafficListener;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.android.vpn.settings.VPNStorage;
import com.zenrivio.vpn_sdk.interfaces.VPNManager;
import com.zenrivio.vpn_sdk.listners.AuthenticateUserCallback;
import com.zenrivio.vpn_sdk.listners.VPNStatusListner;
import com.lanrinor.sdk.model.DataUsageResponse;
import com.lanrinor.sdk.model.UsageTrackedDevice;
import com.lanrinor.sdk.model.UserInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens' VPN facade (VPNService, "mfe.vpn") over the VPN SDK service of the same name: one
 * object answers both.
 */
public abstract class VPNServiceFacade extends GenericDelegable implements VPNManager, VPNService {
    /** VPNStorage keys of the VPN API settings, handed to the SDK as its key stream. */
    public static final String KEY_API_URL = "api_url";
    public static final String KEY_API_PINS = "api_pins";
    public static final String KEY_PARTNER = "partner";

    private final Map<VpnStateListener, VPNStatusListner> stateListeners = new ConcurrentHashMap<>();
    private final List<TrafficListener> trafficListeners = new CopyOnWriteArrayList<>();
    private final List<String> allowedApps = new CopyOnWriteArrayList<>();
    private Class<? extends Activity> permissionActivity;
    private volatile long startTimestamp;

    protected VPNServiceFacade(Context context) {
        super(context);
    }

    static VPNState toState(VPNStatusListner.ConnectionStatus status) {
        switch (status) {
            case CONNECTED:
                return VPNState.CONNECTED;
            case CONNECTING:
                return VPNState.CONNECTING;
            case NEEDS_PERMISSION:
                return VPNState.NEEDS_VPN_PERMISSION;
            case ERROR:
                return VPNState.ERROR;
            case DISCONNECTED:
                return VPNState.IDLE;
            default:
                return VPNState.UNKNOWN;
        }
    }

    /**
     * Follows the SDK's statuses, the connection's and those the manager reports on the shared
     * listener (signed in, not signed in), until one of those wanted arrives, then stops.
     */
    private abstract class Once extends VPNStatusListner {
        Once() {
            addStatusCallbackListner(this);
            VPNStatusListner.getInstance().addListner(this);
        }

        abstract boolean handled(ConnectionStatus status);

        @Override
        public void onStatusChanged(ConnectionStatus status) {
            if (handled(status)) {
                removeStatusCallbackListner(this);
                VPNStatusListner.getInstance().removeListner(this);
            }
        }
    }

    @Override
    @Deprecated
    public void init(Context context, boolean enableLogging) {
        init(context, enableLogging, null);
    }

    @Override
    public void init(Context context, boolean enableLogging, Class<? extends Activity> vpnPermissionActivityClass) {
        permissionActivity = vpnPermissionActivityClass;
        VPNStorage storage = new VPNStorage(getContext());
        String key = KEY_API_URL + "=" + storage.getString(KEY_API_URL, "") + "\n"
                + KEY_API_PINS + "=" + storage.getString(KEY_API_PINS, "") + "\n"
                + KEY_PARTNER + "=" + storage.getString(KEY_PARTNER, "") + "\n";
        init(new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void initWithByPassAllow(Context context, Vector<String> aApps, boolean aDefaultAllow) {
        allowedApps.clear();
        if (aApps != null) {
            allowedApps.addAll(aApps);
        }
        init(context, false, permissionActivity);
    }

    @Override
    public void updateLoggingEnabled(boolean enabled) {
    }

    @Override
    public void getCountries(final CountryListCallback callback) {
        getCountryList(new Results() {
            @Override
            public void onCountryListResponse(List<CountryStructure> countryList) {
                List<String> countries = new ArrayList<>();
                for (CountryStructure c : countryList) {
                    countries.add(c.iso);
                }
                callback.success(countries);
            }

            @Override
            void failed(Throwable error) {
                callback.failure(new SDKException(-1, error.getMessage()));
            }
        });
    }

    @Override
    public void startVPNExceptApps(String brand, List<String> pkgs, StartVPNCallback callback) {
        startVPNExceptApps(pkgs, callback);
    }

    @Override
    public void startVPNExceptApps(List<String> pkgs, StartVPNCallback callback) {
        updateWhiteListPackage(pkgs, callback);
    }

    @Override
    public void addVpnListener(final VpnStateListener vpnListener) {
        if (stateListeners.containsKey(vpnListener)) {
            return;
        }
        VPNStatusListner l = new VPNStatusListner() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                vpnListener.vpnStateChanged(toState(status));
                if (status == ConnectionStatus.ERROR) {
                    vpnListener.vpnError(new SDKException(-1, "VPN error"));
                }
            }
        };
        stateListeners.put(vpnListener, l);
        addStatusCallbackListner(l);
    }

    @Override
    public void removeVpnListener(VpnStateListener vpnListener) {
        VPNStatusListner l = stateListeners.remove(vpnListener);
        if (l != null) {
            removeStatusCallbackListner(l);
        }
    }

    @Override
    public void getPlanStatus(final GetPlanStatusCallback callback) {
        getDataUsage(new Results() {
            @Override
            public void onDataUsageResponse(DataUsageResponse usage) {
                long rx = 0;
                long tx = 0;
                for (UsageTrackedDevice device : usage.getDevices()) {
                    rx += device.getDownBytesUsed();
                    tx += device.getUpBytesUsed();
                }
                TrafficStats stats = new TrafficStats(rx, tx);
                for (TrafficListener l : trafficListeners) {
                    l.onTrafficUpdate(stats);
                }
                callback.success(new RemainingTraffic(stats, 0));
            }

            @Override
            void failed(Throwable error) {
                callback.failure(new GetPlanStatusException(-1, error.getMessage()));
            }
        });
    }

    /** No store sells the plan here: a purchase is only asked of the VPN API, and grants nothing. */
    @Override
    public void purchase(final String id, final int checkTimeHours, final PurchaseCallback callback) {
        purchase(id, callback);
    }

    @Override
    public void purchase(final String sku, final int checkTimeHours, final String currency, final PurchaseCallback callback) {
        purchase(sku, callback);
    }

    @Override
    public void purchase(final String sku, final PurchaseCallback callback) {
        requestPlanChange(new Results() {
            @Override
            public void onPlanChangeRequested() {
                callback.failure(new SDKException(-1, "Plan change requested, not granted"));
            }

            @Override
            void failed(Throwable error) {
                callback.failure(new SDKException(-1, error.getMessage()));
            }
        });
    }

    @Override
    public void login(final String username, final String password, final LoginCallback callback) {
        new Once() {
            @Override
            boolean handled(ConnectionStatus status) {
                if (status == ConnectionStatus.AUTHENTICATIONSUCCESS) {
                    currentUser(new CurrentUserCallback() {
                        @Override
                        public void success(User user) {
                            callback.success(user);
                        }

                        @Override
                        public void failure(SDKException exception) {
                            callback.failure(exception);
                        }
                    });
                    return true;
                } else if (status == ConnectionStatus.ERROR || status == ConnectionStatus.INITIALIZATIONFAILED) {
                    callback.failure(new SDKException(401, "Sign-in failed"));
                    return true;
                }
                return false;
            }
        };
        authenticateUser(username, permissionActivity, false, password);
    }

    @Override
    public void login(final String username, final String password, final String aFirstName, final String aLastName, final LoginCallback callback) {
        login(username, password, callback);
    }

    @Override
    public void login(final String username, final String password, final String aFirstName, final String aLastName, final String aNickName, final LoginCallback callback) {
        login(username, password, callback);
    }

    @Override
    public void logout(final LogoutCallback callback) {
        stopVpn();
        clearAuthentication();
        callback.complete();
    }

    @Override
    public void currentUser(final CurrentUserCallback callback) {
        getUserDetails(new Results() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                User user = new User();
                user.setSubscriber(new Subscriber(userInfo.getId()));
                user.setAccessToken(userInfo.getVpnToken());
                callback.success(user);
            }

            @Override
            void failed(Throwable error) {
                callback.failure(new SDKException(-1, error.getMessage()));
            }
        });
    }

    @Override
    public void startVPN(String country, final StartVPNCallback callback) {
        start(country, callback);
    }

    @Override
    public void startVPN(final StartVPNCallback callback) {
        start(null, callback);
    }

    private void start(final String country, final StartVPNCallback callback) {
        new Once() {
            @Override
            boolean handled(ConnectionStatus status) {
                if (status == ConnectionStatus.CONNECTED) {
                    startTimestamp = System.currentTimeMillis();
                    callback.success(new ServerCredentials(getSelectedCountry()));
                    return true;
                } else if (status == ConnectionStatus.ERROR || status == ConnectionStatus.AUTHENTICATIONNOTCOMPLETED) {
                    callback.failure(new StartVPNException(-1, "VPN could not start: " + status));
                    return true;
                }
                return false;
            }
        };
        startVpn(country, new HashSet<>(allowedApps));
    }

    @Override
    public void stopVPN(final StopVPNCallback callback) {
        if (!isVpnStarted()) {
            callback.complete();
            return;
        }
        new Once() {
            @Override
            boolean handled(ConnectionStatus status) {
                if (status == ConnectionStatus.DISCONNECTED) {
                    callback.complete();
                    return true;
                } else if (status == ConnectionStatus.ERROR) {
                    callback.failure(new StopVPNException(-1, "VPN could not stop"));
                    return true;
                }
                return false;
            }
        };
        stopVpn();
    }

    @Override
    public boolean isLoggedIn() {
        return isAuthenticated();
    }

    @Override
    public boolean isVpnStarted() {
        return isVpnConnected() || isVPNConnectionInProgress();
    }

    @Override
    public void setCustomNotification(final int iconID) {
    }

    @Override
    public TrafficStats getTrafficStats() {
        return new TrafficStats(0, 0);
    }

    @Override
    public void forceStopVPN() {
        stopVpn();
    }

    @Override
    public VPNState getVpnState() {
        return toState(getCurrentConnectionStatus());
    }

    @Override
    public long getStartVpnTimestamp() {
        return startTimestamp;
    }

    @Override
    public void addTrafficListener(TrafficListener listener) {
        trafficListeners.add(listener);
    }

    @Override
    public void removeTrafficListener(TrafficListener listener) {
        trafficListeners.remove(listener);
    }

    @Override
    public void updateWhiteListPackage(final List<String> pkgs, final StartVPNCallback callback) {
        allowedApps.clear();
        if (pkgs != null) {
            allowedApps.addAll(pkgs);
        }
        start(getSelectedCountry(), callback);
    }

    @Override
    public boolean hasVPNPermissions() {
        return isVPNPermissionGranted();
    }

    /** An SDK callback that answers one call; what it does not follow is ignored. */
    private abstract static class Results implements AuthenticateUserCallback {
        void failed(Throwable error) {
        }

        @Override public void onAuthFaliure(Throwable error) { failed(error); }
        @Override public void onNetworkError(Throwable throwable) { failed(throwable); }
        @Override public void onAuthSuccess() { }
        @Override public void onCountryListResponse(List<CountryStructure> countryList) { }
        @Override public void onDataUsageResponse(DataUsageResponse dataUsageResponse) { }
        @Override public void onNeedPermission() { }
        @Override public void onPlanChangeRequested() { }
        @Override public void onUserInfo(UserInfo userInfo) { }
        @Override public void onCountrySelected(String countryCode) { }
        @Override public void onInitialized(boolean isInitialized) { }
    }
}
