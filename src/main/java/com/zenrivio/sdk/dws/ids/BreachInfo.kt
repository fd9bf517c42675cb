/*
 * Holds one breach record as mutable fields and moves it through an Android Parcel. The secondary
 * constructor reads the fields in exactly the order writeToParcel writes them. The CREATOR
 * companion, which Kotlin exposes as the static CREATOR field Android looks up, sends unparcelling
 * to that constructor. Adding, removing or reordering a field means changing both methods in step,
 * or every later field reads the wrong bytes.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

class BreachInfo() : Parcelable
{
    // Every field starts with a default (empty string, zero or false), so the no-argument
    // constructor gives a blank record that callers fill in afterwards.
    var assetPublicId: String = ""
    var title: String = ""
    var site: String = ""
    var type: String = ""
    // numRecords is kept as text, so no number parsing or range check happens here.
    var numRecords: String = ""
    var breachPublishDate: String = ""
    var acquisitionDate: String = ""
    var breachDate: String = ""
    var publicDate: String = ""
    var mediaUrls: String = ""
    var assets: String = ""
    var passwordType: String = ""
    var sourceId: String = ""
    var breachRefId: String = ""
    var confidence: Int = 0
    var severity: Int = 0
    var comboListFlagAvailable: Boolean = false
    var passwordAvailable: Boolean = false

    // A null string in the parcel becomes an empty string, so reading never leaves a String field
    // null.
    constructor(parcel: Parcel) : this() {
        assetPublicId = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        site = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        numRecords = parcel.readString() ?: ""
        breachPublishDate = parcel.readString() ?: ""
        acquisitionDate = parcel.readString() ?: ""
        breachDate = parcel.readString() ?: ""
        publicDate = parcel.readString() ?: ""
        mediaUrls = parcel.readString() ?: ""
        assets = parcel.readString() ?: ""
        passwordType = parcel.readString() ?: ""
        sourceId = parcel.readString() ?: ""
        breachRefId = parcel.readString() ?: ""
        confidence = parcel.readInt()
        severity = parcel.readInt()
        // Booleans travel as one byte each: any nonzero byte reads as true, so the 1 written for
        // true comes back true and 0 comes back false.
        comboListFlagAvailable = parcel.readByte() != 0.toByte()
        passwordAvailable = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(assetPublicId)
        parcel.writeString(title)
        parcel.writeString(site)
        parcel.writeString(type)
        parcel.writeString(numRecords)
        parcel.writeString(breachPublishDate)
        parcel.writeString(acquisitionDate)
        parcel.writeString(breachDate)
        parcel.writeString(publicDate)
        parcel.writeString(mediaUrls)
        parcel.writeString(assets)
        parcel.writeString(passwordType)
        parcel.writeString(sourceId)
        parcel.writeString(breachRefId)
        parcel.writeInt(confidence)
        parcel.writeInt(severity)
        parcel.writeByte(if (comboListFlagAvailable) 1 else 0)
        parcel.writeByte(if (passwordAvailable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BreachInfo> {
        override fun createFromParcel(parcel: Parcel): BreachInfo {
            return BreachInfo(parcel)
        }

        override fun newArray(size: Int): Array<BreachInfo?> {
            return arrayOfNulls(size)
        }
    }
}
