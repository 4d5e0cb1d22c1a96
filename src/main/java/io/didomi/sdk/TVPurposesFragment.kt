/*
 * Builds the TV purposes screen from a TVPurposesViewModel obtained for the activity and a
 * TVPurposesAdapter. It wires the adapter's rows to the listener objects below. Purpose rows
 * report toggles and clicks to purposeListener, which updates the model and then refreshes either
 * the bulk row or the purpose rows so the two stay in step. Details open through showSlider, which
 * stops the list from taking focus while the slider is open and gives the focus back afterwards to
 * the row that opened it.
 */
package io.didomi.sdk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.models.DataProcessing
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.purpose.TVPurposesViewModel
import io.didomi.sdk.utils.TVUtils
import io.didomi.sdk.vendors.OnVendorsListener

/**
 * The TV purposes screen inside TVPreferencesDialogActivity: the purposes with their switches, a
 * purpose's detail in the slider on the right, the partners list on the right, and the button
 * that saves the choices.
 */
class TVPurposesFragment : AppCompatDialogFragment() {

    private lateinit var model: TVPurposesViewModel
    private lateinit var adapter: TVPurposesAdapter

    private val purposeListener = object : TVOnRecyclerItemListener<Purpose> {
        override fun onItemClicked(item: Purpose?) {
            // The model is updated before the slider is shown, so the selection is already in
            // place when the detail fragment is created.
            model.setSelectedPurpose(item)
            model.initializeSelectedPurposeStates(item)
            showSlider(TVPurposeDetailFragment(), TVPurposeDetailFragment.TAG)
        }

        override fun onBulkToggled(enabled: Boolean) {
            model.onBulkSwitchToggled(enabled)
            // Only the purpose rows are rebound to show the new bulk state, since the bulk row
            // already shows the switch the user moved.
            adapter.updateOnlyPurposes()
        }

        override fun onItemToggled(item: Purpose?, enabled: Boolean) {
            model.onPurposeSwitchToggled(item, enabled)
            // After one purpose changes, the bulk row is set from whether all purposes now have
            // consent enabled. For example, turning off one of five switches turns the bulk row
            // off.
            adapter.updateBulkPurposeListItem(model.areAllPurposesConsentEnabled())
        }

        override fun onItemLeftClicked() {}
    }

    private val dataProcessingListener = object : TVOnRecyclerItemListener<DataProcessing> {
        override fun onItemClicked(item: DataProcessing?) {
            val didomi = Didomi.getInstance()
            // The selected item is stored on a model obtained for the activity rather than for
            // this fragment, and it is set before the slider is shown.
            ViewModelsFactory.createTVDataProcessingDetailsViewModelFactory(
                didomi.configurationRepository, didomi.eventsRepository, didomi.languagesHelper
            ).getModel(requireActivity()).setSelectedItem(item)
            showSlider(TVAdditionalDataProcessingDetailFragment(), "io.didomi.dialog.TV_ADDITIONAL_DATA_PROCESSING")
        }

        override fun onBulkToggled(enabled: Boolean) {}

        override fun onItemToggled(item: DataProcessing?, enabled: Boolean) {}

        override fun onItemLeftClicked() {}
    }

    // Left from the partners list brings focus back to the partners entry.
    private val vendorsListener = object : OnVendorsListener {
        override fun onVendorLeftClicked() {
            view?.findViewById<View>(R.id.button_partners)?.requestFocus()
        }

        override fun onVendorsDismissed() {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val didomi = Didomi.getInstance()
        model = ViewModelsFactory.createTVPurposesViewModelFactory(
            didomi.configurationRepository, didomi.eventsRepository, didomi.vendorRepository,
            didomi.languagesHelper, didomi.consentRepository, didomi.contextHelper
        ).getModel(requireActivity())
        // Vendors are loaded into the model before the adapter is built from it.
        model.loadEnabledVendors()

        val view = inflater.inflate(R.layout.fragment_tv_purposes, container, false)
        adapter = TVPurposesAdapter(model, requireContext())
        adapter.setOnPurposeToggleListener(purposeListener)
        adapter.setOnDataProcessingToggleListener(dataProcessingListener)
        // Sets the bulk row's starting state before the adapter is attached to the list.
        adapter.updateBulkPurposeListItem(model.areAllPurposesConsentEnabled())
        // Lets rows take focus when bound, so a row is focused on first display. showSlider turns
        // this off while a slider is open.
        adapter.shouldGainFocus = true
        view.findViewById<RecyclerView>(R.id.purposes_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@TVPurposesFragment.adapter
        }
        view.findViewById<Button>(R.id.button_partners).apply {
            text = model.vendorsViewLabel
            setOnClickListener {
                model.onPartnersTabSelected()
                val vendors = TVVendorsFragment.show(parentFragmentManager)
                // Set on the instance returned by show, so a left press in the partners list can
                // send focus back to this button.
                vendors.listener = vendorsListener
                // Runs the show transaction now so the vendors fragment already has a view that
                // can take the focus on the next line.
                parentFragmentManager.executePendingTransactions()
                vendors.view?.requestFocus()
            }
        }
        view.findViewById<Button>(R.id.button_save).apply {
            text = model.saveButtonLabel
            setOnClickListener {
                model.onSaveButtonClicked()
                // After saving, the whole preferences activity is closed, not only this screen.
                activity?.finish()
            }
        }
        // A switch changed in a purpose's detail shows on its row.
        model.selectedPurposeConsentState.observe(viewLifecycleOwner) {
            // Only the purpose currently selected in the model is refreshed. With no selection,
            // nothing changes.
            model.selectedPurpose.value?.let { purpose -> adapter.updatePurposeListItem(purpose) }
        }
        return view
    }

    private fun showSlider(fragment: Fragment, tag: String) {
        // The slider replaces whatever fills the slider container and goes on the back stack under
        // its tag. commitAllowingStateLoss does not throw after state is saved, but the
        // transaction can then be lost.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right, R.anim.fade_out, R.anim.fade_in, R.anim.exit_to_right)
            .replace(R.id.slider_fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
        // The D-pad goes on inside the slider: the list's rows stop taking focus back until it closes,
        // when the row it was opened from takes the focus again.
        adapter.shouldGainFocus = false
        // Captured before the slider takes focus, so the callback restores this row even if the
        // model's focused position changes meanwhile.
        val openedFrom = model.focusedPosition
        TVUtils.doWhenBackStackEmpties(parentFragmentManager) {
            adapter.shouldGainFocus = true
            model.focusedPosition = openedFrom
            // A payload rebinds the row's own (attached) view, which can take the focus.
            adapter.notifyItemChanged(openedFrom, Unit)
        }
        // Executes the commit at once so the new fragment has a view to receive the focus. Before
        // that, fragment.view would still be null.
        parentFragmentManager.executePendingTransactions()
        fragment.view?.requestFocus()
    }
}
