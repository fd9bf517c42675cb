/*
 * Yields one AppScanObj per package, taken either from a fixed list or from a package manager
 * query made lazily on the first hasNext or open. The list is held in pending and walked with
 * position. close drops the list, so the next hasNext queries again; reset does this at once. Each
 * object carries the urgency set at the time it is made and a progress fraction.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enumerates installed apps: all of them, only those the user installed, or the packages given.
 */
public class ApplicationEnumerator implements ContentEnumerator {
    private final Context context;
    private final boolean downloadedOnly;
    private final List<String> packages;
    private List<String> pending = null;
    private int position = 0;
    private float weight = 1.0f;
    private int urgency = 0;

    public ApplicationEnumerator(Context context, boolean downloadedOnly) {
        this.context = context.getApplicationContext();
        this.downloadedOnly = downloadedOnly;
        this.packages = null;
    }

    public ApplicationEnumerator(Context context, String pkgName) {
        this(context, Collections.singletonList(pkgName));
    }

    public ApplicationEnumerator(Context context, List<String> pkgNames) {
        this.context = context.getApplicationContext();
        this.downloadedOnly = false;
        this.packages = new ArrayList<String>(pkgNames);
    }

    private List<String> listPackages() {
        if (packages != null) {
            return packages;
        }
        List<String> result = new ArrayList<String>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            // With downloadedOnly set, a system app is skipped unless it has been updated, so
            // preinstalled apps that received an update are still scanned.
            if (downloadedOnly && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                continue;
            }
            result.add(info.packageName);
        }
        return result;
    }

    @Override
    public void close() {
        pending = null;
        position = 0;
    }

    @Override
    public String getEnumeratorName() {
        return getClass().getName();
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.APP.getTypeString();
    }

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /** Apps enumerated from now on are scanned with this urgency (above 0: before all others). */
    public void setUrgency(int urgency) {
        this.urgency = urgency;
    }

    @Override
    public boolean hasNext() {
        // hasNext opens lazily, so callers may skip open.
        if (pending == null) {
            open();
        }
        return position < pending.size();
    }

    @Override
    public ScanObj next() {
        if (!hasNext()) {
            return null;
        }
        ScanObj obj = new AppScanObj(context, pending.get(position++));
        obj.setUrgency(urgency);
        // Progress is taken after position is advanced: the third of ten packages gives 3/10 =
        // 0.3, and the last gives 1.0.
        obj.attachToken("DeviceContentEnumerator.Progress", (float) position / pending.size());
        return obj;
    }

    @Override
    public void open() {
        // Lists only when not yet open, so calling open again keeps the current position.
        if (pending == null) {
            pending = listPackages();
            position = 0;
        }
    }

    @Override
    public void reset() {
        // For installed apps, close then open queries the package manager again, picking up apps
        // installed or removed meanwhile; a fixed list restarts from its first package.
        close();
        open();
    }
}
