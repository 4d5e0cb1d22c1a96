/*
 * Holds four optional storage figures and converts them to and from the Profile.Storage protobuf
 * message, with JSON key names set through Moshi annotations. protoStructure copies only the
 * non-null fields into a new builder, and instanceFromProtoStructure copies back only the fields
 * the message reports as set. A null field therefore stays unset through a round trip instead of
 * turning into a value.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StorageInfoModel(
    @Json(name = "AvailableInternalStorage")
    val availableInternalStorage: Long?,

    @Json(name = "TotalInternalStorage")
    val totalInternalStorage: Long?,

    @Json(name = "AvailableExternalStorage")
    val availableExternalStorage: Long?,

    @Json(name = "TotalExternalStorage")
    val totalExternalStorage: Long?
) {
    /**
     * Computed on every access with a fresh builder, so nothing is cached. Any exception thrown
     * while building is caught, and the getter then returns null.
     */
    val protoStructure: Profile.Storage?
        get() {
            var storage: Profile.Storage? = null
            try {
                val storageBuilder = Profile.Storage.newBuilder()
                // A null field is left unset on the builder. For example, a model whose only
                // non-null field is totalInternalStorage = 64 yields a message where only
                // hasTotalInternalStorage() is true.
                availableInternalStorage?.let {
                    storageBuilder.setAvailableInternalStorage(it)
                }

                totalInternalStorage?.let {
                    storageBuilder.setTotalInternalStorage(it)
                }

                availableExternalStorage?.let {
                    storageBuilder.setAvailableExternalStorage(it)
                }

                totalExternalStorage?.let {
                    storageBuilder.setTotalExternalStorage(it)
                }

                storage = storageBuilder.build()
            } catch (e: Exception) {
            }

            return storage
        }

    companion object {
        fun instanceFromProtoStructure(storage: Profile.Storage): StorageInfoModel =
            StorageInfoModel(
                if (storage.hasAvailableInternalStorage()) {
                    storage.availableInternalStorage
                } else {
                    null
                },
                if (storage.hasTotalInternalStorage()) {
                    storage.totalInternalStorage
                } else {
                    null
                },
                if (storage.hasAvailableExternalStorage()) {
                    storage.availableExternalStorage
                } else {
                    null
                },
                if (storage.hasTotalExternalStorage()) {
                    storage.totalExternalStorage
                } else {
                    null
                }
            )
    }
}
