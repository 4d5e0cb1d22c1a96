package com.ad.core.utils.common

import android.os.Parcel
import android.os.Parcelable

/**
 * A Parcelable as bytes, for the message payloads sent to a watch.
 */
internal object ParcelableUtils {
    fun marshall(parcelable: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        try {
            parcelable.writeToParcel(parcel, 0)
            return parcel.marshall()
        } finally {
            parcel.recycle()
        }
    }
}
