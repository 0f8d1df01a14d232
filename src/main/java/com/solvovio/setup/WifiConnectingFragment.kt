/*
 * Shows a waiting screen while a Bluetooth device is told to join a Wi-Fi network, then moves on
 * according to the result. newInstance bundles the device address, SSID and password, which
 * onCreate reads back. onCreateView inflates the layout, starts an endless signal-bar animation
 * and launches the connection sequence through MainActivity's bluetoothHandler. On success the
 * screen is replaced by SetupPageFragment, otherwise by ScannedNetworksFragment, with a dialog
 * either way.
 */
package com.solvovio.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WifiConnectingFragment : Fragment() {
    private var deviceAddress: String? = null
    private var ssid: String? = null
    private var pass: String? = null
    private lateinit var job: Job
    private lateinit var wifiIcon: ImageView
    /**
     * Position in imageResources of the next image to show; it wraps back to 0 after the last
     * entry.
     */
    private var currentImageIndex = 0
    private val imageResources = arrayOf(
        R.drawable.wifi_1_bar,
        R.drawable.wifi_2_bar,
        R.drawable.wifi_3_bar,
        R.drawable.wifi_4_bar,
        R.drawable.wifi_5_bar
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no arguments were set, all three fields stay null and the later !! uses in
        // connectToWifi throw.
        arguments?.let {
            deviceAddress = it.getString("deviceAddress")
            ssid = it.getString("ssid")
            pass = it.getString("pass")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.wifi_connecting, container, false)
        wifiIcon = view.findViewById(R.id.wifiConnectingImage)

        // Must run after wifiIcon is assigned, because the loop sets its image straight away.
        changeImagePeriodically()
        connectToWifi(view)

        return view
    }

    private fun changeImagePeriodically() {
        // Cycle through the wifi bar images once per second
        job = lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                wifiIcon.setImageResource(imageResources[currentImageIndex])
                // With five images, index 4 becomes (4 + 1) % 5 = 0, restarting the cycle.
                currentImageIndex = (currentImageIndex + 1) % imageResources.size
                delay(1000)
            }
        }
    }

    private fun connectToWifi(view: View) {
        val textView = view.findViewById<TextView>(R.id.wifiConnectingText)
        textView.setText("Připojování k síti, počkejte prosím!")
        // The as? cast followed by !! throws if the host activity is not a MainActivity.
        val mainActivity = (activity as? MainActivity)!!
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs on the view lifecycle scope, so leaving the screen cancels the whole send, wait
            // and status sequence before any dialog or fragment replacement runs. The app may have
            // gone to the background meanwhile, with its state saved, so the replacement must
            // allow state loss.
            val handler = mainActivity.bluetoothHandler!!
            // The address and SSID must be non-null here, but the password is passed on as it is
            // and may be null.
            handler.sendSetupWifi(deviceAddress!!, ssid!!, pass)
            // Wait before querying the connection status
            delay(3000)
            // A true result leads to the setup page; anything else sends the user back to the
            // network list.
            var isConnected = handler.sendGetWifiStatus(deviceAddress!!)
            if (isConnected) {
                createOkDialog(requireActivity(), "Úspěch", "Úspěšně připojeno k síti!")
                val fragment = SetupPageFragment.newInstance(deviceAddress!!)
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss()
            }
            else{
                createOkDialog(requireActivity(), "Chyba", "Připojení k síti " + ssid + " selhalo! Možná špatné heslo.")
                val fragment = ScannedNetworksFragment.newInstance(deviceAddress!!)
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    companion object {
        /**
         * The keys here must match the ones onCreate reads.
         */
        fun newInstance(
            deviceAddress: String,
            ssid: String,
            pass: String?
        ): WifiConnectingFragment {
            val fragment = WifiConnectingFragment()
            val args = Bundle()
            args.putString("deviceAddress", deviceAddress)
            args.putString("ssid", ssid)
            args.putString("pass", pass)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the signal-bar animation loop started in changeImagePeriodically.
        job.cancel()
    }
}
