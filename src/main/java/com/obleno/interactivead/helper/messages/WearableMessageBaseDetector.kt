/*
 * Wraps one nullable detector name in a WearableMessage that can be flattened into a Parcel and
 * rebuilt from it through CREATOR.
 */
package com.obleno.interactivead.helper.messages

import android.os.Parcel
import android.os.Parcelable
import com.ad.core.wear.communication.WearableMessage
import kotlin.jvm.JvmField

class WearableMessageBaseDetector(val detectorName: String?): WearableMessage() {
    /**
     * Reads back the single string that writeToParcel writes, and a null name comes back as null.
     */
    private constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(detectorName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a public static field, which is where Android's Parcelable
         * lookup expects to find it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WearableMessageBaseDetector> = object : Parcelable.Creator<WearableMessageBaseDetector> {
            override fun createFromParcel(parcel: Parcel): WearableMessageBaseDetector {
                return WearableMessageBaseDetector(parcel)
            }

            override fun newArray(size: Int): Array<WearableMessageBaseDetector?> {
                return arrayOfNulls(size)
            }
        }
    }
}
