package com.zenrivio.sustention;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.utils.RuntimeRepository;

/**
 * Reads a SustentionLockImpl back from its parcel: the repository stub alone.
 */
final class SustentionLockCreator implements Parcelable.Creator<SustentionLockImpl> {
    @Override
    public SustentionLockImpl createFromParcel(Parcel in) {
        return new SustentionLockImpl(RuntimeRepository.Stub.CREATOR.createFromParcel(in));
    }

    @Override
    public SustentionLockImpl[] newArray(int size) {
        return new SustentionLockImpl[size];
    }
}
