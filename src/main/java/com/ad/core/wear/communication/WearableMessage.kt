/*
 * Base Parcelable payload for watch messages that carries no fields of its own: writeToParcel
 * writes nothing and the Parcel constructor reads nothing.
 */
package com.ad.core.wear.communication

import android.os.Parcel
import android.os.Parcelable

open class WearableMessage() : Parcelable {
    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WearableMessage> {
        /**
         * This always builds a plain WearableMessage, so the type of a subclass is not restored
         * through this creator.
         */
        override fun createFromParcel(parcel: Parcel): WearableMessage {
            return WearableMessage(parcel)
        }

        override fun newArray(size: Int): Array<WearableMessage?> {
            return arrayOfNulls(size)
        }
    }


}
