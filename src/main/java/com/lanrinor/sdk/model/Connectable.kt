package com.lanrinor.sdk.model

import android.os.Parcelable

/**
 * A place the VPN can connect to: a country or a region.
 */
abstract class Connectable(
    open var connectableName: String,
    open var connectableIso: String,
    open var connectableId: Int
) : Parcelable
