/*
 * Carries a detector name and listening settings as a parcelable WearableMessage: an optional
 * language and four Long values. writeToParcel and the private Parcel constructor handle the six
 * fields in the same order, so adding or moving a field means changing both.
 */
package com.obleno.interactivead.helper.messages

import android.os.Parcel
import android.os.Parcelable
import com.ad.core.wear.communication.WearableMessage
import kotlin.jvm.JvmOverloads

/**
 * With JvmOverloads, Java callers get overloads that drop trailing arguments and take the defaults
 * shown: -1 for both durations, 0 and 1 for the last two flags.
 */
class WearableMessageSpeechToWatch @JvmOverloads constructor(
    val detectorName: String?,
    val language: String? = null,
    val duration: Long = -1,
    val silenceDurationToStop: Long = -1,
    val hasVariableListening: Long = 0,
    val shouldIgnoreSilenceDuration: Long = 1
): WearableMessage() {
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(detectorName)
        parcel.writeString(language)
        parcel.writeLong(duration)
        parcel.writeLong(silenceDurationToStop)
        parcel.writeLong(hasVariableListening)
        parcel.writeLong(shouldIgnoreSilenceDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WearableMessageSpeechToWatch> {
        override fun createFromParcel(parcel: Parcel): WearableMessageSpeechToWatch {
            return WearableMessageSpeechToWatch(parcel)
        }

        override fun newArray(size: Int): Array<WearableMessageSpeechToWatch?> {
            return arrayOfNulls(size)
        }
    }
}
