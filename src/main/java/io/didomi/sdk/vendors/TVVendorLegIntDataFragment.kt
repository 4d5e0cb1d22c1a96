/*
 * Shows a TV vendor's legitimate-interest data page, where the consent row carries a checkbox
 * instead of the switch. updateConsentButton first moves the row's title and status texts to the
 * right of the checkbox and sets their margins. It then calls setupReadMoreButton, which wires the
 * checkbox to the model, sets its initial state and labels, and handles focus colours and row
 * clicks. Purposes and subtitle come from the model's legitimate-interest texts.
 */
package io.didomi.sdk.vendors

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import io.didomi.sdk.R
import io.didomi.sdk.TVVendorDataFragment

internal class TVVendorLegIntDataFragment : TVVendorDataFragment()  {

    private fun setupReadMoreButton() {
        // callOnClick on the row invokes only this listener, not the checkbox's own toggle, so the
        // listener flips the state itself before telling the model and updating the label.
        legIntCheckbox.setOnClickListener {
            legIntCheckbox.isChecked = !legIntCheckbox.isChecked
            model.onLegIntSwitchToggled(legIntCheckbox.isChecked)
            consentStatusTextView.text = if (legIntCheckbox.isChecked)
                model.vendorLegIntOnLabel else model.vendorLegIntOffLabel
        }
        // Setting the listener made the box clickable: a tap goes to the row again, as the flip expects.
        legIntCheckbox.isClickable = false
        // Any state other than 2 ticks the box; a null state leaves the box unchanged.
        model.selectedVendorLegIntState.value?.also {
            legIntCheckbox.isChecked = it != 2
        }

        consentStatusTextView.text = if (legIntCheckbox.isChecked)
            model.vendorLegIntOnLabel else model.vendorLegIntOffLabel
        consentTitleTextView.text = model.vendorLegIntLabel
        // On focus, the checkbox tint and both texts switch to the background colour. On losing
        // focus they go back to the checkbox and button text colours.
        consentContainer.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                CompoundButtonCompat.setButtonTintList(legIntCheckbox, ContextCompat.getColorStateList(
                        legIntCheckbox.context,
                        R.color.didomi_tv_background_a
                ))
                consentTitleTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                consentStatusTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
            } else {
                CompoundButtonCompat.setButtonTintList(legIntCheckbox, ContextCompat.getColorStateList(
                        legIntCheckbox.context,
                        R.color.didomi_tv_checkbox
                ))
                consentTitleTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                consentStatusTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
            }
        }
        // it's needed to handle the click on text as well
        consentContainer.setOnClickListener { legIntCheckbox.callOnClick() }
    }

    override fun updateConsentButton() {
        consentSwitchView.visibility = View.GONE
        // hack: we want to put checkbox in left of text
        val constraintSet = ConstraintSet().apply { clone(consentContainer) }
        // Both horizontal anchors are removed first, so that after connecting, each text view
        // hangs only off the checkbox's right edge.
        constraintSet.clear(consentTitleTextView.id, ConstraintSet.LEFT)
        constraintSet.clear(consentTitleTextView.id, ConstraintSet.RIGHT)
        constraintSet.clear(consentStatusTextView.id, ConstraintSet.LEFT)
        constraintSet.clear(consentStatusTextView.id, ConstraintSet.RIGHT)
        constraintSet.connect(
                consentTitleTextView.id,
                ConstraintSet.LEFT,
                legIntCheckbox.id,
                ConstraintSet.RIGHT
        )
        constraintSet.connect(
                consentStatusTextView.id,
                ConstraintSet.LEFT,
                legIntCheckbox.id,
                ConstraintSet.RIGHT
        )
        constraintSet.applyTo(consentContainer)
        // Margins are set after applyTo, which writes the set's cloned margins back onto the
        // views; without a context they stay as laid out.
        context?.also {
            val checkboxParams = legIntCheckbox.layoutParams as ConstraintLayout.LayoutParams
            checkboxParams.leftMargin =  it.resources.getDimensionPixelSize(R.dimen.didomi_tv_vendor_data_checkbox_margin_left )
            legIntCheckbox.layoutParams = checkboxParams

            val textParamsTitle = consentTitleTextView.layoutParams as ConstraintLayout.LayoutParams
            textParamsTitle.leftMargin =  it.resources.getDimensionPixelSize(R.dimen.didomi_tv_vendor_data_checkbox_margin_right )
            consentTitleTextView.layoutParams = textParamsTitle

            val textParams = consentStatusTextView.layoutParams as ConstraintLayout.LayoutParams
            textParams.leftMargin =  it.resources.getDimensionPixelSize(R.dimen.didomi_tv_vendor_data_checkbox_margin_right )
            consentStatusTextView.layoutParams = textParams
        }

        // Runs last, once the views are positioned, to fill in state, labels and listeners.
        setupReadMoreButton()

    }

    override fun updatePurposesList() {
        purposesTextView.text = model.getLegIntDataPurposesListText()
    }

    override fun updateSubtitle() {
        descriptionTextView.text = model.getLegitimateInterestDataProcessingTitle().toUpperCase()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getDataProcessingType(): VendorLegalType {
        return VendorLegalType.LEGINT
    }
}
