package com.zenrivio.sustention;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a DummySustentionLock back from its parcel, which holds no bytes.
 */
final class DummySustentionLockCreator implements Parcelable.Creator<DummySustentionLock> {
    @Override
    public DummySustentionLock createFromParcel(Parcel in) {
        return new DummySustentionLock();
    }

    @Override
    public DummySustentionLock[] newArray(int size) {
        return new DummySustentionLock[size];
    }
}
