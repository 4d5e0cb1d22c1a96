/*
 * Shows the details of the selected vendor in a full-window dialog, as a vertical RecyclerView
 * list whose rows come from TVVendorDetailAdapter. Row clicks come back through one listener
 * object, and each kind of click opens its own sub-screen in the activity's slider container. All
 * sub-screens use the same slide and fade animations and are added to the back stack. onCreate
 * must build both view models first. If the SDK is not ready it dismisses, and because model then
 * stays uninitialized, onCreateView and onResume return early. Device storage disclosures load
 * asynchronously: a LiveData flag is watched until it turns true, then the adapter rebuilds its
 * list.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.CenterLayoutManager
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.exceptions.DidomiNotReadyException
import io.didomi.sdk.vendors.TVDeviceStorageDisclosuresViewModel
import io.didomi.sdk.vendors.TVOnVendorDetailListener
import io.didomi.sdk.vendors.TVVendorAdditionalDataFragment
import io.didomi.sdk.vendors.TVVendorConsentDataFragment
import io.didomi.sdk.vendors.TVVendorEssentialDataFragment
import io.didomi.sdk.vendors.TVVendorLegIntDataFragment
import io.didomi.sdk.vendors.TVVendorsViewModel

class TVVendorDetailFragment : AppCompatDialogFragment() {

    /**
     * Set in onCreateView and setupRecyclerView; reading these before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: FrameLayout
    private lateinit var vendorsRecyclerView: RecyclerView
    private lateinit var adapter: TVVendorDetailAdapter

    /**
     * Both models are built in onCreate from the host activity, and only when that activity is
     * non-null.
     */
    private lateinit var disclosuresModel: TVDeviceStorageDisclosuresViewModel
    private lateinit var model: TVVendorsViewModel

    /**
     * Kept in a field so that removeDeviceStorageDisclosuresObserver can remove this same
     * instance; each call to observeDeviceStorageDisclosuresLoaded replaces it.
     */
    private lateinit var deviceStorageDisclosuresLoadingObserver: Observer<Boolean>

    /**
     * Handed to the adapter in setupRecyclerView; each callback forwards to exactly one private
     * method below.
     */
    private val vendorDetailListener: TVOnVendorDetailListener =
        object : TVOnVendorDetailListener {
            override fun onDeviceStorageDisclosuresLoad() {
                observeDeviceStorageDisclosuresLoaded()
            }

            override fun onDeviceStorageDisclosuresClicked() {
                showDisclosuresDetailFragment()
            }

            override fun onConsentClicked() {
                showConsentDataFragment()
            }

            override fun onLegIntClicked() {
                showLegIntDataFragment()
            }

            override fun onAdditionalDataProcessingClicked() {
                showAdditionalDataFragment()
            }

            override fun onIabClicked() {
                showIabFragment()
            }

            override fun onRequiredDataProcessingClicked() {
                showEssentialDataFragment()
            }

            override fun onPrivacyClicked() {
                showPrivacyFragment()
            }
        }

    /**
     * Registers with the fragment itself as lifecycle owner, so LiveData drops the observer when
     * the fragment is destroyed. Null and false values are ignored, so the observer keeps waiting
     * until the flag is true.
     */
    private fun observeDeviceStorageDisclosuresLoaded() {
        deviceStorageDisclosuresLoadingObserver = Observer { loaded ->
            if (loaded != null && loaded) {
                // The observer detaches before reloading, so a later true emission does not
                // rebuild the list a second time.
                removeDeviceStorageDisclosuresObserver()
                // now that the disclosures have been loaded, we simply reload the adapter
                adapter.setupCompletedDeviceStorageDisclosuresList()
            }
        }
        // LiveData gives an active observer its latest value, so if the flag is already true the
        // adapter reloads right away.
        model.selectedVendorDeviceStorageDisclosuresLoaded.observe(
            this,
            deviceStorageDisclosuresLoadingObserver
        )
    }

    private fun removeDeviceStorageDisclosuresObserver() {
        model.selectedVendorDeviceStorageDisclosuresLoaded.removeObserver(
            deviceStorageDisclosuresLoadingObserver
        )
    }

    /**
     * The transaction goes through the activity's fragment manager, not childFragmentManager, so
     * slider_fragment_container must be in the activity layout. The four animations are enter,
     * exit, pop enter and pop exit, in that order.
     */
    private fun showAdditionalDataFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorAdditionalDataFragment()

            // The consent, legitimate interest, essential and additional screens all share the
            // back stack name VENDOR_DATA and have no fragment tag.
            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    // The value returned by run is unused; replace and addToBackStack change the
                    // same transaction object, so the commit below includes them.
                    replace(R.id.slider_fragment_container, fragment)?.addToBackStack(
                        "io.didomi.dialog.VENDOR_DATA"
                    )
                }
                // This commit still runs after the activity has saved its state, but the change
                // can be lost if that state is later restored.
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun showConsentDataFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorConsentDataFragment()

            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    replace(R.id.slider_fragment_container, fragment)?.addToBackStack(
                        "io.didomi.dialog.VENDOR_DATA"
                    )
                }
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun showDisclosuresDetailFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorDisclosuresDetailFragment()

            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    // The screen gets both a fragment tag and a back stack name, so it can be
                    // found with findFragmentByTag or popped by name.
                    replace(
                        R.id.slider_fragment_container, fragment, "io.didomi.dialog.VENDOR_DISCLOSURES_DETAIL"
                    )?.addToBackStack("io.didomi.dialog.VENDOR_DISCLOSURES_DETAIL")
                }
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * The IAB screen and the privacy screen use the same QR_CODE tag, so a lookup by that tag
     * finds whichever of the two was added most recently.
     */
    private fun showIabFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorIabFragment()

            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    replace(
                        R.id.slider_fragment_container, fragment, "io.didomi.dialog.QR_CODE"
                    )?.addToBackStack("io.didomi.dialog.QR_CODE")
                }
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun showLegIntDataFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorLegIntDataFragment()

            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    replace(R.id.slider_fragment_container, fragment)?.addToBackStack(
                        "io.didomi.dialog.VENDOR_DATA"
                    )
                }
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun showEssentialDataFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorEssentialDataFragment()

            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    replace(R.id.slider_fragment_container, fragment)?.addToBackStack(
                        "io.didomi.dialog.VENDOR_DATA"
                    )
                }
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun showPrivacyFragment() {
        activity?.let {
            val fragment: Fragment = TVVendorPrivacyFragment()

            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.exit_to_right_alpha
                )?.run {
                    replace(
                        R.id.slider_fragment_container, fragment, "io.didomi.dialog.QR_CODE"
                    )?.addToBackStack("io.didomi.dialog.QR_CODE")
                }
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * The adapter reads from both view models, so onCreate must have set them first. When context
     * is null, only the RecyclerView is looked up and no adapter is attached.
     */
    private fun setupRecyclerView() {
        vendorsRecyclerView = rootView.findViewById(R.id.vendor_detail_recycler_view)
        context?.let {
            adapter = TVVendorDetailAdapter(model, disclosuresModel, vendorDetailListener)
            val linearLayoutManager = CenterLayoutManager(
                activity,
                RecyclerView.VERTICAL,
                false
            )
            // The RecyclerView's size does not depend on its content, so content changes do not
            // trigger a new layout pass of the list itself.
            vendorsRecyclerView.setHasFixedSize(true)
            vendorsRecyclerView.layoutManager = linearLayoutManager
            vendorsRecyclerView.adapter = adapter
            // With no item animator, the notifyDataSetChanged call in focusIfNeeded rebinds rows
            // in place without change fades.
            vendorsRecyclerView.itemAnimator = null
        }
    }

    /**
     * Scrolls to the row stored in model.focusedPosition, then rebinds every row so they can
     * refresh their focus state. For example, a focusedPosition of 3 smooth-scrolls until row 3 is
     * visible. This needs setupRecyclerView to have run.
     */
    fun focusIfNeeded() {
        vendorsRecyclerView.smoothScrollToPosition(model.focusedPosition)
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Didomi.getInstance throws DidomiNotReadyException when the SDK is not ready. The catch
        // block then dismisses, so the isInitialized guards in later callbacks skip all work.
        try {
            val didomiInstance = Didomi.getInstance()
            // If no activity is attached, neither model is created, and the same guards apply.
            activity?.let {
                model = ViewModelsFactory.createTVVendorsViewModelFactory(
                    didomiInstance.configurationRepository,
                    didomiInstance.eventsRepository,
                    didomiInstance.vendorRepository,
                    didomiInstance.languagesHelper,
                    didomiInstance.consentRepository,
                    didomiInstance.contextHelper
                ).getModel(it)
                disclosuresModel =
                    ViewModelsFactory.createTVDeviceStorageDisclosuresViewModelFactory(
                        didomiInstance.configurationRepository,
                        didomiInstance.vendorRepository,
                        didomiInstance.languagesHelper
                    ).getModel(it)
            }
        } catch (exception: DidomiNotReadyException) {
            Log.w("Trying to create fragment when SDK is not ready; abort.")
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        if (context == null) {
            dismiss()
        }

        // The dialog uses the Didomi TV dialog theme. Because it is not cancelable, neither the
        // back key nor an outside touch closes it through the default dialog handling.
        val dialog = Dialog(requireContext(), R.style.Theme_Didomi_TVDialog)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window
        window?.let {
            val colorDrawable = ColorDrawable(Color.TRANSPARENT)
            // A transparent drawable with zero insets replaces the window's default background and
            // padding, so only the inflated layout is drawn.
            it.setBackgroundDrawable(InsetDrawable(colorDrawable, 0, 0, 0, 0))
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is created when onCreate could not build the model, for example when the SDK was
        // not ready.
        if (!::model.isInitialized) return null
        // Passing parent with attachToRoot false lets the parent supply layout params without
        // attaching the view. The cast fails with ClassCastException if the layout root is not a
        // FrameLayout.
        rootView = inflater.inflate(
            R.layout.fragment_tv_vendor_detail,
            parent,
            false
        ) as FrameLayout

        setupRecyclerView()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Same guard as in onCreateView, so that focusIfNeeded never touches uninitialized fields.
        if (!::model.isInitialized) return
        focusIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Uses the same io.didomi.dialog prefix as the back stack names and tags above.
         */
        const val TAG = "io.didomi.dialog.VENDOR_DETAIL"
    }
}
