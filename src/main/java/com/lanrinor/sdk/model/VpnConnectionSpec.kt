package com.lanrinor.sdk.model

class VpnConnectionSpec {

    var enableKillSwitch = false

    var enableObfuscation = false

    var notificationBarIcon = 0
        private set

    var channelName = "VPN"

    private var alwaysShowDefaultNotification = false

    private val notificationStatusList = ArrayList<String>()
    /**
     * Returns the backing list itself, so a held reference also sees later calls to
     * setNotificationStatuses.
     */
    val notificationStatuses: List<String>
        get() = notificationStatusList

    private val notificationActionList = ArrayList<String>()
    val notificationActions: List<String>
        get() = notificationActionList

    var whiteListPackages: Set<String>? = null

    var broadcastReceiver: String? = null
        private set

    var notificationId = -1

    var networkInactivityTimeout: Long = -1

    var loggingEnabled: Boolean = true

    var maxConnectionAttempts: Int = -1

    var useFallbackApi: Boolean = false

    var configActivity: String? = null

    fun setAlwaysShowDefaultNotification() {
        alwaysShowDefaultNotification = true
    }

    fun alwaysShowDefaultNotification(): Boolean = alwaysShowDefaultNotification

    fun setBroadcast(broadcast: String) {
        broadcastReceiver = broadcast
    }

    /**
     * Clears the list first, so passing null leaves no actions; otherwise the list holds only the
     * disconnect prompt.
     */
    fun setNotificationAction(actions: NotificationAction?) {
        notificationActionList.clear()
        if (actions != null) {
            notificationActionList.add(actions.promptDisconnect())
        }
    }

    /**
     * Replaces any earlier texts with five in fixed order, index 0 initializing through index 4
     * error.
     */
    fun setNotificationStatuses(notifications: NotificationStatus) {
        notificationStatusList.clear()
        notificationStatusList.add(notifications.initializing())
        notificationStatusList.add(notifications.connecting())
        notificationStatusList.add(notifications.reconnecting())
        notificationStatusList.add(notifications.connected())
        notificationStatusList.add(notifications.error())
    }

    interface NotificationAction {
        fun promptDisconnect(): String
    }

    interface NotificationStatus {
        fun initializing(): String
        fun connecting(): String
        fun reconnecting(): String
        fun connected(): String
        fun error(): String
    }

    companion object {
        private const val TAG = "VpnConnectionSpec"
    }
}
