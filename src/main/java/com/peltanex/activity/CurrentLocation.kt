/*
 * Wraps an Activity to request fine location permission at runtime and to check the location
 * providers; the request's result arrives in that activity's onRequestPermissionsResult, tagged
 * with REQUEST_PERMISSIONS_REQUEST_CODE.
 */
package com.peltanex.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.Build

import androidx.core.app.ActivityCompat

class CurrentLocation(val activity: Activity){

    companion object {
        /**
         * HomeActivity matches the permission result against this value.
         */
        const val REQUEST_PERMISSIONS_REQUEST_CODE = 112
    }

    fun requestLocationPermission() {
        // Below Android M, permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startLocationPermissionRequest()
        }
    }

    private fun startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_PERMISSIONS_REQUEST_CODE
        )
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True only when both the GPS and network providers are on; either one off gives false.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER )
    }
}
