/*
 * Renders text as a square QR code bitmap with ZXing, turning each cell of the encoded bit matrix
 * into one black or white ARGB pixel. ZXing's writer or argument errors are logged and give null.
 */
package io.didomi.sdk.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import io.didomi.sdk.Log

object QRCodeUtils {

    /**
     * A square QR code of the text (black on white), or null when it cannot be encoded.
     */
    @JvmStatic
    fun encodeAsBitmap(text: String, size: Int): Bitmap? {
        return try {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // The fill is row-major: index i is column i % width and row i / width, so with width
            // 200, index 405 is pixel (5, 2).
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        } catch (e: WriterException) {
            Log.e("Unable to encode the QR code", e)
            null
        } catch (e: IllegalArgumentException) {
            Log.e("Unable to encode the QR code", e)
            null
        }
    }
}
