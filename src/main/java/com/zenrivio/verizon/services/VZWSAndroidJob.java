/*
 * Gives each scheduled job kind a fixed, distinct JobScheduler id and finds the kind again from
 * that id.
 */
package com.zenrivio.verizon.services;

import java.util.Hashtable;

public enum VZWSAndroidJob {
    HANDLE_SYS_BOOT_COMPLETED(50001),
    HANDLE_EULA_REJECT_NOTIFICATION(50002),
    HANDLE_POST_TRIAL_EXPIRY_NOTIFICATION(50003),
    HANDLE_EULA_ACCEPT_NOTIFICATION(50004),
    HANDLE_REMIND_ME_LATER_NOTIFICATION(50005),
    HANDLE_ACTION_SIM_STATE_CHANGED(50006),
    HANDLE_SUW_COMPLETED(50007),
    HANDLE_OOBE_RETRY_BROADCAST(50008);

    int Id;
    /**
     * Filled once in the static block from values(), so every constant is present. getJobById
     * returns null for an id with no constant, such as -1.
     */
    private static Hashtable<Integer, VZWSAndroidJob> wsaJobHash;

    static {
        wsaJobHash = new Hashtable<Integer, VZWSAndroidJob>();
        for (VZWSAndroidJob actionId : VZWSAndroidJob.values()) {
            wsaJobHash.put(actionId.getId(), actionId);
        }
    }

    VZWSAndroidJob(int actionId) {
        Id = actionId;
    }

    public int getId() {
        return Id;
    }

    public static VZWSAndroidJob getJobById(int jobId) {
        return wsaJobHash.get(jobId);
    }
}
