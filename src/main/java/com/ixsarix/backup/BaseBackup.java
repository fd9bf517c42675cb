package com.ixsarix.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.HashStore;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.ActivationState;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class BaseBackup implements CommandListener {
    private static final String TAG = "BaseBackup";
    public enum BackupState {
        /**
         * Will not be collecting stats
         */
        IDLE,

        /**
         * Collecting stats
         */
        GETTING_STATS,

        /**
         * Has stats
         */
        GOT_STATS,
        
        /**
         * Sending data
         */
        SENDING_DATA,

        /**
         * finished sending data
         */
        FINISHED,

        /**
         * finished cancelling everything.
         */
        CANCELLED,

        /**
         * Cancelling from stats or data
         */
        CANCELLING,

        /**
         * Network error
         */
        NETWORK_ERROR
    }

    Context context;
    Hashtable<Integer, String> pendingHashes;
    Hashtable<Integer, String> sentHashes;
    BackupState state = BackupState.IDLE;
    boolean statsReady;
    WeakReference<RestoreListener>	listenerRef	= new WeakReference<RestoreListener>(null);
    int totalCount;
    public int processedCount;
    DataTypes dataType;
    HashStore hashStore;
    ContentResolver contentResolver;
    protected long unsafeSimInsertedTime = 0;
    ActivationState cancelController;
    CommandDispatcher currentCommand;
    int chunkSizeKb;
    
    boolean stopRequested = false;
    
    protected BaseBackup(Context context, RestoreListener listener) {
        // The application context is kept rather than the caller's. It must be assigned before
        // reset, which reads the configuration through it.
        this.context = context.getApplicationContext();
        hashStore = HashStore.getInstance(context.getApplicationContext());
        reset();
        contentResolver = this.context.getContentResolver();
        setListener(listener);
    }

    public boolean isIdle() {
        // GOT_STATS counts as in progress, not idle.
        return (state == BackupState.IDLE)
                || (state == BackupState.CANCELLED)
                || (state == BackupState.FINISHED)
                || (state == BackupState.NETWORK_ERROR);
    }

    public void reset() {
        state = BackupState.IDLE;
        pendingHashes = new Hashtable<Integer, String>(20);
        sentHashes = new Hashtable<Integer, String>(20);
        statsReady = false;
        try {
            chunkSizeKb = Integer.parseInt(ConfigManager.getInstance(context)
                    .getConfig(ConfigManager.Configuration.FILE_CHUNK_SIZE_KB)
                    .getValue());
        } catch (Exception ex) {
            // A missing or non-numeric chunk size falls back to 0.
            chunkSizeKb = 0;
            Logger.e(TAG, "", ex);
        }
        processedCount = 0;
        totalCount = 0;
        cancelController = new ActivationState();
        currentCommand = null;
    }

    protected void setListener(RestoreListener listener) {
        // The listener is held weakly so a running backup does not keep it alive; every use checks
        // for null.
        this.listenerRef = new WeakReference<RestoreListener>(listener);
    }    

    public void notifyStateChanged() {
        RestoreListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onStateChanged(dataType);
        }
    }

    /**
     * Maps currentProgress out of maxProgress linearly onto minPercent..maxPercent and always
     * reports out of 100. For 3 of 10 in the range 50 to 100, the scale is 5.0 and the result is 3
     * × 5.0 + 50 = 65.
     */
    public void updateProgress(int currentProgress, int maxProgress, int minPercent, int maxPercent) {
        RestoreListener listener = listenerRef.get();
        if (listener != null) {
            float normalization = (float) (maxPercent - minPercent)/(float)maxProgress;
            int progressPercent = (int)(normalization * currentProgress + minPercent);
            listener.onProgress(dataType, progressPercent, 100);
        }
    }

    public void countNewData() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Getting new data count for " + dataType);
        }
        state = BackupState.GETTING_STATS;
        statsReady = false;
        notifyStateChanged();
        Cursor cursor = null;
        String hashString = null;
        cursor = contentResolver.query(dataType.mUri, dataType.mstrColsForHash, null, null, null);
        pendingHashes.clear();
        cancelController.reset();
        int id = -1;
        try {
            if (cursor != null) {
                updateProgress(0, cursor.getCount(), 0, 50);
                if (cursor.moveToFirst()) {
                    // A cancel stops the scan early, and pendingHashes then holds only the rows
                    // read so far.
                    while (!cursor.isAfterLast() && !cancelController.isStopRequested()) {
                        updateProgress(cursor.getPosition(), cursor.getCount(), 0, 50);
                        hashString = dataType.getHashString(context, cursor);
                        // The id is read from column 0, so dataType.mstrColsForHash must start
                        // with the record id. Only records whose hash is not already stored for
                        // that id and type are queued.
                        id = cursor.getInt(0);
                        if (!hashStore.contains(id, dataType.mnType, hashString)) {
                            pendingHashes.put(new Integer(id), hashString);
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // totalCount keeps its previous value when the query returns no cursor.
        if (cursor != null) {
            totalCount = pendingHashes.size();
        }
        // A cancel during counting ends in CANCELLED with statsReady false, so the next backupData
        // call counts again.
        if (state == BackupState.CANCELLING) {
            state = BackupState.CANCELLED;
        } else {
            state = BackupState.GOT_STATS;
            statsReady = true;
        }
        notifyStateChanged();
    }

    public synchronized void backupData(boolean showNotification) {
        stopRequested = false;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Backing up data for " + dataType + ". " + pendingHashes.size() + " new were found.");
        }
        // Without fresh stats, or after a finished run, this call only recounts and returns. The
        // caller must call again to send.
        if (!statsReady || (state == BackupState.FINISHED)) {
            countNewData();
            return;
        }
        // Having nothing new to send still counts as a completed backup and stamps the last backup
        // time.
        if (pendingHashes.size() == 0) {
            state = BackupState.FINISHED;
            updateLastBackupTime(dataType);
            notifyStateChanged();
            return;
        }
        state = BackupState.SENDING_DATA;
        notifyStateChanged();
        // Iterates over a copy because onDataReceived removes acknowledged entries from
        // pendingHashes while this loop runs.
        Hashtable<Integer, String> recordsToSend = (Hashtable<Integer, String>) pendingHashes.clone();
        // mBackupCount is static and shared by every backup type, so isBackupRunning stays true
        // while any of them is sending. The finally block decrements it and clamps it at zero.
        mBackupCount++;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
          Logger.debug(TAG, "mBackupCount " + mBackupCount);
        }          
          
        refreshStatus();
          
        try {
            int local;
            String record;
            int progressCount = 0;
            int maxCount = recordsToSend.size();
            processedCount = 0;
            cancelController.reset();
            // Sending fills the upper half of the bar, after counting filled 0 to 50 percent. The
            // maximum is twice the record count, so queuing every record takes the bar to 75
            // percent and waitForPending covers the rest.
            updateProgress(0, maxCount * 2, 50, 100);
            DatapostCommand command = (DatapostCommand) CommandManager.getInstance(context).createCommand(Commands.DATAPOST.toString());

            int datapostBatch = 0;
            Enumeration<Integer> enumeration = recordsToSend.keys();
            // Without initialized storage the time is 0, which turns off the filter for records
            // created after an unsafe SIM was inserted.
            if (DataStorageInitializer.isInitialized(context)) {
                DataStorage storage = DataStorage.getInstance(context);
                unsafeSimInsertedTime = storage.getUnsafeSimInsertedTime();
            } else {
                unsafeSimInsertedTime = 0;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "UnsafeSIMInsertedTime  for " + dataType + ". " + unsafeSimInsertedTime);
            }
            while (enumeration.hasMoreElements() && !cancelController.isStopRequested()) {
                local = enumeration.nextElement().intValue();
                progressCount++;
                updateProgress(progressCount, maxCount * 2, 50, 100);
                record = getRecordString(local);
                if (record == null)
                    continue;
                byte[] data = record.getBytes();
                // Flushes the batch built so far before the record that would push it past the
                // chunk limit. With chunkSizeKb 64 the limit is 65536 bytes: a 65000-byte batch
                // plus a 600-byte record gives 65600, so the batch is posted and the record starts
                // the next one. A chunk size of 0 makes this true for every non-empty record.
                if (data.length + datapostBatch > chunkSizeKb * 1024) {
                    // stopRequested is cleared before the datapost is created, so a callback from
                    // this post can end the following wait. Clearing it afterwards could discard
                    // an early callback.
                    stopRequested = false;
                    int fileId = ConfigManager.getInstance(context).getNextFileCount();
                    boolean enabled = isBackupAllowed();
                    currentCommand = command.createDatapost(false, 0, fileId, cancelController, this, -1, enabled);
                    // On failure the method returns at once. The finally block still turns
                    // CANCELLING into CANCELLED and updates the counters.
                    if (waitForPending(progressCount, progressCount * 2, maxCount*2)) {
                        command.reset();
                        datapostBatch = 0;
                    } else {
                        return;
                    }
                }
                datapostBatch += data.length;
                command.appendData(data);
            }
            if (!cancelController.isStopRequested()) {
                stopRequested = false;
                int fileId = ConfigManager.getInstance(context).getNextFileCount();
                boolean enabled = isBackupAllowed();
                currentCommand = command.createDatapost(false, 0, fileId, cancelController, this, -1, enabled);
                if (waitForPending(progressCount, progressCount * 2, maxCount*2)) {
                    state = BackupState.FINISHED;
                    updateLastBackupTime(dataType);
                    if (listenerRef.get() != null && showNotification) {
                        showFinishedNotification();
                    }
                }
            } else {
                resetPendingStatus();
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "", ex);
        } finally {
            if (state == BackupState.CANCELLING) {
                state = BackupState.CANCELLED;
            }              
            notifyStateChanged();
            mBackupCount--;
            if (mBackupCount < 0) {
              mBackupCount = 0;
            }              
            refreshStatus();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
              Logger.debug(TAG, "mBackupCount " + mBackupCount);
            }             
        }
    }

    private boolean isBackupAllowed() {
        SettingsStore settings = SettingsStore.getInstance(context);
        boolean enabled = settings.isBackupEnabled();
        // Reported as disabled while BackupManager is active, whatever the setting says.
        if (BackupManager.isActive()) {
            enabled = false;
        }
        return enabled;
    }

    private void showFinishedNotification() {
        // Nothing is shown when counting found no records. The message is formatted twice: first
        // the count and type name, then the user's phone number into what remains.
        if (totalCount == 0)
            return;
        int notificationId = context.getResources().getInteger(R.integer.ws_ntf_backup_progress_prior);
        String typeName = dataType.adjustName(context, processedCount);
        String finishedMessage = context.getString(R.string.ws_backup_manual_finished_ntf);
        finishedMessage = StringFormatter.format(finishedMessage, new String[] { Integer.toString(processedCount), typeName });
        // fill in the user's phone number
        DataStorage dataStore = DataStorage.getInstance(context);
        String number = dataStore.getUserPhoneNumber();
        String[] items = new String[] { number };
        finishedMessage = StringFormatter.format(finishedMessage, items);
        NotificationCenter.getInstance(context).show(notificationId, finishedMessage);
    }

    /**
     * Blocks the backup thread, polling every 500 ms, until onStatusChanged or onDataReceived sets
     * stopRequested. While waiting, progress only creeps forward up to 90% of maxCount, and not
     * while cancelling. For maxCount 20 it advances while the count is at most 18. Returns false
     * when the post ended in a network error or a cancel.
     */
    protected boolean waitForPending(Integer progressCount, int maxCount, int total) {
      while(!stopRequested) {
        if ((progressCount.intValue() <= (maxCount-(0.1 * maxCount))) && (state != BackupState.CANCELLING)) {
          updateProgress(progressCount, total, 50, 100);
          progressCount++;
        }
        try {
            Thread.sleep(500);
        } catch (Exception e) {                            
        }
      }
      BackupManager.setActive(false);  	
	  Logger.debug(TAG, "Temp data network invalided");
      updateProgress(maxCount, total, 50, 100);
      boolean success = true;
      if (state == BackupState.NETWORK_ERROR || state == BackupState.CANCELLING) {
          success = false;
      }
      return success;		
    }

    @Override
    public void onError(Command[] commands, int status) {
        if (state == BackupState.CANCELLED || state == BackupState.CANCELLING) {
	        stopRequested = true;
            return;
        }
        // A successful status does not end the wait; that happens in onDataReceived after the
        // reply is applied. Any other status ends it as a network error. Cancelled or cancelling
        // states end it regardless of status.
        if (status != NetworkError.NO_ERROR.ordinal()) {
            state = BackupState.NETWORK_ERROR;
	        stopRequested = true;
            return;
        }        
    }
    
    @Override
    public void onSuccess(Command[] commands, String data) {
        if (state == BackupState.CANCELLED || state == BackupState.CANCELLING) {
            stopRequested = true;
            return;
        }
        // Each reply line must have exactly four comma-separated fields. The second is the server
        // id and the third the result, where only 1 marks the record as stored. Other lines, and
        // lines that fail to parse, are skipped.
        StringTokenizer stringTokenizer = new StringTokenizer(data, "\r\n");
        while (stringTokenizer.hasMoreTokens()) {
            String record = (String) stringTokenizer.nextToken();
            try {
                StringTokenizer tokens = new StringTokenizer(record, ",");
                if (tokens.countTokens() != 4)
                    continue;
                tokens.nextToken(); // not needed
                int serverId = Integer.parseInt(tokens.nextToken());
                int result = Integer.parseInt(tokens.nextToken());
                Integer.parseInt(tokens.nextToken());
                if (result == 1) {
                    processedCount++;
                    int local = toLocalId(serverId);
                    String hashString = pendingHashes.get(new Integer(local));
                    // A hash prefixed with "parse:" carries several id::hash pairs joined by "||",
                    // each stored under its own id. "parse:12::ab||13::cd" stores ab for 12 and cd
                    // for 13. Pairs without exactly two parts are skipped.
                    if (hashString.startsWith("parse:")) {
                        try {
                           String updateHash =  hashString.substring("parse:".length());
                           String[] hashes = updateHash.split("\\|\\|");
                           if (hashes.length > 0) {
                               for (int i = 0; i < hashes.length; i++) {
                                   String[] idHash = hashes[i].split("::");
                                   if (idHash.length==2) {
                                       hashStore.store(Integer.parseInt(idHash[0]), dataType.mnType, idHash[1]);
                                   } else {
                                       Logger.debug(TAG, "Incomplete HASH information found");
                                   }
                               }
                           }
                        } catch (Exception ex) {
                            Logger.e(TAG, "Error in parsing hash for contacts 2", ex);
                        }
                    } else {
                        hashStore.store(local, dataType.mnType, hashString);
                    }
                    // Moving the entry from pending to sent keeps pendingHashes as the set still
                    // unacknowledged, which the network error message reports.
                    sentHashes.put(new Integer(local), hashString);
                    pendingHashes.remove(new Integer(local));
                }
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.e(TAG, "Exception in parsing server data " + record, ex);
                }
            }
        }
        // Set only after every line is handled, so waitForPending resumes once the whole reply has
        // been applied.
        stopRequested = true;
    }

    abstract int toLocalId(int localId);

    /**
     * The state becomes CANCELLING before the stop request, so the counting and sending loops,
     * waitForPending and both callbacks all see it. Only states reported by isInProgress can be
     * cancelled.
     */
    public void cancel() {
        if (isInProgress()) {
            state = BackupState.CANCELLING;
            cancelController.requestStop();
            resetPendingStatus();
            if (currentCommand != null)
                currentCommand.cancel();
            notifyStateChanged();
        } else {
            Logger.debug(TAG, "tried to cancel when no progress bar should have been shown");
        }
    }

    public boolean isInProgress() {
        return (state == BackupState.GETTING_STATS) || (state == BackupState.GOT_STATS) || (state == BackupState.SENDING_DATA) || (state == BackupState.CANCELLING);
    }

    public abstract String getRecordString(int recordId);

    public String getStatusMessage() {
        switch (state) {
            case IDLE:
                String lastBackupDate = getLastBackupDate(dataType);
                if (lastBackupDate.equals("")) {
                    String strip = context.getString(R.string.ws_backup_no_backup);
                    return StringFormatter.format(strip, new String[] { dataType.toString(context) });
                }
                String strip = context.getString(R.string.ws_backup_lastdate);
                return StringFormatter.format(strip, new String[] { dataType.toString(context), lastBackupDate });
            case GETTING_STATS:
                strip = context.getString(R.string.ws_backup_getting_stats);
                return StringFormatter.format(strip, new String[] { dataType.toString(context) });
            case GOT_STATS:
                String typeName = dataType.adjustName(context, pendingHashes.size());
                strip = context.getString(R.string.ws_backup_got_stats);
                return StringFormatter.format(strip, new String[] { Integer.toString(pendingHashes.size()), typeName });
            case CANCELLED:
                // A cancel during counting leaves no counts to report.
                if (statsReady == false) {
                    return context.getString(R.string.ws_backup_cancelled_without_stats);
                }
                typeName = dataType.adjustName(context, processedCount);
                strip = context.getString(R.string.ws_backup_cancelled_with_stats);
                return StringFormatter.format(strip, new String[] { Integer.toString(processedCount),
                        Integer.toString(totalCount), typeName });
            case CANCELLING:
                return context.getString(R.string.ws_backup_cancelling);
            case SENDING_DATA:
                typeName = dataType.adjustName(context, totalCount);
                strip = context.getString(R.string.ws_backup_sending_data);
                return StringFormatter.format(strip, new String[] { Integer.toString(totalCount), typeName });
            case FINISHED: {
                if (totalCount == 0) {
                    switch (dataType) {
                        case SMS:
                            return context.getString(R.string.ws_backup_no_messages_to_backup);
                        case CALL_LOGS:
                            return context.getString(R.string.ws_backup_no_calllog_to_backup);
                        case CONTACTS:
                        case CONTACTS2:
                            return context.getString(R.string.ws_backup_no_contacts_to_backup);
                        case APPTS:
                            return context.getString(R.string.ws_backup_no_appointments_to_backup);
                        case PHOTOS:
                        case PHOTOS_MC:
                            return context.getString(R.string.ws_backup_no_photos_to_backup);
                        case VIDEOS:
                        case VIDEOS_MC:
                            return context.getString(R.string.ws_backup_no_videos_to_backup);
                        default:
                            return "";
                    }
                }
                typeName = dataType.adjustName(context, processedCount);
                strip = context.getString(R.string.ws_backup_finished);
                return StringFormatter.format(strip, new String[] { Integer.toString(processedCount), typeName });
            }
            case NETWORK_ERROR:
                typeName = dataType.adjustName(context, pendingHashes.size());
                strip = context.getString(R.string.ws_backup_network_error);
                return StringFormatter.format(strip, new String[] { Integer.toString(pendingHashes.size()), typeName });
        }
        return "";
    }

    /**
     * Only SMS, call logs and contacts keep a last backup time. Other types give an empty string,
     * which the IDLE message treats as never backed up.
     */
    private String getLastBackupDate(DataTypes type) {
        long date = 0;
        switch (type) {
            case SMS:
                date = DataStorage.getInstance(context).getLastSmsBackupTime();
                break;
            case CALL_LOGS:
                date = DataStorage.getInstance(context).getLastCallLogBackupTime();
                break;
            case CONTACTS:
                date = DataStorage.getInstance(context).getLastContactsBackupTime();
                break;
            default:
                break;
        }
        if (date == 0)
            return "";
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String formated = format.format(Long.valueOf(date));
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Date String = " + formated);
        }
        return formated;
    }

    /**
     * Only these three types record a time and set the backup status to 3; other types leave both
     * unchanged.
     */
    private void updateLastBackupTime(DataTypes type) {
        long date = new Date().getTime();
        switch (type) {
            case SMS:
                DataStorage.getInstance(context).setLastSmsBackupTime(date);
                markBackupDone();
                break;
            case CALL_LOGS:
                DataStorage.getInstance(context).setLastCallLogBackupTime(date);
                markBackupDone();
                break;
            case CONTACTS:
                DataStorage.getInstance(context).setLastContactsBackupTime(date);
                markBackupDone();
                break;
            default:
                break;
        }
    }

    public void clearHashStore() {
        hashStore.clear(dataType.mnType);
    }

    public boolean isCancelled() {
        boolean cancelled = state == BackupState.CANCELLED;
        return cancelled;
    }

    public BackupState getState() {
        return state;
    }

    public int getTotalCount() {
        return totalCount;
    }


    public int getPriority() {
        return 0;
    }

    public static boolean isBackupRunning() {
        return (mBackupCount > 0);
    }

    static int mBackupCount;

    private void refreshStatus() {
        BackupManager backupManager = BackupManager.getInstance(context, null);
        backupManager.commit();
    }

    private void markBackupDone() {
        DataStorage storage = DataStorage.getInstance(context);
        int status = storage.getBackupStatus();
        if (status != 3) {
            storage.setBackupStatus(3);
        }
        BackupManager backupManager = BackupManager.getInstance(context, null);
        backupManager.commit();
    }

    private void resetPendingStatus() {
        DataStorage storage = DataStorage.getInstance(context);
        int status = storage.getBackupStatus();
        // Only status 2 is lowered to 1; other values are left as they are.
        if (status == 2) {
            storage.setBackupStatus(1);
        }
    }

    public static boolean hasBackupData(Context context) {
        DataStorage dataStorage = DataStorage.getInstance(context);
        boolean hasPhone = CommonPhoneUtils.hasTelephonyHardware(context);
        long smstime = dataStorage.getLastSmsBackupTime();
        long calllogsTime = dataStorage.getLastCallLogBackupTime();
        long contactsTime = dataStorage.getLastContactsBackupTime();
        // SMS and call log backups count only on devices with telephony; contacts count
        // everywhere.
        return (contactsTime > 0) || (hasPhone && smstime > 0) || (hasPhone && calllogsTime > 0);
    }

    public static void updateBackupFlags(Context context) {
        DataStorage dataStore = DataStorage.getInstance(context);
        boolean isContactsBackupDisabled = !WSFeatureConfig.EBackup_Contacts.isEnabled(context);
        boolean isSmsBackupEnabled = WSFeatureConfig.EBackup_Sms.isEnabled(context);
        boolean isCallLogBackupEnabled = WSFeatureConfig.EBackup_CallLogs.isEnabled(context);
        long smsBackupTime = dataStore.getLastSmsBackupTime();
        long callLogBackupTime = dataStore.getLastCallLogBackupTime();
        long ccBackupTime = dataStore.getLastContactsBackupTime();
        int backupStatus = dataStore.getBackupStatus();
        // A type counts when its flag variable is true and its last backup time is positive.
        // Status 2 drops to 1 when no type counts, and status 0 rises to 3 when any does. Other
        // statuses are left alone.
        if (backupStatus == 2) {
            if ((!isContactsBackupDisabled || ccBackupTime <= 0) && (!isSmsBackupEnabled || smsBackupTime <= 0)
                    && (!isCallLogBackupEnabled || callLogBackupTime <= 0))
                dataStore.setBackupStatus(1);
        } else if (backupStatus == 0) {
            if ((isContactsBackupDisabled && ccBackupTime > 0) || (isSmsBackupEnabled && smsBackupTime > 0)
                    || (isCallLogBackupEnabled && callLogBackupTime > 0))
                dataStore.setBackupStatus(3);
        }
    }
}
