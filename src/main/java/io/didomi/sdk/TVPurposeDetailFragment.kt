/*
 * Shows the detail screen for one purpose on a TV layout: its title, description, an optional
 * read-more entry, a consent switch and a legitimate interest checkbox. All text and state come
 * from a TVPurposesViewModel obtained in onCreate with the activity as owner, and each setup step
 * reads it during onCreateView. The consent and legitimate interest rows are focusable containers
 * that pass clicks on to their inner controls. Each control reports toggles to the model and
 * rewrites its own status label. The settings heading is decided last, from whether either row
 * stayed visible. The read-more entry replaces this fragment with TVPurposeAdditionalInfoFragment
 * on the back stack.
 */
package io.didomi.sdk

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.Fragment

import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.purpose.TVPurposesViewModel
import io.didomi.sdk.switchlibrary.RMSwitch
import io.didomi.sdk.utils.TVUtils

class TVPurposeDetailFragment : Fragment() {
    private lateinit var model: TVPurposesViewModel
    private lateinit var rootView: View
    /**
     * Assigned in setupLegIntContainer and read by setupSettingsTitle, so that step must run
     * first.
     */
    private lateinit var legIntContainer: View
    private lateinit var legIntCheckbox: AppCompatCheckBox
    /**
     * Assigned in setupConsentButton; its final visibility tells setupSettingsTitle whether a
     * consent row is shown.
     */
    private lateinit var consentButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val didomi = Didomi.getInstance()

        // The model is only assigned when an activity is present, and every setup step in
        // onCreateView reads it, so the fragment must be attached before its view is built.
        activity?.let {
            model = ViewModelsFactory.createTVPurposesViewModelFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.vendorRepository,
                    didomi.getLanguagesHelper(),
                    didomi.getConsentRepository(),
                    didomi.getContextHelper()
            ).getModel(it) as TVPurposesViewModel
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The setup calls fill views in this layout in order; setupSettingsTitle must stay last
        // because it reads the visibility the consent and legitimate interest steps leave behind.
        rootView = inflater.inflate(R.layout.fragment_tv_purpose_detail, parent, false)

        setupTitle()
        setupDescription()
        setupReadMore()
        setupConsentButton()
        setupLegIntContainer()
        setupSettingsTitle()

        return rootView
    }

    private fun setupTitle() {
        val titleTextView = rootView.findViewById<TextView>(R.id.purpose_title)

        val purposeName = model.getPurposeName(model.selectedPurpose?.value)
        // A null name counts as empty here, so a missing selected purpose also hides the title.
        if (TextUtils.isEmpty(purposeName)) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = purposeName
        }
    }

    private fun setupDescription() {
        val descriptionTextView = rootView.findViewById<TextView>(R.id.purpose_description)

        val purpose = model.selectedPurpose?.value

        // Visibility is decided on the purpose's raw description, while the text shown is whatever
        // the model builds from that purpose.
        if (TextUtils.isEmpty(purpose?.description)) {
            descriptionTextView.visibility = View.GONE
        } else {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = model.getPurposeDescription(purpose)
        }
    }

    private fun setupReadMore() {
        val readMoreButton = rootView.findViewById<View>(R.id.button_read_more)
        val readMoreDivider = rootView.findViewById<View>(R.id.divider)

        if (!model.shouldShowDescriptionLegal()) {
            readMoreButton.visibility = View.GONE
            readMoreDivider.visibility = View.GONE
        } else {
            readMoreButton.visibility = View.VISIBLE
            readMoreDivider.visibility = View.VISIBLE

            val readMoreTextView = rootView.findViewById<TextView>(R.id.text_view_read_more)
            readMoreTextView.text = model.purposeReadMoreLabel

            val imageView = rootView.findViewById<ImageView>(R.id.image_view_detail)

            // When focused, the label takes the highlight colour and the image appears. INVISIBLE
            // rather than GONE keeps the image's space, so the row does not shift as focus moves.
            readMoreButton.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        readMoreTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                        imageView.visibility = View.VISIBLE
                    } else {
                        readMoreTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                        imageView.visibility = View.INVISIBLE
                    }
                }
            }

            // A select press and D-pad right both lead to showReadMore.
            readMoreButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showReadMore()
                }
            })

            readMoreButton.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    when (keyCode) {
                        // D-pad right opens the extra info only on key up; its key down is taken
                        // too, so it moves no focus first. Every other key returns false.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (event?.action == KeyEvent.ACTION_UP) showReadMore()
                            return true
                        }
                    }
                    return false
                }

            })
        }
    }

    private fun setupConsentButton() {
        consentButton = rootView.findViewById(R.id.purpose_consent)
        // The row starts visible and is hidden below when no purpose is selected or the purpose
        // takes no consent; setupSettingsTitle later reads the result.
        consentButton.visibility = View.VISIBLE

        val purpose = model.selectedPurpose.value
        if (purpose != null) {
            setupConsentSwitch(purpose)
        } else {
            consentButton.visibility = View.GONE
        }
    }

    private fun setupConsentSwitch(purpose: Purpose) {// Configuration for consent
        // Essential purposes and purposes not based on consent get no switch, so the whole row is
        // hidden.
        if (purpose.isEssential || !purpose.isConsent) {
            consentButton.visibility = View.GONE
        } else {
            val rms = rootView.findViewById<RMSwitch>(R.id.purpose_item_consent_switch)
            val consentStatusTextView = rootView.findViewById<TextView>(R.id.purpose_consent_status)

            TVUtils.enableSwitch(rms)

            val state = model.selectedPurposeConsentState.value
            // Only a stored state equal to 2 turns the switch on; a null or any other value leaves
            // it off.
            rms.isChecked = state != null && state == 2

            consentStatusTextView?.text =
                    if (rms.isChecked) model.purposeConsentOnLabel
                    else model.purposeConsentOffLabel

            // Each toggle goes to the model first, then the status text follows the new checked
            // value.
            rms.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
                override fun onCheckStateChange(switch: RMSwitch, isChecked: Boolean) {
                    model.onDetailPurposeSwitchToggled(isChecked)
                    consentStatusTextView?.text =
                            if (isChecked) model.purposeConsentOnLabel
                            else model.purposeConsentOffLabel
                }
            })

            val consentTitleTextView = rootView.findViewById<TextView>(R.id.purpose_consent_title)
            consentTitleTextView.text = model.consentToggleText

            // Title and status change colour together as the row gains or loses focus.
            consentButton.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        consentTitleTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                        consentStatusTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                    } else {
                        consentTitleTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                        consentStatusTextView.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                    }
                }

            }

            // The row, not the switch, takes D-pad focus, so a click on the row is passed on to
            // the switch, which toggles it and fires the observer above.
            consentButton.setOnClickListener(RMSwitchClickListener(rms))
        }
    }

    private fun setupLegIntContainer() {
        legIntContainer = rootView.findViewById(R.id.purpose_leg_int)
        legIntCheckbox = rootView.findViewById(R.id.purpose_item_leg_int_switch)

        legIntContainer.visibility = View.VISIBLE

        val purpose = model.selectedPurpose.value

        if (purpose != null) {
            setupLegIntCheckbox(purpose)

            // callOnClick runs the checkbox's listener even though the checkbox is not clickable.
            // When setupLegIntCheckbox hid the row, the checkbox has no listener and the call does
            // nothing.
            legIntContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    legIntCheckbox.callOnClick()
                }
            })
        } else {
            legIntContainer.visibility = View.GONE
        }
    }

    private fun setupLegIntCheckbox(purpose: Purpose) {
        // The row is shown only when the model uses v2, the purpose has a legitimate interest
        // basis and the selection is not a special feature.
        if (!model.shouldUseV2() || !purpose.isLegitimateInterest || model.isSpecialFeature) {
            // Hide leg int switch
            legIntContainer.visibility = View.GONE
        } else {
            val title = rootView.findViewById<TextView>(R.id.purpose_leg_int_title)
            val subtitle = rootView.findViewById<TextView>(R.id.purpose_leg_int_subtitle)

            // The listener flips the box itself and passes the new checked value to the model. For
            // example, with legitimate interest enabled the box starts unchecked; one click checks
            // it, calls onLegIntSwitchToggled(true) and shows the "on" label.
            legIntCheckbox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    legIntCheckbox.isChecked = !legIntCheckbox.isChecked
                    model.onLegIntSwitchToggled(legIntCheckbox.isChecked)

                    subtitle.text =
                            if (legIntCheckbox.isChecked) model.purposeLegIntOnLabel
                            else model.purposeLegIntOffLabel
                }
            })
            // Setting the listener made the box clickable: a tap goes to the row again, as the flip expects.
            legIntCheckbox.isClickable = false

            // The checkbox is checked when legitimate interest is not enabled
            legIntCheckbox.isChecked = !model.isLegitimatePurposeEnabled(model.selectedPurpose.value)

            // The subtitle must match the initial checked state, since the click listener only
            // updates it after a toggle.
            subtitle.text =
                    if (legIntCheckbox.isChecked) model.purposeLegIntOnLabel
                    else model.purposeLegIntOffLabel

            title.text = model.purposeLegIntLabel

            // On focus the checkbox tint and both texts take the highlight colour; on losing focus
            // they return to the checkbox and button text colours.
            legIntContainer.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        CompoundButtonCompat.setButtonTintList(legIntCheckbox, ContextCompat.getColorStateList(legIntCheckbox.context, R.color.didomi_tv_background_a))
                        title.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                        subtitle.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_background_a))
                    } else {
                        CompoundButtonCompat.setButtonTintList(legIntCheckbox, ContextCompat.getColorStateList(legIntCheckbox.context, R.color.didomi_tv_checkbox))
                        title.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                        subtitle.setTextColor(ContextCompat.getColor(rootView.context, R.color.didomi_tv_button_text))
                    }
                }

            }
        }
    }

    private fun setupSettingsTitle() {
        val settingsTitle = rootView.findViewById<TextView>(R.id.settings_title)
        // With both the consent row and the legitimate interest row GONE there is nothing to head,
        // so the heading is hidden too. For example, an essential purpose under a non-v2 model
        // hides both rows and the heading.
        if (consentButton.visibility == View.GONE && legIntContainer.visibility == View.GONE) {
            settingsTitle.visibility = View.GONE
            return
        }

        settingsTitle.visibility = View.VISIBLE
        settingsTitle.text = model.purposeSettingsLabel
    }

    /**
     * Reached from the read-more button's click and D-pad right handlers. Nothing happens when the
     * fragment has no fragment manager.
     */
    fun showReadMore() {
        val fragment = TVPurposeAdditionalInfoFragment()

        val fragmentManager = this.fragmentManager

        fragmentManager?.beginTransaction()?.let { transaction ->

            transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
            )

            // Adding to the back stack lets back navigation return to this detail screen.
            transaction.replace(R.id.slider_fragment_container, fragment)?.addToBackStack("io.didomi.dialog.TV_PURPOSE_ADDITIONAL_INFO_FRAGMENT")
            // Commits even after the activity state is saved; in that case the change can be lost
            // if the state is later restored.
            transaction.commitAllowingStateLoss()
        }
    }

    companion object {
        const val TAG = "io.didomi.dialog.DETAIL"
    }
}
