/*
 * Runs a bound Android service through which one client process at a time logs in and then drives
 * security-scan features over Binder. A caller first asks for a session key, which creates a
 * per-process auth server in mSessions. It then calls login with a vendor key. When that key
 * verifies, the caller's pid, vendor key and package names are stored in clientInfo, and the
 * caller gets the command binder. Every guarded command checks that the calling pid matches the
 * stored client, then forwards to scan control, report singletons or the command dispatcher.
 * Unbinding, destroying the service, removing a client package, or the client's own shutdown call
 * each reset the client and stop the dispatcher.
 */
package com.zenrivio.mdm.connmgr;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.androidrooting.AndroidRooting;
import com.zenrivio.mdm.auth.MdmAuthServer;
import com.zenrivio.mdm.auth.MdmPlainVendorKey;
import com.zenrivio.scansummarycontrol.ScanSummaryLog;
import com.zenrivio.securityscancontrol.SecurityScanControl;
import com.zenrivio.threathistorycontrol.ThreatHistoryLog;
import com.zenrivio.threathistorycontrol.ThreatHistoryReport;
import com.zenrivio.wifithreatalertcontrol.WifiAlertSummaryLog;
import com.zenrivio.wifithreatalertcontrol.WifiAlert_Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Listens for package removals as an AppRemoveListener so it can drop the connected client when
 * one of the client's packages is uninstalled.
 */
public class MdmConnMgrService extends Service implements AppRemoveReceiver.AppRemoveListener {
    /**
     * Holds the identity of the single connected client. Every accessor is synchronized on this
     * instance, so a Binder thread reading the pid never sees a half-written setClient or reset.
     */
    class ClientInfo {

        /**
         * Sets the pid back to -1, which login and checkCaller read as no client. Clearing the
         * package list makes hasPackage return false until the next setClient.
         */
        public synchronized void reset() {
            this.pid = -1;
            this.packageNames = null;
        }

        /**
         * Compares by exact string equality against the packages captured at login. It returns
         * false when the list is null, which happens after reset or when the pid was not among the
         * running processes.
         */
        public synchronized boolean hasPackage(String packageName) {
            if (this.packageNames != null) {
                for (String pkg : this.packageNames) {
                    if (pkg.equals(packageName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * -1 is the no-client marker. A real caller's pid never equals it, so checkCaller rejects
         * everyone while it holds.
         */
        private int pid = -1;

        public synchronized int getPid() {
            return this.pid;
        }
        
        public synchronized MdmPlainVendorKey getVendorKey() {
            return vendorKey;
        }

        private MdmPlainVendorKey vendorKey = null;

        /**
         * Snapshot of the packages running in the client's process at login time. It is not
         * refreshed later.
         */
        private String[] packageNames = null;

        /**
         * The package list is read from ActivityManager at this moment. If the pid is not found
         * among the running processes, packageNames becomes null and a later package removal will
         * not trigger shutdown.
         */
        public synchronized void setClient(int pid, String key, MdmPlainVendorKey vendorKey) {
            this.pid = pid;
            this.vendorKey = vendorKey;
            this.packageNames = getAllPkgNames(pid);
        }

    }

    /**
     * Shared between the connection binder, the command binder and the lifecycle callbacks. It is
     * the single source for which pid is allowed to issue commands.
     */
    private ClientInfo clientInfo = new ClientInfo();

    /**
     * Maps a caller's pid to the auth server that issued its session key. It is guarded by
     * synchronizing on the map itself, because Binder calls arrive on several threads.
     */
    protected Map<Integer, MdmAuthServer> mSessions = new HashMap<Integer, MdmAuthServer>();


    protected SecurityScanControl mScanCtrl = null;
    /**
     * Obtained in onCreate and cleared in onDestroy. shutdown calls onStop on it, so it must be
     * set whenever shutdown can run.
     */
    protected RemoteCmdDispatcher mCmdDispatcher = null;
    /**
     * Builds a log prefix with this process's pid and thread id plus the file, line, class and
     * method of the frame that called the method invoking getCallerInfo.
     */
    String getCallerInfo() {

        // Index 3 skips the frames of the stack walk itself and of getCallerInfo, so the log names
        // the method that asked for the trace. Calling this through an extra helper would shift
        // which frame is reported.
        final StackTraceElement e = Thread.currentThread().getStackTrace()[3];
        return "Pid: " + android.os.Process.myPid() + " Tid: " + android.os.Process.myTid()
                + " File: " + e.getFileName() + ", Line: " + e.getLineNumber() + ", :" + e.getClassName()
                + "::" + e.getMethodName();

    }

    /**
     * Scans the running app processes for the given pid and returns that process's package list.
     * It returns null when no running process has that pid.
     */
    protected String[] getAllPkgNames(int pid) {
        ActivityManager activitymanager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        for (ActivityManager.RunningAppProcessInfo proces : activitymanager.getRunningAppProcesses()) {
            if (proces.pid == pid) {
                return proces.pkgList;
            }
        }
        return null;
    }

    /**
     * Returns true unless a running app process has this pid. For pid -1 it therefore returns
     * true. Here it only feeds debug logging in login.
     */
    protected boolean isClientDead(int pid) {
        boolean clientDead = true;
        ActivityManager activitymanager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        for (ActivityManager.RunningAppProcessInfo proces : activitymanager.getRunningAppProcesses()) {
            if (proces.pid == pid) {
                clientDead = false;
                break;
            }
        }
        return clientDead;
    }

    /**
     * Non-null exactly while the package-removed receiver is registered. Both register and
     * unregister test it under the service's monitor, so neither runs twice.
     */
    protected AppRemoveReceiver mAppRemoveReceiver = null;

    /**
     * Method called for AppRemove intent received
     * 
     * @param inPackageName
     *            packagename which is removed from the device
     */
    @Override
    public void onAppRemoved(String inPackageName) {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", "" + this.getCallerInfo());
        }
        // Only removals of a package that ran in the client's process at login cause a teardown.
        // Other package removals are ignored.
        if (clientInfo.hasPackage(inPackageName)) {
            shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", "" + this.getCallerInfo());
        }
        // Binding hands out only the connection manager. The command binder is reachable only
        // through a successful login.
        return connMgrBinder;
    }

    @Override
    public void onCreate() {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", "" + this.getCallerInfo());
        }
        super.onCreate();
        // Starts with no client, so every guarded command is rejected until login succeeds.
        clientInfo.reset();
        // Both helpers come from getInstance on the application context, not this service's
        // context.
        mCmdDispatcher = RemoteCmdDispatcher.getInstance(getApplicationContext());
        mScanCtrl = SecurityScanControl.getInstance(getApplicationContext());
        return;
    }

    @Override
    public void onDestroy() {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", this.getCallerInfo() + " Client pid =  " + clientInfo.getPid());
        }
        // shutdown must run before mCmdDispatcher is cleared, because shutdown calls
        // mCmdDispatcher.onStop and would throw NullPointerException on a null field.
        shutdown();
        mCmdDispatcher = null;
        mScanCtrl = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", this.getCallerInfo() + " Client pid =  " + clientInfo.getPid());
        }
        // Losing the binding ends the client session. A client that binds again must log in again
        // before checkCaller accepts it.
        shutdown();
        return super.onUnbind(intent);
    }

    /**
     * Synchronized on the service so that concurrent logins cannot register two receivers.
     */
    protected synchronized void registerAppRemoveReceiver() {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", this.getCallerInfo() + this.mAppRemoveReceiver);
        }
        // Registration happens only once. Repeated logins reuse the existing receiver.
        if (null == mAppRemoveReceiver) {
            // Create the receiver
            mAppRemoveReceiver = new AppRemoveReceiver();
            // add the listener so that we get a callback for the
            // broadcast
            mAppRemoveReceiver.registerListener(this);
            // register to receive the package removed broadcast
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            // Package-removed broadcasts carry a package: data URI, so the filter needs this
            // scheme or the broadcast would not match.
            filter.addDataScheme("package");
            // Registered on the application context. unregisterAppRemoveReceiver must use the same
            // context to remove it.
            getApplicationContext().registerReceiver(mAppRemoveReceiver, filter);
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", this.getCallerInfo() + this.mAppRemoveReceiver);
            }
        }
    }

    /**
     * Tears down the client session. It is reached from onUnbind, onDestroy, onAppRemoved and the
     * client's shutdown command, so it can run more than once for one session.
     */
    protected void shutdown() {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", "" + this.getCallerInfo());
        }
        // The dispatcher is stopped first. The client is then reset, so later commands from the
        // old pid fail checkCaller.
        mCmdDispatcher.onStop();
        this.clientInfo.reset();
        unregisterAppRemoveReceiver();
        // Reports the disconnect to the listener manager, mirroring the setClientConnected(true)
        // call in login.
        MDMConnListenerMgr.getInstance().setClientConnected(false);
    }

    /**
     * Does nothing when no receiver is registered. That lets a second shutdown, for example
     * onUnbind followed by onDestroy, pass safely.
     */
    protected synchronized void unregisterAppRemoveReceiver() {
        if (Tracer.isLoggable("MDM", Log.DEBUG)) {
            Tracer.d("MDM", this.getCallerInfo() + this.mAppRemoveReceiver);
        }
        if (null != mAppRemoveReceiver) {
            mAppRemoveReceiver.unregisterListener(this);
            // Unregister the receiver.
            getApplicationContext().unregisterReceiver(mAppRemoveReceiver);
            // Cleared so the next login's registerAppRemoveReceiver registers a fresh receiver.
            mAppRemoveReceiver = null;
        }
    }

    /**
     * The only binder returned by onBind. Its two calls must run in order: getSessionKey from a
     * process, then login from that same process.
     */
    private final IMdmConnMgr.Stub connMgrBinder = new IMdmConnMgr.Stub() {

        @Override
        public IBinder login(String vendorKey) throws RemoteException {
            // Read once at the start, because the session lookup, the comparison and setClient
            // must all use the pid of this one Binder call.
            final int callingPid = Binder.getCallingPid();
            int clientPid = clientInfo.getPid();
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " callingPid = " + callingPid + " Client pid =  "
                        + clientInfo.getPid());
            }
            IBinder binder = null;
            MdmPlainVendorKey plainKey = null;
            try {
                MdmAuthServer authServer = null;
                // Only the map lookup is held under the lock. Vendor verification then runs
                // outside it.
                synchronized (mSessions) {
                    authServer = mSessions.get(callingPid);
                }
                // With no session for this pid, meaning getSessionKey was never called from this
                // process, plainKey stays null and login returns null.
                if (authServer != null) {
                    plainKey = authServer.verifyVendor(vendorKey);
                }
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                // IllegalStateException is one of the runtime exceptions a Binder stub writes back
                // to the remote caller, so wrapping the failure surfaces it in the client process.
                throw new IllegalStateException(ie);
            }
            if (plainKey != null) {
                if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                    Tracer.d("MDM", "plainKey is not null = " + plainKey);
                    Tracer.d("MDM", "clientPid = " + clientPid);
                    Tracer.d("MDM", "callingPid = " + callingPid);
                    Tracer.d("MDM", "isClientDead  = " + isClientDead(clientPid));
                    Tracer.d("MDM", "is plainKey equals client vendor  = " + plainKey.equals(clientInfo.getVendorKey()));
                    Tracer.d("MDM", "is clientPid is same as callingPid  = " + (clientPid == callingPid));
                }
                // Handles a repeat login from the process that is already the client. Any other
                // caller, including the first login while pid is -1, takes the else branch.
                if ((clientPid != -1) && (clientPid == callingPid)) {
                    // A repeat login gets the command binder only if its verified key equals the
                    // stored one. A different key from the same pid returns null and leaves the
                    // stored client unchanged.
                    if ((clientPid == callingPid) && (plainKey.equals(clientInfo.getVendorKey()))) {
                        //If this request is from started client with same vendor key return the binder
                        binder = cmdBinder;
                        Log.d("MDM", "Initializing binder alone");
                    }
                }else {
                    // Any other verified caller becomes the client. For example, with client pid
                    // 1234 stored, a valid login from pid 5678 stores 5678, and commands from 1234
                    // then fail checkCaller.
                    binder = cmdBinder;
                    // Restores scan control if it was cleared, since commands forwarded after this
                    // login call into it.
                    if (mScanCtrl == null) {
                        mScanCtrl = SecurityScanControl.getInstance(getApplicationContext());
                    }
                    // The raw vendorKey string is passed as the key argument. The verified plain
                    // key is what start and later logins compare against.
                    clientInfo.setClient(callingPid, vendorKey, plainKey);
                    // Registered after setClient, so a removal broadcast that arrives next finds
                    // the new client's package list.
                    registerAppRemoveReceiver();
                    MDMConnListenerMgr connListenerMgr = MDMConnListenerMgr.getInstance(); 
                    connListenerMgr.setClientConnected(true);
                    Log.d("MDM", "Registering MdmConnMgrService listener");
                }
            }
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " binder = " + binder);
            }
            // Returns null when there is no session, the key fails verification, or the same pid
            // logs in with a different key.
            return binder;
        }

        @Override
        public String getSessionKey() throws RemoteException {
            final Integer callingPid = Binder.getCallingPid();
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " callingPid = " + callingPid);
            }
            MdmAuthServer authServer = null;
            // Lookup and lazy creation happen under one lock, so two concurrent calls from the
            // same pid share one auth server. The login that follows verifies against that server.
            synchronized (mSessions) {
                authServer = mSessions.get(callingPid);
                if (authServer == null) {
                    authServer = new MdmAuthServer(MdmConnMgrService.this);
                    mSessions.put(callingPid, authServer);
                }
            }
            try {
                String sessionKey = authServer.getSessionKey();
                if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                    Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " sessionKey=" + sessionKey);
                }
                return sessionKey;
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

    };

    /**
     * Command interface handed out by login. Every method that calls checkCaller runs only for the
     * pid stored in clientInfo and throws IllegalStateException for anyone else.
     */
    private final IMdmCmd.Stub cmdBinder = new IMdmCmd.Stub() {
        // Compares the Binder calling pid with the stored client pid. After reset the stored pid
        // is -1, so every caller is refused until the next successful login.
        private void checkCaller() throws IllegalStateException {
            int callingpid = Binder.getCallingPid();
            if (callingpid != clientInfo.getPid()) {
                throw new IllegalStateException("Unauthorized user.");
            }
        }
        // Accepts an interval of exactly 0 or 1, a weekday from 0 to 6, an hour from 0 to 23 and a
        // minute from 0 to 59. For example (1, 7, 10, 0) fails on weekday 7, and (2, 3, 10, 0)
        // fails on the interval.
        private void checkScheduleArgs(int interval_days, int dayofweek, int hour, int minute) throws IllegalStateException {
            if (!(interval_days == 0 || interval_days == 1)
                    || (dayofweek < 0 || dayofweek > 6)
                    || (hour < 0 || hour > 23)
                    || (minute < 0 || minute > 59)){

                if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                    Tracer.d("MDM",
                            getCallerInfo()
                                    + " Argument wrong interval = " + interval_days
                                    + " weeDay = " + dayofweek
                                    + " hour = " + hour + " minute = "
                                    + minute);
                }

                throw new IllegalStateException("Wrong scheduled arguments.");
            }
        }

        @Override
        public void enableAutoPrivacyScan(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public boolean isPrivacyScanEnabled() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return false;
        }

        @Override
        public int getPrivacyAlertCount() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return -1;
        }

        @Override
        public void enableRealTimeScan(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public boolean isRealtimeScanEnabled()
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return false;
        }

        @Override
        public void resetRealtimeScanSettings()
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableScheduledScan(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public boolean isScheduledScanEnabled() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return false;
        }

        @Override
        public void configureScheduledPrivacyScan(int days_of_week)
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void setScheduledScan(int interval_days, int dayofweek,
                int hour, int minute) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            // The caller is checked before the arguments, so an unauthorized caller gets
            // Unauthorized user even when its arguments are also invalid.
            checkScheduleArgs(interval_days, dayofweek, hour, minute);
        }

        @Override
        public void resetScheduledScanSettings() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableScheduledUpdate(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public boolean isScheduledUpdateEnabled() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return false;
        }

        @Override
        public void setScheduledUpdate(int interval_days, int dayofweek,
                int hour, int minute) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            checkScheduleArgs(interval_days, dayofweek, hour, minute);
        }

        @Override
        public void resetScheduledUpdateSettings()
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public List<String> getRedRatedVisitedUrlList()
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return null;
        }

        @Override
        public void runUpdateSignature() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            // Binder threads have no Looper, so one is prepared on this thread.
            ensureLooper();
        }

        @Override
        public long getLastUpdateTime() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.getLastSignatureCheckTime();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public long getLastSignatureCheckTime()
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.getLastSignatureCheckTime();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public String getSignatureVersion() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            ensureLooper();
            return "";
        }

        @Override
        public String getMmsVersion() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.getAppVersion();

            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public List<String> getAppsWithHighDataExposure() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return null;
        }

        @Override
        public void start() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                    Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " license = " + clientInfo.getVendorKey().mVendorLicense);
                }
                // checkCaller passing means login stored this client, so the license comes from
                // the vendor key verified at login. A failure in onStart reaches the client as
                // IllegalStateException.
                mCmdDispatcher.onStart(clientInfo.getVendorKey().mVendorLicense);
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public void shutdown() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                // Runs the same teardown as unbinding. Afterwards this pid must log in again,
                // because checkCaller now sees pid -1.
                MdmConnMgrService.this.shutdown();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public String getSubscriptionType() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.getGetSubscriptionType();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public void enableVSMMaliciousAppsFilesNotifications(boolean onoff)
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableVSMAppScan(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableVSMFileScan(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableVSMUnwantedAppsScan(boolean onoff)
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableVSMMessageScan(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableWebSecurity(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public boolean isWebSecurityEnabled() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.isSafeBrowsingEnabled();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public void enableWebSecurityAlert(boolean onoff)
                throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public void enableWifiSecurity(boolean onoff) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
        }

        @Override
        public boolean isWiFiSecurityEnabled() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.isSafeWifiEnabled();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public String getMcAfeeAccountID() throws RemoteException {
            return "";
        }

        @Override
        public boolean isUserEnrolledToCSID() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return mScanCtrl.isUserEnrolledToCSID();
        }


        @Override
        public int getMDMVersion() throws RemoteException {
            return -1;
        }

        @Override
        public boolean isVPNConnected() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return mScanCtrl.isVPNConnected();
        }

        @Override
        public boolean isVPNAutoConnectEnabled() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return mScanCtrl.isVPNAutoConnected();
        }

        @Override
        public List<IPCSecurityLog> getLocaleSecurityLogs(String language, String country, String variant) throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            // All three parts are required. A null part is rejected with IllegalStateException
            // rather than IllegalArgumentException.
            if(language == null || country == null || variant == null) {
                throw new IllegalStateException("Locale argument error.");
            }
            new Locale(language, country, variant);

            return null;
        }

        @Override
        public List<IPCSecurityLog> getSecurityLogs() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return null;
        }

        @Override
        public boolean isActivated() throws RemoteException {
            return false;
        }

        @Override
        public boolean isMDNCaptured() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            return mScanCtrl.isMDNCaptured();
        }

        @Override
        public boolean isMMSPinEnabled() throws RemoteException {
            return false;
        }

        @Override
        public boolean isAndroidRooting() {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            boolean isRooted = false;
            try {
                AndroidRooting ar = new AndroidRooting();
                isRooted = ar.isRooted();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
            return isRooted;
        }

        // Binder threads have no looper by default
        protected void ensureLooper() {
            // Looper.prepare throws if the thread already has a Looper. The check makes repeated
            // calls on the same pooled Binder thread harmless.
            if(Looper.myLooper() == null) {
                Looper.prepare();
            }

        }
        @Override
        public void runDemandScan() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            ensureLooper();
        }

        @Override
        public long getLastScanTime() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.getLastScanTime();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        protected List<ThreatHistory> toThreatHistory(List<ThreatHistoryLog> results) {
            // Copies each log's detected time, resolved time and threat type into a ThreatHistory,
            // preserving the report's order. If results were null, size() would throw, and the
            // caller's catch turns that into IllegalStateException.
            List<ThreatHistory> histories = new ArrayList<ThreatHistory>(results.size());
            for(ThreatHistoryLog log: results) {
                if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                    Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " Threat Type = " + log.getThreatType()
                            + "Threat detected time = " + log.getDetectedTimeStamp() + "Threat resolved time = "
                            + log.getResolvedTimeStamp() );
                }
                histories.add(new ThreatHistory(log.getDetectedTimeStamp(), log.getResolvedTimeStamp(), log.getThreatType()));
            }
            return histories;
        }
        @Override
        public List<ThreatHistory> getThreatHistory() throws RemoteException {
            if (Tracer.isLoggable("MDM", Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();                
            try {
                // The report singleton is fetched with the application context on every call, and
                // any failure while reading it is wrapped for the remote client.
                ThreatHistoryReport report = ThreatHistoryReport.getInstance(getApplicationContext());
                List<ThreatHistoryLog> results = report.getThreatHistoryLogs();
                return toThreatHistory(results);
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }

        }

        protected List<WifiAlertLog> toWifiAlertLogs(List<WifiAlertSummaryLog> results) {
            // Copies each entry's alert date, received count and ignored count into a
            // WifiAlertLog, in the report's order.
            List<WifiAlertLog> logs = new ArrayList<WifiAlertLog>(results.size());
            for(WifiAlertSummaryLog logEntry: results) {
                if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                    Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " Time = " + logEntry.getAlertDate());
                }
                logs.add(new WifiAlertLog(logEntry.getAlertDate(), logEntry.getWifiAlertReceivedCount(), logEntry.getWifiAlertIgnoredCount()));
            }
            return logs;
        }
        
        @Override
        public List<WifiAlertLog> getWiFiAlertsByDay() throws RemoteException {
        	if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
            	// Calling the binder method here checks the caller again and reads the Wi-Fi
            	// security setting through scan control.
            	if (isWiFiSecurityEnabled() == false) {
            		// Thrown inside the try, so the catch below delivers it to the client as
            		// IllegalStateException with this message in the cause.
            		throw new Exception ("Wifi security component is disabled."); 
            	}
            	WifiAlert_Report report = WifiAlert_Report.getInstance(getApplicationContext());
            	List<WifiAlertSummaryLog> results = report.getWifiAlerts();
            	return toWifiAlertLogs(results);
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!",ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public List<WifiAlertLog> getIgnoredWiFiAlertsByDay() throws RemoteException {
        	if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
            	if (isWiFiSecurityEnabled() == false) {
            		throw new Exception ("Wifi security component is disabled."); 
            	}
            	WifiAlert_Report report = WifiAlert_Report.getInstance(getApplicationContext());
            	List<WifiAlertSummaryLog> results = report.getWifiAlerts();
            	return toWifiAlertLogs(results);
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!",ie);
                }
                throw new IllegalStateException(ie);
            }
        }



        protected List<ScanLog> toScanLogs(List<ScanSummaryLog> results) {
            // Keeps only the time and the threat count of each summary, in the order scan control
            // returned them.
            List<ScanLog> logs = new ArrayList<ScanLog>(results.size());
            for(ScanSummaryLog log: results) {
                if(Tracer.isLoggable("MDM", Log.DEBUG)) {
                	Tracer.d("MDM", MdmConnMgrService.this.getCallerInfo() + " Time = " + log.getTimeMillis()
                            + "ThreatCount = " + log.getDescription());
                }
                logs.add(new ScanLog(log.getTimeMillis(), log.getThreatCount()));
            }
            return logs;
        }
        @Override
        public List<ScanLog> getScannedThreatLogs() throws RemoteException {
        	if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }   	
        	checkCaller();
            try {
            	// A failure fetching the summary or converting it is wrapped into
            	// IllegalStateException for the client.
            	final List<ScanSummaryLog> results = mScanCtrl.getScanCompletedSummary();
            	return toScanLogs(results);
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        
        }

        @Override
        public long getNextScanTime() throws RemoteException {
    	       if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                   Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
               }
               checkCaller();
               try {
                   return mScanCtrl.getNextScanTime();
               } catch (Exception ie) {
                   if (Tracer.isLoggable("MDM", Log.WARN)) {
                       Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                   }
                   throw new IllegalStateException(ie);
               }

        }

        @Override
        public boolean isRunning() throws RemoteException {
        	if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.isRunning();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }

        @Override
        public void registerEventListener(IMdmEventListener listener)
                throws RemoteException {

            checkCaller();
            if(listener != null) {

            }else {
                // A null listener is rejected with IllegalArgumentException, which Binder also
                // passes back to the remote caller.
                throw new IllegalArgumentException("listener shouldn't be null!");
            }
            return;
        }

        @Override
        public void unregisterEventListener(IMdmEventListener listener)
                throws RemoteException {

            checkCaller();
            if(listener != null) {

            }else {
                throw new IllegalArgumentException("listener shouldn't be null!");
            }
            return;
        }

        @Override
		public boolean isDigitalSecureActivated() {
			// Unlike its neighbours, this call has no try block, so an exception from scan control
			// propagates without the IllegalStateException wrapper.
			checkCaller();
			return mScanCtrl.isDigitalSecureActivated();
		}
        
        
		@Override
		public boolean isUserEnrolledToDwm() throws RemoteException {
			if (Tracer.isLoggable("MDM",Log.DEBUG)) {
                Tracer.d("MDM", "" + MdmConnMgrService.this.getCallerInfo());
            }
            checkCaller();
            try {
                return mScanCtrl.isUserEnrolledToDwm();
            } catch (Exception ie) {
                if (Tracer.isLoggable("MDM", Log.WARN)) {
                    Tracer.w("MDM", MdmConnMgrService.this.getCallerInfo() + " exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
		}

        @Override
        public List<Threat> getAllAVThreats() throws IllegalStateException {
            // The list comes straight from scan control. Any exception is logged under the
            // method's own name and rethrown as IllegalStateException.
            checkCaller();
            try {
                return mScanCtrl.getAllAVThreats();
            } catch (Exception ie) {
                if(Tracer.isLoggable("MDM",Log.WARN)) {
                    Tracer.w("MDM", "getAllAVThreats() exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }
        
        @Override
        @Deprecated
        public List<Threat> getAllThreats() throws IllegalStateException {
            // The deprecated entry point returns the same scan-control list as getAllAVThreats, so
            // clients that still call it keep working.
            checkCaller();
            try {
                return mScanCtrl.getAllAVThreats();
            } catch (Exception ie) {
                if(Tracer.isLoggable("MDM",Log.WARN)) {
                    Tracer.w("MDM", "getAllThreats() exception!", ie);
                }
                throw new IllegalStateException(ie);
            }
        }
    };

}
