package com.zenrivio.sustention;

import android.content.Context;

import com.zenrivio.utils.RuntimeRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The locks acquired in this process. A lock is held while the object its stub stands for is still
 * in the runtime repository; the first lock starts SustentionService.
 */
final class SustentionLockHolder {
    private static final List<SustentionLockImpl> LOCKS = new ArrayList<SustentionLockImpl>();

    private final Context context;

    SustentionLockHolder(Context context) {
        this.context = context;
    }

    void register(SustentionLockImpl lock) {
        synchronized (LOCKS) {
            LOCKS.add(lock);
        }
        SustentionService.start(context);
    }

    boolean hasLocks() {
        synchronized (LOCKS) {
            for (Iterator<SustentionLockImpl> it = LOCKS.iterator(); it.hasNext();) {
                if (RuntimeRepository.getInstance().get(it.next().stub) == null) {
                    it.remove();
                }
            }
            return !LOCKS.isEmpty();
        }
    }
}
