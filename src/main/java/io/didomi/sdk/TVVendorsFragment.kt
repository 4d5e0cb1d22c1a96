/*
 * Shows the TV vendor list as a non-cancelable dialog fragment in the right container, backed by a
 * view model built in onCreate from the SDK's repositories. Adapter row events and the selected
 * vendor's consent and legitimate-interest states all go through the model first; the affected row
 * is redrawn next, and the bulk row after consent and single-vendor toggles. When the SDK is not
 * ready the model is never set, and view and observer setup return early. Opening a vendor stacks
 * a detail fragment, and focus returns to the list once the back stack empties.
 */
package io.didomi.sdk

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import io.didomi.sdk.adapters.CenterLayoutManager
import io.didomi.sdk.adapters.HeaderItemDecoration
import io.didomi.sdk.adapters.TVRecyclerItem
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.exceptions.DidomiNotReadyException
import io.didomi.sdk.purpose.TVOnRecyclerItemListener
import io.didomi.sdk.utils.TVUtils
import io.didomi.sdk.vendors.OnVendorsListener
import io.didomi.sdk.vendors.TVVendorsViewModel

class TVVendorsFragment : AppCompatDialogFragment() {

    private lateinit var rootView: FrameLayout
    private lateinit var vendorsRecyclerView: RecyclerView
    private lateinit var adapter: TVVendorsAdapter
    private lateinit var model: TVVendorsViewModel
    /**
     * Set by the caller after show returns; it is told when a row asks to move left and whenever
     * this dialog is dismissed.
     */
    var listener: OnVendorsListener? = null

    /**
     * Each toggle handler updates the model before asking the adapter to redraw, so the redrawn
     * rows read the new state.
     */
    private val itemListener = object : TVOnRecyclerItemListener<Vendor> {
        override fun onItemClicked(item: Vendor?) {
            showDetails()
        }

        override fun onBulkToggled(enabled: Boolean) {
            // After the model applies the bulk change, the bulk row is redrawn and then only the
            // vendor rows.
            model.onBulkSwitchToggled(enabled)
            adapter.updateBulkVendorListItem(enabled)
            adapter.updateOnlyVendors()
        }

        override fun onItemToggled(item: Vendor?, enabled: Boolean) {
            // Switch on maps to status 2 and off to 0; after the vendor row redraws, the bulk row
            // is recomputed from model.allVendorsEnabled().
            model.onGlobalVendorSwitchChanged(item, if (enabled) 2 else 0)
            adapter.updateVendorListItem(item)
            refreshBulkVendorState()
        }

        override fun onItemLeftClicked() {
            listener?.onVendorLeftClicked()
        }
    }

    /**
     * Called by the consent observer for the selected vendor; this path also refreshes the bulk
     * row, while the legitimate-interest path below redraws only the vendor row.
     */
    private fun handleVendorConsentChanged(vendor: Vendor, newConsentStatus: Int) {
        model.handleVendorConsentSwitchChanged(vendor, newConsentStatus)
        adapter.updateVendorListItem(vendor)
        refreshBulkVendorState()
    }

    private fun handleVendorLegIntChanged(vendor: Vendor, newLegIntStatus: Int) {
        model.handleVendorLegIntSwitchChanged(vendor, newLegIntStatus)
        adapter.updateVendorListItem(vendor)
    }

    /**
     * The bulk row shows whatever model.allVendorsEnabled() returns at call time; it is called
     * after each change that can alter it and after the list loads.
     */
    private fun refreshBulkVendorState() {
        adapter.updateBulkVendorListItem(model.allVendorsEnabled())
    }

    companion object {

        const val TAG = "io.didomi.dialog.VENDORS"

        /**
         * Replaces whatever is in R.id.right_container and returns at once while the commit runs
         * later, so a listener set on the returned fragment is in place before onCreate;
         * commitAllowingStateLoss lets this run after the activity saved its state, at the cost
         * that the transaction may not survive a restore.
         */
        fun show(fragmentManager: FragmentManager): TVVendorsFragment {
            val fragment = TVVendorsFragment()
            fragmentManager.beginTransaction()
                .replace(R.id.right_container, fragment, TAG)
                .commitAllowingStateLoss()
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val didomi = Didomi.getInstance()
            // Registered with the SDK here and cleared in onDestroy, so the two calls must stay
            // paired.
            didomi.setPreferencesFragment(this)
            // With no activity the model stays unset, which the isInitialized guards in
            // onCreateView and onActivityCreated then catch.
            activity?.let { activity ->
                model = ViewModelsFactory.createTVVendorsViewModelFactory(
                    didomi.getConfigurationRepository(), didomi.getEventsRepository(),
                    didomi.getVendorRepository(),
                    didomi.getLanguagesHelper(), didomi.getConsentRepository(),
                    didomi.getContextHelper()
                )
                    .getModel(activity)
            }
        } catch (ex: DidomiNotReadyException) {
            Log.w("Trying to create fragment when SDK is not ready; abort.")
            // The overridden dismiss also notifies the listener; model is left uninitialized.
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context ?: dismiss()
        return Dialog(requireContext(), R.style.Theme_Didomi_TVDialog).apply {
            // Neither back press nor an outside touch closes the dialog, so closing is left to
            // code.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // Transparent window background with zero insets, so only the layout's own drawing
            // shows.
            window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 0, 0, 0, 0))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null leaves the fragment without a view when onCreate could not build the
        // model, so setupRecyclerView never touches an unset model.
        if (!::model.isInitialized) return null
        rootView = inflater.inflate(R.layout.fragment_tv_vendors, container, false) as FrameLayout

        setupRecyclerView()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!::model.isInitialized) return

        activity?.let {
            // The observers use this fragment as lifecycle owner, so they are removed when it is
            // destroyed.
            ViewModelProviders.of(it).get(TVVendorsViewModel::class.java)
                .selectedVendorConsentState
                .observe(this, object : Observer<Int?> {

                    override fun onChanged(newConsentStatus: Int?) {
                        // Values emitted while the model is still loading vendor data are skipped,
                        // so they are not applied as changes.
                        if (model.isInitializingVendorData()) {
                            return
                        }

                        // Applied only when a vendor is selected, the model accepts the consent
                        // state for it, and the new value is not null.
                        model.selectedVendor.value?.let { selectedVendor ->
                            if (model.shouldHandleConsentState(selectedVendor)) {
                                if (newConsentStatus != null) {
                                    handleVendorConsentChanged(selectedVendor, newConsentStatus)
                                }
                            }
                        }
                    }
                })

            ViewModelProviders.of(it).get(TVVendorsViewModel::class.java)
                .selectedVendorLegIntState
                .observe(this, object : Observer<Int?> {
                    override fun onChanged(newLegIntStatus: Int?) {
                        if (model.isInitializingVendorData()) {
                            return
                        }

                        // Same gating as the consent observer, using the legitimate-interest check
                        // instead.
                        model.selectedVendor.value?.let { selectedVendor ->
                            if (model.shouldHandleLegitimateInterestState(selectedVendor)) {
                                if (newLegIntStatus != null) {
                                    handleVendorLegIntChanged(selectedVendor, newLegIntStatus)
                                }
                            }
                        }
                    }
                })
        }
    }

    private fun setupRecyclerView() {
        vendorsRecyclerView = rootView.findViewById(R.id.vendors_recycler_view)

        context?.run {
            model.resetSelectedVendor()
            adapter = TVVendorsAdapter(model, this)
            adapter.setOnVendorListener(itemListener)
            val linearLayoutManager = CenterLayoutManager(activity, RecyclerView.VERTICAL, false)
            vendorsRecyclerView.setHasFixedSize(true)
            vendorsRecyclerView.layoutManager = linearLayoutManager
            vendorsRecyclerView.adapter = adapter

            // Decorate recycler view of vendors with a header element
            vendorsRecyclerView.addItemDecoration(HeaderItemDecoration(vendorsRecyclerView) {
                // Rows whose view type is the title type are the ones the decoration draws as the
                // header.
                adapter.getItemViewType(it) == TVRecyclerItem.ITEM_VIEW_TYPE_TITLE
            })
            // With no item animator, the per-row updates redraw at once without change animations.
            vendorsRecyclerView.itemAnimator = null

            // The list is filled first, so the bulk row is then set from the loaded vendor state.
            adapter.updateVendors()
            refreshBulkVendorState()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Didomi.getInstance().clearPreferencesFragment(this)
    }

    override fun dismiss() {
        // The listener is told before the dialog goes away; this also runs on the not-ready path
        // in onCreate.
        listener?.onVendorsDismissed()
        super.dismiss()
    }

    /**
     * Runs when the detail's back stack empties: turns focus-taking back on, reloads rows and bulk
     * state so the list shows the model's current values, then scrolls to model.focusedPosition.
     */
    fun focusIfNeeded() {
        adapter.shouldGainFocus = true
        adapter.updateVendors()
        refreshBulkVendorState()
        vendorsRecyclerView.scrollToPosition(model.focusedPosition)
    }

    fun showDetails() {
        activity?.let { activity ->
            adapter.shouldGainFocus = false
            // shouldGainFocus is turned off just above while the detail is shown, so the adapter's
            // rows are told not to take focus.
            val detailFragment = TVVendorDetailFragment()
            activity.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right
                )
                // Added over the list rather than replacing it, and put on the back stack so going
                // back closes only the detail.
                add(R.id.slider_fragment_container, detailFragment)
                addToBackStack("io.didomi.dialog.VENDOR_DETAIL")
            }.commitAllowingStateLoss()
            // The D-pad goes on inside the detail; when it closes, the row it was opened from takes the focus again.
            TVUtils.doWhenBackStackEmpties(activity.supportFragmentManager) { focusIfNeeded() }
            // Runs the commit now so detailFragment has a view to focus; without it the view is
            // still null and requestFocus is skipped.
            activity.supportFragmentManager.executePendingTransactions()
            detailFragment.view?.requestFocus()
        }
    }
}
