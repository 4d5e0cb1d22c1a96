/*
 * Inflates one layout, binds its three views, and then asks the subclass to fill them.
 */
package io.didomi.sdk.qrcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.didomi.sdk.R

/**
 * A TV slider showing a QR code with a title and a subtitle, each set by the subclass.
 */
abstract class TVQRCodeFragment : Fragment() {

    /**
     * lateinit properties, set in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var qrImage: ImageView
    protected lateinit var qrTitle: TextView
    protected lateinit var qrSubtitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tv_qr_code, container, false)
        qrImage = view.findViewById(R.id.qr_image)
        qrTitle = view.findViewById(R.id.qr_title)
        qrSubtitle = view.findViewById(R.id.qr_subtitle)
        // The hooks run only after all three views are bound, because each one writes into them.
        // They run in image, title, subtitle order every time the view is created.
        updateImage()
        updateTitle()
        updateSubtitle()
        return view
    }

    abstract fun updateImage()

    abstract fun updateTitle()

    abstract fun updateSubtitle()
}
