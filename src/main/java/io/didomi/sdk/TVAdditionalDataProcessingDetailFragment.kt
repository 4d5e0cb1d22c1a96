/*
 * Shows a TV detail screen for one additional data processing at a time, and lets the D-pad left
 * and right keys step through the list. onCreate gets two view models from factories built on the
 * Didomi singleton's repositories, passing the hosting activity. The purposes model holds the list
 * and the current index. The details model holds the selected item and supplies its texts. Each
 * key step asks the purposes model to move, sets the slide animations for that direction, puts the
 * new item into the details model, and then redraws the title, description and arrows.
 */
package io.didomi.sdk

import android.animation.LayoutTransition
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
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
import io.didomi.sdk.purpose.TVDataProcessingDetailsViewModel
import io.didomi.sdk.purpose.TVPurposesViewModel

class TVAdditionalDataProcessingDetailFragment() : Fragment() {

    private lateinit var rootView: View
    /**
     * Supplies the name, description, legal text and header label of whichever item was last
     * passed to setSelectedItem.
     */
    private lateinit var model: TVDataProcessingDetailsViewModel
    /**
     * Owns additionalDataProcessingList and currentDataProcessingIndex; the move methods change
     * that index.
     */
    private lateinit var purposesModel: TVPurposesViewModel
    private lateinit var descriptionTextSwitcher: TextSwitcher
    private lateinit var titleTextSwitcher: TextSwitcher
    private lateinit var scrollView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val didomi = Didomi.getInstance()

        // Both lateinit models are assigned only when an activity is attached; if none is, the
        // first later access to either throws.
        activity?.let {
            val viewModelFactory = ViewModelsFactory.createTVDataProcessingDetailsViewModelFactory(
                didomi.configurationRepository,
                didomi.eventsRepository,
                didomi.languagesHelper
            )
            model = viewModelFactory.getModel(it) as TVDataProcessingDetailsViewModel

            val purposesViewModelFactory = ViewModelsFactory.createTVPurposesViewModelFactory(
                didomi.configurationRepository,
                didomi.eventsRepository,
                didomi.vendorRepository,
                didomi.languagesHelper,
                didomi.consentRepository,
                didomi.contextHelper
            )
            purposesModel = purposesViewModelFactory.getModel(it) as TVPurposesViewModel
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tv_data_processing_detail, parent, false)
        rootView = view

        scrollView = rootView.findViewById(R.id.scroll_view)
        // D-pad left/right switches to the previous/next additional data processing
        scrollView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Acting only on ACTION_UP makes one press move one item, instead of moving once
                // on key down and again on key up.
                if (event.action == KeyEvent.ACTION_UP) {
                    // The move call returns false when there is nothing further in that direction;
                    // then the animations and content stay as they are.
                    if (purposesModel.moveDataProcessingPrevious()) {
                        // Animations are set before moveToDataProcessing because the switchers'
                        // setText inside it plays whichever animations are set at that moment.
                        descriptionTextSwitcher.setInAnimation(context, R.anim.text_enter_from_left_alpha)
                        descriptionTextSwitcher.setOutAnimation(context, R.anim.text_exit_to_right_alpha)
                        titleTextSwitcher.setInAnimation(context, R.anim.text_enter_from_left_alpha)
                        titleTextSwitcher.setOutAnimation(context, R.anim.text_exit_to_right_alpha)
                        moveToDataProcessing()
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (purposesModel.moveDataProcessingNext()) {
                        descriptionTextSwitcher.setInAnimation(context, R.anim.text_enter_from_right_alpha)
                        descriptionTextSwitcher.setOutAnimation(context, R.anim.text_exit_to_left_alpha)
                        titleTextSwitcher.setInAnimation(context, R.anim.text_enter_from_right_alpha)
                        titleTextSwitcher.setOutAnimation(context, R.anim.text_exit_to_left_alpha)
                        moveToDataProcessing()
                    }
                }
            }
            // The event is never consumed, so the scroll view still handles the keys itself, such
            // as up and down scrolling.
            return@setOnKeyListener false
        }

        descriptionTextSwitcher = rootView.findViewById(R.id.data_processing_description_legal)
        // The factory builds the two TextViews the switcher alternates between; it must be set
        // before the first setText in refreshContent.
        descriptionTextSwitcher.setFactory {
            val descriptionTextView = TextView(context)
            // Below API 23 only the deprecated overload that takes a Context is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                descriptionTextView.setTextAppearance(context, R.style.DidomiTVTextLarge)
            } else {
                descriptionTextView.setTextAppearance(R.style.DidomiTVTextLarge)
            }
            descriptionTextView
        }

        titleTextSwitcher = rootView.findViewById(R.id.data_processing_title)
        titleTextSwitcher.setFactory {
            val descriptionTextView = TextView(context)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                descriptionTextView.setTextAppearance(context, R.style.DidomiTVTextAction)
            } else {
                descriptionTextView.setTextAppearance(R.style.DidomiTVTextAction)
            }
            descriptionTextView
        }

        // The header is filled once, while refreshContent runs again on every move.
        updateHeaderTitle()
        refreshContent()

        val layoutItems = rootView.findViewById<LinearLayout>(R.id.views_container)
        // Animates the container's changes in size when a new text is longer or shorter than the
        // old one.
        layoutItems.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hides both arrows for 0 or 1 items. Otherwise it shows only the directions that can still
     * move. For 3 items: index 0 shows right only, index 2 shows left only, index 1 shows both.
     */
    private fun updateArrowVisibility() {
        val rightArrow = rootView.findViewById<ImageView>(R.id.right_arrow_image)
        val leftArrow = rootView.findViewById<ImageView>(R.id.left_arrow_image)

        val additionalDataProcessingCount = purposesModel.additionalDataProcessingList.size
        if (additionalDataProcessingCount !in 0..1) {
            val index = purposesModel.currentDataProcessingIndex
            when (index) {
                0 -> {
                    rightArrow.visibility = View.VISIBLE
                    leftArrow.visibility = View.INVISIBLE
                }
                additionalDataProcessingCount - 1 -> {
                    rightArrow.visibility = View.INVISIBLE
                    leftArrow.visibility = View.VISIBLE
                }
                else -> {
                    rightArrow.visibility = View.VISIBLE
                    leftArrow.visibility = View.VISIBLE
                }
            }
        } else {
            leftArrow.visibility = View.INVISIBLE
            rightArrow.visibility = View.INVISIBLE
        }
    }

    private fun refreshContent() {
        updateTitle()
        updateDescription()
        updateArrowVisibility()
    }

    /**
     * An index outside the list leaves the previous selection in the details model, but the screen
     * is still refreshed.
     */
    private fun moveToDataProcessing() {
        val dataProcessingList = purposesModel.additionalDataProcessingList
        val index = purposesModel.currentDataProcessingIndex
        val dataProcessingCount = dataProcessingList.size
        if (index in 0 until dataProcessingCount) {
            model.setSelectedItem(dataProcessingList[index])
        }
        refreshContent()
    }

    /**
     * Joins the description and the legal text with a newline only if the description is not
     * empty. "A" and "B" give "A\nB", while "" and "B" give just "B".
     */
    private fun updateDescription() {
        var description = model.getDescription()
        if (!TextUtils.isEmpty(description)) {
            description += "\n"
        }
        description += model.getDescriptionLegal()

        descriptionTextSwitcher.setText(description)
    }

    private fun updateHeaderTitle() {
        val header = rootView.findViewById<TextView>(R.id.text_header_title)
        header.text = model.getAdditionalDataProcessingHeaderLabel()
    }

    private fun updateTitle() {
        titleTextSwitcher.setText(model.getName())
    }

    companion object {
        const val TAG = "io.didomi.dialog.ADDITIONAL_DATA_PROCESSING_DETAIL"
    }
}
