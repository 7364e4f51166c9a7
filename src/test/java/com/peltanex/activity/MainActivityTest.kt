/*
 * Exercises the login screen and its in-app update prompt. The login tests fill the three fields,
 * tap the button and wait on the main looper for either a finish or a toast, using the user that
 * PortalStub loads from its data file. The update tests put a state on the FakeAppUpdateManager
 * that ShadowAppUpdateManagerFactory hands out, build the activity and idle the looper, then check
 * the dialog or the Snackbar it leads to.
 */
package com.peltanex.activity

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.install.model.AppUpdateType
import com.peltanex.stubs.ShadowAppUpdateManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : PortalTest() {
    /**
     * Returns straight after the click; any portal reply comes later, so callers wait for it with
     * waitUntil.
     */
    private fun logInAs(uid: String, par: String, pwd: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.usernameTextView.text = uid
        activity.parCode.text = par
        activity.pwdTextView.text = pwd
        activity.loginButton.performClick()
        return activity
    }

    @Test
    fun loginStoresTheSessionAndOpensHome() {
        val activity = logInAs("field01", "PAR100", "secret01")
        waitUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val session = SessionManager(app)
        assertEquals("field01", session.uid)
        assertEquals("PAR100", session.parcode)
        assertTrue(session.token!!.isNotEmpty())
        // single() requires exactly one request. The stub logs only the path and query, and it
        // matched the password, so the password must have been sent in the body, which handle also
        // parses.
        assertFalse(portal.requested.single().contains("secret01"))
    }

    @Test
    fun wrongPasswordToastsThePortalMessage() {
        val activity = logInAs("field01", "PAR100", "nope")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The stub answers a wrong password with status 200 and just a message code; the test
        // expects this text and an activity that stays open.
        assertEquals("Invalid Userid or Password", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun emptyUserIdIsMarkedRequired() {
        val activity = logInAs("", "PAR100", "secret01")
        // The field error is checked straight after the click with no wait; only the toast is
        // awaited.
        assertEquals(app.getString(R.string.error_field_required), activity.usernameTextView.error)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Enter login id", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unansweredRequestToastsSomethingWentWrong() {
        // With the server stopped the request gets no answer, and the expected text ("went")
        // differs from the portal-error toast ("gone") used in the other tests.
        portal.stop()
        logInAs("field01", "PAR100", "secret01")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noUpdateShowsNothing() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun offeredUpdateStartsTheImmediateFlow() {
        // fake() is set up before the activity exists; create() returns the same instance for this
        // application, so the activity gets this configured manager.
        val fake = ShadowAppUpdateManagerFactory.fake()
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update Available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(fake.isImmediateFlowVisible)
    }

    @Test
    fun downloadedUpdateRestartsFromTheSnackbar() {
        val fake = ShadowAppUpdateManagerFactory.fake()
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The test opens the flexible flow itself, then steps the fake through acceptance,
        // download start and completion before it idles the looper.
        fake.startUpdateFlowForResult(fake.appUpdateInfo.result, AppUpdateType.FLEXIBLE, activity, 100)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The Material library's own Snackbar view ids locate the bar that the activity shows once
        // the download is complete.
        val bar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("An update has just been downloaded.", bar.text)
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(fake.isInstallSplashScreenVisible)
    }
}
