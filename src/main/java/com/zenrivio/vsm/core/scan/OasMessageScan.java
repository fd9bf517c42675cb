/*
 * Watches the combined SMS/MMS content provider and submits message scans to the scan engine when
 * messages arrive or leave the outgoing boxes. start() takes snapshots on the background handler:
 * the highest SMS and MMS ids, the latest drafts, and the draft, queued and outbox id sets. It
 * then has a TaskRunner task register a MessageObserver and waits until that is done. Each
 * provider change bumps a shared counter and schedules onNewMessage two seconds later, and only
 * the last call of a burst runs checkNewSms and checkNewMms. Those compare fresh queries with the
 * snapshots, submit range and id-list scans, and replace the snapshots; stop() unregisters the
 * observer.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.MessageScanTask;
import com.zenrivio.dsf.scan.impl.MessageScanObj;
import com.zenrivio.dsf.scan.impl.MmsScanTask;
import com.zenrivio.dsf.scan.impl.SmsScanTask;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.Identifiable;
import com.zenrivio.vsm.sdk.ScanEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class OasMessageScan extends OnAccessScan {
	private MessageObserver messageObserver = null;
	/**
	 * Guards pendingChangeCount, which onChange writes on the observer's thread and onNewMessage
	 * reads and resets on the background handler.
	 */
	private Object counterLock = new Object();
	/**
	 * Lets only one check pass at a time read and replace the snapshot fields below.
	 */
	private Object scanLock = new Object();
	/**
	 * Guards messageObserver and the inherited enabled flag; start also waits on this monitor
	 * until registration is done.
	 */
	private Object observerLock = new Object();
	/**
	 * Count of changes seen since the last scan ran; the run that scans resets it to 0.
	 */
	private int pendingChangeCount = 0;

    private int smsMaxId = 0;
	private int mmsMaxId = 0;

	/**
	 * Latest draft as last seen, compared with equals to detect an edited or new draft.
	 */
	private ScanObj smsDraftObj = null;
	private ScanObj mmsDraftObj = null;

	private Set<String> smsDraftIds = new HashSet<>();
	private Set<String> mmsDraftIds = new HashSet<>();

	/**
	 * For SMS this holds both queued and outbox ids; MMS tracks only its outbox.
	 */
	private Set<String> smsQueuedIds = new HashSet<>();
	private Set<String> mmsOutboxIds = new HashSet<>();


    /**
     * start and stop post their work here, and onChange posts its delayed scans to
     * BackgroundExecutor.getHandler() as well.
     */
    private final Handler handler = BackgroundExecutor.getHandler();


	private enum MessageType {
		SMS, MMS
	}

	public OasMessageScan(Context context, ScanEngine scanEngine) {
		super(context, scanEngine);
	}

	@Override
	public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observerLock) {
                    // A repeated start does nothing until stop clears enabled; without READ_SMS
                    // nothing is snapshotted or registered.
                    if(messageObserver != null || enabled || !hasSmsPermission()){
                        return;
                    }
                    enabled = true;

                    // Snapshots are taken before the observer exists, so the first change is
                    // compared against them.
                    smsMaxId = queryMaxId("content://sms/", "_id");
                    mmsMaxId = queryMaxId("content://mms/", "_id");

                    smsDraftObj = queryLatestObj("content://sms/draft", MessageType.SMS);
                    mmsDraftObj = queryLatestObj("content://mms/drafts", MessageType.MMS);

                    smsDraftIds = queryIds("content://sms/draft", MessageType.SMS);
                    mmsDraftIds = queryIds("content://mms/drafts", MessageType.MMS);

                    smsQueuedIds = queryIds("content://sms/queued", MessageType.SMS);
                    smsQueuedIds.addAll(queryIds("content://sms/outbox", MessageType.SMS));

                    mmsOutboxIds = queryIds("content://mms/outbox", MessageType.MMS);

                    // This thread still holds observerLock until the wait below releases it, and
                    // the task needs that lock, so notifyAll cannot happen before the wait begins;
                    // the task rechecks enabled so nothing is registered if it was cleared
                    // meanwhile.
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (observerLock) {
                                if (messageObserver == null && enabled) {
                                    messageObserver = new MessageObserver(null);
                                    // The true flag also matches descendant URIs, so changes under
                                    // the sms and mms paths reach onChange.
                                    context.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, messageObserver);
                                }
                                observerLock.notifyAll();
                            }
                            Logger.d("OasMessageScan", "Message OAS enabled");
                        }
                    });

                    // Wait until the observer has been registered.
                    try {
                        // wait releases observerLock while blocked; an interrupt is only logged,
                        // and the runnable ends either way.
                        observerLock.wait();
                    } catch (InterruptedException e) {
                        if (Logger.isLoggable("OasMessageScan", Log.DEBUG)) {
                            Logger.d("OasMessageScan", "WAIT interupted");
                        }
                    }
                }
            }
        });
	}

	@Override
	public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observerLock) {
                    // enabled is cleared even when nothing was registered, so a later start can
                    // take fresh snapshots.
                    if (enabled && messageObserver != null) {
                        context.getContentResolver().unregisterContentObserver(messageObserver);
                        messageObserver = null;
                    }
                    enabled = false;
                }
                Logger.d("OasMessageScan", "Message OAS disabled");
            }
        });
	}

	@Override
	public String getName() {
		// Passed as the submitter name with every submitScan call in this class.
		return "OasScanMsg";
	}

	private void checkNewMms() {

		// Example: stored maximum 40, now 42, so a task built with 40 is submitted; if the maximum
		// falls after a deletion, no task is submitted but the lower value is still stored.
		int _mmsMaxId = queryMaxId("content://mms/", "_id");

		if (_mmsMaxId > mmsMaxId) {
			MmsScanTask scanTask = new MmsScanTask(context, mmsMaxId);
			scanTask.setPriority(100);
			scanEngine.submitScan(getName(), scanTask);
		}

		// Runs before mmsMaxId is updated, so the outgoing filter still uses the old maximum and
		// ids above it go only to the range task.
		scanOutgoing(MessageType.MMS);

		mmsMaxId = _mmsMaxId;
	}

	private void checkNewSms() {
		int _smsMaxId = queryMaxId("content://sms/", "_id");

		if (_smsMaxId > smsMaxId) {
			SmsScanTask scanTask = new SmsScanTask(context, smsMaxId);
			scanTask.setPriority(100);
			scanEngine.submitScan(getName(), scanTask);
		}

		scanOutgoing(MessageType.SMS);

		smsMaxId = _smsMaxId;
	}

	/**
	 * Finds outgoing messages of one type: ids that left the draft box, ids that left the outgoing
	 * boxes, and drafts dated after the stored latest draft. It submits one id-list scan for them
	 * and then stores the current state.
	 */
	private void scanOutgoing(MessageType msgType) {
		//get all new SMS&MMS from sending box and draft box.
        Set<String> newMsgIdList = new HashSet<>();

        Set<String> currentDraftIds = null; //save drafts' ids to check whether new sent message from draft box.
        Set<String> currentOutboxIds = null; //save outbox's ids to check whether new sent message from sending box.
        ScanObj maxDraft = null;
        Set<String> editedDrafts = null; //save editted draft message id.
        int maxId = 0;
        Set<String> oldDraftIds = null;
        Set<String> oldOutboxIds = null;
        ScanObj oldDraftObj = null;
        String draftUri = "";
        String draftBoxName = "SMS";

        // Picks the stored snapshot and current outgoing ids for the type; SMS outgoing means
        // queued plus outbox.
        if (MessageType.SMS == msgType) {//SMS
            maxId = smsMaxId;
            oldDraftObj = smsDraftObj;
            oldDraftIds = smsDraftIds;
            oldOutboxIds = smsQueuedIds;
            currentOutboxIds = queryIds("content://sms/queued", MessageType.SMS);
            currentOutboxIds.addAll(queryIds("content://sms/outbox", MessageType.SMS));
            draftUri = "content://sms/draft";
            draftBoxName = "SMS";
        } else if (MessageType.MMS == msgType) {
            maxId = mmsMaxId;
            oldDraftObj = mmsDraftObj;
            oldDraftIds = mmsDraftIds;
            oldOutboxIds = mmsOutboxIds;
            currentOutboxIds = queryIds("content://mms/outbox", MessageType.MMS);
            draftUri = "content://mms/drafts";
            draftBoxName = "MMS";
        } else {
            return;
        }

		//query latest draft.
		maxDraft = queryLatestObj(draftUri, msgType);

		//query all draft's ids
		currentDraftIds = queryIds(draftUri, msgType);
		//get new sent message from draft box
		Set<String> newMessageIds = subtract(oldDraftIds, currentDraftIds);
		//get new sent message from sending box
		Set<String> newOutboxIds = subtract(oldOutboxIds, currentOutboxIds);

		//get editted draft messages.
		if (null != maxDraft && !maxDraft.equals(oldDraftObj)) {
		    // A stored draft dated 1000 gives 1000 as the lower bound; with no stored draft, the
		    // new draft's date minus 1 is used so that draft and any of the same date are
		    // included.
		    long tmpMaxDraftTime = 0;
		    if (null != oldDraftObj) {
		        tmpMaxDraftTime = ((MessageScanObj) oldDraftObj).getDate();
            } else {
		        //if old draft obj is null, even the new draft message should be scanned here.
                tmpMaxDraftTime = ((MessageScanObj) maxDraft).getDate() - 1;   //-1 also includes drafts with the same time.
            }
			// The date goes into the same argument that queryIds fills with 0.
			editedDrafts = queryIdsSince(draftUri, tmpMaxDraftTime, msgType);
		} else {
            if (Logger.isLoggable("OasMessageScan", Log.DEBUG)) {
                Logger.d("OasMessageScan", "No " + draftBoxName + " editted draft message");
            }
		}

		//add the new sent message from draft box.
        if (null != newMessageIds && newMessageIds.size() > 0) {
            // Only ids at or below the old maximum are kept; with maxId 40, id 38 is kept and 41
            // skipped, and ids that fail to parse are dropped without a log.
            for(String id : newMessageIds) {
                try {
                    int idInt = Integer.valueOf(id).intValue();
                    if(idInt <= maxId) {
                        newMsgIdList.add(id);
                    }
                } catch(Exception e) {
                }
            }
        } else {
            if (Logger.isLoggable("OasMessageScan", Log.DEBUG)) {
                Logger.d("OasMessageScan", "No " + draftBoxName + " new sent message from draft box.");
            }
        }
		//add the new sent message from outbox
        if (null != newOutboxIds && newOutboxIds.size() > 0) {
            // Same filter as for ids that left the draft box; the HashSet merges ids that appear
            // in both groups.
            for(String id : newOutboxIds) {
                try {
                    int idInt = Integer.valueOf(id).intValue();
                    if(idInt <= maxId) {
                        newMsgIdList.add(id);
                    }
                } catch(Exception e) {
                }
            }
        } else {
            if (Logger.isLoggable("OasMessageScan", Log.DEBUG)) {
                Logger.d("OasMessageScan", "No " + draftBoxName + " new sent message from sending box.");
            }
        }
		//add editted draft messages.
        if (null != editedDrafts && editedDrafts.size() > 0) {
            // Edited drafts pass the same maxId filter, so an edited draft above the stored
            // maximum is not added here.
            for(String id : editedDrafts) {
                try {
                    int idInt = Integer.valueOf(id).intValue();
                    if (idInt <= maxId) {
                        newMsgIdList.add(id);
                    }
                } catch(Exception e) {
                }
            }
        }

        // All collected ids go into one task with a null uri argument, at the same priority 100 as
        // the range scans.
        if (newMsgIdList.size() > 0) {
            MessageScanTask sendedMsgScan = null;
            if(MessageType.SMS == msgType) {    //SMS
                sendedMsgScan = new SmsScanTask(context, null, new ArrayList<>(newMsgIdList));
            } else if(MessageType.MMS == msgType) { //MMS
                sendedMsgScan = new MmsScanTask(context, null, new ArrayList<>(newMsgIdList));
            }
			if (null != sendedMsgScan) {
				sendedMsgScan.setPriority(100);
				scanEngine.submitScan(getName(), sendedMsgScan);
			}
        }

		//set new drafts and outbox's ids.
        if (MessageType.SMS == msgType) {
            // Snapshots are replaced even when no scan was submitted; SMS keeps the previous draft
            // object when no draft was found, while MMS always stores maxDraft, even null.
            smsDraftIds = currentDraftIds;
            smsQueuedIds = currentOutboxIds;

            if(null != maxDraft) {
				smsDraftObj = maxDraft;
			}

        } else if (MessageType.MMS == msgType) {
            mmsDraftIds = currentDraftIds;
            mmsOutboxIds = currentOutboxIds;
			mmsDraftObj = maxDraft;
        }
	}

	/**
	 * Example: three changes give counts 1, 2 and 3; the runs for 1 and 2 see pending 3 and
	 * return, and the run for 3 resets the counter and scans once.
	 */
	private void onNewMessage(int changeCount) {
		synchronized (counterLock) {
			if (changeCount < pendingChangeCount) { // Stale message
				return ;
			}
			pendingChangeCount = 0; // Synchronized message, reset it.
		}

		// SMS is checked before MMS inside one lock, so a pass never overlaps another pass's
		// snapshot updates.
		synchronized (scanLock) {
			checkNewSms();
			checkNewMms();
		}
	}

	/**
	 * Returns 0 when context or the cursor is null, the cursor is empty, or reading fails; the
	 * cursor is closed in every case where it exists.
	 */
	private int queryMaxId(String uriString, String idColumnName) {
		Uri uri = Uri.parse(uriString);
		Cursor c = null;

		if (null != context) {
			// The aggregate is requested as the projection, and the result column is read back by
			// the same expression string.
			c = context.getContentResolver().query(uri, new String[] { "max(" + idColumnName + ")" }, null, null, null);
		}

		int maxId = 0;
		if (null != c) {
			try {
				if (c.moveToFirst()) {
					maxId = c.getInt(c.getColumnIndex("max(" + idColumnName + ")"));
				}
			} catch (Exception e) {
				Logger.e("OasMessageScan", "getMaxId()", e);
			} finally {
				c.close();
			}
		}
		return maxId;
	}

	private ScanObj queryLatestObj(String uriString, MessageType msgType) {
		MessageScanTask scanTask = null;
		if (MessageType.SMS == msgType) {
			// The third argument is passed as given; only the first object the task yields is
			// kept, or null if it yields none.
			scanTask = new SmsScanTask(context, uriString, -1000);
		} else if (MessageType.MMS == msgType) {
			scanTask = new MmsScanTask(context, uriString, -1000);
		}

		ScanObj scanObj = null;
		if (null != scanTask) {
			// The task is opened and closed around the single read, so its resources are held only
			// for this call.
			scanTask.open();

			if (scanTask.hasNext()) {
				scanObj = scanTask.next();
			}

			scanTask.close();
		}
		return scanObj;
	}

	private Set<String> queryIds(String uriString, MessageType msgType) {
		return queryIdsSince(uriString, 0, msgType);
	}

	/**
	 * Collects the ids of every object the task yields, skipping nulls; the result is empty when
	 * nothing matches.
	 */
	private Set<String> queryIdsSince(String uriString, long sinceId, MessageType msgType) {
		MessageScanTask scanTask = null;
        Set<String> idList = new HashSet<>();
		if (MessageType.SMS == msgType) {
			scanTask = new SmsScanTask(context, uriString, sinceId);
		} else if (MessageType.MMS == msgType) {
			scanTask = new MmsScanTask(context, uriString, sinceId);
		}

		if (null != scanTask) {
			scanTask.open();
			while (scanTask.hasNext()) {
				ScanObj scanObj = scanTask.next();
				if (null != scanObj) {
					// Ids are stored as strings so they compare directly with the other snapshot
					// sets.
					idList.add(String.valueOf(((MessageScanObj) scanObj).getId()));
				}
			}
			scanTask.close();
		}
		return idList;
	}

	/**
	 * Returns the ids in source that are missing from target. If either set is null or empty,
	 * source itself is returned, so an empty target reports every old id, for example when all
	 * drafts were sent or deleted.
	 */
	private Set<String> subtract(Set<String> sourceList, Set<String> targetList) {
		if (null == sourceList || 0 == sourceList.size()) {
			return sourceList;
		}

		if (null == targetList || 0 == targetList.size()) {
			return sourceList;
		}

        Set<String> newList = new HashSet<>();

		for(String id : sourceList) {
			if(!targetList.contains(id)) {
				newList.add(id);
			}
		}

		return newList;
	}

	/**
	 * Only READ_SMS is checked; start stays disabled without it.
	 */
	private boolean hasSmsPermission() {
		return PermissionUtils.hasPermissions(context, new Identifiable() {

			@Override
			public String[] getPermissions() {
				List<String> permissions = new LinkedList<>();
				permissions.add("android.permission.READ_SMS");
				return permissions.toArray(new String[0]);
			}
		});
	}

	/**
	 * Built with a null handler in start. It does no scanning itself and only counts changes and
	 * schedules onNewMessage.
	 */
	class MessageObserver extends ContentObserver {

		/**
		 * Creates a content observer.
		 * 
		 * @param handler
		 *            The handler to run {@link #onChange} on, or null if none.
		 */
		public MessageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Logger.d("OasMessageScan", "MessageObserver.onChange()");
            synchronized (counterLock) {
                // The captured value is this change's number in the current burst; onNewMessage
                // compares it with the counter two seconds later to see whether a newer change
                // came in.
                final int changeCount = ++pendingChangeCount;
                // Multiple SMS messages will trigger multiple call backs in short period.
                // We coalesce them by delaying the scanning by two seconds.
                // Single message will be delayed by two seconds as well.
                BackgroundExecutor.getHandler().postDelayed(new TraceableRunnable("VSM", "scanNewMsg") {
                    @Override
                    public void run() {
                        onNewMessage(changeCount);
                    }
                }, 2000);
            }
		}
	}
}
