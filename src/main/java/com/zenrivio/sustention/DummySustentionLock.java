package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lock that does nothing. acquire has no effect and parceling writes no bytes.
 */
final class DummySustentionLock implements SustentionLock {
    public static final Parcelable.Creator<DummySustentionLock> CREATOR = new DummySustentionLockCreator();

    public DummySustentionLock() { }

    @Override
    public void acquire(Context context) { }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) { }
}
