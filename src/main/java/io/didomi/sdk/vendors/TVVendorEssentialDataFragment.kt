/*
 * Shows a TV vendor's essential (required) data page. It offers no consent choice, so the consent
 * row is hidden, the read-more button is moved left into its place, and the texts come from the
 * model's essential purposes.
 */
package io.didomi.sdk.vendors

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import io.didomi.sdk.R
import io.didomi.sdk.TVVendorDataFragment

internal class TVVendorEssentialDataFragment : TVVendorDataFragment() {

    override fun updateConsentButton() {
        consentContainer.visibility = View.GONE
        // Skipped when the fragment has no context, which leaves the margin from the layout.
        context?.also {
            val params = readMoreButton.layoutParams as ConstraintLayout.LayoutParams
            params.leftMargin = it.resources.getDimensionPixelSize(R.dimen.didomi_tv_slider_text_margin_left )
            readMoreButton.layoutParams = params
        }
    }

    override fun updatePurposesList() {
        purposesTextView.text = model.getEssentialPurposesListText()
    }

    override fun updateSubtitle() {
        descriptionTextView.text = model.getEssentialPurposesTitle().toUpperCase()
    }

    override fun getDataProcessingType(): VendorLegalType {
        return VendorLegalType.REQUIRED
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
