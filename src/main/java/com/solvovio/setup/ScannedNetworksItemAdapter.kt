/*
 * Lists scanned Wi-Fi networks in a RecyclerView, one row per ScannedNetworksItem showing its ssid
 * and a signal icon chosen by strength and security. Each row's view holder receives the two
 * callbacks from the adapter: tapping an open network calls connectToNetworkCallback with a null
 * password, and tapping a secured one calls passwordFormCallback. replaceItems sorts the new list
 * by rssi before the whole list redraws. Items given to the constructor keep their given order.
 */
package com.solvovio.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ScannedNetworksItemAdapter(
    private var items: List<ScannedNetworksItem>,
    private val passwordFormCallback: (String) -> Unit,
    private val connectToNetworkCallback: (String, String?) -> Unit
) : RecyclerView.Adapter<ScannedNetworksItemAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_item_wifi, parent, false)
        // Every holder shares the adapter's two callbacks, so rows differ only in the item passed
        // to bind.
        return ItemViewHolder(view, passwordFormCallback, connectToNetworkCallback)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount() = items.size

    /**
     * The list is swapped, sorted and then fully redrawn, because notifyDataSetChanged rebinds
     * every visible row rather than reporting individual changes.
     */
    fun replaceItems(newItems: List<ScannedNetworksItem>) {
        items = newItems
        sortItems()
        notifyDataSetChanged()
    }

    private fun sortItems() {
        // Sorting yields a new list with the strongest signal first, for example rssi -40 before
        // -70.
        items = items.sortedByDescending { it.rssi }.toMutableList()
    }

    class ItemViewHolder(
        private val view: View,
        private val passwordFormCallback: (String) -> Unit,
        private val connectToNetworkCallback: (String, String?) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        private val ssidTextView: TextView = view.findViewById(R.id.textViewWifiName)
        private val imageViewWifiIcon: ImageView = view.findViewById(R.id.imageViewWifiIcon)

        fun bind(item: ScannedNetworksItem) {
            ssidTextView.text = item.ssid

            if (item.security) {
                // Only strength values 1 to 5 set an image; any other value leaves the icon
                // untouched.
                when (item.strength) {
                    1 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_1_bar_locked)
                    2 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_2_bar_locked)
                    3 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_3_bar_locked)
                    4 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_4_bar_locked)
                    5 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_5_bar_locked)
                }
            } else {
                when (item.strength) {
                    1 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_1_bar)
                    2 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_2_bar)
                    3 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_3_bar)
                    4 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_4_bar)
                    5 -> imageViewWifiIcon.setImageResource(R.drawable.wifi_5_bar)
                }
            }
            // The listener is set again on each bind, so a recycled row acts on the item it now
            // shows, not the one it showed before.
            view.setOnClickListener {
                if (!item.security) {
                    connectToNetworkCallback(item.ssid, null)
                } else {
                    passwordFormCallback(item.ssid)
                }
            }
        }
    }
}
