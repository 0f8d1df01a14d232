/*
 * Shows the devices found by a Bluetooth scan and routes a tapped device to the next setup screen,
 * based on whether its name and Wi-Fi network are known. The Bluetooth handler lives on the
 * hosting activity and is shared across instances of this fragment. The first view creates it with
 * this fragment's adapter; later views re-point it to the new adapter. Scanning restarts only
 * after the handler and list are wired up.
 */
package com.solvovio.setup

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class ScannedDevicesFragment : Fragment() {

    companion object {
        fun newInstance(): ScannedDevicesFragment {
            return ScannedDevicesFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.scan, container, false)

        initializeUi(view)
        return view
    }

    private fun initializeUi(view: View) {
        val linkTextView: TextView = view.findViewById(R.id.linkTextView)
        linkTextView.paintFlags = linkTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        linkTextView.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://thermo-vendor.example/help/device_invalid_response"))
            startActivity(intent)
        }

        // Throws if the fragment is hosted by any activity other than MainActivity.
        val activity = (activity as? MainActivity)!!
        val deviceRecyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        val restartDeviceScanButton: Button = view.findViewById(R.id.restartDeviceScan)
        val infoLayout: LinearLayout = view.findViewById(R.id.deviceScanInfoLayout)

        // These properties are used only when a new handler is created below.
        val properties = activity.getPropertiesFromAuthResult()
        // The four callbacks handle, in order: selecting a device, factory reset, opening the
        // setup page directly and toggling the switch. Selection checks the name before the Wi-Fi
        // name, so a device missing both goes to the name form.
        val scannedDeviceItemAdapter = ScannedDeviceItemAdapter(mutableListOf(), infoLayout, { address, name, wifiName ->
            if (name == null) {
                // A device without a name goes to the name form first; the flag tells it whether
                // the Wi-Fi network is also missing.
                val fragment = NameFormFragment.newInstance(address, wifiName==null)
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()
            } else if (wifiName == null) {

                // A named device without a Wi-Fi network goes on to network selection.
                val fragment = ScannedNetworksFragment.newInstance(address)
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()

            } else {
                // Unlike the two branches above, this replace is not added to the back stack, so
                // Back does not return to the device list.
                val fragment = SetupPageFragment.newInstance(address)
                parentFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
            }
        }, {address ->
            createOkDialog(requireContext(), "Počkejte prosím", "Zařízení se právě resetuje do továrního nastavení.")
            // The dialog is shown before the reset command is sent; the send runs in a coroutine
            // tied to this fragment's lifecycle.
            lifecycleScope.launch { activity.bluetoothHandler!!.sendFactoryReset(address) }
        }, {address ->
            val fragment = SetupPageFragment.newInstance(address)
            parentFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        }, {address ->
            lifecycleScope.launch { activity.bluetoothHandler!!.sendSwitchToggle(address) }
        })

        deviceRecyclerView.adapter = scannedDeviceItemAdapter
        deviceRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Turns off item animations so frequent scan updates do not animate the rows.
        deviceRecyclerView.itemAnimator = null
        // The handler's extra callback requests all device info for an address it reports.
        if (activity.bluetoothHandler == null) {
            activity.bluetoothHandler = BluetoothHandler(scannedDeviceItemAdapter, properties, {address ->
                lifecycleScope.launch {activity.bluetoothHandler?.sendGetAllDeviceInfo(address)}
            })
            try {
                activity.bluetoothHandler!!.initialize(activity)
            } catch (e: IllegalArgumentException) {
                // Only a missing Bluetooth adapter is handled here; anything else is rethrown
                if (e.message?.contains("no bluetooth adapter found") != true) throw e
                createOkDialog(requireContext(), "Chyba", "Vaše zařízení nemá Bluetooth!")
                // Returning here leaves the restart button without a listener and skips
                // restartScanning.
                return
            }
        } else {
            // Points the existing handler at this view's new adapter so scan results reach the
            // list now on screen.
            activity.bluetoothHandler!!.updateScannedDeviceItemAdapter(scannedDeviceItemAdapter)
        }

        restartDeviceScanButton.setOnClickListener {
            restartApp(requireActivity())
        }

        // Runs last, once the adapter is attached and the handler exists.
        activity.restartScanning()
    }
}
