package com.renratro.android.pss.sharedentities.runningprocesses;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Rebuilds a snapshot from a parcel through the snapshot's parcel constructor. It keeps no
 * reference to the snapshot that holds it, so the snapshot still serializes (and turns into JSON)
 * on its own.
 */
class SnapshotCreator<T> implements Parcelable.Creator<T>, Serializable {

	private final Class<T> type;

	SnapshotCreator(Class<T> type) {
		this.type = type;
	}

	@Override
	public T createFromParcel(Parcel source) {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor(Parcel.class);
			constructor.setAccessible(true);
			return constructor.newInstance(source);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read a " + type.getSimpleName() + " from the parcel", e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T[] newArray(int size) {
		return (T[]) Array.newInstance(type, size);
	}
}
