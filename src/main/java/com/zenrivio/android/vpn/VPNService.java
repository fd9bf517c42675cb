/*
 * Declares the VPN service facade. Callers initialise it with a context and a logging flag, and
 * optionally with the activity class used for the VPN permission prompt. They then sign in, query
 * countries and plan status, purchase, and start or stop the tunnel. Results return through the
 * callback object passed to each call. State and traffic changes reach listeners that callers add
 * and remove. A few synchronous getters report the current state, traffic stats, start timestamp
 * and permission status.
 */
package com.zenrivio.android.vpn;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.android.vpn.result.callback.CountryListCallback;
import com.zenrivio.android.vpn.result.callback.CurrentUserCallback;
import com.zenrivio.android.vpn.result.callback.GetPlanStatusCallback;
import com.zenrivio.android.vpn.result.callback.LoginCallback;
import com.zenrivio.android.vpn.result.callback.LogoutCallback;
import com.zenrivio.android.vpn.result.callback.PurchaseCallback;
import com.zenrivio.android.vpn.result.callback.StartVPNCallback;
import com.zenrivio.android.vpn.result.callback.StopVPNCallback;
import com.zenrivio.android.vpn.result.data.TrafficStats;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.TrafficListener;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.security.ServiceFacade;

import java.util.List;
import java.util.Vector;

public interface VPNService extends ServiceFacade {
    String NAME = "mfe.vpn";


    /**
     * Superseded by the overload that also takes the permission activity class.
     */
    @Deprecated
    void init(Context context, boolean enableLogging);

    void init(Context context, boolean enableLogging, Class<? extends Activity> vpnPermissionActivityClass) ;

    /**
     * Alternative initialiser that takes a package vector and a default-allow flag instead of the
     * logging and activity arguments.
     */
    void initWithByPassAllow(Context context, Vector<String> aApps, boolean aDefaultAllow);

    void updateLoggingEnabled(boolean enabled);

    void getCountries(final CountryListCallback callback);

    /**
     * Starts the tunnel with the listed packages excluded; the overload without a brand leaves the
     * brand choice to the implementation.
     */
    void startVPNExceptApps(String brand, List<String> pkgs, StartVPNCallback callback);

    void startVPNExceptApps(List<String> pkgs, StartVPNCallback callback);

    void addVpnListener(VpnStateListener vpnListener);
    void removeVpnListener(VpnStateListener vpnListener);

    void getPlanStatus(final GetPlanStatusCallback callback);

    /**
     * Three purchase overloads differ in what they pass along with the identifier: a check time in
     * hours, a currency as well, or neither.
     */
    void purchase(final String id, final int checkTimeHours,  final PurchaseCallback callback);

    void purchase(final String sku, final int checkTimeHours, final String currency, final PurchaseCallback callback);

    void purchase(final String sku, final PurchaseCallback callback);
    void login(final String username, final String password, final LoginCallback callback);
    void login(final String username, final String password, final String aFirstName, final String aLastName, final LoginCallback callback);
    void login(final String username, final String password, final String aFirstName, final String aLastName, final String aNickName, final LoginCallback callback);

    void logout(final LogoutCallback callback);

    void currentUser(final CurrentUserCallback callback);

    /**
     * The country-less overload leaves server location to the implementation.
     */
    void startVPN(String country, final StartVPNCallback callback);
    void startVPN(final StartVPNCallback callback);

    void stopVPN(final StopVPNCallback callback);

    boolean isLoggedIn();

    boolean isVpnStarted();

    void setCustomNotification(final int iconID);

    TrafficStats getTrafficStats();

    /**
     * Unlike stopVPN it takes no callback, so completion is not reported to the caller.
     */
    void forceStopVPN();

    VPNState getVpnState();

    long getStartVpnTimestamp();

    void addTrafficListener(TrafficListener listener);

    void removeTrafficListener(TrafficListener listener);

    /**
     * Updates the package list and reports through the same callback type that starting the VPN
     * uses.
     */
    void updateWhiteListPackage(final List<String> pkgs, final StartVPNCallback callback);

    boolean hasVPNPermissions();
}
