package com.zenrivio.android.urldetection.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.android.urldetection.detector.URLDetector;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;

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
        AccessibilityNodeInfo bar = findUrlBar(root);
        // While the user types, the bar holds no page address yet.
        if (null == bar || bar.isFocused() || TextUtils.isEmpty(bar.getText())) {
            return;
        }
        onUrl(bar.getText().toString());
    }

    private AccessibilityNodeInfo findUrlBar(AccessibilityNodeInfo node) {
        if (mUrlBarId.equals(node.getViewIdResourceName())) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            AccessibilityNodeInfo bar = null == child ? null : findUrlBar(child);
            if (null != bar) {
                return bar;
            }
        }
        return null;
    }

    void onUrl(String url) {
        DetectorObserver observer = mObserver;
        if (null != observer && !url.equals(mLastUrl)) {
            mLastUrl = url;
            observer.onUrlChanged(url, this, DetectorObserver.UserMode.NORMAL);
        }
    }
}
