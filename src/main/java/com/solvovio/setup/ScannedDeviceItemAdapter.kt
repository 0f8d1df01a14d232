/*
 * Shows scanned devices in a RecyclerView list, one row per device, with icons and text for
 * connection, signal, network and setup state. The adapter keeps a mutable list keyed by device
 * address; addItem, setItem, updateItem, resetItem and removeItemByAddress change that list and
 * then tell the RecyclerView to redraw. The inner holder's bind method turns one item into row
 * views and wires the row buttons to the constructor callbacks, always passing the device address.
 * The adapter also switches a separate info layout: it is hidden when items are added and shown
 * again once the list becomes empty.
 */
package com.solvovio.setup

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the caller's list by reference, so list changes made here are also seen by the caller
 * until updateItems or sortItems replaces it. Every callback receives the device address;
 * setupCallback also gets the device name and WiFi name, either of which may be null.
 */
class ScannedDeviceItemAdapter(
    private var items: MutableList<ScannedDeviceItem>,
    private val deviceScanInfoLayout: LinearLayout,
    private val setupCallback: (String, String?, String?) -> Unit,
    private val factoryResetCallback: (String) -> Unit,
    private val updateCallback: (String) -> Unit,
    private val switchCallback: (String) -> Unit
) : RecyclerView.Adapter<ScannedDeviceItemAdapter.ItemViewHolder>() {

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once when the holder is created and reused on every bind, so bind
         * must set or reset every view it touches.
         */
        private val textViewName: TextView = view.findViewById(R.id.textViewName)
        private val textViewBluetoothInfo: TextView = view.findViewById(R.id.textViewBluetoothInfo)
        private val textViewWifiName: TextView = view.findViewById(R.id.textViewWifiName)
        private val textViewWifiWarning: TextView = view.findViewById(R.id.textViewWifiWarning)
        private val linearLayoutWifiWarning: LinearLayout = view.findViewById(R.id.linearLayoutWifiWarning)
        private val textViewInfo: TextView = view.findViewById(R.id.textViewInfo)

        private val textViewDeviceName: TextView = view.findViewById(R.id.textViewDeviceName)
        private val textViewDeviceVersion: TextView = view.findViewById(R.id.textViewDeviceVersion)
        private val linearLayoutDeviceName: LinearLayout = view.findViewById(R.id.linearLayoutDeviceName)

        private val setupDeviceButton: Button = view.findViewById(R.id.setupDeviceButton)
        private val updateDeviceButton: Button = view.findViewById(R.id.updateDeviceButton)

        private val factoryResetButton: Button = view.findViewById(R.id.factoryResetButton)
        private val toggleButton: Button = view.findViewById(R.id.toggleButton)

        private val imageViewDeviceType: ImageView = view.findViewById(R.id.imageViewDeviceType)
        private val imageViewBluetooth: ImageView = view.findViewById(R.id.imageViewBluetooth)
        private val imageViewBluetoothStrength: ImageView = view.findViewById(R.id.imageViewBluetoothStrength)
        private val imageViewWifi: ImageView = view.findViewById(R.id.imageViewWifi)

        /**
         * Holders are recycled between rows, so each branch below either sets a view or resets it
         * to a default first; otherwise values from the previously bound item would remain.
         */
        fun bind(item: ScannedDeviceItem) {

            if (item.deviceName != null) {
                linearLayoutDeviceName.visibility = View.VISIBLE
                textViewDeviceName.text = "(${item.name})"
                textViewName.text = item.deviceName
            } else {
                textViewName.text = item.name
                linearLayoutDeviceName.visibility = View.GONE
            }

            // An empty string is set rather than skipping, so a recycled row never keeps an older
            // WiFi name.
            if (item.wifiName != null) {
                textViewWifiName.text = item.wifiName
            } else {
                textViewWifiName.text = ""
            }

            // The warning is hidden and cleared first; only the WiFi branch below can show it
            // again.
            linearLayoutWifiWarning.visibility = View.GONE
            textViewWifiWarning.text = ""
            if (item.networkState == DeviceNetworkState.WiFi) {
                // Values outside 1..5, including null, show the not-connected icon.
                when (item.wifiStrength) {
                    1 -> imageViewWifi.setImageResource(R.drawable.wifi_1_bar)
                    2 -> imageViewWifi.setImageResource(R.drawable.wifi_2_bar)
                    3 -> imageViewWifi.setImageResource(R.drawable.wifi_3_bar)
                    4 -> imageViewWifi.setImageResource(R.drawable.wifi_4_bar)
                    5 -> imageViewWifi.setImageResource(R.drawable.wifi_5_bar)
                    else -> imageViewWifi.setImageResource(R.drawable.wifi_not_connected)
                }

                // The warning appears only for a known strength of 1 or 2; null never shows it.
                if (item.wifiStrength != null && item.wifiStrength!! <= 2) {
                    linearLayoutWifiWarning.visibility = View.VISIBLE
                    textViewWifiWarning.text = "Zařízení má slabé připojení k WiFi!"
                }
            }
            else if(item.networkState == DeviceNetworkState.Ethernet) {
                imageViewWifi.setImageResource(R.drawable.ethernet)
                // Overrides the WiFi name set above, so a wired device shows this label even if it
                // has a stored WiFi name.
                textViewWifiName.text = "Ethernet"
            }
            else if (item.networkState == DeviceNetworkState.Disconnected) {
                imageViewWifi.setImageResource(R.drawable.wifi_off)
                textViewWifiName.text = "Odpojeno od WiFi"
            }
            else {
                imageViewWifi.setImageResource(R.drawable.wifi_not_connected)
            }

            // Both buttons start hidden; only the ReadyForSetup, OnDeviceError and
            // SetupFinishedUpdateAvailable branches make one visible again.
            updateDeviceButton.visibility = View.GONE
            setupDeviceButton.visibility = View.GONE

            // The info text is cleared first because ReadyForSetup, OnDeviceError and
            // SetupFinishedUpdateAvailable do not set it.
            textViewInfo.setTextColor(Color.parseColor("#000000"))
            textViewInfo.text = ""
            if (item.status == DeviceState.ConnectFailed) {
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_disabled)

                textViewInfo.setTextColor(Color.parseColor("#FF0000"))
                textViewInfo.text = "Připojení ztraceno!"

            }
            else if (item.status == DeviceState.Connected) {
                textViewInfo.setTextColor(Color.parseColor("#000000"))
                textViewInfo.text = "Komunikace..."
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_connecting)

            }
            else if (item.status == DeviceState.NotConnected) {
                textViewInfo.setTextColor(Color.parseColor("#000000"))
                textViewInfo.text = "Připojování..."
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_connecting)
            }
            else if (item.status == DeviceState.ReadyForSetup) {
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_connected)

                // The button is shared by the ReadyForSetup and OnDeviceError states, so its tint
                // and label are set each time to match the current state.
                ViewCompat.setBackgroundTintList(setupDeviceButton, ColorStateList.valueOf(Color.parseColor("#D4D5D5")))
                setupDeviceButton.text = "Nastavit Zařízení"
                // The listener captures this item; binding a new item to the holder replaces it.
                setupDeviceButton.setOnClickListener {
                    setupCallback(item.address, item.deviceName, item.wifiName)
                }
                setupDeviceButton.visibility = View.VISIBLE
            }
            else if (item.status == DeviceState.OnDeviceError) {
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_connected)
                ViewCompat.setBackgroundTintList(setupDeviceButton, ColorStateList.valueOf(Color.parseColor("#FF9800")))
                setupDeviceButton.text = "Opravit Zařízení"
                setupDeviceButton.setOnClickListener {
                    setupCallback(item.address, item.deviceName, item.wifiName)
                }
                setupDeviceButton.visibility = View.VISIBLE
            }
            else if (item.status == DeviceState.SetupFinishedUpToDate) {
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_connected)
                textViewInfo.setTextColor(Color.parseColor("#5cb85c"))
                textViewInfo.text = "Nastaveno"
            }
            else if (item.status == DeviceState.SetupFinishedUpdateAvailable) {
                imageViewBluetooth.setImageResource(R.drawable.bluetooth_connected)
                updateDeviceButton.visibility = View.VISIBLE
                updateDeviceButton.text = "Nevalidní stav"
                updateDeviceButton.setOnClickListener {
                    updateCallback(item.address)
                }
            }

            // Strengths 1 and 2 share the same icon and the red warning text. Values outside 1..5
            // match no branch and leave the icon and text as they were.
            when (item.strength) {
                1 -> {
                    imageViewBluetoothStrength.setImageResource(R.drawable.signal_1_bar)
                    textViewBluetoothInfo.setTextColor(Color.parseColor("#FF0000"))
                    textViewBluetoothInfo.text = "Slabý, přibližte se k zařízení!"
                }
                2 -> {
                    imageViewBluetoothStrength.setImageResource(R.drawable.signal_1_bar)
                    textViewBluetoothInfo.setTextColor(Color.parseColor("#FF0000"))
                    textViewBluetoothInfo.text = "Slabý, přibližte se k zařízení!"
                }
                3 -> {
                    imageViewBluetoothStrength.setImageResource(R.drawable.signal_3_bar)
                    textViewBluetoothInfo.setTextColor(Color.parseColor("#000000"))
                    textViewBluetoothInfo.text = "Střední"
                }
                4 -> {
                    imageViewBluetoothStrength.setImageResource(R.drawable.signal_4_bar)
                    textViewBluetoothInfo.setTextColor(Color.parseColor("#000000"))
                    textViewBluetoothInfo.text = "Dobré"
                }
                5 -> {
                    imageViewBluetoothStrength.setImageResource(R.drawable.signal_5_bar)
                    textViewBluetoothInfo.setTextColor(Color.parseColor("#000000"))
                    textViewBluetoothInfo.text = "Vynikající"
                }
            }
            // The prefix is built from the text set just above, so the strength block must run
            // first. For example, strength 4 with rssi -60 gives "Signál: Dobré (-60 dBm)"; rssi 0
            // drops the dBm part.
            if (item.rssi == 0) {
                textViewBluetoothInfo.text = "Signál: ${textViewBluetoothInfo.text}"
            } else {
                textViewBluetoothInfo.text = "Signál: ${textViewBluetoothInfo.text} (${item.rssi} dBm)"
            }

            // INVISIBLE rather than GONE keeps the buttons' space in the layout, so the row does
            // not change size while the device is connecting or after a failed connection.
            if (item.status == DeviceState.NotConnected || item.status == DeviceState.ConnectFailed) {
                factoryResetButton.visibility = View.INVISIBLE
                toggleButton.visibility = View.INVISIBLE
            } else {
                factoryResetButton.visibility = View.VISIBLE
                factoryResetButton.setOnClickListener {
                    factoryResetCallback(item.address)
                }
                toggleButton.visibility = View.VISIBLE
                toggleButton.setOnClickListener {
                    switchCallback(item.address)
                }
            }

            when (item.deviceType) {
                DeviceType.ShellyDin -> imageViewDeviceType.setImageResource(R.drawable.din_relay)
                DeviceType.ShellyPlug -> imageViewDeviceType.setImageResource(R.drawable.plug)
                DeviceType.ShellyRelay -> imageViewDeviceType.setImageResource(R.drawable.small_relay)
                DeviceType.ShellyUnknown -> imageViewDeviceType.setImageResource(R.drawable.question_mark)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Replaces the list reference with the caller's list and redraws every row; later add and
     * remove calls change that new list.
     */
    fun updateItems(newItems: MutableList<ScannedDeviceItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun addItem(newItem: ScannedDeviceItem) {
        // The info layout is hidden before the duplicate check, so even a repeated address hides
        // it.
        deviceScanInfoLayout.visibility = View.GONE

        // Addresses are kept unique; a second item with a known address is dropped, not merged.
        // Use setItem or updateItem to change an existing entry.
        if (items.any { it.address == newItem.address }) {
            return
        }
        items.add(newItem)
        notifyDataSetChanged()
    }

    fun removeItemByAddress(address: String) {
        val index = items.indexOfFirst { it.address == address }
        if (index != -1) {
            items.removeAt(index)
            // notifyItemRemoved with the old index lets the RecyclerView animate just that row
            // instead of redrawing the whole list.
            notifyItemRemoved(index)
        }

        // Checked even when no address matched, so calling this on an empty list still shows the
        // info layout.
        if (items.isEmpty()) {
            deviceScanInfoLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Merges a partial update into the stored item: a null field in the update means leave this
     * value unchanged, so fields cannot be cleared here; resetItem does that.
     */
    fun updateItem(updateItem: ScannedDeviceUpdateItem) {
        if (items.any { it.address == updateItem.address } == false) {
            return
        }

        val item = items.find { it.address == updateItem.address }

        // The snapshot is taken before any field is overwritten, so it holds the state before this
        // update.
        item!!.prevItemState = item.copy()

        if(updateItem.name != null) {
            item.name = updateItem.name
        }

        if(updateItem.deviceName != null) {
            item.deviceName = updateItem.deviceName
        }

        if(updateItem.rssi != null) {
            item.rssi = updateItem.rssi
        }

        if(updateItem.strength != null) {
            item.strength = updateItem.strength
        }

        if(updateItem.status != null) {
            item.status = updateItem.status
        }

        if(updateItem.wifiName != null) {
            item.wifiName = updateItem.wifiName
        }

        if(updateItem.wifiStrength != null) {
            item.wifiStrength = updateItem.wifiStrength
        }

        // Redraws only when item.changed() reports a difference, which avoids rebinding the whole
        // list for updates that change nothing.
        if (item.changed())
        {
            notifyDataSetChanged()
        }
    }

    /**
     * Each true flag in resetItem sets the matching field back to null; false flags leave fields
     * alone.
     */
    fun resetItem(resetItem: ScannedDeviceResetItem) {
        if (items.any { it.address == resetItem.address } == false) {
            return
        }

        val item = items.find { it.address == resetItem.address }

        if (resetItem.deviceName) {
            item!!.deviceName = null
        }

        if (resetItem.wifiName) {
            item!!.wifiName = null
        }

        if (resetItem.wifiStrength) {
            item!!.wifiStrength = null
        }

        // Unlike updateItem, this always redraws the whole list, even when every flag was false.
        notifyDataSetChanged()
    }

    /**
     * Replaces the item at a known address or appends a new one, so the list stays one item per
     * address.
     */
    fun setItem(newItem: ScannedDeviceItem) {
        var index = items.indexOfFirst { it.address == newItem.address }
        if (index != -1) {
            // The new item receives a copy of the old item as its previous state, just like the
            // snapshot taken in updateItem.
            newItem.prevItemState = items[index].copy()
            items[index] = newItem
            notifyItemChanged(index)
        }
        else {
            items.add( newItem)
            // After the add, size - 1 is the new item's index; with an empty list that is 0.
            notifyItemInserted(items.size - 1)

            // Only the insert branch hides the info layout, because a replacement means the list
            // was already non-empty.
            deviceScanInfoLayout.visibility = View.GONE
        }
    }

    private fun sortItems() {
        // Orders by rssi from highest to lowest, so -40 comes before -80. The result is a new
        // list, so the caller's list no longer matches the adapter's list after this runs.
        items = items.sortedByDescending { it.rssi }.toMutableList()
    }
}
