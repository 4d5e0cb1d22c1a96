/*
 * Shows a purpose's additional information on TV as a vertical, scrollable list. onCreate builds a
 * TVPurposesViewModel through the factory, passing repositories from the Didomi instance and the
 * host activity. onCreateView then inflates the layout and wires the RecyclerView to an adapter
 * built on that model. Because the adapter needs the model, onCreate has to run before
 * onCreateView. Each resume refreshes the adapter's items, and D-pad up or down scrolls the list
 * by a fixed distance.
 */
package io.didomi.sdk

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.didomi.sdk.adapters.CenterLayoutManager
import io.didomi.sdk.adapters.HeaderItemDecoration
import io.didomi.sdk.adapters.TVReadMoreRecyclerItem
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.purpose.TVPurposesAdditionalInfoAdapter
import io.didomi.sdk.purpose.TVPurposesViewModel

internal class TVPurposeAdditionalInfoFragment: Fragment() {

    private lateinit var adapter: TVPurposesAdditionalInfoAdapter
    private lateinit var rootView: View
    private lateinit var readMoreRecyclerView: RecyclerView

    /**
     * Assigned in onCreate and read by the adapter when the view is built.
     */
    private lateinit var model: TVPurposesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val didomiInstance = Didomi.getInstance()
        activity?.let {
            model = ViewModelsFactory.createTVPurposesViewModelFactory(
                didomiInstance.configurationRepository,
                didomiInstance.eventsRepository,
                didomiInstance.vendorRepository,
                didomiInstance.languagesHelper,
                didomiInstance.consentRepository,
                didomiInstance.contextHelper
            ).getModel(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_tv_purpose_additional_info, parent, false)
        setupReadMoreRecyclerView()
        return rootView
    }

    private fun setupReadMoreRecyclerView() {
        readMoreRecyclerView = rootView.findViewById(R.id.recycler_read_more)
        rootView.context?.let { context ->
            adapter = TVPurposesAdditionalInfoAdapter(model)
            // Vertical list that is not reversed, so the first item is at the top.
            val layoutManager = CenterLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            readMoreRecyclerView.apply {
                // Item updates do not change the RecyclerView's own size, so it can skip a full
                // relayout when items change.
                setHasFixedSize(true)
                setLayoutManager(layoutManager)
                adapter = this@TVPurposeAdditionalInfoFragment.adapter
                // Positions whose view type is title-description are treated as headers by the
                // decoration.
                addItemDecoration(
                    HeaderItemDecoration(
                        parent = this,
                        header = { position ->
                            (this@TVPurposeAdditionalInfoFragment.adapter.getItemViewType(position) ==
                                    TVReadMoreRecyclerItem.ITEM_VIEW_TYPE_TITLE_DESCRIPTION)
                        }
                    )
                )
                // Without an item animator, refreshes from updateRecyclerItems redraw items
                // immediately instead of animating them.
                itemAnimator = null
            }
            // Up and down keys scroll the list by a fixed pixel distance instead of moving focus
            // from item to item.
            readMoreRecyclerView.setOnKeyListener { _, keyCode, event ->
                val scrollDistance = context.resources.getDimensionPixelSize(R.dimen.didomi_tv_delta_scroll)
                return@setOnKeyListener when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Only the key release scrolls and consumes the event; presses return
                        // false and pass on, so one press and release scrolls exactly once.
                        if (event.action == KeyEvent.ACTION_UP) {
                            readMoreRecyclerView.smoothScrollBy(0, -scrollDistance)
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (event.action == KeyEvent.ACTION_UP) {
                            readMoreRecyclerView.smoothScrollBy(0, scrollDistance)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list from the model every time the fragment resumes.
        adapter.updateRecyclerItems()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "io.didomi.dialog.TV_PURPOSE_ADDITIONAL_INFO_FRAGMENT"
    }
}
