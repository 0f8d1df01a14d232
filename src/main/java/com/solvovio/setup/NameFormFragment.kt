/*
 * Collects a device name, passes it with the device address to the hosting activity's
 * bluetoothHandler, then opens the next setup screen. newInstance stores the address and a
 * setupWifi flag in the arguments Bundle, and onCreate copies them back into fields. The click
 * listener built in onCreateView uses both fields, and setupWifi decides whether the scanned
 * networks list or the setup page comes next.
 */
package com.solvovio.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment

/**
 * A simple [Fragment] subclass.
 * Use the [NameFormFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NameFormFragment : Fragment() {
    /**
     * Null until onCreate reads the arguments; the click handler asserts it is non-null, so the
     * fragment must be created through newInstance or a click throws.
     */
    private var deviceAddress: String? = null
    private var setupWifi = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceAddress = it.getString("deviceAddress")
            setupWifi = it.getBoolean("setupWifi")
        }
    }

    companion object {
        @JvmStatic fun newInstance(deviceAddress: String, setupWifi: Boolean) =
            NameFormFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceAddress", deviceAddress)
                    putBoolean("setupWifi", setupWifi)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.name_form, container, false)
        val formContinueButton = view.findViewById<Button>(R.id.formContinueButton)
        val deviceNameInput = view.findViewById<EditText>(R.id.deviceNameInput)
        // If the activity is not a MainActivity, the name is not sent, but navigation still
        // happens.
        formContinueButton.setOnClickListener { _ ->
            val mainActivity = activity as? MainActivity
            mainActivity?.bluetoothHandler?.deviceSetName(deviceAddress!!, deviceNameInput.text.toString())
            // Only the Wi-Fi path is added to the back stack, so Back returns to this form; the
            // other path replaces the form with no entry to go back to.
            if (setupWifi) {
                // Open the ScannedNetworksFragment
                val fragment = ScannedNetworksFragment.newInstance(deviceAddress!!)
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()
            } else {
                val fragment = SetupPageFragment.newInstance(deviceAddress!!)
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
            }
        }
        return view
    }

}
