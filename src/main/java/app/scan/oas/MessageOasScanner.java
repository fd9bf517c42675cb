/*
 * Watches the SMS/MMS provider and queues newly arrived, sent or edited messages for on-access
 * scanning. A ContentObserver on the combined mms-sms URI counts change notifications and posts a
 * delayed scan, so a burst of changes yields one scan. Each scan compares the provider's current
 * maximum message ID and its draft and outbox ID sets against stored baselines, then overwrites
 * those baselines. start() therefore captures every baseline before the observer is registered.
 * Messages found are handed to the scan scheduler as enumerators under this scanner's name.
 */
package app.scan.oas;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.MessageBaseEnumerator;
import com.zenrivio.dsf.scan.impl.MessageBaseScanObj;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsMessageEnumerator;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.PermissionsChecker;
import com.zenrivio.vsm.sdk.SdkConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.manager.ScanController;

/**
 * OAS scanner for scanning new incoming/outgoing SMS/MMS message
 */
public class MessageOasScanner extends OasScanner {
    /**
     * Set only while enabled; guarded by observerLock and cleared by stop().
     */
    private MessageObserver observer = null;
    /**
     * Guards pendingChanges between observer callbacks and the delayed scan tasks.
     */
    private Object counterLock = new Object();
    /**
     * Serializes whole SMS-then-MMS scans so two delayed tasks never rewrite the baselines at the
     * same time.
     */
    private Object scanLock = new Object();
    /**
     * Guards observer and enabled, and is also the monitor that start() waits on until the UI
     * thread has registered the observer.
     */
    private Object observerLock = new Object();
    /**
     * Count of change notifications since the last scan ran; each delayed task carries the value
     * it was given, and only the task holding the latest count proceeds.
     */
    private int pendingChanges = 0;
    /**
     * Highest SMS or MMS _id seen at the last scan or at start(); 0 when the provider query failed
     * or returned nothing.
     */
    private int lastSmsId = 0;
    private int lastMmsId = 0;
    /**
     * Newest draft seen at the last check, used to tell whether a draft has been edited since.
     */
    private ScanObj lastSmsDraft = null;
    private ScanObj lastMmsDraft = null;

    /**
     * Draft and outbox message IDs, as strings, from the last check; an ID that disappears from
     * one of these sets is treated as a message that left that box.
     */
    private Set<String> smsDraftIds = new HashSet<String>();
    private Set<String> mmsDraftIds = new HashSet<String>();
    private Set<String> smsOutboxIds = new HashSet<String>();
    private Set<String> mmsOutboxIds = new HashSet<String>();

    private enum MessageType {
        SMS, MMS
    }

    /**
     * Shared background handler on which start() and stop() run their work.
     */
    private final Handler handler = BackgroundWorker.getSharedHandler();

    /**
     * Built with a null Handler, so callbacks are not queued on a looper; the scan work is
     * re-posted to the background handler instead.
     */
    class MessageObserver extends ContentObserver {
        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Tracer.d(TAG, "MessageObserver.onChange()");

            // Debounce: with three changes inside two seconds the tasks get ids 1, 2 and 3; tasks
            // 1 and 2 find pendingChanges at 3 and return, while task 3 resets it to 0 and scans.
            synchronized (counterLock) {
                final int id = ++pendingChanges;
                BackgroundWorker.getSharedHandler().postDelayed(new TraceableRunnable("VSM", "scanNewMsg") {
                    @Override
                    public void run() {
                        scanNewMessages(id);
                    }
                }, 2000);
            }
        }
    }

    /**
     * Checks READ_SMS only; start() refuses to enable without it.
     */
    private boolean hasReadSmsPermission() {
        return PermissionUtil.hasSelfPermission(context, new PermissionsChecker() {
            @Override
            public String[] getPermissions() {
                List<String> perms = new LinkedList<>();
                perms.add(android.Manifest.permission.READ_SMS);
                return perms.toArray(new String[]{});
            }

            @Override
            public String getTrigger() {
                return "Security Scan";
            }
        });
    }

    /**
     * Registers an enumerator starting from the previous maximum _id when the provider's maximum
     * has grown, then looks for sent or edited messages.
     */
    private void scanNewMms() {
        int currentMmsId = queryMaxId("content://mms/", "_id");
        if (currentMmsId > lastMmsId) {
            MessageBaseEnumerator enumerator = new MmsMessageEnumerator(context, lastMmsId);
            enumerator.setUrgency(SdkConstants.ENUMERATE_URGENCY_OAS_MESSAGE);
            scanScheduler.registerEnumerator(getScannerName(), enumerator);
        }
        // scanSentMessages must run before lastMmsId is advanced, because it filters candidate IDs
        // against the previous maximum.
        scanSentMessages(MessageType.MMS);
        lastMmsId = currentMmsId;
    }

    /**
     * Same steps as scanNewMms, against the SMS provider and the SMS baselines.
     */
    private void scanNewSms() {
        int currentSmsId = queryMaxId("content://sms/", "_id");
        if (currentSmsId > lastSmsId) {
            MessageBaseEnumerator enumerator = new SmsMessageEnumerator(context, lastSmsId);
            enumerator.setUrgency(SdkConstants.ENUMERATE_URGENCY_OAS_MESSAGE);
            scanScheduler.registerEnumerator(getScannerName(), enumerator);
        }
        scanSentMessages(MessageType.SMS);
        lastSmsId = currentSmsId;
    }

    /**
     * Asks the provider for max(idName) as a single projected column and returns it. It returns 0
     * if context or the cursor is null, the cursor is empty, or reading throws; once a cursor is
     * obtained it is always closed.
     */
    private int queryMaxId(String addr, String idName) {
        int maxId = 0;
        Uri uri = Uri.parse(addr);
        Cursor cursor = null;
        if (context != null) {
            cursor = context.getContentResolver().query(uri, new String[]{"max(" + idName + ")"}, null, null, null);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    maxId = cursor.getInt(cursor.getColumnIndex("max(" + idName + ")"));
                }
            } catch (Exception e) {
                Tracer.e(TAG, "getMaxId()", e);
            } finally {
                cursor.close();
            }
        }
        return maxId;
    }

    /**
     * Returns the first object the enumerator for addr yields, or null when it yields none; the
     * enumerator is opened and closed here.
     */
    private ScanObj getLatestDraft(String addr, MessageType type) {
        ScanObj ret = null;
        MessageBaseEnumerator draftEnum = null;
        if (MessageType.SMS == type) {
            draftEnum = new SmsMessageEnumerator(context, addr, -1 * 1000);
        } else if (MessageType.MMS == type) {
            draftEnum = new MmsMessageEnumerator(context, addr, -1 * 1000);
        }

        if (draftEnum == null) {
            return ret;
        }

        draftEnum.open();
        if (draftEnum.hasNext()) {
            ret = draftEnum.next();
        }
        draftEnum.close();
        return ret;
    }

    /**
     * Collects the message ID of each non-null object the enumerator yields for addr and the given
     * seconds bound.
     */
    private Set<String> queryMessageIds(String addr, long seconds, MessageType type) {
        Set<String> ret = new HashSet<String>();
        MessageBaseEnumerator messageEnum = null;
        if (MessageType.SMS == type) {
            messageEnum = new SmsMessageEnumerator(context, addr, seconds);
        } else if (MessageType.MMS == type) {
            messageEnum = new MmsMessageEnumerator(context, addr, seconds);
        }

        if (messageEnum == null) {
            return ret;
        }

        messageEnum.open();
        while (messageEnum.hasNext()) {
            ScanObj obj = messageEnum.next();
            if (obj != null) {
                // Objects from these enumerators are cast to MessageBaseScanObj to read the
                // message ID.
                MessageBaseScanObj msgObj = (MessageBaseScanObj) obj;
                ret.add(String.valueOf(msgObj.getMsgId()));
            }
        }
        messageEnum.close();
        return ret;
    }

    /**
     * Returns the members of master that are not in sub, as a new set. If either set is null or
     * empty, master itself is returned. Example: master {5, 7, 9} and sub {7} give {5, 9}; an
     * empty sub gives master, so every old ID counts as gone.
     */
    private Set<String> subtractIds(Set<String> master, Set<String> sub) {
        if (master == null || master.size() == 0 || sub == null || sub.size() == 0) {
            return master;
        }

        Set<String> ret = new HashSet<String>();
        Iterator<String> itr = master.iterator();
        while (itr.hasNext()) {
            String value = itr.next();
            if (!sub.contains(value)) {
                ret.add(value);
            }
        }
        return ret;
    }

    /**
     * Only the task whose counter equals the latest pendingChanges runs; resetting the count to 0
     * under counterLock makes later notifications restart numbering at 1.
     */
    private void scanNewMessages(int counter) {
        synchronized (counterLock) {
            if (counter < pendingChanges) {
                return;
            }

            pendingChanges = 0;
        }

        // SMS and MMS are scanned in sequence under scanLock, since both read and rewrite the
        // shared baselines.
        synchronized (scanLock) {
            scanNewSms();
            scanNewMms();
        }
    }

    /**
     * Registers a scan of messages that left the draft or outbox folders, and of drafts edited
     * since the last check, when their ID does not exceed lastId. It then replaces the stored
     * draft and outbox sets with the current ones.
     */
    private void scanSentMessages(MessageType type) {
        String debugStr = "";
        int lastId = 0;
        String draftAddr = null;

        ScanObj lastDraft = null;
        Set<String> oldDrafts = null;
        Set<String> currentDrafts = null;
        Set<String> currentOutboxes = null;
        Set<String> oldOutboxes = null;

        if (MessageType.SMS == type) {
            lastId = lastSmsId;
            lastDraft = lastSmsDraft;
            oldDrafts = smsDraftIds;
            oldOutboxes = smsOutboxIds;
            // For SMS the outbox set is the union of the queued and outbox folders; start() builds
            // the baseline the same way, so the two sets compare like for like.
            currentOutboxes = queryAllIds("content://sms/queued", type);
            currentOutboxes.addAll(queryAllIds("content://sms/outbox", type));
            debugStr = "SMS";
            draftAddr = "content://sms/draft";
        } else if (MessageType.MMS == type) {
            lastId = lastMmsId;
            lastDraft = lastMmsDraft;
            oldDrafts = mmsDraftIds;
            oldOutboxes = mmsOutboxIds;
            currentOutboxes = queryAllIds("content://mms/outbox", type);
            debugStr = "MMS";
            draftAddr = "content://mms/drafts";
        } else {
            return;
        }

        // get the latest draft 
        ScanObj latestDraft = getLatestDraft(draftAddr, type);

        // get all current distinct draft IDs
        currentDrafts = queryAllIds(draftAddr, type);

        // subtraction to figure out all deleted drafts and sent outboxes
        Set<String> deletedDrafts = subtractIds(oldDrafts, currentDrafts);
        Set<String> sentOutboxes = subtractIds(oldOutboxes, currentOutboxes);

        Set<String> editeddrafts = null;
        // The edited-draft query is skipped when there is no draft or the newest draft equals the
        // one stored last time.
        if (latestDraft == null || latestDraft.equals(lastDraft)) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "No " + debugStr + " editted draft message");
            }
        } else {
            // query SMS or MMS draft messages since the time of last draft
            long seconds = 0;
            // With no stored draft the bound is one less than the newest draft's timestamp, so a
            // timestamp of 1700 gives 1699; otherwise the stored draft's timestamp is used.
            if (lastDraft == null) {
                seconds = ((MessageBaseScanObj) latestDraft).getTimeStamp() - 1;
            } else {
                seconds = ((MessageBaseScanObj) lastDraft).getTimeStamp();
            }
            editeddrafts = queryMessageIds(draftAddr, seconds, type);
        }

        // keep only msgId's not newer than the last known message ID
        Set<String> tmpDrafts = new HashSet<String>();
        // Each of the three candidate sets is filtered the same way. IDs that do not parse as
        // integers are skipped, and only IDs at or below lastId, the maximum from the previous
        // scan, are kept. This stops a message from being registered here as well as through the
        // enumerator started from that maximum. Example: lastId 40 and deleted drafts {38, 43}
        // keep only 38.
        if (deletedDrafts == null || deletedDrafts.size() <= 0) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "No " + debugStr + " new sent message from draft box.");
            }
        } else {
            for (String draftId : deletedDrafts) {
                try {
                    int id = Integer.valueOf(draftId);
                    if (id <= lastId) {
                        tmpDrafts.add(draftId);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // Outbox IDs that vanished since the last check are treated as sent and filtered by the
        // same lastId rule.
        if (sentOutboxes == null || sentOutboxes.size() <= 0) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "No " + debugStr + " new sent message from sending box.");
            }
        } else {
            for (String draftId : sentOutboxes) {
                try {
                    int id = Integer.valueOf(draftId);
                    if (id <= lastId) {
                        tmpDrafts.add(draftId);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }

        if (editeddrafts == null || editeddrafts.size() <= 0) {
        } else {
            for (String draftId : editeddrafts) {
                try {
                    int id = Integer.valueOf(draftId);
                    if (id <= lastId) {
                        tmpDrafts.add(draftId);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // scan messages
        if (tmpDrafts.size() > 0) {
            MessageBaseEnumerator msgEnum = null;
            if (MessageType.SMS == type) {
                // The enumerator is given the explicit ID list; tmpDrafts merges all three
                // sources, so an ID found in several of them appears once.
                msgEnum = new SmsMessageEnumerator(context, (String) null, new ArrayList<String>(tmpDrafts));
            } else if (MessageType.MMS == type) {
                msgEnum = new MmsMessageEnumerator(context, (String) null, new ArrayList<String>(tmpDrafts));
            }
            if (msgEnum != null) {
                msgEnum.setUrgency(SdkConstants.ENUMERATE_URGENCY_OAS_MESSAGE);
                scanScheduler.registerEnumerator(getScannerName(), msgEnum);
            }         	
        }
        
        // The current sets become the baselines for the next call.
        if (MessageType.SMS == type) {
            smsDraftIds = currentDrafts;
            smsOutboxIds = currentOutboxes;
            if (latestDraft != null) {
                lastSmsDraft = latestDraft;
            }
        } else if (MessageType.MMS == type) {
            mmsDraftIds = currentDrafts;
            mmsOutboxIds = currentOutboxes;
            lastMmsDraft = latestDraft;
        }
    }

    /**
     * Same query as queryMessageIds, with a seconds bound of 0.
     */
    private Set<String> queryAllIds(String addr, MessageType type) {
        return queryMessageIds(addr, 0, type);
    }

    public MessageOasScanner(Context context, ScanController scanScheduler) {
        super(context, scanScheduler);
    }

    @Override
    public void stop() {
        // Unregisters the observer under observerLock and clears enabled even if no observer was
        // registered; the baselines are left alone because start() recaptures them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observerLock) {
                    if (enabled && observer != null) {
                        context.getContentResolver().unregisterContentObserver(observer);
                        observer = null;
                    }
                    enabled = false;
                }
                Tracer.d(TAG, "Message OAS disabled");
            }
        });
    }

    @Override
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observerLock) {
                    // Does nothing if the scanner is already enabled, an observer exists, or
                    // READ_SMS is not granted.
                    if (observer != null || enabled || !hasReadSmsPermission()) {
                        return;
                    }

                    enabled = true;
                    // Baselines are captured before the observer exists, so the first notification
                    // is compared against the state at enable time.
                    lastSmsId = queryMaxId("content://sms/", "_id");
                    lastMmsId = queryMaxId("content://mms/", "_id");
                    lastSmsDraft = getLatestDraft("content://sms/draft", MessageType.SMS);
                    lastMmsDraft = getLatestDraft("content://mms/drafts", MessageType.MMS);
                    smsDraftIds = queryAllIds("content://sms/draft", MessageType.SMS);
                    mmsDraftIds = queryAllIds("content://mms/drafts", MessageType.MMS);
                    smsOutboxIds = queryAllIds("content://sms/queued", MessageType.SMS);
                    smsOutboxIds.addAll(queryAllIds("content://sms/outbox", MessageType.SMS));
                    mmsOutboxIds = queryAllIds("content://mms/outbox", MessageType.MMS);

                    // The observer is registered on the UI thread, which rechecks observer and
                    // enabled under the lock before registering.
                    UIThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (observerLock) {
                                if (observer == null && enabled) {
                                    observer = new MessageObserver(null);
                                    context.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
                                }
                                observerLock.notifyAll();
                            }
                            Tracer.d(TAG, "Message OAS enabled");
                        }
                    });

                    // wait() releases observerLock, which lets the UI runnable enter and call
                    // notifyAll. This thread holds the lock from before posting until it waits, so
                    // the notify cannot arrive before the wait starts. An interrupt simply ends
                    // the wait.
                    try {
                        observerLock.wait();
                    } catch (InterruptedException e) {
                        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                            Tracer.d(TAG, "WAIT interupted");
                        }
                    }
                }
            }
        });
    }

    /**
     * Name under which this scanner's enumerators are registered with the scheduler.
     */
    @Override
    public String getScannerName() {
        return "OasScanMsg";
    }

    private static final String TAG = "OasMessageScan";
}
