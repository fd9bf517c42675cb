/*
 * Runs a foreground service that ties VPN protection to network changes and reflects VPN state in
 * notifications. onCreate checks whether the ESAFE_WIFI component is enabled. If it is not, the
 * service stops itself. If it is, the service subscribes to VPN state and, when app permissions
 * are held, starts a SystemIntentReceiver and registers a ConnectivityReceiver bound to this
 * service. onCreate and onStartCommand both promote the service to the foreground. VPN state
 * callbacks drive ConnectionPrompt notifications, updateConnectionState writes the active network
 * into the shared ConnectionState singleton, and onTaskRemoved schedules a restart one second
 * after the task is removed.
 */
package com.zenrivio.verizon.vpn.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.framework.resources.R;
import com.zenrivio.notificationtray.NotificationChannelHelper;
import com.zenrivio.verizon.vpn.handlers.VpnConnector;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.receiver.SystemIntentReceiver;
import com.zenrivio.verizon.vpn.services.jobScheduler.ConnectivityListener;
import com.zenrivio.verizon.vpn.services.jobScheduler.ConnectivityReceiver;
import com.zenrivio.verizon.vpn.ui.networkProtected.NetworkProtectedManager;
import com.zenrivio.verizon.vpn.ui.prompt.ConnectionPrompt;
import com.zenrivio.verizon.vpn.utils.LocationUtils;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;

public class ConnectivityListenerService extends Service
        implements VpnStateListener, ConnectivityListener {

    private static final String TAG = ConnectivityListenerService.class.getName();
    /**
     * Process-wide instance from ConnectionState.getInstance; updateConnectionState writes the
     * current network type and SSID into it.
     */
    private ConnectionState connectionState;
    /**
     * Created only when ESAFE_WIFI is enabled, so onStartCommand uses a null value to tell that
     * setup was skipped.
     */
    private ConnectionPrompt vpnNotification;
    private VpnManager vpnConnection;
    private SystemIntentReceiver systemIntentReceiver;
    private NetworkProtectedManager networkProtectedNotification;
    /**
     * Used as the foreground id below API 26 and handed to VpnManager on API 26 and above, where
     * the foreground id comes from the stcky_ntf_id resource instead.
     */
    private int notificationId = 20381;
    /**
     * Stays null unless app permissions were present in onCreate, and onDestroy unregisters it
     * only when set.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Read once per service instance. Without permissions neither receiver is registered, so
        // this instance does not follow connectivity broadcasts.
        boolean hasAppPerms = SettingsStore.getInstance(this).hasAppPermissions();
        // These three are fetched before the ESAFE_WIFI check, so onDestroy can still use
        // networkProtectedNotification and vpnConnection on the stop-self path.
        networkProtectedNotification = NetworkProtectedManager.getInstance(this);
        connectionState = ConnectionState.getInstance();
        vpnConnection = VpnManager.getInstance(this);

        if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())) {
            // The listener is added here only when the VPN is already initialized; onStartCommand
            // calls addVpnStateListener again on each start.
            if (vpnConnection.isInitialized()) {
                Logger.debug(TAG, "vpn init true add vpn listener");
                vpnConnection.addVpnStateListener(this);
            }

            vpnNotification = new ConnectionPrompt(this);
            systemIntentReceiver = new SystemIntentReceiver(getApplicationContext());

            if (hasAppPerms) {
                // Both receivers listen for the connectivity action. SystemIntentReceiver handles
                // it through its own switch, while connectivityReceiver is given this service as
                // its ConnectivityListener.
                systemIntentReceiver.start();
                connectivityReceiver = new ConnectivityReceiver(this);
                registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vpnConnection.setNotificationId(notificationId);
            }

            // API 26 and above post the channel-backed notification from buildNotification under
            // the stcky_ntf_id resource id. Older versions pass an empty Notification with
            // notificationId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(getResources().getInteger(R.integer.stcky_ntf_id),
                        buildNotification());
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "start Foreground create notification on Android O and above");
                }
            } else {
                startForeground(notificationId, new Notification());
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "start Foreground for Android O and below");
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "on create of Connectivity Listener service is called");
            }
        } else {
            // With the feature disabled, the service ends itself and drops any foreground
            // notification. No receivers or VPN listener were registered on this path.
            stopSelf();
            stopForeground(true);
            Logger.debug(TAG, "Connectivity Listener service stop self");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "on Start Command started");
        }

        // Repeated on every start command, so each start brings the service back into the
        // foreground with the same notification and id as onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(getResources().getInteger(R.integer.stcky_ntf_id), buildNotification());
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "start Foreground on start command");
            }
        } else {
            startForeground(notificationId, new Notification());
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "start Foreground on start command for Android O and below");
            }
        }

        // vpnNotification is null only when ESAFE_WIFI was disabled in onCreate, so the VPN
        // listener and state refresh are skipped.
        if (vpnNotification == null) {
            return super.onStartCommand(intent, flags, startid);
        }

        if (vpnConnection != null) {
            vpnConnection.addVpnStateListener(this);
            // Refreshes ConnectionState from the current active network right after subscribing,
            // so the state matches the network at start time.
            updateConnectionState();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "init vpn on service started if it's not before");
            }
        } else {
            VpnManager.getInstance(this);
            vpnConnection.addVpnStateListener(this);
            updateConnectionState();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "vpn connection instance is null");
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "service stopped");
        super.onDestroy();
        // systemIntentReceiver is null when ESAFE_WIFI was disabled, and its stop unregisters only
        // if start ran.
        if (systemIntentReceiver != null) {
            systemIntentReceiver.stop();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Stop system Intent Receiver");
            }
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "System Intent Receiver is null");
            }
        }
        // These two fields are set before the ESAFE_WIFI branch in onCreate, so they are non-null
        // on both paths.
        networkProtectedNotification.onServiceDestroyed();
        vpnConnection.removeVpnStateListener(this);

        // connectivityReceiver was registered only when permissions were present, so it is
        // unregistered under the same condition.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @SuppressLint({"Deprecation", "LaunchActivityFromNotification"})
    private Notification buildNotification() {

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the builder references its id, because on API 26 and
            // above a notification posted to a channel that does not exist is not shown.
            NotificationChannelHelper notificationChannel = NotificationChannelHelper.getInstance(this);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel.getNotificationChannel());
            }

            Intent notificationIntent = new Intent(
                    "mcafee.intent.action.actr");
            // Limiting the action intent to this package means only an activity in this app can
            // resolve it. NEW_TASK is needed when an activity is started from outside an activity,
            // and CLEAR_TASK replaces any existing task.
            notificationIntent.setPackage(this.getPackageName());
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingintent;
            // API 31 and above require an explicit mutability flag on a PendingIntent; earlier
            // versions pass flags 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingintent = PendingIntent
                        .getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingintent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }

            String notificationText = getString(R.string.sticky_notification_content);
            // The title is formatted with the product name from ProductConfig, and BigTextStyle
            // lets the same content text expand past one line.
            notification = new NotificationCompat.Builder(this, notificationChannel.getChannelId())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setContentTitle(getString(R.string.sticky_notification_title,
                            ProductConfig.getValue(this, "product_name")))
                    .setContentText(notificationText).setChannelId(notificationChannel.getChannelId())
                    .setSmallIcon(R.drawable.ic_as_ntf)
                    .setContentIntent(pendingintent).build();
        } else {
            notification = new Notification();
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Dummy Notification end");
        }

        return notification;
    }

    public void updateConnectionState() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE); // Checks the network connection
        // getActiveNetworkInfo returns null when no network is active, and that falls into the
        // disconnected branch below.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        String ssid = LocationUtils.getSsid(this);

        // A CONNECTING network passes this check but fails the CONNECTED test, so the state is
        // left unchanged. The same holds for connected Wi-Fi with an empty SSID and for any type
        // other than Wi-Fi or mobile.
        if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
            if (activeInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                if (activeInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI
                        && !TextUtils.isEmpty(ssid)) {
                    // Wi-Fi records the SSID, read again through LocationUtils. Mobile records an
                    // empty name.
                    connectionState.updateState(ConnectionState.ConnectionType.TYPE_WIFI_CONNECTED,
                            LocationUtils.getSsid(this));
                } else if (activeInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
                    connectionState
                            .updateState(ConnectionState.ConnectionType.TYPE_MOBILE_CONNECTED, "");
                }
            }
        } else {
            // Disconnected clears the network protected status
            networkProtectedNotification.onNetworkDisconnected();
            connectionState.updateState(ConnectionState.ConnectionType.TYPE_DISCONNECTED, "");
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "connection state " + connectionState.getConnectionType());
        }
    }

    @Override
    public void vpnStateChanged(VPNState state) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "vpnStateChanged: " + state.toString());
        }
        // CONNECTING and CONNECTED show the same title and message and differ only in the last
        // argument to showNotification.
        switch (state) {
            case CONNECTING:
                vpnNotification.showNotification(getString(com.zenrivio.verizon.vpn.R.string.safewifi_notification_title),
                        getString(com.zenrivio.verizon.vpn.R.string.safewifi_notification_message), false);
                break;
            case CONNECTED:
                vpnNotification.showNotification(getString(com.zenrivio.verizon.vpn.R.string.safewifi_notification_title),
                        getString(com.zenrivio.verizon.vpn.R.string.safewifi_notification_message), true);
                break;
            case IDLE:
            case UNKNOWN:
                // For IDLE and UNKNOWN, the prompt is kept while protection is still enabled.
                // Otherwise, on API levels above 26, the service also leaves the foreground before
                // the prompt is cancelled.
                if (!vpnConnection.isProtectionEnabled()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                        stopForeground(false); // true will remove the notification and vice versa
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "remove vpn notification as its stopped");
                        }
                    }
                    vpnNotification.cancelNotification();

                }
                break;
            case DISCONNECTING:
            case NEEDS_VPN_PERMISSION:
                // These states cancel the prompt regardless of whether protection is enabled.
                vpnNotification.cancelNotification();
                break;
            case ERROR:
                vpnNotification.showNotification(getString(com.zenrivio.verizon.vpn.R.string.safewifi_notification_error_title),
                        getString(com.zenrivio.verizon.vpn.R.string.safewifi_notification_error_message), false);
                break;
            default:
                break;
        }
    }

    @Override
    public void vpnError(SDKException exception) {
        // Errors are only logged here; notifications change through vpnStateChanged, including its
        // ERROR case.
        if (Logger.isLoggable(TAG, Log.ERROR)) {
            Logger.error(TAG, "vpnError: " + exception.toString());

        }
    }

    @Override
    public void onNetworkChanged(boolean status) {
        // Only a true status triggers a connect attempt, using a new VpnConnector per call; false
        // is only logged.
        if (status) {
            VpnConnector vpnConnector = new VpnConnector(this);
            vpnConnector.connect();
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "on network connection changed" + status);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // An explicit intent for this same service class, wrapped as a one-shot PendingIntent with
        // request code 1, so the alarm starts this service.
        Intent startServiceIntent = new Intent(getApplicationContext(), getClass());
        startServiceIntent.setPackage(getPackageName());
        final PendingIntent restartServicePendingServiceintent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            restartServicePendingServiceintent = PendingIntent
                    .getService(getApplicationContext(), 1, startServiceIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            restartServicePendingServiceintent = PendingIntent
                    .getService(getApplicationContext(), 1, startServiceIntent,
                            PendingIntent.FLAG_ONE_SHOT);
        }
        // ELAPSED_REALTIME is a non-waking alarm, so the restart fires 1000 ms after removal or,
        // if the device is asleep, when it next wakes.
        final AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null) {
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000, restartServicePendingServiceintent);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "on app killed, use alarm manager to start again");
        }
        super.onTaskRemoved(rootIntent);
    }
}
