package com.zenrivio.plugin;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The app's resources with a plugin's overlay: a text, drawable or colour that the overlay holds
 * under the same type and name (in the app's package) is taken from it; any other from the app.
 */
public class PluginResources extends Resources {
    private final Resources mBase;
    private final ReentrantReadWriteLock mLock;
    private final SparseIntArray mOverlayIds = new SparseIntArray();
    private Resources mOverlay;

    @SuppressWarnings("deprecation")
    public PluginResources(Application application, Resources base, ReentrantReadWriteLock lock) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mBase = base;
        mLock = lock;
    }

    public void initialize(Resources overlay) {
        setOverlayResources(overlay);
    }

    public void setOverlayResources(Resources overlay) {
        synchronized (mOverlayIds) {
            mOverlay = overlay;
            mOverlayIds.clear();
        }
    }

    public Resources getOverlayResources() {
        return mOverlay;
    }

    /** Drops the ids looked up in the overlay; they are looked up again when asked for. */
    public void freeMemory() {
        synchronized (mOverlayIds) {
            mOverlayIds.clear();
        }
    }

    /** The overlay's id for the app's resource id, or 0 when the overlay has none. */
    private int overlayId(int id) {
        ReentrantReadWriteLock.ReadLock readLock = mLock.readLock();
        readLock.lock();
        try {
            synchronized (mOverlayIds) {
                if (mOverlay == null) {
                    return 0;
                }
                int cached = mOverlayIds.get(id, -1);
                if (cached == -1) {
                    try {
                        cached = mOverlay.getIdentifier(mBase.getResourceEntryName(id),
                                mBase.getResourceTypeName(id), mBase.getResourcePackageName(id));
                    } catch (NotFoundException e) {
                        cached = 0;
                    }
                    mOverlayIds.put(id, cached);
                }
                return cached;
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        int overlay = overlayId(id);
        return overlay != 0 ? mOverlay.getText(overlay) : super.getText(id);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        int overlay = overlayId(id);
        return overlay != 0 ? mOverlay.getDrawable(overlay, null) : super.getDrawable(id, theme);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        int overlay = overlayId(id);
        return overlay != 0 ? mOverlay.getColor(overlay, null) : super.getColor(id, theme);
    }
}
