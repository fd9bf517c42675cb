package com.renratro.android.pss.report.storage;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.ArrayList;

/**
 * Report of storage totals plus per-directory details.
 */
public class StorageReport extends SharedEntity {
    private static final long serialVersionUID = -3327570252892748968L;
    public StorageInfo GeneralStorageInfo;
    /**
     * Declared as ArrayList, a Serializable type, so the list can be serialized with the report.
     */
    public ArrayList<DirectoryInfo> Directories;

    @Override
    public String getListenerUrlPath() {
        return "android-storage";
    }

    @Override
    public String getKey() {
        return "storage";
    }
}
