package com.zenrivio.verizon.vpn.manager;

import android.content.Context;

import com.lanrinor.sdk.view.VpnPermissionActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.vpn.VPNService;
import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.result.callback.GetPlanStatusCallback;
import com.zenrivio.android.vpn.result.callback.LoginCallback;
import com.zenrivio.android.vpn.result.callback.StartVPNCallback;
import com.zenrivio.android.vpn.result.callback.StopVPNCallback;
import com.zenrivio.android.vpn.result.data.User;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.android.vpn.settings.VPNStorage;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * The Safe Wi-Fi screens' hold on the VPN service ("mfe.vpn") that the framework built.
 */
public class VpnManager {
    private static final String TAG = "VpnManager";
    /** VPNStorage key of the VPN account's sign-in token. */
    public static final String KEY_TOKEN = "token";
    private static VpnManager instance;

    private final Context context;
    private int notificationId;
    /** A sign-in is under way: the start asked meanwhile (the latest) is made when it ends. */
    private boolean signingIn;
    private Runnable afterSignIn;

    private VpnManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized VpnManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VpnManager(context);
        }
        return instance;
    }

    private VPNService service() {
        Object service = AppFramework.getInstance(context).getService(VPNService.NAME);
        return service instanceof VPNService ? (VPNService) service : null;
    }

    /** Loads the VPN API settings and signs in with the stored token, once: one sign-in at a time. */
    public synchronized void init() {
        VPNService service = service();
        if (service == null) {
            return;
        }
        if (!isInitialized()) {
            service.init(context, false, VpnPermissionActivity.class);
        }
        String token = new VPNStorage(context).getString(KEY_TOKEN, "");
        if (!service.isLoggedIn() && !token.isEmpty() && !signingIn) {
            signingIn = true;
            service.login(token, "", new LoginCallback() {
                @Override
                public void success(User user) {
                    Logger.debug(TAG, "signed in: " + user);
                    signInEnded();
                }

                @Override
                public void failure(SDKException exception) {
                    Logger.warn(TAG, "sign-in failed: " + exception);
                    signInEnded();
                }
            });
        }
    }

    private void signInEnded() {
        Runnable start;
        synchronized (this) {
            signingIn = false;
            start = afterSignIn;
            afterSignIn = null;
        }
        if (start != null) {
            start.run();
        }
    }

    public boolean isInitialized() {
        VPNService service = service();
        return service instanceof com.zenrivio.vpn_sdk.interfaces.VPNManager
                && ((com.zenrivio.vpn_sdk.interfaces.VPNManager) service).isInitialized();
    }

    public void addVpnStateListener(VpnStateListener listener) {
        VPNService service = service();
        if (service != null) {
            service.addVpnListener(listener);
        }
    }

    public void removeVpnStateListener(VpnStateListener listener) {
        VPNService service = service();
        if (service != null) {
            service.removeVpnListener(listener);
        }
    }

    public void setNotificationId(int id) {
        notificationId = id;
        VPNService service = service();
        if (service != null) {
            service.setCustomNotification(id);
        }
    }

    /** Whether unknown Wi-Fi networks are to be protected (auto-connect). */
    public boolean isProtectionEnabled() {
        return VpnStorage.getInstance(context).isProtectUnknownWifiEnabled();
    }

    public boolean isVpnStarted() {
        VPNService service = service();
        return service != null && service.isVpnStarted();
    }

    /** Whether the user has turned the VPN on (the setting the Safe Wi-Fi screen stores). */
    public boolean isVpnEnabled() {
        return SettingsStore.getInstance(context).isVpnEnabled();
    }

    public boolean isVpnActive() {
        return getVpnState() == VPNState.CONNECTED;
    }

    public boolean hasVpnPermission() {
        VPNService service = service();
        return service != null && service.hasVPNPermissions();
    }

    public VPNState getVpnState() {
        VPNService service = service();
        return service == null ? VPNState.UNKNOWN : service.getVpnState();
    }

    public void getPlanStatus(GetPlanStatusCallback callback) {
        VPNService service = service();
        if (service != null) {
            service.getPlanStatus(callback);
        }
    }

    public void startVpn(String location, StartVPNCallback callback) {
        synchronized (this) {
            if (signingIn) {
                afterSignIn = () -> startVpn(location, callback);
                return;
            }
        }
        VPNService service = service();
        if (service != null) {
            service.startVPN(location, callback);
        }
    }

    /** The VPN client asks for the VPN permission itself when it lacks it. */
    public void startVpnWithPermission(String location, StartVPNCallback callback) {
        startVpn(location, callback);
    }

    public void stopVpn(StopVPNCallback callback) {
        VPNService service = service();
        if (service != null) {
            service.stopVPN(callback);
        }
    }

    public void disconnect() {
        VPNService service = service();
        if (service != null) {
            service.forceStopVPN();
        }
    }
}
