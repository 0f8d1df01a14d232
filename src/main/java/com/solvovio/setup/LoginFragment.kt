package com.solvovio.setup

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Fragment for handling user login.
 * Displays a login form and manages the login process.
 */
class LoginFragment : Fragment() {
    companion object {
        /**
         * Creates a new instance of LoginFragment.
         * @return A new instance of LoginFragment.
         */
        fun newInstance(): LoginFragment { return LoginFragment() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Get the inflated view of the fragment
        val rootView = inflater.inflate(R.layout.welcome, container, false)

        // Get dashboardServerUrl from the Application class
        val app = requireActivity().application as SolvoVioApp
        val dashboardServerUrl = app.dashboardServerUrl

        // Create a dynamic URL based on the dashboardServerUrl and URL path
        val urlPath = "/register?from_app=1"
        val dynamicUrl = "$dashboardServerUrl$urlPath"

        // Update the registerLink TextView with the dynamic URL
        val registerLink: TextView = rootView.findViewById(R.id.registerLink)
        // The register link points at the dashboard server chosen in SolvoVioApp, with from_app=1
        // added to the query.
        registerLink.text = Html.fromHtml("<a href='$dynamicUrl'>Založete si ho zde.</a>", Html.FROM_HTML_MODE_COMPACT)
        registerLink.movementMethod = LinkMovementMethod.getInstance()

        // Get references to the login form
        val loginButton: Button = rootView.findViewById(R.id.loginButton)
        val inputUserEmailOrUsername: EditText = rootView.findViewById(R.id.inputUserEmailOrUsername)
        val inputUserPassword: EditText = rootView.findViewById(R.id.inputUserPassword)

        // Get references to logo and text view
        val loginText: TextView = rootView.findViewById(R.id.loginText)
        val loginLogo: ImageView = rootView.findViewById(R.id.loginLogo)

        // Set up ViewTreeObserver to listen for layout changes
        val contentView: View = rootView.rootView
        // The listener is never removed, so it keeps firing after this fragment's view is
        // replaced. The keyboard height is the gap between the window root's height and this
        // content view's height.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // make sure the context is not null
                if (context == null) {
                    // A detached fragment has no context, and requireContext() below would throw.
                    return
                }

                // Calculate the keyboard size
                val keyboardHeight = contentView.rootView.height - contentView.height
                // 200dp is the cutoff between an open keyboard and small gaps such as system bars.
                // At a density of 3.0 it is 600px.
                val softKeyboardThreshold = dpToPx(requireContext(), 200f)

                // Check if the keyboard is open
                if (keyboardHeight > softKeyboardThreshold) {
                    // Keyboard is open, hide the logo and text view
                    loginText.visibility = View.INVISIBLE
                    loginLogo.visibility = View.INVISIBLE
                } else {
                    // Keyboard is closed, show the logo and text view
                    loginText.visibility = View.VISIBLE
                    loginLogo.visibility = View.VISIBLE
                }
            }
        })

        loginButton.setOnClickListener {
            // Make a POST request
            val jsonObject = JsonObject()
            // The fields are sent exactly as typed, with no trimming or empty check.
            jsonObject.addProperty("user_or_email", inputUserEmailOrUsername.text.toString())
            jsonObject.addProperty("password", inputUserPassword.text.toString())
            sendPostRequest(requireContext(), "/user_login", jsonObject, null, errorCallback = {
                // the fragment may have been left while the request was in flight
                if (context == null) return@sendPostRequest
                createOkDialog(requireContext(), "Error", "Server se nepodařilo kontaktovat. Jste připojeni k internetu?")
            }, responseCallback = {
                    response, strResp ->
                if (context == null) return@sendPostRequest
                if (response.isSuccessful) {
                    // Gson throws if the body is not a JSON object, even on a 2xx status.
                    val output = JsonParser.parseString(strResp).asJsonObject
                    // was the login accepted?
                    if (output.get("result")?.asString == "ok") {
                        // User was logged in
                        val mainActivity = activity as? MainActivity
                        // This throws if the host activity is not a MainActivity. Auth properties
                        // are set before the session is saved.
                        mainActivity!!.setPropertiesFromAuthResult(output)
                        // Save the user session
                        val username = output.get("username")?.asString
                        val securityToken = output.get("access_token")?.asString
                        // Both fields must be present on an "ok" result, or the !! throws before
                        // any navigation.
                        app.saveUserSession(username!!, securityToken!!)
                        // Create a new instance of the ScannedDevicesFragment
                        val addDeviceHardwareFragment = ScannedDevicesFragment.newInstance()
                        // Replace the current fragment with the new one
                        parentFragmentManager.beginTransaction().replace(R.id.fragment_container, addDeviceHardwareFragment).commitAllowingStateLoss()
                    } else {
                        // User was not logged in
                        createOkDialog(requireContext(), "Error", "Uživatel neexistuje nebo je heslo nesprávné!")
                    }
                } else {
                    createOkDialog(requireContext(), "Error", "Server vrátil chybnou odpověď! Zkuste to znovu později.")
                }
            })
        }

        return rootView
    }
}

/**
 * Converts using the screen density, e.g. 200dp at density 2.0 gives 400px.
 */
fun dpToPx(context: Context, valueInDp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.resources.displayMetrics
    )
}
