package com.zenrivio.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands live objects from one screen of the process to another through an intent: the object stays
 * here, the intent carries its Stub (a key).
 */
public final class RuntimeRepository {
    private static final RuntimeRepository INSTANCE = new RuntimeRepository();
    private final Map<Long, Object> objects = new HashMap<Long, Object>();
    private final AtomicLong nextKey = new AtomicLong(1);

    /** The key of an object held in the repository. */
    public static final class Stub implements Parcelable {
        final long key;

        Stub(long key) {
            this.key = key;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(key);
        }

        public static final Parcelable.Creator<Stub> CREATOR = new Parcelable.Creator<Stub>() {
            @Override
            public Stub createFromParcel(Parcel in) {
                return new Stub(in.readLong());
            }

            @Override
            public Stub[] newArray(int size) {
                return new Stub[size];
            }
        };
    }

    private RuntimeRepository() {
    }

    public static RuntimeRepository getInstance() {
        return INSTANCE;
    }

    public synchronized Stub add(Object object) {
        long key = nextKey.getAndIncrement();
        objects.put(key, object);
        return new Stub(key);
    }

    /** The object the stub stands for; null once released. */
    public synchronized Object get(Stub stub) {
        return stub == null ? null : objects.get(stub.key);
    }

    public synchronized void release(Stub stub) {
        if (stub != null) {
            objects.remove(stub.key);
        }
    }
}
