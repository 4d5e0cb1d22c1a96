/*
 * Carries a detector name and an optional error text as a parcelable WearableMessage.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order for
 * the message to be rebuilt correctly.
 */
package com.obleno.interactivead.helper.messages

import android.os.Parcel
import android.os.Parcelable
import com.ad.core.wear.communication.WearableMessage
import kotlin.jvm.JvmOverloads

/**
 * JvmOverloads gives Java callers a one-argument constructor that leaves errorMessage null.
 */
class WearableMessageShakeFromWatch @JvmOverloads constructor(
    val detectorName: String?,
    val errorMessage: String? = null
) : WearableMessage() {
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(detectorName)
        parcel.writeString(errorMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR produces the static CREATOR field that Parcelable lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<WearableMessageShakeFromWatch> {
        override fun createFromParcel(parcel: Parcel): WearableMessageShakeFromWatch {
            return WearableMessageShakeFromWatch(parcel)
        }

        override fun newArray(size: Int): Array<WearableMessageShakeFromWatch?> {
            return arrayOfNulls(size)
        }
    }
}
