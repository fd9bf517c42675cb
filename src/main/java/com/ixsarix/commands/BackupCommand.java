/*
 * Runs a server-requested backup of contacts, messages and call logs, then acknowledges with an
 * error code. execute records a server_init preference and checks the backup feature. Under a
 * class-wide lock it then holds a partial wake lock while it reads the per-type request fields,
 * checks network and permissions, starts BackupManager jobs and dispatches the ack.
 * isBackupAllowed supplies the Wi-Fi-only rule used in the network check.
 */
package com.ixsarix.commands;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.util.WakeLockHelper;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class BackupCommand extends WSBaseCommand {
    public static final FactoryAware FACTORY = new FactoryAware() {
        @Override
        public Command newInstance(Context context, String token) {
            return new BackupCommand(token, context);
        }
    };

    public enum Keys {
        c, a, m, cl, p, v
    }

    /**
     * Static and shared by every BackupCommand, so concurrent executions run one at a time.
     */
    public static Object LOCK = new Object();
    /**
     * Context captured at construction and used for the preference and the wake lock; the rest of
     * the class uses the base context.
     */
    protected Context backupContext;

    protected BackupCommand(String tag, Context context) {
        super(tag, context);
        backupContext = context;
        // Marks that this command expects an acknowledgement.
        setAckRequired(true);
    }

    @Override
    public void execute() {
    	// Written before the feature check, so the server_init marker is stored even when backup
    	// is disabled; commit writes synchronously.
    	SharedPreferences sharedServerInit = backupContext.getSharedPreferences(
                "server_init", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedServerInit.edit();
        editor.putString("server", "server");
        editor.commit();
        
    	if (!WSFeatureConfig.EMainMenu_BackupData.isEnabled(context)) {
            Tracer.d("BackupCommand", "Backup feature not enabled");
            return;
        }
        synchronized (LOCK) {
            {
                // The partial wake lock keeps the CPU running while backups start and the ack is
                // dispatched; at the end it is released only if still held.
                WakeLockHelper wakeLock = new WakeLockHelper(backupContext,
                        PowerManager.PARTIAL_WAKE_LOCK, "WS", "BackupCommand");
                wakeLock.acquire();
                {
                    // Each request field turns its data type on only when it is exactly "1".
                    boolean bBackupContacts = getField(Keys.c.toString()).equals(
                            "1");
                    boolean bBackupAppts = getField(Keys.a.toString()).equals(
                            "1");
                    boolean bBackupMessages = getField(Keys.m.toString()).equals(
                            "1");
                    boolean bBackupCallLogs = getField(Keys.cl.toString())
                            .equals("1");
                    boolean bBackupPictures = getField(Keys.p.toString()).equals(
                            "1");
                    boolean bBackupVideos = getField(Keys.v.toString()).equals(
                            "1");
                    if (Tracer.isLoggable("BackupCommand", Log.DEBUG)) {
                        Tracer.d("BackupCommand", "bBackupContacts: "
                                + bBackupContacts);
                        Tracer.d("BackupCommand", "bBackupAppts = "
                                + bBackupAppts);
                        Tracer.d("BackupCommand", "bBackupMessages = "
                                + bBackupMessages);
                        Tracer.d("BackupCommand", "bBackupCallLogs = "
                                + bBackupCallLogs);
                        Tracer.d("BackupCommand", "bBackupPictures = "
                                + bBackupPictures);
                        Tracer.d("BackupCommand", "bBackupVideos = "
                                + bBackupVideos);
                    }
                    // Stays NoError unless a check below fails. A later failure overwrites an
                    // earlier one, and a missing permission for one type does not stop the other
                    // types from starting.
                    Command.ErrorCode errCode = Command.ErrorCode.NoError;
                    NetworkChecker networkChecker = new NetworkChecker(context);
                    // Holds whether an unmetered network is available.
                    boolean mobileDataOn = networkChecker.isAvailable(NetworkManager.Constraint.UnMetered);
                    // Backup proceeds when a network is on and either the Wi-Fi-only rule is not
                    // in force or an unmetered network exists. Example: Wi-Fi-only set, not
                    // blocked, and only cellular up makes isBackupAllowed true and mobileDataOn
                    // false, so errCode becomes Other.
                    if (NetworkUtils.isNetworkOn(context) && (!isBackupAllowed() || mobileDataOn)) {
                        BackupManager tmp = BackupManager.getInstance(context,
                                null);
                        if (bBackupContacts) {
                            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                                tmp.startBackup(DataTypes.CONTACTS, true);
                            } else {
                                errCode = Command.ErrorCode.PermissionDenied;
                            }
                        }
                        if (bBackupMessages) {
                            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_SMS)) {
                                tmp.startBackup(DataTypes.SMS, true);
                            } else {
                                errCode = Command.ErrorCode.PermissionDenied;
                            }
                        }
                        if (bBackupCallLogs) {
                            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CALL_LOG)) {
                                tmp.startBackup(DataTypes.CALL_LOGS, true);
                            } else {
                                errCode = Command.ErrorCode.PermissionDenied;
                            }
                        }
                    } else {
                        Tracer.d("BackupCommand",
                                "Network is Off or Backup is only allowed to use WIFI.");
                        errCode = Command.ErrorCode.Other;
                    }

                    // Success mirrors errCode, and the err field carries errCode's numeric value.
                    setSuccess(errCode == Command.ErrorCode.NoError ? true
                            : false);
                    putField(Command.AckKeys.err.toString(),
                            Integer.toString(errCode.getValue()));
                }
                // Only server-originated commands send an ack; direction is switched first so that
                // this same object is dispatched as the OUTGOING_SERVER_ACK.
                switch (direction) {
	                case INCOMING_FROM_SERVER:
	                    {
	                        direction = Direction.OUTGOING_SERVER_ACK;
	                        CommandDispatcher dispatcher = new CommandDispatcher(context, true);
	                        dispatcher.addCommand(this);
	                        dispatcher.addListener(this);
	                        dispatcher.dispatch();
	                        
	                    }
	                    break;
                }

                {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }
    }

    private boolean isBackupAllowed() {
    	 // Returns true only when the user chose Wi-Fi-only and BackupManager does not report
    	 // backup as blocked; a block lifts the Wi-Fi restriction for the network check.
    	 boolean backupOnWifiOnly = SettingsStore.getInstance(context).isWifiOnly();
    	 if(BackupManager.isBackupBlocked()){
         	backupOnWifiOnly=false;
         }

    	if(backupOnWifiOnly )
    		return true;
    	
    	return false;	    
    }
    
    @Override
    public void addAckParams() {
        // Every per-type field is reset to "0" for the ack.
        putField(Keys.c.toString(), "0");
        putField(Keys.a.toString(), "0");
        putField(Keys.m.toString(), "0");
        putField(Keys.cl.toString(), "0");
        putField(Keys.p.toString(), "0");
        putField(Keys.v.toString(), "0");
    }

    @Override
    protected String getAckText() {
        // Empty ack text.
        return "";
    }
}
