/*
 * Shows a vendor's device storage disclosures on a TV screen one at a time: the vendor name is the
 * header, and a title and a description change when the D-pad left and right keys page through the
 * disclosures. onCreate gets two view models. The disclosures model holds the list, the selected
 * index and the texts, and the vendors model tracks detailFocusedPosition. onCreateView inflates
 * the layout, adds the key listener and the TextSwitcher factories, and fills the views. Each page
 * change moves the selection, sets the slide direction and calls refreshContent.
 */
package io.didomi.sdk

import android.animation.LayoutTransition
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.vendors.TVDeviceStorageDisclosuresViewModel
import io.didomi.sdk.vendors.TVVendorsViewModel

class TVVendorDisclosuresDetailFragment : Fragment() {

    private lateinit var model: TVVendorsViewModel
    private lateinit var disclosuresModel: TVDeviceStorageDisclosuresViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val didomi = Didomi.getInstance()

        // The view models are only created when the fragment is attached to an activity, which is
        // passed to getModel. onCreateView reads disclosuresModel, so this must run first.
        activity?.also {
            disclosuresModel = ViewModelsFactory.createTVDeviceStorageDisclosuresViewModelFactory(
                didomi.configurationRepository,
                didomi.vendorRepository,
                didomi.languagesHelper
            ).getModel(it) as TVDeviceStorageDisclosuresViewModel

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

    /**
     * Shows arrows only toward pages that exist. For example, with 3 disclosures, index 0 shows
     * only the right arrow, index 2 shows only the left arrow, and index 1 shows both. With a null
     * list, or 0 or 1 entries, both arrows are hidden.
     */
    private fun updateArrowVisibility() {
        val rightArrow = rootView.findViewById<ImageView>(R.id.right_arrow_image)
        val leftArrow = rootView.findViewById<ImageView>(R.id.left_arrow_image)

        val disclosuresCount = disclosuresModel.disclosuresList?.count() ?: 0

        when {
            disclosuresCount < 0 || disclosuresCount>1 -> {
                val selectedDisclosureIndex = disclosuresModel.selectedIndex
                if (selectedDisclosureIndex==0) {
                    rightArrow.visibility = View.VISIBLE
                    leftArrow.visibility = View.INVISIBLE
                } else if (selectedDisclosureIndex==disclosuresCount-1) {
                    rightArrow.visibility = View.INVISIBLE
                    leftArrow.visibility = View.VISIBLE
                } else {
                    rightArrow.visibility = View.VISIBLE
                    leftArrow.visibility = View.VISIBLE
                }
            }
            else -> {
                leftArrow.visibility = View.INVISIBLE
                rightArrow.visibility = View.INVISIBLE
            }

        }
    }

    /**
     * Both are set in onCreateView and read by the key listener and the update methods.
     */
    private lateinit var rootView: View
    private lateinit var scrollView: ScrollView

    /**
     * The order follows the data: title and description come from the selection, and the arrows
     * come from the index within the list.
     */
    private fun refreshContent() {
        updateTitleText()
        updateDescription()
        updateArrowVisibility()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_tv_data_processing_detail, parent, false)

        scrollView = this.rootView.findViewById(R.id.scroll_view)
        // D-pad left/right switches to the previous/next disclosure
        scrollView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Acting only on ACTION_UP moves one page per key press, not once for the down
                // event and again for the up event.
                if (event.action == KeyEvent.ACTION_UP) {
                    if (disclosuresModel.selectedIndex>0) {
                        disclosuresModel.selectPreviousDisclosure()
                        // detailFocusedPosition moves in step with the selected index, so the
                        // vendors model keeps the same position.
                        model.detailFocusedPosition -= 1
                        // The animations are set before refreshContent because setText uses the
                        // switcher's current in and out animations. Going left, the new text
                        // enters from the left.
                        descriptionTextSwitcher.setInAnimation(context,R.anim.text_enter_from_left_alpha)
                        descriptionTextSwitcher.setOutAnimation(context,R.anim.text_exit_to_right_alpha)
                        titleTextSwitcher.setInAnimation(context,R.anim.text_enter_from_left_alpha)
                        titleTextSwitcher.setOutAnimation(context,R.anim.text_exit_to_right_alpha)
                        refreshContent()
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.action == KeyEvent.ACTION_UP) {
                    disclosuresModel.disclosuresList?.also {
                        val size = it.size
                        // This stops at the last index. With 4 disclosures, index 3 ignores the
                        // key.
                        if (disclosuresModel.selectedIndex<size-1) {
                            disclosuresModel.selectNextDisclosure()
                            model.detailFocusedPosition += 1
                            descriptionTextSwitcher.setInAnimation(context,R.anim.text_enter_from_right_alpha)
                            descriptionTextSwitcher.setOutAnimation(context,R.anim.text_exit_to_left_alpha)
                            titleTextSwitcher.setInAnimation(context,R.anim.text_enter_from_right_alpha)
                            titleTextSwitcher.setOutAnimation(context,R.anim.text_exit_to_left_alpha)
                            refreshContent()
                        }
                    }
                }
            }
            // Returning false does not consume the key, so the ScrollView still handles it
            // normally, for example for up and down scrolling.
            false
        }

        descriptionTextSwitcher = rootView.findViewById<TextSwitcher>(R.id.data_processing_description_legal)
        // The factory must be set before any setText call, because the switcher builds its two
        // TextViews with it.
        descriptionTextSwitcher.setFactory {
            TextView(context).apply {
                // setTextAppearance(int) only exists from API 23 (M). Older devices use the
                // variant that takes a Context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    this.setTextAppearance(context, R.style.DidomiTVTextLarge)
                } else {
                    this.setTextAppearance(R.style.DidomiTVTextLarge)
                }
            }
        }

        titleTextSwitcher= rootView.findViewById<TextSwitcher>(R.id.data_processing_title)
        titleTextSwitcher.setFactory {
            TextView(context).apply {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    this.setTextAppearance(context, R.style.DidomiTVTextAction)
                } else {
                    this.setTextAppearance(R.style.DidomiTVTextAction)
                }
            }
        }

        // The vendor name does not depend on the selected disclosure, so it is set once here and
        // not in refreshContent.
        updateHeaderTitle()
        refreshContent()

        val viewsContainer = rootView.findViewById<LinearLayout>(R.id.views_container)
        // This animates the container's size changes when the new title or description has a
        // different length.
        viewsContainer.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        return rootView

    }

    /**
     * Both are set in onCreateView. They swap between two TextViews so that a text change can be
     * animated.
     */
    private lateinit var descriptionTextSwitcher: TextSwitcher
    private lateinit var titleTextSwitcher: TextSwitcher

    private fun updateDescription() {
        disclosuresModel.selectedDisclosure?.also {
            val description = disclosuresModel.getDisclosureDescription(it)
            descriptionTextSwitcher.setText(description)
        }
    }

    private fun updateHeaderTitle() {

        val headerTitle = rootView.findViewById<TextView>(R.id.text_header_title)
        headerTitle.setText(disclosuresModel.vendorName)

    }

    private fun updateTitleText() {
        titleTextSwitcher.setText(disclosuresModel.subtitleText)
    }

    companion object {
        const val TAG = "io.didomi.dialog.VENDOR_DISCLOSURES_DETAIL"
    }

}
