/*
 * Row of the TV vendor detail for one device storage disclosure. bind shows the id through the
 * base holder. A click first records in the TV view model which disclosure was chosen, then asks
 * the listener to open the disclosures, so the opened screen finds the index already set.
 */
package io.didomi.sdk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.didomi.sdk.models.DeviceStorageDisclosures
import io.didomi.sdk.ui.tvviewholders.TitleArrowViewHolder
import io.didomi.sdk.vendors.DeviceStorageDisclosuresViewModel
import io.didomi.sdk.vendors.TVDeviceStorageDisclosuresViewModel
import io.didomi.sdk.vendors.TVOnVendorDetailListener

/**
 * A device storage disclosure in the TV vendor detail; a click opens the disclosures at it.
 */
class DataStorageDisclosureViewHolder(val rootView: View, focusListener: OnFocusRecyclerViewListener) :
    TitleArrowViewHolder(rootView, focusListener) {

    fun bind(
        id: String,
        disclosure: DeviceStorageDisclosures.DeviceStorageDisclosure,
        vendorDetailListener: TVOnVendorDetailListener?,
        deviceStorageDisclosuresViewModel: DeviceStorageDisclosuresViewModel
    ) {
        bind(id)
        rootView.setOnClickListener {
            (deviceStorageDisclosuresViewModel as? TVDeviceStorageDisclosuresViewModel)?.let { model ->
                model.selectedIndex = model.disclosuresList?.indexOf(disclosure) ?: 0
            }
            vendorDetailListener?.onDeviceStorageDisclosuresClicked()
        }
    }

    companion object {
        fun from(parent: ViewGroup, focusListener: OnFocusRecyclerViewListener): DataStorageDisclosureViewHolder =
            DataStorageDisclosureViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_title_arrow, parent, false), focusListener)
    }
}
