/*
 * Shows the details of the currently selected vendor for one legal basis, in a form meant to be
 * driven by a TV remote. Subclasses supply the legal type and fill in the subtitle, the purposes
 * list and the consent control through the four abstract hooks. onCreate obtains the vendors view
 * model from the singleton's repositories. onCreateView then inflates the layout, caches the views
 * in protected fields and calls the hooks in a fixed order. The read-more control opens an
 * additional-info fragment tagged with the same legal type.
 */
package io.didomi.sdk

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.vendors.TVVendorsViewModel
import io.didomi.sdk.vendors.VendorLegalType

abstract class TVVendorDataFragment : Fragment() {
    /**
     * Every lateinit view field is assigned in onCreateView, so subclasses may only touch them
     * from that point on.
     */
    protected lateinit var rootView: View
    protected lateinit var model: TVVendorsViewModel
    protected lateinit var legIntCheckbox: AppCompatCheckBox
    protected lateinit var consentContainer: ConstraintLayout
    protected lateinit var consentStatusTextView: TextView
    protected lateinit var consentSwitchView: RMSwitch
    protected lateinit var consentTitleTextView: TextView
    protected lateinit var descriptionTextView: TextView
    protected lateinit var readMoreButton: View
    protected lateinit var purposesTextView: TextView

    private fun setupReadMoreButton() {
        val readMoreTextView = rootView.findViewById<TextView>(R.id.text_view_read_more)
        readMoreTextView.text = model.getVendorReadMoreLabel()

        // Focus is the only highlight a remote user sees, so the label colour switches between two
        // theme colours as the button gains or loses focus.
        readMoreButton.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                readMoreTextView.setTextColor(
                    ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a)
                )
            } else {
                readMoreTextView.setTextColor(
                    ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text)
                )
            }
        }

        readMoreButton.setOnClickListener {
            showReadMore()
        }

        // A DPAD centre press is consumed only on key-up, so the fragment opens once per press.
        // The key-down event and all other keys return false and keep their default handling.
        readMoreButton.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    showReadMore()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    private fun bindVendorTitle() {
        val titleTextView = rootView.findViewById<TextView>(R.id.vendor_title)
        // If no vendor is selected, the value is null and the title is left empty.
        titleTextView.text = model.getSelectedVendor().value?.name
    }

    /**
     * The returned value is passed as a string to the additional-info fragment by showReadMore.
     */
    abstract fun getDataProcessingType(): VendorLegalType
    abstract fun updateConsentButton()
    abstract fun updatePurposesList()
    abstract fun updateSubtitle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the fragment has no activity, model stays unassigned.
        activity?.let { activity ->
            val didomi = Didomi.getInstance()
            model = ViewModelsFactory.createTVVendorsViewModelFactory(
                didomi.configurationRepository,
                didomi.eventsRepository,
                didomi.getVendorRepository(),
                didomi.languagesHelper,
                didomi.consentRepository,
                didomi.contextHelper
            ).getModel(activity) as TVVendorsViewModel
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view lookups below must run before the bind and update calls, because the abstract
        // hooks read these protected fields.
        rootView = inflater.inflate(R.layout.fragment_tv_vendor_data, container, false)
        consentSwitchView = rootView.findViewById<RMSwitch>(R.id.purpose_item_consent_switch)
        consentContainer = rootView.findViewById<ConstraintLayout>(R.id.button_consent)
        descriptionTextView = rootView.findViewById<TextView>(R.id.vendor_subtitle)
        consentTitleTextView = rootView.findViewById<TextView>(R.id.purpose_consent_title)
        consentStatusTextView = rootView.findViewById<TextView>(R.id.purpose_consent_status)
        legIntCheckbox = rootView.findViewById<AppCompatCheckBox>(R.id.vendor_item_leg_int_switch)
        readMoreButton = rootView.findViewById<View>(R.id.button_read_more)
        purposesTextView = rootView.findViewById<TextView>(R.id.text_view_purposes)

        bindVendorTitle()
        updateSubtitle()
        updatePurposesList()
        setupReadMoreButton()
        // The consent button is updated last, after the read-more button is wired.
        updateConsentButton()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun showReadMore() {
        // Open the additional info fragment
        val fragment = TVVendorAdditionalInfoFragment()
        val args = Bundle()

        // The enum's toString() value is stored under this key for TVVendorAdditionalInfoFragment
        // to read.
        args.putString(
            "DATA_PROCESSING_TYPE", getDataProcessingType().toString()
        )
        fragment.arguments = args

        // If the fragment is not attached, fragmentManager is null and nothing opens.
        fragmentManager?.beginTransaction()?.apply {
            setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.exit_to_right_alpha
            )
            // Replacing the slider container and adding the transaction to the back stack lets
            // Back return to this view with the reverse animations. Committing while allowing
            // state loss avoids an exception if state was already saved.
            replace(R.id.slider_fragment_container, fragment)
            addToBackStack("io.didomi.dialog.TV_VENDOR_ADDITIONAL_INFO_FRAGMENT")
            commitAllowingStateLoss()
        }
    }

    companion object {
        const val TAG = "io.didomi.dialog.VENDOR_DATA"
    }
}
