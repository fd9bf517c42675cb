package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.utils.RuntimeRepository;

/**
 * Lock backed by a repository stub. Its parcel form is the stub's data alone.
 */
final class SustentionLockImpl implements SustentionLock {
    public static final Parcelable.Creator<SustentionLockImpl> CREATOR =
            new SustentionLockCreator();

    /*package*/ RuntimeRepository.Stub stub;

    /**
     * Must read exactly the layout writeToParcel writes, which is the stub only.
     */
    private SustentionLockImpl(Parcel in) {
        stub = RuntimeRepository.Stub.CREATOR.createFromParcel(in);
    }

    public SustentionLockImpl(RuntimeRepository.Stub stub) {
        this.stub = stub;
    }

    @Override
    public void acquire(Context context) {
        // Acquiring registers this lock with a holder for the given context.
        new SustentionLockHolder(context).register(this);
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        final StringBuilder builder = new StringBuilder(128);

        builder.append("SustentionLockImpl { stub = ")
            .append(stub)
            .append(" }");

        return builder.toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        stub.writeToParcel((Parcel) dest, flags);
    }
}
