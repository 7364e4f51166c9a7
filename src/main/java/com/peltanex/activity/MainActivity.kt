/*
 * Signs a user in against the portal's login endpoint and runs Play in-app update checks through
 * AppUpdateManager. onCreate binds the views, wires the login button, creates appUpdateManager,
 * may start checkForUpdate and builds the install listener; onStart then registers that listener
 * and onStop unregisters it, so download notices arrive only while the screen is started. Login
 * posts a form-encoded JsonObjectRequest through the shared MySingleton queue; on success it
 * stores UserName, Token and PARCode with SessionManager and hands off to HomeActivity. Updates
 * flow from checkForUpdate to showUpdateDialog to startUpdateFlow, and onStart resumes an
 * immediate update that is already in progress.
 */
package com.peltanex.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.peltanex.util.Error
import com.peltanex.util.portalUrl
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Request code passed with both startUpdateFlowForResult calls, so either flow reports back
     * under the same code.
     */
    private val RC_APP_UPDATE = 100
    private lateinit var appUpdateListener: InstallStateUpdatedListener
    /**
     * Read only once, in onCreate, so checkForUpdate runs only if this is true at that moment;
     * changing it later has no effect on that check.
     */
    var isUpdateCheckEnabled = true

    lateinit var loginButton: Button
    lateinit var usernameTextView: TextView
    lateinit var pwdTextView: TextView
    /**
     * Bound to parTextView; its text is sent as the PARCode form field.
     */
    lateinit var parCode: TextView
    lateinit var progressBar: ProgressBar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loginButton = findViewById(R.id.loginButton)
        usernameTextView = findViewById(R.id.usernameTextView)
        pwdTextView = findViewById(R.id.pwdTextView)
        parCode = findViewById(R.id.parTextView)
        progressBar = findViewById(R.id.progress_bar)
        // The fields are read on every click, in the order username, PAR code, password, matching
        // doLogin's parameters.
        loginButton.setOnClickListener {
            doLogin(
                usernameTextView.editableText.toString(),
                parCode.editableText.toString(),
                pwdTextView.editableText.toString()

            )
        }
        // Must be assigned before checkForUpdate and onStart, which both use it; appUpdateListener
        // is assigned just below, still before onStart registers it.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        if (isUpdateCheckEnabled) {
            checkForUpdate()
        }


        // create listener for installation updates
        appUpdateListener =
            InstallStateUpdatedListener { installState ->
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    // after the update is downloaded, show a notification
                    // to inform the user to complete the update
                    popupSnackBarForCompleteUpdate()
                }
            }
    }

    /**
     * Called only from the install listener once the status is DOWNLOADED; the Snackbar stays
     * until the user taps RESTART, which calls completeUpdate.
     */
    private fun popupSnackBarForCompleteUpdate() {
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content), // This ID is always available
            "An update has just been downloaded.",
            Snackbar.LENGTH_INDEFINITE // Use LENGTH_INDEFINITE to show until user action
        )
        snackbar.setAction("RESTART") {
            // finish the process and restart
            appUpdateManager.completeUpdate()
        }
        snackbar.setActionTextColor(resources.getColor(R.color.black))
        snackbar.show()
    }

    override fun onStart() {
        super.onStart()

        // Register the update listener to handle install status updates
        try {
            appUpdateManager.registerListener(appUpdateListener)
        } catch (e: Exception) {
            Log.e("AppUpdate", "Error registering update listener: ${e.message}")
            e.printStackTrace()
        }

        // A fresh query on every start; an update in the DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        // state is resumed as IMMEDIATE, for example when the user returns to the app mid-update.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                try {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE, // Choose either IMMEDIATE or FLEXIBLE
                            this, // Activity context
                            RC_APP_UPDATE // Request code for handling the result
                        )
                    }
                } catch (e: Exception) {
                    throw e
                }

            }
            .addOnFailureListener { exception ->
                Log.e("AppUpdate", "Error checking for updates: ${exception.message}")
                exception.printStackTrace()
            }
    }

    override fun onStop() {
        super.onStop()

        // Unregister the update listener to prevent memory leaks
        try {
            appUpdateManager.unregisterListener(appUpdateListener)
        } catch (e: Exception) {
            Log.e("AppUpdate", "Error unregistering update listener: ${e.message}")
            e.printStackTrace()
        }
    }

    private fun checkForUpdate() {
        // Read once, before the asynchronous query; if the lookup fails this is 0, so any positive
        // available version passes the version test below.
        val currentVersionCode = getCurrentVersionCode() // Get the version code from the installed package

        // Check for available updates
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) &&
                appUpdateInfo.availableVersionCode() > currentVersionCode
            ) {
                // All three tests must hold: with version 12 installed and 13 available the dialog
                // shows, but with 12 available, or with IMMEDIATE not allowed, nothing happens.
                showUpdateDialog(appUpdateInfo) // Show dialog for the update
            }
        }.addOnFailureListener { exception ->
            // Handle any failures here
            Log.e("AppUpdate", "Error while checking for update: ${exception.message}")
            exception.printStackTrace()
        }
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionCode // Returns the current version code
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("AppUpdate", "Error fetching current version code: ${e.message}")
            0 // Return 0 if there's an error fetching the version code
        }
    }

    /**
     * Offers only a positive button; closing the dialog any other way starts no update.
     */
    internal fun showUpdateDialog(appUpdateInfo: AppUpdateInfo) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Available")
        builder.setMessage("A new version of the app is available. Would you like to update now?")

        builder.setPositiveButton("Update") { _, _ ->
            // Start the update flow
            startUpdateFlow(appUpdateInfo)
        }
        builder.show()

    }

    // Helper function to start the update flow
    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        // Any exception from starting the flow is logged and swallowed, leaving the activity on
        // screen as before.
        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                AppUpdateType.IMMEDIATE, // or AppUpdateType.FLEXIBLE
                this,                     // activity context
                RC_APP_UPDATE             // request code
            )
        } catch (e: Exception) {
            Log.e("Update", "Error starting update flow: ${e.message}")
            e.printStackTrace()
        }
    }


    //***************************   Make Login Web Service Call   *******************************

    private fun doLogin(username: String, par: String, pwd: String) {


        checkViewValid(username, par, pwd)

        // Hidden again in each outcome: the message toast, the success hand-off and the Volley
        // error listener.
        progressBar.visibility = View.VISIBLE

        // Each form value below is URL-encoded as UTF-8 before joining, so a username "j doe&x"
        // becomes uid=j+doe%26x and an & or space inside a value cannot split the form.
        val url = portalUrl() + "/Api/gis/Login"
        // The credentials travel in the form body, so the password stays out of server and proxy logs.
        val body = "uid=" + URLEncoder.encode(username, "utf-8") + "&pwd=" + URLEncoder.encode(
                pwd,
                "utf-8"
            ) + "&PARCode=" + URLEncoder.encode(par, "utf-8")

        // The JSON body argument is null; getBody and getBodyContentType are overridden below so
        // the form string is sent instead, while the reply is still parsed as a JSON object.
        val loginReq = object : JsonObjectRequest(com.android.volley.Request.Method.POST, url, null,
            Response.Listener { response ->
                if(!(response.getString("Message").isNullOrEmpty()) && (response.getString("Message") != "79.11")) {
                    // Taken when Message is non-empty and differs from "79.11"; an empty Message
                    // or exactly "79.11" falls to the success branch.
                    progressBar.visibility = View.GONE
                    val respMsg = response.getString("Message")
                    Toast.makeText(this, Error.getErrorMessage(respMsg), Toast.LENGTH_LONG).show()
                } else {
                    val intent = Intent(this@MainActivity, HomeActivity::class.java)
                    // The session is saved before HomeActivity starts, so it is already stored
                    // when the next screen opens.
                    val session = SessionManager(this@MainActivity)
                    session.addUserInfo(
                        response.getString("UserName"),
                        response.getString("Token"),
                        response.getString("PARCode")
                    )
                    progressBar.visibility = View.GONE
                    startActivity(intent)
                    // Removes the login screen from the back stack, so Back from HomeActivity does
                    // not return here.
                    finish()
                }
            },

            Response.ErrorListener {

                // Volley calls this for network failures, timeouts, non-success HTTP status and
                // unparseable replies, all shown with the same generic toast.
                progressBar.visibility = View.GONE

                Toast.makeText(this, "Something went wrong!", Toast.LENGTH_LONG).show()

            }) {
            override fun getBodyContentType() = "application/x-www-form-urlencoded; charset=UTF-8"
            // Kotlin's toByteArray defaults to UTF-8, matching the charset declared in the content
            // type above.
            override fun getBody() = body.toByteArray()
        }

        // Queued on the application-wide Volley queue; doLogin returns at once and the listeners
        // run later on the main thread.
        MySingleton.getInstance(this).addToRequestQueue(loginReq)

    }

    //**************************  Check the edittext and textview view validation  ***************

    private fun checkViewValid(username: String, par: String, pwd: String) {

        // Marks at most one field, checked in the order username, PAR code, password, so with all
        // three empty only the username field shows the error.
        if (TextUtils.isEmpty(username)) {
            usernameTextView.error = getString(R.string.error_field_required)
        } else if (TextUtils.isEmpty(par)) {
            parCode.error = getString(R.string.error_field_required)
        }
        else if (TextUtils.isEmpty(pwd)) {
            pwdTextView.error = getString(R.string.error_field_required)
        }
    }

    /**
     * Any code other than the one listed yields the default text.
     */
    private fun getErrorMessage(errorCode: String): String {
        return when (errorCode) {
            "79.11" -> "Invalid login credentials"
            // Add more error codes and their respective messages
            else -> "Unknown error occurred" // Default message for unhandled error codes
        }
    }
}
