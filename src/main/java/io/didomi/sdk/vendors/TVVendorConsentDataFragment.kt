/*
 * Shows a TV vendor's consent data page, where the base fragment's consent row is set up as an
 * on/off switch and the purposes list and subtitle come from the consent texts of
 * TVVendorsViewModel. Toggles, whether from the switch or from a click on the surrounding row, go
 * to the model and refresh the on/off label. Row focus swaps the text colours.
 */
package io.didomi.sdk.vendors

import android.view.View
import androidx.core.content.ContextCompat
import io.didomi.sdk.R
import io.didomi.sdk.TVVendorDataFragment
import io.didomi.sdk.utils.TVUtils

internal class TVVendorConsentDataFragment : TVVendorDataFragment() {


    override fun updateConsentButton() {
        legIntCheckbox.visibility = View.GONE
        TVUtils.enableSwitch(consentSwitchView)
        // Only a consent state of 2 turns the switch on; a null state leaves it off.
        consentSwitchView.isChecked = model.selectedVendorConsentState.value?.let { it == 2 }
                ?: false
        consentStatusTextView.text = if (consentSwitchView.isChecked)
            model.vendorOnLabel else model.vendorOffLabel
        // Added after the initial state is set, so that set is not passed to the model as a user
        // toggle.
        consentSwitchView.addSwitchObserver(object : io.didomi.sdk.switchlibrary.RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(rms: io.didomi.sdk.switchlibrary.RMSwitch?, isChecked: Boolean) {
                model.onDetailVendorSwitchToggled(isChecked)
                consentStatusTextView.text = if (isChecked)
                    model.vendorOnLabel else model.vendorOffLabel
            }

        })

        consentTitleTextView.text = model.vendorConsentLabel
        // A focused row shows its texts in the background colour, and an unfocused row in the
        // button text colour.
        consentContainer.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                consentTitleTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                consentStatusTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
            } else {
                consentTitleTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                consentStatusTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
            }
        }
        // Clicks on the row are forwarded to the switch, so the whole row acts as the toggle.
        consentContainer.setOnClickListener {
            consentSwitchView.callOnClick()
        }
    }

    override fun updatePurposesList() {
        purposesTextView.text = model.consentDataPurposesListText
    }

    override fun updateSubtitle() {
        descriptionTextView.text = model.getConsentDataProcessingTitle().toUpperCase()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getDataProcessingType(): VendorLegalType {
        return VendorLegalType.CONSENT
    }
}
