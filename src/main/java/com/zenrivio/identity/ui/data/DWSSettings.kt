/*
 * Carries notification settings between components by parcelling five fields in a fixed order: the
 * two strings as strings and the three booleans as ints.
 */
package com.zenrivio.identity.ui.data

import android.os.Parcel
import android.os.Parcelable

/* Settings data: e-mail address, e-mail and push preferences, application type
and whether a sync is still pending.
*/
data class DWSSettings(
    var email: String = "",
    var emailEnabled: Boolean = false,
    var pushEnabled: Boolean = false,
    var applicationType: String = "",
    var isSyncPending: Boolean = true
) :
    Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DWSSettings> = SettingsParcelCreator()
    }

    private class SettingsParcelCreator : Parcelable.Creator<DWSSettings> {
        override fun createFromParcel(parcel: Parcel): DWSSettings {
            // Fields are read back in writeToParcel's order. The non-null String property types
            // mean writeToParcel never writes null for email or applicationType, so the !! reads
            // hold for parcels this class wrote.
            return DWSSettings(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DWSSettings?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(email)
        out.writeInt(if (emailEnabled) 1 else 0)
        out.writeInt(if (pushEnabled) 1 else 0)
        out.writeString(applicationType)
        // isSyncPending defaults to true, so a freshly built instance parcels 1 here until a
        // caller clears it.
        out.writeInt(if (isSyncPending) 1 else 0)
    }
}
