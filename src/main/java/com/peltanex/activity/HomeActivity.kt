package com.peltanex.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.peltanex.util.alertMessage
import com.peltanex.util.portalUrl

import java.io.IOException
import java.net.URLEncoder
import java.util.Locale

/**
 * Records the device location once per confirmation and sends it with the session credentials to
 * the server.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Our location wrapper
     */
    private lateinit var mLocationObject: CurrentLocation

    /**
     * Provides the entry point to Google Play services.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Represents a geographical location.
     */
    private var mLastLocation: Location? = null

    private lateinit var locationLayout : RelativeLayout
    private lateinit var uploadSuccessButton : ImageButton

    private lateinit var coordinateTextView : TextView
    private lateinit var progressBar: ProgressBar
    /**
     * This token's source is never kept, so the location request can never be cancelled through
     * it.
     */
    private val cancelToken: CancellationToken = CancellationTokenSource().token

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        supportActionBar?.setTitle("PAR")

        mLocationObject = CurrentLocation(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        coordinateTextView = findViewById(R.id.coordinateTeXtView)
        locationLayout = findViewById(R.id.locationTextView)
        uploadSuccessButton = findViewById(R.id.uploadSuccessButton)
        progressBar = findViewById(R.id.progress_bar)

        findViewById<Button>(R.id.markButton).setOnClickListener {
            takeLocation()
        }

        findViewById<Button>(R.id.uploadButton).setOnClickListener {
            startActivity(Intent(this, PhotoUploadActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.action_icon_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logoutMenu-> {
                showLogoutAlert()
            }
            R.id.logoutMenuText-> {
                showLogoutAlert()
            }
            else ->{
                super.onOptionsItemSelected(item)
            }
        }
        // Returns true for every item, including ones passed to super, so the event is always
        // treated as consumed.
        return true
    }

    fun showLogoutAlert (){
        // Create the object of AlertDialog Builder class
        val builder = AlertDialog.Builder(this)

        // Set Alert Title and the message shown in the dialog
        builder.setTitle("Logout")
        builder.setMessage("Do you want to logout app?")

        // The dialog can only be closed through its buttons
        builder.setCancelable(false)

        // Set the positive button with yes name Lambda OnClickListener method is use of DialogInterface interface.
        builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, which ->

            SessionManager(this).removeUserInfo()
            startActivity(Intent(this, MainActivity::class.java))
            // finishAffinity clears every activity in the task, so Back after logout cannot return
            // to a logged-in screen.
            finishAffinity()
        }

        // Set the Negative button with No name Lambda OnClickListener method is use of DialogInterface interface.
        builder.setNegativeButton("No") { dialogInterface: DialogInterface, which ->
            // If user click no then dialog box is canceled.
            dialogInterface.cancel()
        }
        // Create the Alert dialog
        val alertDialog = builder.create()
        // Show the Alert Dialog box
        alertDialog.show()
    }

    /**
     * Back always shows the exit confirmation instead of closing straight away; only the Yes
     * button calls finish.
     */
    override fun onBackPressed() {
        showExitAlert()
    }


    fun showExitAlert (){
        // Create the object of AlertDialog Builder class
        val builder = AlertDialog.Builder(this)

        // Set Alert Title and the message shown in the dialog
        builder.setTitle("Exit")
        builder.setMessage("Do you want to exit from app?")

        // The dialog can only be closed through its buttons
        builder.setCancelable(false)

        // Set the positive button with yes name Lambda OnClickListener method is use of DialogInterface interface.
        builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, which ->
            // When the user click yes button then app will close
            finish()
        }

        // Set the Negative button with No name Lambda OnClickListener method is use of DialogInterface interface.
        builder.setNegativeButton("No") { dialogInterface: DialogInterface, which ->
            // If user click no then dialog box is canceled.
            dialogInterface.cancel()
        }
        // Create the Alert dialog
        val alertDialog = builder.create()
        // Show the Alert Dialog box
        alertDialog.show()
    }

    /**
     * Order matters: permission first, then provider check, and only then the lock confirmation
     * dialog.
     */
    private fun takeLocation(){
        var permissionState = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            if (mLocationObject.isLocationEnabled()){
                showDialog()
            }
            else{
                alertMessage(this, "Please check GPS is enable or not!")
            }
        }else{
            // No location is taken here; a grant comes back through onRequestPermissionsResult,
            // which calls takeLocation again.
            mLocationObject.requestLocationPermission()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            CurrentLocation.REQUEST_PERMISSIONS_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                        // A denial does nothing further, and the user must tap the mark button
                        // again to retry.
                        takeLocation()
                }
                return
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun getFreshLocation(){
        // On failure or a null result the progress bar is hidden, a toast tells the user and
        // nothing is sent.
        fusedLocationClient!!.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancelToken).addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                mLastLocation = task.result

                coordinateTextView.text = "Latitude: ${mLastLocation!!.latitude}" +"\n"+"Longitude: ${mLastLocation!!.longitude}"
                locationLayout.visibility = View.VISIBLE

                // Coordinates are sent as their default Double string form, for example 28.6139
                // and 77.209.
                sendLocation("${mLastLocation!!.latitude}","${mLastLocation!!.longitude}")
            } else {
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Something gone wrong!", Toast.LENGTH_LONG).show()
            }
        }
    }

    @Throws(IOException::class)
    private fun getAddress(latitude: Double, longitude: Double): List<Address>? {
        val geocoder = Geocoder(this, Locale.getDefault())
        return geocoder.getFromLocation(latitude, longitude, 1)
    }

    private fun sendLocation(lat: String, lon: String){
        val uid = SessionManager(this).uid
        val token = SessionManager(this).token
        val parcode = SessionManager(this).parcode
        // Each session value is URL encoded so characters such as & or = cannot break the query
        // string.
        var tokenData = URLEncoder.encode(token, "utf-8")
        var uidData = URLEncoder.encode(uid, "utf-8")
        var parcodeData = URLEncoder.encode(parcode, "utf-8")

        // Geocoding runs synchronously on the calling thread, before the request is queued. A
        // geocoder that can't be reached gives no address, as an empty result does.
        val address = try { getAddress(lat.toDouble(), lon.toDouble()) } catch (e: IOException) { null }

        progressBar.visibility = View.VISIBLE

        // Every address field uses only the first geocoder result; when there is none, each one is
        // interpolated as the text null. Tehsil and Village both take subLocality.
        val url = "${portalUrl()}/Api/gis/LatitudeLongitudeCoordinate?UserName=$uidData&Token=$tokenData&State=${address?.firstOrNull()?.adminArea}&District=${address?.firstOrNull()?.locality}&Tehsil=${address?.firstOrNull()?.subLocality}&Village=${address?.firstOrNull()?.subLocality}&Latitude=$lat&longitude=$lon&Area=2587489654&PARCode=$parcodeData&Address=${address?.firstOrNull()?.getAddressLine(0)}&Pincode=${address?.firstOrNull()?.postalCode}"
        // All data travels in the URL query; the POST body is empty.
        val stringRequest = StringRequest(Request.Method.POST, url,com.android.volley.Response.Listener <String>{
            response ->
            uploadSuccessButton.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }, com.android.volley.Response.ErrorListener {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Something gone wrong!", Toast.LENGTH_LONG).show()
        })

        // The request goes to the shared queue; the listeners update the views when it completes.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest )
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Location Confirmation")
        // Only Yes starts a location fix; Cancel and No just close the dialog.
        builder.setMessage("Are you sure you want to lock your location? You will not be able to change your location any further.")
        builder.setIcon(android.R.drawable.ic_dialog_alert)

        //performing positive action
        builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, which ->
            progressBar.visibility = View.VISIBLE
            getFreshLocation()
        }

        builder.setNeutralButton("Cancel") { dialogInterface: DialogInterface, which ->
        }
        //performing negative action
        builder.setNegativeButton("No") { dialogInterface: DialogInterface, which ->
        }
        // Create the AlertDialog
         val alertDialog: AlertDialog = builder.create()
        // Set other dialog properties
        alertDialog.setCancelable(false)
        alertDialog.show()
    }
}
