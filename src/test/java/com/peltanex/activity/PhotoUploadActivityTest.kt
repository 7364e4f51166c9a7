/*
 * Covers the photo list screen. Before each test it logs in, gives a GPS fix and the camera
 * permission, opens PhotoUploadActivity and waits until the list filled from the stub's BindPhoto
 * has rows. Upload tests register a camera activity for ACTION_IMAGE_CAPTURE, tap upload on the
 * first row, write a small JPEG to the Uri passed in EXTRA_OUTPUT and deliver the result; they
 * then wait for the success toast and read back the item that PortalStub updated.
 */
package com.peltanex.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PhotoUploadActivityTest : PortalTest() {
    /**
     * The controller is kept so that a test can recreate the screen; activity reads
     * controller.get() each time, so after a recreate it refers to the new instance.
     */
    private lateinit var controller: ActivityController<PhotoUploadActivity>
    private val activity get() = controller.get()

    @Before
    fun openList() {
        logIn()
        giveGpsFix()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller = Robolectric.buildActivity(PhotoUploadActivity::class.java).setup()
        waitUntil { activity.listView.adapter.count > 0 }
    }

    /**
     * A row is built fresh, with no recycled view, so each call shows the adapter's current data.
     */
    private fun row(position: Int): View = activity.listView.adapter.getView(position, null, activity.listView)

    private fun uploadFirst() {
        row(0).findViewById<View>(R.id.uploadPhotoImageButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsThePortalItems() {
        assertEquals(3, activity.listView.adapter.count)
        assertEquals("House front", row(0).findViewById<TextView>(R.id.photoNameTextView).text)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.successImageButton).visibility)
        // Up navigation is expected to finish the screen.
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }

    private fun installCamera() {
        // Without this, nothing resolves the capture intent. The filter needs CATEGORY_DEFAULT
        // because implicit intents passed to startActivity only match filters that declare it.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Taps upload on the first row and lets the camera write a photo; returns the camera's intent. */
    private fun takePicture(): Intent {
        installCamera()
        uploadFirst()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        // A real JPEG is written, so it passes the header check in PortalStub.photo, which would
        // otherwise reject the upload.
        app.contentResolver.openOutputStream(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return capture
    }

    @Test
    fun capturedPhotoIsUploadedAndTheRowChecked() {
        shadowOf(activity).receiveResult(takePicture(), Activity.RESULT_OK, null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Photo uploaded successfully" }
        // PortalStub.photo copies the request's coordinates into the item, which shows the fix was
        // sent along with the photo.
        val item = portal.items("PAR100")[0]
        assertEquals("28.6139", item["Latitude"])
        assertEquals("77.209", item["Longitude"])
        waitUntil { row(0).findViewById<View>(R.id.successImageButton).visibility == View.VISIBLE }
        // The upload button is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(0).findViewById<View>(R.id.uploadPhotoImageButton).visibility)
    }

    @Test
    fun photoTakenWhileTheScreenIsRecreatedIsUploaded() {
        takePicture()
        controller.recreate()
        // The result goes to the recreated instance with request code 100, the one the test
        // expects the capture to use; the photo that was taken must still be uploaded.
        shadowOf(activity).callOnActivityResult(100, Activity.RESULT_OK, null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Photo uploaded successfully" }
        assertEquals("28.6139", portal.items("PAR100")[0]["Latitude"])
    }

    @Test
    fun photoWaitsForALateFix() {
        // Moving the clock 11 seconds ahead ages the setup fix so that it no longer counts as
        // current. The upload then waits, and the fix given after the capture, 19.076, is the one
        // that must reach the portal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shadowOf(activity).receiveResult(takePicture(), Activity.RESULT_OK, null)
        giveGpsFix(19.076, 72.8777)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Photo uploaded successfully" }
        assertEquals("19.076", portal.items("PAR100")[0]["Latitude"])
    }

    @Test
    fun cameraPermissionIsRequestedBeforeTheCapture() {
        installCamera()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        uploadFirst()
        // With the permission denied, the tap asks for CAMERA instead of starting the capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // The results array has a second, denied entry; the test expects the capture to start on
        // the first entry's grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun noCameraAppToastsAndSendsNothing() {
        // No camera activity is registered, so the test expects a toast reading "Null", no started
        // activity, and a PIC_URL still holding the empty string the stub loads.
        uploadFirst()
        assertEquals("Null", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("", portal.items("PAR100")[0]["PIC_URL"])
    }

    @Test
    fun portalErrorToasts() {
        // A second screen opens with a token the stub never issued, so BindPhoto gets a 401 and
        // the list stays empty.
        SessionManager(app).addUserInfo("field01", "stale", "PAR100")
        val other = Robolectric.buildActivity(PhotoUploadActivity::class.java).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something gone wrong!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, other.listView.adapter.count)
    }
}
