/*
 * Adapts the TV vendor data slider to additional data processing. The consent switch container is
 * hidden, and the purposes text and subtitle come from the model's additional-processing texts.
 */
package io.didomi.sdk.vendors

import android.view.View
import io.didomi.sdk.TVVendorDataFragment

/**
 * The TV slider of a vendor's additional data processing (no switch).
 */
internal class TVVendorAdditionalDataFragment : TVVendorDataFragment() {

    override fun updateConsentButton() {
        consentContainer.visibility = View.GONE
    }

    override fun updatePurposesList() {
        purposesTextView.text = model.getAdditionalDataProcessingListText()
    }

    override fun updateSubtitle() {
        descriptionTextView.text = model.getLegalSubtitleText(VendorLegalType.ADDITIONAL)
    }

    override fun getDataProcessingType(): VendorLegalType = VendorLegalType.ADDITIONAL
}
