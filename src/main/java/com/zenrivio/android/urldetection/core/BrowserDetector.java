package com.zenrivio.android.urldetection.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.android.urldetection.detector.URLDetector;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;

import java.util.List;

/**
 * Reads the address bar of one browser through the accessibility service and tells its observer
 * each new URL.
 */
public class BrowserDetector implements URLDetector, MMSAccessibilityService.AccessibilityServiceListener {
    private final Context mContext;
    private final String mPackageName;
    private final String mUrlBarId;
    private DetectorObserver mObserver;
    private String mLastUrl;

    public BrowserDetector(Context context, String packageName, String urlBarId) {
        mContext = context.getApplicationContext();
        mPackageName = packageName;
        mUrlBarId = packageName + ":id/" + urlBarId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setObserver(DetectorObserver observer) {
        mObserver = observer;
    }

    @Override
    public void addObserver(DetectorObserver aDetectObserver) {
        setObserver(aDetectObserver);
    }

    @Override
    public void start() {
        MMSAccessibilityManager.getInstance(mContext).registerListener(this);
    }

    @Override
    public void stop() {
        MMSAccessibilityManager.getInstance(mContext).unregisterListener(this);
        mLastUrl = null;
    }

    @Override
    public void release() {
        mObserver = null;
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean enabled) {
        DetectorObserver observer = mObserver;
        if (null != observer) {
            observer.onDetectorChanged(this);
        }
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent event) {
        if (null == event.getPackageName() || !mPackageName.equals(event.getPackageName().toString())) {
            return;
        }
        MMSAccessibilityService service = MMSAccessibilityService.instance;
        AccessibilityNodeInfo root = null == service ? null : service.getRootInActiveWindow();
        if (null == root) {
            return;
        }
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(mUrlBarId);
        // While the user types, the bar holds no page address yet.
        if (nodes.isEmpty() || nodes.get(0).isFocused() || TextUtils.isEmpty(nodes.get(0).getText())) {
            return;
        }
        onUrl(nodes.get(0).getText().toString());
    }

    void onUrl(String url) {
        DetectorObserver observer = mObserver;
        if (null != observer && !url.equals(mLastUrl)) {
            mLastUrl = url;
            observer.onUrlChanged(url, this, DetectorObserver.UserMode.NORMAL);
        }
    }
}
