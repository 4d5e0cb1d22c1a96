/*
 * Fills the QR code screen of TVQRCodeFragment with the vendor Iab content. The image, subtitle
 * and title are each read from a TVVendorsViewModel that is created in onCreate.
 */
package io.didomi.sdk

import android.os.Bundle

import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.qrcode.TVQRCodeFragment
import io.didomi.sdk.vendors.TVVendorsViewModel

class TVVendorIabFragment : TVQRCodeFragment() {

    private lateinit var model: TVVendorsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is only created when an activity is attached. The update overrides below read
        // it.
        activity?.also {
            val didomi = Didomi.getInstance()
            model = ViewModelsFactory.createTVVendorsViewModelFactory(
                didomi.configurationRepository,
                didomi.eventsRepository,
                didomi.vendorRepository,
                didomi.languagesHelper,
                didomi.consentRepository,
                didomi.contextHelper
            ).getModel(it) as TVVendorsViewModel
        }
    }

    override fun updateImage() {
        // The bitmap is requested at the pixel size of the shared QR code dimension for this
        // screen density, so it matches the view.
        val size = qrImage.context.resources.getDimensionPixelSize(R.dimen.didomi_tv_qr_code_size)
        qrImage.setImageBitmap(model.getQRCodeIabImage(size))
    }

    override fun updateSubtitle() {
        qrSubtitle.text = model.vendorIabDescriptionText
    }

    override fun updateTitle() {
        qrTitle.text = model.vendorIabTitleLabel
    }
}
