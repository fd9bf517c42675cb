/*
 * Defines a binder contract through which a client starts, stops and configures a service, toggles
 * its scan and protection features, schedules scans and updates, and reads threat, scan, alert and
 * log records. Stub.asInterface returns the in-process object directly or wraps a remote binder in
 * MdmCmdProxy. Each proxy method writes the interface token and its arguments into a pooled
 * Parcel, sends it under a fixed transaction code, and decodes the reply, while Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the concrete method and writes
 * the result. Proxy and stub share nothing but those codes, argument orders and encodings, so a
 * change to one must be mirrored in the other. A process-wide fallback, settable once, receives
 * calls the remote side reports as unhandled.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method may throw RemoteException because a call through MdmCmdProxy crosses a process
 * boundary and the remote side can die or reject the transaction; a local implementation reached
 * through asInterface is called directly and only throws what it throws itself.
 */
public interface IMdmCmd extends IInterface {
  /**
   * The schedule value travels as a raw int with no range check on either side of the binder, so
   * any meaning or validation belongs to the implementation.
   */
  void configureScheduledPrivacyScan(int schedule) throws RemoteException;
  
  void enableAutoPrivacyScan(boolean enable) throws RemoteException;
  
  void enableRealTimeScan(boolean enable) throws RemoteException;
  
  void enableScheduledScan(boolean enable) throws RemoteException;
  
  void enableScheduledUpdate(boolean enable) throws RemoteException;
  
  void enableVSMAppScan(boolean enable) throws RemoteException;
  
  void enableVSMFileScan(boolean enable) throws RemoteException;
  
  void enableVSMMaliciousAppsFilesNotifications(boolean enable) throws RemoteException;
  
  void enableVSMMessageScan(boolean enable) throws RemoteException;
  
  void enableVSMUnwantedAppsScan(boolean enable) throws RemoteException;
  
  void enableWebSecurity(boolean enable) throws RemoteException;
  
  void enableWebSecurityAlert(boolean enable) throws RemoteException;
  
  void enableWifiSecurity(boolean enable) throws RemoteException;
  
  /**
   * List results cross the binder as typed lists, so a null returned by the implementation reaches
   * the caller as null rather than an empty list; callers must handle both.
   */
  List<Threat> getAllAVThreats() throws RemoteException;
  
  List<Threat> getAllThreats() throws RemoteException;
  
  List<String> getAppsWithHighDataExposure() throws RemoteException;
  
  List<WifiAlertLog> getIgnoredWiFiAlertsByDay() throws RemoteException;
  
  /**
   * Times are carried as plain longs with no unit conversion on the wire, so whatever the
   * implementation returns is exactly what the caller receives.
   */
  long getLastScanTime() throws RemoteException;
  
  long getLastSignatureCheckTime() throws RemoteException;
  
  long getLastUpdateTime() throws RemoteException;
  
  /**
   * The three strings are written and read in this parameter order, language then country then
   * variant; reordering the parameters without changing both proxy and stub would silently swap
   * the values.
   */
  List<IPCSecurityLog> getLocaleSecurityLogs(String language, String country, String variant) throws RemoteException;
  
  int getMDMVersion() throws RemoteException;
  
  String getMcAfeeAccountID() throws RemoteException;
  
  String getMmsVersion() throws RemoteException;
  
  long getNextScanTime() throws RemoteException;
  
  int getPrivacyAlertCount() throws RemoteException;
  
  List<String> getRedRatedVisitedUrlList() throws RemoteException;
  
  List<ScanLog> getScannedThreatLogs() throws RemoteException;
  
  List<IPCSecurityLog> getSecurityLogs() throws RemoteException;
  
  String getSignatureVersion() throws RemoteException;
  
  String getSubscriptionType() throws RemoteException;
  
  List<ThreatHistory> getThreatHistory() throws RemoteException;
  
  List<WifiAlertLog> getWiFiAlertsByDay() throws RemoteException;
  
  boolean isActivated() throws RemoteException;
  
  boolean isAndroidRooting() throws RemoteException;
  
  boolean isDigitalSecureActivated() throws RemoteException;
  
  boolean isMDNCaptured() throws RemoteException;
  
  boolean isMMSPinEnabled() throws RemoteException;
  
  boolean isPrivacyScanEnabled() throws RemoteException;
  
  boolean isRealtimeScanEnabled() throws RemoteException;
  
  boolean isRunning() throws RemoteException;
  
  boolean isScheduledScanEnabled() throws RemoteException;
  
  boolean isScheduledUpdateEnabled() throws RemoteException;
  
  boolean isUserEnrolledToCSID() throws RemoteException;
  
  boolean isUserEnrolledToDwm() throws RemoteException;
  
  boolean isVPNAutoConnectEnabled() throws RemoteException;
  
  boolean isVPNConnected() throws RemoteException;
  
  boolean isWebSecurityEnabled() throws RemoteException;
  
  boolean isWiFiSecurityEnabled() throws RemoteException;
  
  /**
   * The listener crosses the binder as its IBinder, so the service sees the same binder token for
   * a given listener on both the register and the unregister call.
   */
  void registerEventListener(IMdmEventListener listener) throws RemoteException;
  
  void resetRealtimeScanSettings() throws RemoteException;
  
  void resetScheduledScanSettings() throws RemoteException;
  
  void resetScheduledUpdateSettings() throws RemoteException;
  
  void runDemandScan() throws RemoteException;
  
  void runUpdateSignature() throws RemoteException;
  
  /**
   * The four ints are sent in declaration order, mode, day, hour, minute, and the stub reads them
   * back in that order; none is range-checked here.
   */
  void setScheduledScan(int mode, int day, int hour, int minute) throws RemoteException;
  
  void setScheduledUpdate(int mode, int day, int hour, int minute) throws RemoteException;
  
  void shutdown() throws RemoteException;
  
  void start() throws RemoteException;
  
  void unregisterEventListener(IMdmEventListener listener) throws RemoteException;
  
  /**
   * Base class for the service-side implementation: a subclass supplies the interface methods and
   * this class turns incoming transactions into calls on them, and it also hosts asInterface and
   * the process-wide default-implementation slot used by the proxy.
   */
  public static abstract class Stub extends Binder implements IMdmCmd {
    public Stub() {
      // Registering the object under the descriptor lets queryLocalInterface on this binder return
      // the object itself, which is what lets asInterface skip parceling when client and service
      // share a process.
      attachInterface(this, "com.zenrivio.mdm.connmgr.IMdmCmd");
    }
    
    /**
     * Converts a raw IBinder from a service connection into an IMdmCmd, choosing between the local
     * object and a new proxy; a fresh MdmCmdProxy is created on each call for a remote binder.
     */
    public static IMdmCmd asInterface(IBinder binder) {
      // A null binder, such as one from a connection that supplied none, yields null instead of a
      // proxy wrapping nothing.
      if (binder == null)
        return null; 
      // For a binder living in this process and attached under the same descriptor, this returns
      // the Stub itself; for a remote binder it returns null and control falls through to the
      // proxy.
      IInterface iInterface = binder.queryLocalInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
      // The instanceof test guards against a local object registered under this descriptor that
      // does not implement IMdmCmd, in which case it is wrapped like a remote binder.
      if (iInterface != null && iInterface instanceof IMdmCmd)
        return (IMdmCmd)iInterface; 
      return new MdmCmdProxy(binder);
    }
    
    /**
     * Returns the fallback every MdmCmdProxy in the process consults when a transaction comes back
     * unhandled; null until setDefaultImpl succeeds.
     */
    public static IMdmCmd getDefaultImpl() {
      return MdmCmdProxy.sDefaultImpl;
    }
    
    /**
     * One-shot setter for the shared fallback. Traced cases: first call with an object stores it
     * and returns true; first call with null stores nothing and returns false, leaving the slot
     * open; any call after a successful one throws IllegalStateException, even when passing the
     * same object.
     */
    public static boolean setDefaultImpl(IMdmCmd impl) {
      if (MdmCmdProxy.sDefaultImpl == null) {
        if (impl != null) {
          MdmCmdProxy.sDefaultImpl = impl;
          return true;
        } 
        return false;
      } 
      // Reaching this line means a fallback is already installed, so replacing it is refused
      // rather than silently swapping the object other proxies may already be using.
      throw new IllegalStateException("setDefaultImpl() called twice");
    }
    
    /**
     * The Stub is itself the Binder, so handing this out lets the platform deliver incoming
     * transactions straight to onTransact.
     */
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Dispatches one incoming transaction by its code. For each known code it checks the interface
     * token, unpacks arguments in the order the proxy wrote them, calls the subclass method,
     * writes the no-exception marker, then writes any result, and returns true to mark the code as
     * handled. An exception thrown by the subclass leaves this method before writeNoException
     * runs.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // These locals are shared across all cases and reassigned per case, since each case returns
      // before another could read a stale value.
      boolean flag;
      long time;
      int count;
      String text;
      List<Threat> threats;
      List<WifiAlertLog> wifiAlerts;
      List<ThreatHistory> history;
      List<ScanLog> scanLogs;
      List<String> strings;
      List<IPCSecurityLog> securityLogs;
      // Case order does not matter because every case returns; each number here must equal the
      // code the matching proxy method passes to transact.
      switch (code) {
        default:
          // Unknown codes go to Binder.onTransact, which returns false for codes it does not
          // handle; the calling proxy sees that false and may then route the call to the default
          // implementation.
          return super.onTransact(code, data, reply, flags);
        // Answers the platform's descriptor query with the descriptor string. This case skips
        // enforceInterface because that query carries no interface token.
        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.zenrivio.mdm.connmgr.IMdmCmd");
          return true;
        case 60:
          // enforceInterface compares the token written by writeInterfaceToken with this
          // descriptor and throws a SecurityException on mismatch, so the call only proceeds when
          // the caller targets this interface; it also advances past the token so the next read
          // starts at the first argument.
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isPrivacyScanEnabled();
          reply.writeNoException();
          // Booleans go out as 1 or 0; the proxy treats any nonzero int as true, so the two ends
          // agree even though only 1 and 0 are written here.
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 59:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          threats = getAllAVThreats();
          reply.writeNoException();
          // writeTypedList writes a length followed by each element through its own Parcelable
          // writer, or a -1 marker for a null list, and the proxy decodes it with the element
          // type's CREATOR.
          reply.writeTypedList(threats);
          return true;
        case 58:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isUserEnrolledToCSID();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 57:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isUserEnrolledToDwm();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 56:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isVPNAutoConnectEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 55:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isVPNConnected();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 54:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Codes 53 and 54 carry the same element type, so swapping their numbers in only one of
          // proxy or stub would still decode cleanly yet return the other list.
          wifiAlerts = getIgnoredWiFiAlertsByDay();
          reply.writeNoException();
          reply.writeTypedList(wifiAlerts);
          return true;
        case 53:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          wifiAlerts = getWiFiAlertsByDay();
          reply.writeNoException();
          reply.writeTypedList(wifiAlerts);
          return true;
        case 52:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isWiFiSecurityEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 51:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isWebSecurityEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 50:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          history = getThreatHistory();
          reply.writeNoException();
          reply.writeTypedList(history);
          return true;
        case 49:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          scanLogs = getScannedThreatLogs();
          reply.writeNoException();
          reply.writeTypedList(scanLogs);
          return true;
        case 48:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          text = getSubscriptionType();
          reply.writeNoException();
          // A null string is preserved: writeString records it as null and the proxy's readString
          // returns null, not an empty string.
          reply.writeString(text);
          return true;
        case 47:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isMDNCaptured();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 46:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isDigitalSecureActivated();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 45:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Booleans arrive as ints; for example enableWifiSecurity(true) on the proxy writes 1,
          // this read sees 1, sets flag to true, and the implementation receives true, while 0
          // yields false.
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableWifiSecurity(flag);
          reply.writeNoException();
          return true;
        case 44:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableWebSecurityAlert(flag);
          reply.writeNoException();
          return true;
        case 43:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableWebSecurity(flag);
          reply.writeNoException();
          return true;
        case 42:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // The schedule int is forwarded exactly as read, with no translation between proxy and
          // implementation.
          configureScheduledPrivacyScan(data.readInt());
          reply.writeNoException();
          return true;
        case 41:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableAutoPrivacyScan(flag);
          reply.writeNoException();
          return true;
        case 40:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableVSMMaliciousAppsFilesNotifications(flag);
          reply.writeNoException();
          return true;
        case 39:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableVSMFileScan(flag);
          reply.writeNoException();
          return true;
        case 38:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableVSMMessageScan(flag);
          reply.writeNoException();
          return true;
        case 37:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableVSMUnwantedAppsScan(flag);
          reply.writeNoException();
          return true;
        case 36:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableVSMAppScan(flag);
          reply.writeNoException();
          return true;
        case 35:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          strings = getRedRatedVisitedUrlList();
          reply.writeNoException();
          // String lists use writeStringList, which the proxy pairs with createStringArrayList; a
          // null list stays null across the call.
          reply.writeStringList(strings);
          return true;
        case 34:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          strings = getAppsWithHighDataExposure();
          reply.writeNoException();
          reply.writeStringList(strings);
          return true;
        case 33:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          count = getPrivacyAlertCount();
          reply.writeNoException();
          // The int result is written after the no-exception marker, matching the proxy, which
          // calls readException before readInt.
          reply.writeInt(count);
          return true;
        case 32:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          time = getNextScanTime();
          reply.writeNoException();
          // Longs use their own writeLong slot; the proxy must read them with readLong, since
          // reading an int here would misalign the reply.
          reply.writeLong(time);
          return true;
        case 31:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isAndroidRooting();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 30:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          time = getLastSignatureCheckTime();
          reply.writeNoException();
          reply.writeLong(time);
          return true;
        case 29:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          time = getLastScanTime();
          reply.writeNoException();
          reply.writeLong(time);
          return true;
        case 28:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          threats = getAllThreats();
          reply.writeNoException();
          reply.writeTypedList(threats);
          return true;
        case 27:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Reads the listener binder the proxy wrote and rewraps it with the listener interface's
          // own asInterface before handing it to the implementation.
          unregisterEventListener(IMdmEventListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 26:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // The listener's binder is read from the parcel and converted with
          // IMdmEventListener.Stub.asInterface, so the implementation receives an object it can
          // call back on, whether the listener lives in this process or another.
          registerEventListener(IMdmEventListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 25:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          text = getMcAfeeAccountID();
          reply.writeNoException();
          reply.writeString(text);
          return true;
        case 24:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          count = getMDMVersion();
          reply.writeNoException();
          reply.writeInt(count);
          return true;
        case 23:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isMMSPinEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 22:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isActivated();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 21:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isRunning();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 20:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          time = getLastUpdateTime();
          reply.writeNoException();
          reply.writeLong(time);
          return true;
        case 19:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Java evaluates method arguments left to right, so the three readString calls consume
          // language, country and variant in the order the proxy wrote them.
          securityLogs = getLocaleSecurityLogs(data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          reply.writeTypedList(securityLogs);
          return true;
        case 18:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Left-to-right argument evaluation makes these four reads yield mode, day, hour and
          // minute in the order the proxy wrote them; the same holds for setScheduledScan below.
          setScheduledUpdate(data.readInt(), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 17:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          setScheduledScan(data.readInt(), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 16:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          text = getMmsVersion();
          reply.writeNoException();
          reply.writeString(text);
          return true;
        case 15:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          securityLogs = getSecurityLogs();
          reply.writeNoException();
          reply.writeTypedList(securityLogs);
          return true;
        case 14:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isScheduledUpdateEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 13:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isScheduledScanEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 12:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          flag = isRealtimeScanEnabled();
          reply.writeNoException();
          reply.writeInt(flag ? 1 : 0);
          return true;
        case 11:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          text = getSignatureVersion();
          reply.writeNoException();
          reply.writeString(text);
          return true;
        case 10:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          resetScheduledUpdateSettings();
          reply.writeNoException();
          return true;
        case 9:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          resetScheduledScanSettings();
          reply.writeNoException();
          return true;
        case 8:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          resetRealtimeScanSettings();
          reply.writeNoException();
          return true;
        case 7:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableScheduledUpdate(flag);
          reply.writeNoException();
          return true;
        case 6:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableScheduledScan(flag);
          reply.writeNoException();
          return true;
        case 5:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (data.readInt() != 0) {
            flag = true;
          } else {
            flag = false;
          } 
          enableRealTimeScan(flag);
          reply.writeNoException();
          return true;
        case 4:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Command-style calls with no arguments and no result still get a reply holding only the
          // no-exception marker, so the proxy's blocking transact returns after the
          // implementation's method has returned.
          runDemandScan();
          reply.writeNoException();
          return true;
        case 3:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          runUpdateSignature();
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          // shutdown and start, codes 2 and 1, follow the same pattern; the dispatcher imposes no
          // call order between them.
          shutdown();
          reply.writeNoException();
          return true;
        case 1:
          data.enforceInterface("com.zenrivio.mdm.connmgr.IMdmCmd");
          start();
          reply.writeNoException();
          return true;
      } 
    }
    
    /**
     * Client-side implementation used when the service lives in another process. Every method
     * follows one template: obtain two pooled parcels, write the interface token and arguments,
     * transact with the method's code, fall back to the default implementation if the call was
     * unhandled, otherwise rethrow any remote exception and decode the result, and recycle both
     * parcels in finally.
     */
    private static class MdmCmdProxy implements IMdmCmd {
      /**
       * Static, so one fallback is shared by all proxies in the process; it is written only
       * through Stub.setDefaultImpl and read through Stub.getDefaultImpl.
       */
      public static IMdmCmd sDefaultImpl;
      
      /**
       * The remote binder every call is sent through; it is fixed at construction and never
       * replaced, so a dead remote makes every later call fail.
       */
      private IBinder mRemote;
      
      MdmCmdProxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      /**
       * Returns the wrapped remote binder rather than this proxy, so identity checks and death
       * registration operate on the real connection.
       */
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      /**
       * Template shared by every proxy method below: only the transaction code, the arguments
       * written and the way the reply is decoded vary between them.
       */
      public void configureScheduledPrivacyScan(int schedule) throws RemoteException {
        // Parcels come from a process-wide pool; both must be handed back through recycle, which
        // the finally block does on every path, including exceptions.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // The token is written first because the stub's enforceInterface reads it before any
          // argument; omitting it would make every call fail with a SecurityException on the
          // service side.
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(schedule);
          // Flags 0 make this a blocking two-way call: the thread waits until the service has run
          // the method and filled the reply. The return value is false when the receiving side did
          // not handle the code.
          boolean handled = this.mRemote.transact(42, data, reply, 0);
          // Only an unhandled transaction goes to the fallback, and only when one is installed;
          // the reply parcel is then left unread and the fallback's own behaviour decides the
          // outcome.
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().configureScheduledPrivacyScan(schedule);
            return;
          } 
          // readException reads the marker the stub wrote and, when the service side reported an
          // exception, rethrows it here in the caller's thread.
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableAutoPrivacyScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Booleans are sent as 1 or 0 because the stub reads an int and compares it with zero.
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(41, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableAutoPrivacyScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableRealTimeScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          // Code 5 must match case 5 in onTransact; codes are not derived from method order in
          // this class, so each number has to be checked against the stub by hand.
          boolean handled = this.mRemote.transact(5, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableRealTimeScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableScheduledScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(6, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableScheduledScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableScheduledUpdate(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(7, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableScheduledUpdate(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableVSMAppScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(36, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableVSMAppScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableVSMFileScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(39, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableVSMFileScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableVSMMaliciousAppsFilesNotifications(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(40, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableVSMMaliciousAppsFilesNotifications(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableVSMMessageScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(38, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableVSMMessageScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableVSMUnwantedAppsScan(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(37, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableVSMUnwantedAppsScan(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableWebSecurity(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(43, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableWebSecurity(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableWebSecurityAlert(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(44, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableWebSecurityAlert(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void enableWifiSecurity(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(enable ? 1 : 0);
          boolean handled = this.mRemote.transact(45, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().enableWifiSecurity(enable);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * After readException, createTypedArrayList reads the length and rebuilds each Threat
       * through its CREATOR; a -1 length from a null list yields null. The decoded list is built
       * fresh in this process and is not shared with the service.
       */
      public List<Threat> getAllAVThreats() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(59, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getAllAVThreats(); 
          reply.readException();
          return reply.createTypedArrayList(Threat.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<Threat> getAllThreats() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(28, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getAllThreats(); 
          reply.readException();
          return reply.createTypedArrayList(Threat.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<String> getAppsWithHighDataExposure() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(34, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getAppsWithHighDataExposure(); 
          reply.readException();
          // Decodes with createStringArrayList, the counterpart of the stub's writeStringList; a
          // null list on the service side arrives as null.
          return reply.createStringArrayList();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<WifiAlertLog> getIgnoredWiFiAlertsByDay() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(54, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getIgnoredWiFiAlertsByDay(); 
          reply.readException();
          return reply.createTypedArrayList(WifiAlertLog.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Reads the long with readLong, matching the stub's writeLong; the value is returned without
       * any unit change.
       */
      public long getLastScanTime() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(29, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getLastScanTime(); 
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public long getLastSignatureCheckTime() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(30, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getLastSignatureCheckTime(); 
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public long getLastUpdateTime() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(20, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getLastUpdateTime(); 
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Sends three possibly-null strings; writeString encodes null so the service sees null for
       * any argument passed as null.
       */
      public List<IPCSecurityLog> getLocaleSecurityLogs(String language, String country, String variant) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          // The write order, language, country, variant, is the order the stub's readString calls
          // consume them; changing it here alone would swap values on the service side.
          data.writeString(language);
          data.writeString(country);
          data.writeString(variant);
          boolean handled = this.mRemote.transact(19, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getLocaleSecurityLogs(language, country, variant); 
          reply.readException();
          return reply.createTypedArrayList(IPCSecurityLog.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public int getMDMVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(24, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getMDMVersion(); 
          reply.readException();
          // Both getMDMVersion and getPrivacyAlertCount read a single int after the exception
          // marker; neither is adjusted on the client side.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public String getMcAfeeAccountID() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(25, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getMcAfeeAccountID(); 
          reply.readException();
          // The string is returned exactly as the service wrote it, null included.
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public String getMmsVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(16, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getMmsVersion(); 
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public long getNextScanTime() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(32, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getNextScanTime(); 
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public int getPrivacyAlertCount() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(33, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getPrivacyAlertCount(); 
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<String> getRedRatedVisitedUrlList() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(35, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getRedRatedVisitedUrlList(); 
          reply.readException();
          return reply.createStringArrayList();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<ScanLog> getScannedThreatLogs() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(49, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getScannedThreatLogs(); 
          reply.readException();
          return reply.createTypedArrayList(ScanLog.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<IPCSecurityLog> getSecurityLogs() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(15, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getSecurityLogs(); 
          reply.readException();
          return reply.createTypedArrayList(IPCSecurityLog.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public String getSignatureVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(11, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getSignatureVersion(); 
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public String getSubscriptionType() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(48, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getSubscriptionType(); 
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<ThreatHistory> getThreatHistory() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(50, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getThreatHistory(); 
          reply.readException();
          return reply.createTypedArrayList(ThreatHistory.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public List<WifiAlertLog> getWiFiAlertsByDay() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(53, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().getWiFiAlertsByDay(); 
          reply.readException();
          return reply.createTypedArrayList(WifiAlertLog.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Boolean getters start from false and become true only when the reply int is nonzero; a
       * reply of 1 gives true, 0 gives false.
       */
      public boolean isActivated() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(22, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isActivated(); 
          reply.readException();
          // Any nonzero int counts as true, a looser test than the 1 or 0 the stub writes, so both
          // ends stay compatible.
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isAndroidRooting() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(31, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isAndroidRooting(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isDigitalSecureActivated() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(46, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isDigitalSecureActivated(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isMDNCaptured() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(47, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isMDNCaptured(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isMMSPinEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(23, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isMMSPinEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Code 60 is the highest number used by this interface; isPrivacyScanEnabled reads its
       * boolean the same way as the other getters.
       */
      public boolean isPrivacyScanEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(60, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isPrivacyScanEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isRealtimeScanEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(12, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isRealtimeScanEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isRunning() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(21, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isRunning(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isScheduledScanEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(13, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isScheduledScanEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isScheduledUpdateEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(14, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isScheduledUpdateEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isUserEnrolledToCSID() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(58, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isUserEnrolledToCSID(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isUserEnrolledToDwm() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(57, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isUserEnrolledToDwm(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isVPNAutoConnectEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(56, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isVPNAutoConnectEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isVPNConnected() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(55, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isVPNConnected(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isWebSecurityEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(51, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isWebSecurityEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean isWiFiSecurityEnabled() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(52, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null)
            return IMdmCmd.Stub.getDefaultImpl().isWiFiSecurityEnabled(); 
          reply.readException();
          if (reply.readInt() != 0)
            result = true; 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Sends the listener to the service as a binder so the service can call back into it; the
       * listener object itself stays in this process.
       */
      public void registerEventListener(IMdmEventListener listener) throws RemoteException {
        IBinder iBinder;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          // A null listener is allowed and sends a null binder, avoiding a NullPointerException
          // from calling asBinder on null; what the service does with it depends on its
          // implementation.
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          // writeStrongBinder passes the binder object itself across the boundary; a Stub-based
          // listener arrives at the service as a proxy that calls back into this process.
          data.writeStrongBinder(iBinder);
          boolean handled = this.mRemote.transact(26, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            // The fallback receives the original listener object, not its binder, since it runs in
            // this process.
            IMdmCmd.Stub.getDefaultImpl().registerEventListener(listener);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void resetRealtimeScanSettings() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          // resetRealtimeScanSettings, resetScheduledScanSettings and resetScheduledUpdateSettings
          // use codes 8, 9 and 10 and send nothing but the token.
          boolean handled = this.mRemote.transact(8, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().resetRealtimeScanSettings();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void resetScheduledScanSettings() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(9, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().resetScheduledScanSettings();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void resetScheduledUpdateSettings() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(10, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().resetScheduledUpdateSettings();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void runDemandScan() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          // Blocks until the service's runDemandScan returns; any waiting inside that method is
          // felt directly by this calling thread.
          boolean handled = this.mRemote.transact(4, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().runDemandScan();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void runUpdateSignature() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(3, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().runUpdateSignature();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Writes mode, day, hour and minute as four ints in this order, the order the stub reads
       * them; setScheduledUpdate below is identical except for its code, 18 instead of 17.
       */
      public void setScheduledScan(int mode, int day, int hour, int minute) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(mode);
          data.writeInt(day);
          data.writeInt(hour);
          data.writeInt(minute);
          boolean handled = this.mRemote.transact(17, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().setScheduledScan(mode, day, hour, minute);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void setScheduledUpdate(int mode, int day, int hour, int minute) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          data.writeInt(mode);
          data.writeInt(day);
          data.writeInt(hour);
          data.writeInt(minute);
          boolean handled = this.mRemote.transact(18, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().setScheduledUpdate(mode, day, hour, minute);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * shutdown and start differ only in code, 2 and 1; the proxy enforces no order between them,
       * so sequencing is left to callers and the service.
       */
      public void shutdown() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(2, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().shutdown();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void start() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          boolean handled = this.mRemote.transact(1, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().start();
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      /**
       * Sends the same binder the matching registerEventListener call sent for this listener,
       * which lets the service pair the two calls; a null listener sends a null binder.
       */
      public void unregisterEventListener(IMdmEventListener listener) throws RemoteException {
        IBinder iBinder;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zenrivio.mdm.connmgr.IMdmCmd");
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          data.writeStrongBinder(iBinder);
          // Code 27 pairs with case 27; register uses 26, so swapping the two numbers on one side
          // only would invert registration.
          boolean handled = this.mRemote.transact(27, data, reply, 0);
          if (!handled && IMdmCmd.Stub.getDefaultImpl() != null) {
            IMdmCmd.Stub.getDefaultImpl().unregisterEventListener(listener);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
  
  /**
   * Implementation whose methods do nothing and return null, zero or false; it can serve as the
   * object handed to Stub.setDefaultImpl or as a base class that overrides only some methods.
   */
  public static class Default implements IMdmCmd {
    /**
     * Returns null because no binder stands behind this object; anything that needs a binder, such
     * as writing it into a parcel, receives null.
     */
    public IBinder asBinder() {
      return null;
    }
    
    /**
     * Setters, toggles and commands here are empty, so a call routed to this object changes
     * nothing and raises no error.
     */
    public void configureScheduledPrivacyScan(int schedule) throws RemoteException {}
    
    public void enableAutoPrivacyScan(boolean enable) throws RemoteException {}
    
    public void enableRealTimeScan(boolean enable) throws RemoteException {}
    
    public void enableScheduledScan(boolean enable) throws RemoteException {}
    
    public void enableScheduledUpdate(boolean enable) throws RemoteException {}
    
    public void enableVSMAppScan(boolean enable) throws RemoteException {}
    
    public void enableVSMFileScan(boolean enable) throws RemoteException {}
    
    public void enableVSMMaliciousAppsFilesNotifications(boolean enable) throws RemoteException {}
    
    public void enableVSMMessageScan(boolean enable) throws RemoteException {}
    
    public void enableVSMUnwantedAppsScan(boolean enable) throws RemoteException {}
    
    public void enableWebSecurity(boolean enable) throws RemoteException {}
    
    public void enableWebSecurityAlert(boolean enable) throws RemoteException {}
    
    public void enableWifiSecurity(boolean enable) throws RemoteException {}
    
    /**
     * Lists come back as null, not empty, so code that falls back to this implementation must
     * null-check results just as for a null list from the service.
     */
    public List<Threat> getAllAVThreats() throws RemoteException {
      return null;
    }
    
    public List<Threat> getAllThreats() throws RemoteException {
      return null;
    }
    
    public List<String> getAppsWithHighDataExposure() throws RemoteException {
      return null;
    }
    
    public List<WifiAlertLog> getIgnoredWiFiAlertsByDay() throws RemoteException {
      return null;
    }
    
    /**
     * Times and counts return 0, indistinguishable from a real zero value reported by a service.
     */
    public long getLastScanTime() throws RemoteException {
      return 0L;
    }
    
    public long getLastSignatureCheckTime() throws RemoteException {
      return 0L;
    }
    
    public long getLastUpdateTime() throws RemoteException {
      return 0L;
    }
    
    public List<IPCSecurityLog> getLocaleSecurityLogs(String language, String country, String variant) throws RemoteException {
      return null;
    }
    
    public int getMDMVersion() throws RemoteException {
      return 0;
    }
    
    public String getMcAfeeAccountID() throws RemoteException {
      return null;
    }
    
    public String getMmsVersion() throws RemoteException {
      return null;
    }
    
    public long getNextScanTime() throws RemoteException {
      return 0L;
    }
    
    public int getPrivacyAlertCount() throws RemoteException {
      return 0;
    }
    
    public List<String> getRedRatedVisitedUrlList() throws RemoteException {
      return null;
    }
    
    public List<ScanLog> getScannedThreatLogs() throws RemoteException {
      return null;
    }
    
    public List<IPCSecurityLog> getSecurityLogs() throws RemoteException {
      return null;
    }
    
    public String getSignatureVersion() throws RemoteException {
      return null;
    }
    
    public String getSubscriptionType() throws RemoteException {
      return null;
    }
    
    public List<ThreatHistory> getThreatHistory() throws RemoteException {
      return null;
    }
    
    public List<WifiAlertLog> getWiFiAlertsByDay() throws RemoteException {
      return null;
    }
    
    /**
     * Every status getter returns false, so a caller falling back here sees each feature as
     * disabled or not running.
     */
    public boolean isActivated() throws RemoteException {
      return false;
    }
    
    public boolean isAndroidRooting() throws RemoteException {
      return false;
    }
    
    public boolean isDigitalSecureActivated() throws RemoteException {
      return false;
    }
    
    public boolean isMDNCaptured() throws RemoteException {
      return false;
    }
    
    public boolean isMMSPinEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isPrivacyScanEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isRealtimeScanEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isRunning() throws RemoteException {
      return false;
    }
    
    public boolean isScheduledScanEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isScheduledUpdateEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isUserEnrolledToCSID() throws RemoteException {
      return false;
    }
    
    public boolean isUserEnrolledToDwm() throws RemoteException {
      return false;
    }
    
    public boolean isVPNAutoConnectEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isVPNConnected() throws RemoteException {
      return false;
    }
    
    public boolean isWebSecurityEnabled() throws RemoteException {
      return false;
    }
    
    public boolean isWiFiSecurityEnabled() throws RemoteException {
      return false;
    }
    
    /**
     * Listener registration and unregistration are no-ops; no callbacks will arrive for a listener
     * registered through this object.
     */
    public void registerEventListener(IMdmEventListener listener) throws RemoteException {}
    
    public void resetRealtimeScanSettings() throws RemoteException {}
    
    public void resetScheduledScanSettings() throws RemoteException {}
    
    public void resetScheduledUpdateSettings() throws RemoteException {}
    
    public void runDemandScan() throws RemoteException {}
    
    public void runUpdateSignature() throws RemoteException {}
    
    /**
     * Schedule values are ignored entirely; no range checking happens here either.
     */
    public void setScheduledScan(int mode, int day, int hour, int minute) throws RemoteException {}
    
    public void setScheduledUpdate(int mode, int day, int hour, int minute) throws RemoteException {}
    
    public void shutdown() throws RemoteException {}
    
    /**
     * start and shutdown do nothing, so isRunning on this object stays false no matter which of
     * them was called.
     */
    public void start() throws RemoteException {}
    
    public void unregisterEventListener(IMdmEventListener listener) throws RemoteException {}
  }
}
