/*
 * Shows the Wi-Fi networks a device reports over Bluetooth and lets the user pick one. Once the
 * view is built, a coroutine polls the activity's Bluetooth handler every second until it returns
 * a list, then builds the adapter from that list and stops polling. The rescan button asks the
 * device for a fresh scan and swaps the adapter's items. Picking a network replaces this screen
 * with a password form or a connecting screen, keeping this one on the back stack.
 */
package com.solvovio.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ScannedNetworksFragment : Fragment() {

    /**
     * Read once in onCreate from the arguments; each later `!!` on it throws if the fragment was
     * created without the "deviceAddress" key.
     */
    private var deviceAddress: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceAddress = it.getString("deviceAddress")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.wifi_scan, container, false)
        initializeUi(view)
        return view
    }

    private fun initializeUi(view: View) {
        val wifiScanText = view.findViewById<TextView>(R.id.wifiScanText)
        wifiScanText.visibility = View.VISIBLE
        wifiScanText.text = "SKENOVÁNÍ..."

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewWifi)
        val wifiScanAgain = view.findViewById<Button>(R.id.wifiScanAgainButton)

        // A local captured by both the rescan handler and the discovery lambda, so an assignment
        // in one is seen by the other.
        var scanAdapter: ScannedNetworksItemAdapter? = null

        // Throws if the host is not MainActivity; bluetoothHandler is also forced with `!!` in
        // both coroutines.
        val mainActivity = (activity as? MainActivity)!!

        wifiScanAgain.setOnClickListener {
            // Runs in the fragment's lifecycleScope, so a scan still in progress is cancelled when
            // the fragment is destroyed.
            lifecycleScope.launch {
                Toast.makeText(
                    requireContext(),
                    "Probíhá sken sítí, počkejte prosím...",
                    Toast.LENGTH_LONG
                ).show()
                val scanResults =
                    mainActivity.bluetoothHandler!!.sendScanWifi(deviceAddress!!)!!
                // scanAdapter is set only after the first poll succeeds; before that the poll below
                // finds the scan stored on the device and builds the list from it.
                scanAdapter?.replaceItems(scanResults)
                Toast.makeText(requireContext(), "Sken dokončen.", Toast.LENGTH_LONG)
                    .show()
                // Hides the status text, then shows it again with the no-networks message when the
                // scan came back empty.
                wifiScanText.visibility = View.GONE
                if (scanResults.isEmpty()) {
                    wifiScanText.visibility = View.VISIBLE
                    wifiScanText.text = "Žádné sítě nenalezeny. Zkuste skenovat znovu!"
                }
            }
        }

        // Builds a new adapter and layout manager on each call; both callbacks push the next
        // screen onto the back stack, so Back returns here.
        val onNetworksDiscovered: (List<ScannedNetworksItem>) -> Unit = { networksList ->
            wifiScanText.visibility = View.GONE
            scanAdapter = ScannedNetworksItemAdapter(
                items = networksList,
                passwordFormCallback = { ssid ->
                    // Otevřít formulář s hesly do této sítě - inicializovat formulář
                    val passwordFormFragment = PasswordFormFragment.newInstance(deviceAddress!!, ssid)
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, passwordFormFragment)
                        .addToBackStack(null)
                        .commit()
                },
                connectToNetworkCallback = { ssid, password ->
                    // Připojit se k síti s daným heslem a zobrazit stav připojení
                    val wifiConnectingFragment = WifiConnectingFragment.newInstance(deviceAddress!!, ssid, password)
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, wifiConnectingFragment)
                        .addToBackStack(null)
                        .commit()
                }
            )
            recyclerView.adapter = scanAdapter
            recyclerView.layoutManager = LinearLayoutManager(requireContext())

            if (networksList.isEmpty()) {
                wifiScanText.visibility = View.VISIBLE
                wifiScanText.text = "Žádné sítě nenalezeny. Zkuste skenovat znovu!"
            }
        }

        lifecycleScope.launch {
            while (isActive) {
                val wifiAvailableNetworks = mainActivity.bluetoothHandler!!.getDeviceAvailableNetworks(deviceAddress!!)

                if (wifiAvailableNetworks != null) {
                    // Marks this coroutine's own job as cancelled; the callback below still runs
                    // because it does not suspend, and the following delay then throws, which ends
                    // the loop.
                    cancel()
                    onNetworksDiscovered(wifiAvailableNetworks)
                }

                // A null result means the list is not ready yet, so the loop retries; a list first
                // returned on the third call arrives about two seconds after the view is built.
                delay(1000)
            }
        }
    }

    companion object {
        /**
         * Stores the address under the same key that onCreate reads back.
         */
        fun newInstance(deviceAddress: String) =
            ScannedNetworksFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceAddress", deviceAddress)
                }
            }
    }
}
