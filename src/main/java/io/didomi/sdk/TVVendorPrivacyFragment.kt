/*
 * Shows the vendor privacy policy as a QR code screen, taking its title, subtitle and QR image
 * from the vendors view model. onCreate builds the factory from the SDK instance's repositories
 * and gets the model for the host activity. The three update methods read that model, so they rely
 * on onCreate having run while an activity was attached.
 */
package io.didomi.sdk

import android.os.Bundle
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.qrcode.TVQRCodeFragment
import io.didomi.sdk.vendors.TVVendorsViewModel

internal class TVVendorPrivacyFragment : TVQRCodeFragment() {

    private lateinit var model: TVVendorsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            Didomi.getInstance().let { didomi ->
                val factory = ViewModelsFactory.createTVVendorsViewModelFactory(
                    didomi.configurationRepository,
                    didomi.eventsRepository,
                    didomi.getVendorRepository(),
                    didomi.languagesHelper,
                    didomi.consentRepository,
                    didomi.contextHelper
                )
                // The factory is given the host activity, so the model is looked up for the
                // activity rather than for this fragment.
                model = factory.getModel(it) as TVVendorsViewModel
            }
        }
    }

    override fun updateImage() {
        // The dimension is resolved to whole pixels, and the model renders the bitmap at that
        // size.
        val qrCodeSize = qrImage.context.resources.getDimensionPixelSize(R.dimen.didomi_tv_qr_code_size)
        qrImage.setImageBitmap(model.getQRCodeVendorPrivacyImage(qrCodeSize))
    }

    override fun updateSubtitle() {
        qrSubtitle.text = model.vendorPrivacyDescriptionText
    }

    override fun updateTitle() {
        qrTitle.text = model.vendorPrivacyPolicyTitle
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
