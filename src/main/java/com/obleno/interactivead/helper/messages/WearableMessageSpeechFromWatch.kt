/*
 * Carries a detector name, an optional list of strings and an integer error code as a parcelable
 * WearableMessage. The Parcel constructor reads the three fields in the same order that
 * writeToParcel writes them.
 */
package com.obleno.interactivead.helper.messages

import android.os.Parcel
import android.os.Parcelable
import com.ad.core.wear.communication.WearableMessage
import kotlin.jvm.JvmOverloads

class WearableMessageSpeechFromWatch @JvmOverloads constructor(
    val detectorName: String?,
    val speechStringList: List<String>? = null,
    val errorMessage: Int = -1
) : WearableMessage() {
    /**
     * createStringArrayList returns null when a null list was written, so a missing list is kept.
     * The Int is read last, matching the order of the writes.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.createStringArrayList(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(detectorName)
        parcel.writeStringList(speechStringList)
        parcel.writeInt(errorMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WearableMessageSpeechFromWatch> {
        override fun createFromParcel(parcel: Parcel): WearableMessageSpeechFromWatch {
            return WearableMessageSpeechFromWatch(parcel)
        }

        override fun newArray(size: Int): Array<WearableMessageSpeechFromWatch?> {
            return arrayOfNulls(size)
        }
    }
}
