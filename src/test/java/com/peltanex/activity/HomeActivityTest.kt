/*
 * Drives the location-marking screen against PortalStub. Before each test it logs in at the
 * portal, gets a simulated GPS fix and opens HomeActivity. Each test then taps mark, answers the
 * latest dialog and checks both the screen and what PortalStub.locations recorded. Clicks and
 * dialog answers idle the main looper so the work they post runs, while replies from the portal's
 * server thread are awaited with waitUntil. OfflineGeocoder is a Robolectric shadow that only the
 * test naming it in @Config installs; its getFromLocation always throws IOException.
 */
package com.peltanex.activity

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

/** A geocoder whose service can't be reached, as on a device with no network. */
@Implements(Geocoder::class)
class OfflineGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("Service not Available")
}

class HomeActivityTest : PortalTest() {
    private lateinit var activity: HomeActivity

    /**
     * The session token and the fix are in place before setup(), so the activity sees both from
     * its creation onwards.
     */
    @Before
    fun openHome() {
        logIn()
        giveGpsFix()
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Clicks one button of the newest AlertDialog, then idles the main looper so that the click's
     * follow-up runs before the test checks anything.
     */
    private fun answer(button: Int): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun markLocation() {
        activity.findViewById<View>(R.id.markButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lockedLocationReachesThePortal() {
        markLocation()
        answer(DialogInterface.BUTTON_POSITIVE)
        // The upload is answered on the stub's server thread, so the test runs the looper until
        // the success button is shown.
        waitUntil { activity.findViewById<View>(R.id.uploadSuccessButton).visibility == View.VISIBLE }
        // These are giveGpsFix's default coordinates; 77.209 appears without a trailing zero, as a
        // Double prints it.
        assertEquals("Latitude: 28.6139\nLongitude: 77.209", activity.findViewById<TextView>(R.id.coordinateTeXtView).text)
        // The stub stores the request's whole parameter map under its PAR code, and that map
        // ignores key case, so these lookups work whatever case the app used.
        val stored = portal.locations["PAR100"]!!
        assertEquals("28.6139", stored["Latitude"])
        assertEquals("77.209", stored["Longitude"])
    }

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun offlineGeocoderStillSendsTheLocation() {
        // With geocoding throwing, the test still expects the same coordinates to reach the
        // portal.
        markLocation()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { activity.findViewById<View>(R.id.uploadSuccessButton).visibility == View.VISIBLE }
        assertEquals("28.6139", portal.locations["PAR100"]!!["Latitude"])
    }

    @Test
    fun providerOffShowsTheGpsAlertAndSendsNothing() {
        // Only the network provider is switched off, while GPS stays on from giveGpsFix; the test
        // still expects the GPS alert and no upload.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        markLocation()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please check GPS is enable or not!", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertNull(portal.locations["PAR100"])
    }

    @Test
    fun missingPermissionIsRequestedAndAGrantRetries() {
        // The permission granted in openHome is revoked here, so the tap has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        markLocation()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // No confirmation dialog is shown until the permission has been granted.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric never answers a permission request by itself, so the result is passed in by
        // hand with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Location Confirmation", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun portalErrorToasts() {
        // This token was never issued by the stub, so handle answers 401 before any location is
        // stored.
        SessionManager(app).addUserInfo("field01", "stale", "PAR100")
        markLocation()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something gone wrong!", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.uploadSuccessButton).visibility)
    }

    @Test
    fun logoutFromEitherItemAsksFirst() {
        // Both menu ids open the same confirmation: No keeps the session, while Yes empties the
        // uid, finishes and starts MainActivity.
        shadowOf(activity).clickMenuItem(R.id.logoutMenuText)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        assertEquals("field01", SessionManager(app).uid)
        shadowOf(activity).clickMenuItem(R.id.logoutMenu)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertEquals("", SessionManager(app).uid)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun backFinishesOnYes() {
        activity.onBackPressed()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
