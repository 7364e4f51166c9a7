package com.peltanex.activity

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.FileProvider
import com.peltanex.stubs.PortalStub
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths

/** Runs each test against a fresh portal stand-in on loopback, with the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest {
    lateinit var portal: PortalStub
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startPortal() {
        portal = PortalStub(Paths.get("stubs/portal-data.txt"))
        // The port differs on every run, so the URL is set again before any screen is built.
        System.setProperty("portal.url", portal.url())
        // The request queue and FileProvider's roots are static and would outlive this test's application.
        MySingleton::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stopPortal() = portal.stop()

    /** Grants the location permission, turns both providers on and gives the device a GPS fix. */
    fun giveGpsFix(latitude: Double = 28.6139, longitude: Double = 77.209) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { setLatitude(latitude); setLongitude(longitude) })
    }

    /** Stores the session of field01's login at the portal. */
    fun logIn() {
        // Logs in over HTTP rather than through the screen, giving each test a token this portal
        // accepts.
        val conn = URL("${portal.url()}/Api/gis/Login?uid=field01&pwd=secret01&PARCode=PAR100").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // !! fails the test when the portal answers with an error message instead of a token.
        val token = Regex("\"Token\":\"([^\"]+)\"").find(conn.inputStream.reader().readText())!!.groupValues[1]
        SessionManager(app).addUserInfo("field01", token, "PAR100")
    }
}

/** Runs the main looper, where Volley delivers, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // 400 rounds of 25 ms each give about ten seconds. Idling before each check delivers results
    // already posted. The sleep lets Volley's worker threads finish.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met")
}
