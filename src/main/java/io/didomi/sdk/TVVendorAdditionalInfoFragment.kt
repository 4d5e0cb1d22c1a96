/*
 * Shows a vertical list of a vendor's additional information on a TV screen. onCreate builds the
 * vendors view model from the SDK singleton's repositories and passes the host activity to
 * getModel. onCreateView inflates the layout and sets up the list. onResume asks the adapter to
 * update its items. The legal type passed in the arguments chooses what the adapter lists, and
 * D-pad up and down keys scroll the list by a fixed pixel distance.
 */
package io.didomi.sdk

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.CenterLayoutManager
import io.didomi.sdk.adapters.HeaderItemDecoration
import io.didomi.sdk.adapters.TVReadMoreRecyclerItem
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.vendors.TVVendorAdditionalInfoAdapter
import io.didomi.sdk.vendors.TVVendorsViewModel
import io.didomi.sdk.vendors.VendorLegalType

class TVVendorAdditionalInfoFragment : Fragment() {

    companion object {
        const val TAG = "io.didomi.dialog.TV_VENDOR_ADDITIONAL_INFO_FRAGMENT"
        /**
         * Argument key whose value must be the name of a VendorLegalType constant.
         */
        const val DATA_PROCESSING_TYPE = "DATA_PROCESSING_TYPE"
    }

    private lateinit var model: TVVendorsViewModel
    private lateinit var adapter: TVVendorAdditionalInfoAdapter
    private lateinit var rootView: View
    private lateinit var readMoreRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is assigned only when the fragment is attached to an activity.
        activity?.let {
            val didomi = Didomi.getInstance()
            model = ViewModelsFactory.createTVVendorsViewModelFactory(
                didomi.configurationRepository,
                didomi.eventsRepository,
                didomi.vendorRepository,
                didomi.languagesHelper,
                didomi.consentRepository,
                didomi.contextHelper
            ).getModel(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_tv_vendor_additional_info, parent, false)
        setupRecyclerView()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // This relies on setupRecyclerView having assigned the adapter during onCreateView.
        adapter.updateRecyclerItems()
    }

    private fun setupRecyclerView() {
        readMoreRecyclerView = rootView.findViewById(R.id.recycler_read_more)
        rootView.context?.let { context ->
            val dataProcessingType = arguments?.getString(
                DATA_PROCESSING_TYPE,
                VendorLegalType.CONSENT.toString()
            ) ?: VendorLegalType.CONSENT.toString()
            // valueOf throws IllegalArgumentException for a string that names no VendorLegalType.
            adapter = TVVendorAdditionalInfoAdapter(model, VendorLegalType.valueOf(dataProcessingType))
            val readMoreLayoutManager = CenterLayoutManager(activity, RecyclerView.VERTICAL, false)

            readMoreRecyclerView.setHasFixedSize(true)
            readMoreRecyclerView.layoutManager = readMoreLayoutManager
            readMoreRecyclerView.adapter = adapter
            // Rows whose view type is the title-description type stay pinned at the top while the
            // list scrolls.
            readMoreRecyclerView.addItemDecoration(
                HeaderItemDecoration(readMoreRecyclerView, stickyHeaderListener = {
                    adapter.getItemViewType(it) == TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION
                })
            )
            // A null animator turns off item change animations when the adapter updates rows.
            readMoreRecyclerView.itemAnimator = null
            readMoreRecyclerView.setOnKeyListener { _, keyCode, event ->
                val deltaScroll = context.resources.getDimensionPixelSize(R.dimen.didomi_tv_delta_scroll)
                when (keyCode) {
                    // phone remote D-PAD Up => scroll list up
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // The list scrolls only on key release, so a press followed by a release
                        // moves it once.
                        if (event.action == KeyEvent.ACTION_UP) {
                            readMoreRecyclerView.smoothScrollBy(0, -deltaScroll)
                            return@setOnKeyListener true
                        }
                    }
                    // phone remote D-PAD Down => scroll list down
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (event.action == KeyEvent.ACTION_UP) {
                            readMoreRecyclerView.smoothScrollBy(0, deltaScroll)
                            return@setOnKeyListener true
                        }
                    }
                }
                // Other keys, and key presses that are not releases, return false, so the event is
                // not consumed.
                false
            }
        }
    }
}
