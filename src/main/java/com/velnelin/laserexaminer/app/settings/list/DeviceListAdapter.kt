/*
 * Shows DeviceItem rows in a RecyclerView. setDevices swaps in a new list and redraws every row.
 * Binding a row writes its name and firmware text and wires a tap that reports the device name to
 * the delegate. The list starts empty, so no rows appear until setDevices is called.
 */
package com.velnelin.laserexaminer.app.settings.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.utils.replaceLeSubstrings

class DeviceListAdapter(private val context: Context, val delegate: DeviceClickListener):
    RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {

    private var items: List<DeviceItem> = emptyList()

    fun setDevices(devices: List<DeviceItem>) {
        items = devices
        // The whole list is replaced without diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int): DeviceViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.device_list_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.deviceNameTextView.text = "Laser Examiner ${items[position].deviceName}".replaceLeSubstrings()


        // Captured as a local so each row's click reports the name that row was bound with.
        val deviceName = items[position].deviceName
        if(items[position].firmwareVersion.isNotEmpty()) {
            holder.deviceFirmwareTextView.text = String.format(context.getString(R.string.firmware_version), items[position].firmwareVersion)
        }
        else {
            // Cleared explicitly because view holders are reused; otherwise a recycled row would
            // keep another device's firmware text.
            holder.deviceFirmwareTextView.text = ""
        }
        holder.itemView.setOnClickListener {
            this.delegate.onDeviceClick(deviceName)
        }
    }

    class DeviceViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val deviceNameTextView: TextView = itemView.findViewById(R.id.device_item_name_tv)
        val deviceFirmwareTextView: TextView = itemView.findViewById(R.id.device_item_fw_tv)
    }
}
