/*
 * Shows setup progress for one device while the host MainActivity's bluetoothHandler sends the
 * setup to deviceAddress, passing in the progress text and bar. System back is intercepted and
 * only shows a dialog. When sendSetup returns, a true result reveals the dashboard link. Either
 * result then shows the back button with matching text. That button restarts scanning and replaces
 * this fragment with ScannedDevicesFragment.
 */
package com.solvovio.setup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class SetupPageFragment : Fragment() {
    private lateinit var app: SolvoVioApp

    /**
     * Read from the "deviceAddress" argument; it stays null if the fragment was not built through
     * newInstance, and onCreateView force-unwraps it.
     */
    var deviceAddress: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceAddress = it.getString("deviceAddress")
        }
        // Cached here because onCreate runs before onCreateView, which reads dashboardServerUrl
        // from it.
        app = requireActivity().application as SolvoVioApp
    }

    companion object {
        /**
         * Passing the address through the arguments Bundle lets it survive when the system
         * re-creates the fragment.
         */
        fun newInstance(deviceAddress: String): SetupPageFragment {
            val fragment = SetupPageFragment()
            val args = Bundle()
            args.putString("deviceAddress", deviceAddress)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is tied to the view's lifecycle and is always enabled, so while this view
        // exists back never leaves the page.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Show confirmation dialog
                showBackConfirmationDialog()
            }
        })
    }

    private fun showBackConfirmationDialog() {
        // With no context, as after detach, no dialog is shown.
        context?.let { ctx ->
            AlertDialog.Builder(ctx)
                .setMessage("Počkejte až se ukáže tlačítko zpět.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The force-unwrap throws if the host activity is not a MainActivity.
        val activity = (activity as? MainActivity)!!
        val v = inflater.inflate(R.layout.progress, container, false)

        val button = v.findViewById<Button>(R.id.openDashboardButton)
        val info = v.findViewById<TextView>(R.id.dashboardInfoText)
        val backButton = v.findViewById<Button>(R.id.goBackButton)

        val progressText = v.findViewById<TextView>(R.id.progressText)
        val progressBar = v.findViewById<ProgressBar>(R.id.progressBar)

        val url = "${app.dashboardServerUrl}/overview"

        // Both stay hidden unless sendSetup returns true.
        button.visibility = View.INVISIBLE
        info.visibility = View.INVISIBLE
        button.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

        backButton.setOnClickListener {
            activity.bluetoothHandler!!.startScanning()
            val scannedDevicesFragment = ScannedDevicesFragment.newInstance()

            parentFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    scannedDevicesFragment
                ).commit()
        }

        // The coroutine suspends until sendSetup returns, and true means the setup succeeded.
        lifecycleScope.launch {
            // Block until setup is finished
            if (activity
                    .bluetoothHandler!!
                    .sendSetup(deviceAddress!!, progressText, progressBar)
            ) {
                button.visibility = View.VISIBLE
                info.visibility = View.VISIBLE
                backButton.text = "Nastavit další zařízení"
            } else {
                backButton.text = "Zpět"
            }

            // Shown after either result, so the user can leave only once sending has ended.
            backButton.visibility = View.VISIBLE
        }

        return v
    }
}
