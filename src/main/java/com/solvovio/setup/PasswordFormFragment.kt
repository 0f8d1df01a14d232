/*
 * Shows the chosen network name, takes a password, and hands the address, network name and
 * password to WifiConnectingFragment. newInstance packs the address and ssid into the arguments
 * Bundle, and onCreate copies them into fields. onCreateView then displays ssid and wires the
 * connect button, which reads the typed password.
 */
package com.solvovio.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * A simple [Fragment] subclass.
 * Use the [PasswordFormFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PasswordFormFragment : Fragment() {
    /**
     * Both fields stay null unless the fragment came from newInstance; the connect handler asserts
     * both are non-null and throws otherwise.
     */
    private var deviceAddress: String? = null
    private var ssid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceAddress = it.getString("deviceAddress")
            ssid = it.getString("ssid")
        }
    }

    companion object {
        fun newInstance(deviceAddress: String, ssid: String) =
            PasswordFormFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceAddress", deviceAddress)
                    putString("ssid", ssid)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.password_form, container, false)
        val selectedSsid = view.findViewById<TextView>(R.id.selectedSsid)
        val passInput = view.findViewById<EditText>(R.id.passInput)
        val formConnectButton = view.findViewById<Button>(R.id.formConnectButton)
        // A null ssid leaves the label empty.
        selectedSsid.text = ssid
        formConnectButton.setOnClickListener { _ ->
            val password = passInput.text.toString()
            // Replace current fragment with WifiConnectingFragment
            val fragment = WifiConnectingFragment.newInstance(deviceAddress!!, ssid!!, password)
            // The password is read on each click rather than when the view is built, so the latest
            // typed text is sent; an empty field sends an empty password.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)  // Add to back stack to allow going back
                .commit()
        }
        return view
    }

}
