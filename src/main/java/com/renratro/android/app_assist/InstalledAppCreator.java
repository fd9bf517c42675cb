package com.renratro.android.app_assist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an installed app back from a parcel (the order writeToParcel wrote it in).
 */
class InstalledAppCreator implements Parcelable.Creator<InstalledApp>
{
    @Override
    public InstalledApp createFromParcel(Parcel in)
    {
        return new InstalledApp(in);
    }

    @Override
    public InstalledApp[] newArray(int size)
    {
        return new InstalledApp[size];
    }
}
