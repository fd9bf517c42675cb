/*
 * Declares the client contract for authenticating, connecting, fetching account data, recording
 * analytics and changing VPN settings. Every operation that takes a PolarCallback returns Unit and
 * hands its outcome to that callback. Status checks, listener lookups and notification queries
 * return their values directly, and setters act on the value passed in.
 */
package com.lanrinor.sdk.client

import android.content.Context
import android.os.RemoteException
import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.sdk.analytics.PolarAnalyticsStatus
import com.lanrinor.sdk.listener.VpnStatusListener
import com.lanrinor.sdk.model.Connectable
import com.lanrinor.sdk.model.RatingAnalyticEvent
import com.lanrinor.sdk.view.PolarCallback
import com.lanrinor.sdk.vpnservice.NullServiceConnectionException

interface VpnClient {
  fun authenticate(
      idToken: String,
      callback: PolarCallback,
  )

  fun retryLastConnection(callback: PolarCallback)

  fun connectClosest(callback: PolarCallback)

  fun connectCountry(
      connectTo: String,
      callback: PolarCallback,
  )

  fun connectRegion(
      regionId: Int,
      callback: PolarCallback,
  )

  fun connectToConnectable(
      connectable: Connectable,
      callback: PolarCallback,
  )

  fun getCountryList(callback: PolarCallback)

  fun getDataUsage(callback: PolarCallback)

  fun getUser(callback: PolarCallback)

  fun requestPlanChange(callback: PolarCallback)

  fun enableAnalytics(
      optIn: Boolean,
      additionalClientValues: Map<String, Any>,
  )

  /**
   * Unlike the other analytics setters, which return Unit, this one returns a PolarAnalyticsStatus
   * for the recorded start time.
   */
  fun setConnectionAnalyticsClientStepTime(startTimeInMillis: Long): PolarAnalyticsStatus

  fun setConnectionAnalyticsCountryConnectingFrom(connectionAnalyticsIso: String)

  fun updateAnalyticsClientValues(additionalClientValues: Map<String, Any>)

  /**
   * The callback here is nullable, unlike every other callback parameter in this interface, so
   * callers may pass null.
   */
  fun sendRatingAnalyticEvent(
      callback: PolarCallback?,
      ratingAnalyticEvent: RatingAnalyticEvent,
  )

  fun clearAuthentication()

  fun isAuthenticated(): Boolean

  fun isVpnDisconnected(): Boolean

  fun isVpnConnecting(): Boolean

  fun getCurrentConnectionStatus(): VpnConnectionStatus

  fun setHold(holdState: Boolean)

  fun disconnect()

  fun addVpnStatusListener(listener: VpnStatusListener)

  fun removeVpnStatusListener(listener: VpnStatusListener)

  fun getStatusListeners(): List<VpnStatusListener>

  fun isSDKNotificationVisible(context: Context): Boolean

  fun getNotificationId(): Int

  /**
   * Whether the VPN permission has been granted.
   *
   * @return Boolean
   */
  fun isVpnPermissionGranted(): Boolean

  /**
   * The getter declares InterruptedException, so Java callers reading this property must catch or
   * rethrow that checked exception.
   */
  @get:Throws(InterruptedException::class) val isDataUnlimited: Boolean

  fun updateWhiteListPackages(whiteListPackages: Set<String>)

  /**
   * Java callers must handle both declared exceptions when changing the logging flag.
   */
  @Throws(RemoteException::class, NullServiceConnectionException::class)
  fun updateLoggingEnabled(updatedVpnSdkLoggingEnabled: Boolean)

  fun toggleKillSwitch(enabled: Boolean)

  fun isUsingBackupApi(): Boolean

  fun toggleObfuscation(enabled: Boolean)
}
