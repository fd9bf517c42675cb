package com.zenrivio.vpn_sdk.impl;

import android.app.Activity;
import android.content.Context;

import com.lanrinor.pub.aidl.VpnConnectionStatus;
import com.lanrinor.sdk.client.VpnClient;
import com.lanrinor.sdk.client.VpnClientBuilder;
import com.lanrinor.sdk.listener.VpnStatusListener;
import com.lanrinor.sdk.model.AnalyticEvent;
import com.lanrinor.sdk.model.Connectable;
import com.lanrinor.sdk.model.DataUsageResponse;
import com.lanrinor.sdk.model.UserInfo;
import com.lanrinor.sdk.view.PolarCallback;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.vpn_sdk.interfaces.VPNServiceApi;
import com.zenrivio.vpn_sdk.listners.AuthenticateUserCallback;
import com.zenrivio.vpn_sdk.listners.VPNStatusListner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN SDK service over the VPN client: its API key stream holds the API's URL, its pins and
 * the partner name (api_url, api_pins comma-separated, partner).
 */
class LanriNorVPNService implements VPNServiceApi {
    private static final String TAG = "LanriNorVPNService";
    private final Context context;
    private final List<VPNStatusListner> statusListners = new CopyOnWriteArrayList<>();
    private final List<AuthenticateUserCallback> callbacks = new CopyOnWriteArrayList<>();
    private Properties key;
    private VpnClient client;

    private final VpnStatusListener statusListener = new VpnStatusListener() {
        @Override
        public void onStatusChanged(VpnConnectionStatus status, boolean needToStoreVpnState) {
            onStatusChanged(status);
        }

        @Override
        public void onStatusChanged(VpnConnectionStatus status) {
            VPNStatusListner.ConnectionStatus mapped = map(status);
            for (VPNStatusListner l : statusListners) {
                l.notify(mapped);
            }
        }
    };

    LanriNorVPNService(Context context) {
        this.context = context.getApplicationContext();
    }

    static VPNStatusListner.ConnectionStatus map(VpnConnectionStatus status) {
        switch (status) {
            case CONNECTED:
                return VPNStatusListner.ConnectionStatus.CONNECTED;
            case INITIALIZING:
            case PRE_CONNECTING:
            case AUTHENTICATING:
            case CONNECTING:
            case RECONNECTING:
                return VPNStatusListner.ConnectionStatus.CONNECTING;
            case NEEDS_VPN_PERMISSION:
                return VPNStatusListner.ConnectionStatus.NEEDS_PERMISSION;
            case ERROR:
            case AUTHENTICATION_FAILURE:
                return VPNStatusListner.ConnectionStatus.ERROR;
            default:
                return VPNStatusListner.ConnectionStatus.DISCONNECTED;
        }
    }

    /** Hands one call's results to its callback and to those added. */
    private PolarCallback results(final AuthenticateUserCallback callback, final Runnable onSuccess) {
        return new PolarCallback() {
            @Override
            public void onSuccess(Object result) {
                onSuccess.run();
            }

            @Override
            public void onError(Throwable throwable) {
                for (AuthenticateUserCallback cb : all(callback)) {
                    if (throwable instanceof IOException) {
                        cb.onNetworkError(throwable);
                    } else {
                        cb.onAuthFaliure(throwable);
                    }
                }
                statusListener.onStatusChanged(VpnConnectionStatus.ERROR);
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnectedFastest(Integer connectableId) {
            }

            @Override
            public void onAuthenticationFailed() {
                for (AuthenticateUserCallback cb : all(callback)) {
                    cb.onAuthFaliure(new SecurityException("VPN authentication failed"));
                }
            }

            @Override
            public void onVpnPermissionRequired() {
                for (AuthenticateUserCallback cb : all(callback)) {
                    cb.onNeedPermission();
                }
            }

            @Override
            public void onAnalyticsSent(AnalyticEvent analyticEvent) {
            }
        };
    }

    /** Calls before the sign-in built the client fail as not authenticated. */
    private boolean signedOut(AuthenticateUserCallback callback) {
        if (client != null) {
            return false;
        }
        for (AuthenticateUserCallback cb : all(callback)) {
            cb.onAuthFaliure(new IllegalStateException("The VPN account is not signed in"));
        }
        return true;
    }

    private List<AuthenticateUserCallback> all(AuthenticateUserCallback callback) {
        List<AuthenticateUserCallback> list = new ArrayList<>(callbacks);
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
        return list;
    }

    @Override
    public void initialize(AuthenticateUserCallback callback, InputStream apiKeyInputStream) {
        try {
            Properties p = new Properties();
            p.load(apiKeyInputStream);
            key = p.getProperty("api_url", "").isEmpty() ? null : p;
        } catch (IOException e) {
            Logger.e(TAG, "API key unreadable", e);
            key = null;
        }
        callback.onInitialized(key != null);
    }

    @Override
    public boolean isInitialized() {
        return key != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void authenticate(String userName, Class serviceClass, final AuthenticateUserCallback callback,
            boolean refreshAccessToken, String deviceId) {
        if (client == null) {
            VpnClientBuilder builder = new VpnClientBuilder(context)
                    .setHostname(key.getProperty("api_url"), key.getProperty("api_pins", "").split(","))
                    .setPartnerName(key.getProperty("partner", ""));
            if (serviceClass != null && Activity.class.isAssignableFrom(serviceClass)) {
                builder.setConfigActivity((Class<? extends Activity>) serviceClass);
            }
            client = builder.build();
            client.addVpnStatusListener(statusListener);
        }
        client.authenticate(userName, results(callback, () -> {
            for (AuthenticateUserCallback cb : all(callback)) {
                cb.onAuthSuccess();
            }
        }));
    }

    @Override
    public boolean isAuthenticated() {
        return client != null && client.isAuthenticated();
    }

    @Override
    public void clearAuthentication() {
        if (client != null) {
            client.clearAuthentication();
        }
    }

    @Override
    public void getCountryList(final AuthenticateUserCallback callback) {
        if (signedOut(callback)) {
            return;
        }
        final List<AuthenticateUserCallback.CountryStructure> places = new ArrayList<>();
        client.getCountryList(new Forward(callback) {
            @Override
            public void onSuccess(Object result) {
                for (Connectable c : (List<Connectable>) result) {
                    places.add(new AuthenticateUserCallback.CountryStructure(c.getConnectableIso(), c.getConnectableId(),
                            c.getConnectableName()));
                }
                callback.onCountryListResponse(places);
            }
        });
    }

    @Override
    public void getDataUsage(final AuthenticateUserCallback callback) {
        if (signedOut(callback)) {
            return;
        }
        client.getDataUsage(new Forward(callback) {
            @Override
            public void onSuccess(Object result) {
                callback.onDataUsageResponse((DataUsageResponse) result);
            }
        });
    }

    @Override
    public void getUserDetails(final AuthenticateUserCallback callback) {
        if (signedOut(callback)) {
            return;
        }
        client.getUser(new Forward(callback) {
            @Override
            public void onSuccess(Object result) {
                callback.onUserInfo((UserInfo) result);
            }
        });
    }

    @Override
    public void requestPlanChange(final AuthenticateUserCallback callback) {
        if (signedOut(callback)) {
            return;
        }
        client.requestPlanChange(new Forward(callback) {
            @Override
            public void onSuccess(Object result) {
                callback.onPlanChangeRequested();
            }
        });
    }

    @Override
    public void startVpnDefault(AuthenticateUserCallback callback, Set<String> packageNames) {
        if (signedOut(callback)) {
            return;
        }
        whitelist(packageNames);
        client.connectClosest(results(callback, () -> { }));
    }

    @Override
    public void startVpnForCountry(String country, AuthenticateUserCallback callback, Set<String> packageNames) {
        if (signedOut(callback)) {
            return;
        }
        whitelist(packageNames);
        client.connectCountry(country, results(callback, () -> { }));
        callback.onCountrySelected(country);
    }

    private void whitelist(Set<String> packageNames) {
        if (packageNames != null && !packageNames.isEmpty()) {
            client.updateWhiteListPackages(packageNames);
        }
    }

    @Override
    public void updatePackagesAndRetry(AuthenticateUserCallback callback, Set<String> packageNames) {
        if (signedOut(callback)) {
            return;
        }
        whitelist(packageNames);
        client.retryLastConnection(results(callback, () -> { }));
    }

    @Override
    public void retryLastConnection(AuthenticateUserCallback callback) {
        if (signedOut(callback)) {
            return;
        }
        client.retryLastConnection(results(callback, () -> { }));
    }

    @Override
    public void stopVpn() {
        if (client != null) {
            client.disconnect();
        }
    }

    @Override
    public void toggleKillSwitch(Boolean status) {
        if (client != null) {
            client.toggleKillSwitch(status);
        }
    }

    @Override
    public boolean isVPNPermissionGranted() {
        return android.net.VpnService.prepare(context) == null;
    }

    @Override
    public boolean isVPNConnectionInProgress() {
        return client != null && client.isVpnConnecting();
    }

    @Override
    public boolean isVpnConnected() {
        return client != null && client.getCurrentConnectionStatus() == VpnConnectionStatus.CONNECTED;
    }

    @Override
    public VPNStatusListner.ConnectionStatus getCurrentConnectionStatus() {
        return client == null ? VPNStatusListner.ConnectionStatus.DISCONNECTED : map(client.getCurrentConnectionStatus());
    }

    @Override
    public List<VpnStatusListener> getStatusListeners() {
        return client == null ? Collections.emptyList() : client.getStatusListeners();
    }

    @Override
    public void addStatusCallbackListner(VPNStatusListner listner) {
        if (!statusListners.contains(listner)) {
            statusListners.add(listner);
        }
    }

    @Override
    public void removeStatusCallbackListner(VPNStatusListner listner) {
        statusListners.remove(listner);
    }

    @Override
    public void addCallbackListner(AuthenticateUserCallback callback) {
        callbacks.add(callback);
    }

    /** A client call whose errors go to the callback. */
    private abstract class Forward implements PolarCallback {
        private final PolarCallback errors;

        Forward(AuthenticateUserCallback callback) {
            errors = results(callback, () -> { });
        }

        @Override public void onError(Throwable throwable) { errors.onError(throwable); }
        @Override public void onDisconnected() { }
        @Override public void onConnectedFastest(Integer connectableId) { }
        @Override public void onAuthenticationFailed() { errors.onAuthenticationFailed(); }
        @Override public void onVpnPermissionRequired() { errors.onVpnPermissionRequired(); }
        @Override public void onAnalyticsSent(AnalyticEvent analyticEvent) { }
    }
}
