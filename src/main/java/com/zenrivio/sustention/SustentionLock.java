package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcelable;

/**
 * A lock that keeps SustentionService running while it is held. It travels in intents as a parcel.
 */
interface SustentionLock extends Parcelable {
    void acquire(Context context);
}
