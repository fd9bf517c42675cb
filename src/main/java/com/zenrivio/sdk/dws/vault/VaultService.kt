/*
 * Defines the contract for asset vault operations (add, list, update, delete assets, and fetch the
 * owner id), with each call reporting its outcome asynchronously through a listener derived from
 * DWSService.BaseListener. The response types implement Parcelable by writing fields in a fixed
 * order. Parent types call the nested type's writeToParcel and createFromParcel inline, so every
 * read sequence must mirror its write sequence exactly. GetAssetsRequest exposes two builders: one
 * collects optional query filters and the other an ETag header, and their values are read back
 * through getters.
 */
package com.zenrivio.sdk.dws.vault

import android.os.Parcel
import android.os.Parcelable
import com.zenrivio.sdk.dws.DWSService

/**
 * Only addAsset and deleteAsset take a listener that defaults to null, so callers of those two may
 * ignore the result; the other three calls require a listener.
 */
interface VaultService: DWSService {
    fun addAsset(addAssetRequest: AssetRequest, addAssetListener: AssetListener? = null)
    fun getAssets(getAssetsRequest: GetAssetsRequest, getAssetsListener: GetAssetsListener)
    fun updateAsset(updateAssetRequest: UpdateAssetRequest, updateAssetListener: AssetListener)
    fun deleteAsset(assetPublicId: String, deleteAssetListener: AssetListener? = null)
    fun getAssetOwnerId(getAssetOwnerIdListener: GetAssetOwnerIdListener)

    data class AssetMeta(val assetType: AssetType, val monitorState: DWSMonitor,
                         val ownerValidated: Boolean? = null, val tags: List<String>? = null): Parcelable {
        // Enums are written by their constant name rather than their value string, so
        // createFromParcel can rebuild them with valueOf, which throws IllegalArgumentException
        // for an unknown name.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(assetType.name)
            parcel.writeString(monitorState.name)
            // Presence flag first, then the value only when it is set
            parcel.writeInt(ownerValidated.let { if (it != null) 1 else 0 })
            // Worked encoding: null writes [0], true writes [1, 1], false writes [1, 0], so the
            // field takes one or two ints.
            ownerValidated.let { if (it != null) parcel.writeInt(if (it) 1 else 0) }
            // A null list is written with a length of -1, which createStringArrayList turns back
            // into null.
            parcel.writeStringList(tags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AssetMeta> {
            override fun createFromParcel(parcel: Parcel): AssetMeta {
                // The second readInt is evaluated only when the presence flag is non-zero, so it
                // consumes exactly the ints written. For example, reading [1, 0] yields false,
                // while reading [0] yields null and leaves the next int for the tag list.
                return AssetMeta(AssetType.valueOf(parcel.readString()!!), DWSMonitor.valueOf(parcel.readString()!!),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0, parcel.createStringArrayList())
            }

            override fun newArray(size: Int): Array<AssetMeta?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Unlike the response types, this is not Parcelable; it carries the fields passed to addAsset.
     */
    data class AssetRequest(val meta: AssetMeta, val value: String,
                            val name: String?,
                            val key: String? = null,
                            val otpAccessToken: String? = null)

    data class AssetMetaResponse(val assetMeta: AssetMeta,
                                 val created: String,
                                 val lastUpdated: String,
                                 val ownerPublicId: String? = null): Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The nested AssetMeta is written inline with no marker, so createFromParcel must read
            // it before created and lastUpdated.
            assetMeta.writeToParcel(parcel, flags)
            parcel.writeString(created)
            parcel.writeString(lastUpdated)
            // Only ownerPublicId may be null on read; created and lastUpdated are asserted
            // non-null with !! when rebuilding.
            parcel.writeString(ownerPublicId)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AssetMetaResponse> {
            override fun createFromParcel(parcel: Parcel): AssetMetaResponse {
                return AssetMetaResponse(AssetMeta.createFromParcel(parcel),
                    parcel.readString()!!,parcel.readString()!!, parcel.readString())
            }

            override fun newArray(size: Int): Array<AssetMetaResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class AssetResponse(val meta: AssetMetaResponse,
                             val name: String?,
                             val value: String?,
                             val publicId: String,
                             val key: String? = null): Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            meta.writeToParcel(parcel, flags)
            parcel.writeString(name)
            parcel.writeString(value)
            parcel.writeString(publicId)
            parcel.writeString(key)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AssetResponse> {
            override fun createFromParcel(parcel: Parcel): AssetResponse {
                // The read order must stay name, value, publicId, key, matching writeToParcel;
                // only publicId is asserted non-null.
                return AssetResponse(AssetMetaResponse.createFromParcel(parcel), parcel.readString(),
                    parcel.readString(), parcel.readString()!!, parcel.readString())
            }

            override fun newArray(size: Int): Array<AssetResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class GetAssetsResponse(val vaultName: String,
                                 val assets: List<AssetResponse>): Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(vaultName)
            // The count prefix tells createFromParcel how many AssetResponse records follow; an
            // empty list writes 0, and the read loop then runs zero times.
            parcel.writeInt(assets.size)
            assets.forEach {
                it.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<GetAssetsResponse> {
            override fun createFromParcel(parcel: Parcel): GetAssetsResponse {
                // vaultName is read before the count to match the write order, but its non-null
                // assertion happens only after the loop.
                val vaultName = parcel.readString()
                val len = parcel.readInt()
                val assets = mutableListOf<AssetResponse>()
                for (i in 0 until len) {
                    assets.add(AssetResponse.createFromParcel(parcel))
                }
                return GetAssetsResponse(vaultName!!, assets)
            }

            override fun newArray(size: Int): Array<GetAssetsResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class AssetOwnerResponse(val ownerPublicId: String)

    /**
     * Every field here is optional, unlike AssetMeta, where the asset type and monitor state are
     * required.
     */
    data class UpdateAssetMeta(val assetType: AssetType? = null, val monitorState: DWSMonitor? = null,
                               val ownerValidated: Boolean? = null, val tags: List<String>? = null)


    data class UpdateAssetRequest(val publicId: String,
                                  val assetMeta: UpdateAssetMeta,
                                  val value: String? = null,
                                  val name:String?= null,
                                  val key:String?=null,
                                  val otpAccessToken: String?=null)


    interface AssetListener : DWSService.BaseListener {
        fun onSuccess(assetResponse: AssetResponse)
    }

    interface GetAssetOwnerIdListener : DWSService.BaseListener {
        fun onSuccess(assetOwnerResponse: AssetOwnerResponse)
    }

    interface GetAssetsListener : DWSService.BaseListener {
        fun onSuccess(getAssetsResponse: GetAssetsResponse)
    }

    /**
     * Each request creates one builder of each kind at construction; the builder references are
     * val, so callers configure those instances rather than replacing them.
     */
    class GetAssetsRequest {
        class GetUrlQueryBuilder {
            private var mTag: String? = null
            private var mAssetType: AssetType? = null
            private var mDwsMonitor: DWSMonitor? = null
            fun setTag(tag: String): GetUrlQueryBuilder {
                // An empty tag is ignored and the previous value is kept, so once a tag is set it
                // cannot be cleared. For example, setTag("a") followed by setTag("") still returns
                // "a".
                if (tag.isNotEmpty()) {
                    this.mTag = tag
                }
                return this
            }

            fun setAssetType(assetType: AssetType): GetUrlQueryBuilder {
                this.mAssetType = assetType
                return this
            }

            fun setDwsMonitor(dwsMonitor: DWSMonitor): GetUrlQueryBuilder {
                this.mDwsMonitor = dwsMonitor
                return this
            }

            fun getTag(): String? {
                return this.mTag
            }

            fun getType(): AssetType? {
                return this.mAssetType
            }

            fun getMonitorState(): DWSMonitor? {
                return this.mDwsMonitor
            }
        }

        class GetAssetHeaderBuilder {
            private var mETag: String? = null
            fun addETag(eTag: String): GetAssetHeaderBuilder {
                // As with setTag, an empty eTag is ignored and the earlier value is kept.
                if (eTag.isNotEmpty()) {
                    this.mETag = eTag
                }
                return this
            }

            fun getETag(): String? {
                return mETag
            }
        }

        val headerBuilder = GetAssetHeaderBuilder()
        val urlQueryBuilder = GetUrlQueryBuilder()
    }


    /**
     * The value strings differ from the constant names; parceling uses the names, not these
     * values.
     */
    enum class AssetType(val value: String) {
        EMAIL("Email"),
        PHONE("Phone")
    }

    enum class DWSMonitor(val value: String) {
        ENABLED("enabled"),
        DISABLED("disabled")
    }

}
