package com.peltanex

import android.app.Activity
import android.widget.TextView
import com.peltanex.activity.PortalTest
import com.peltanex.activity.waitUntil
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app in Robolectric against the portal stand-in, launches the manifest's
 * LAUNCHER activity and prints which screen opened. Given -Duid, -Dpar and -Dpwd, it types them
 * into the login screen and prints what the login led to.
 */
class StartApp : PortalTest() {
    /**
     * Needs an intent with an explicit component, or !! throws. setup() runs create, start, resume
     * and visible before the activity is returned.
     */
    private fun open(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun start() {
        // The launcher screen only routes. The screen it starts is opened from the intent it
        // recorded, and that intent is null if it started nothing.
        val first = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var screen = open(shadowOf(first).nextStartedActivity)
        println("${first.javaClass.simpleName} opened ${screen.javaClass.simpleName}")
        val uid = System.getProperty("uid")
        if (uid != null) {
            screen.findViewById<TextView>(com.peltanex.activity.R.id.usernameTextView).text = uid
            // A missing par or pwd is typed as an empty string, so the login screen's own checks
            // handle it.
            screen.findViewById<TextView>(com.peltanex.activity.R.id.parTextView).text = System.getProperty("par", "")
            screen.findViewById<TextView>(com.peltanex.activity.R.id.pwdTextView).text = System.getProperty("pwd", "")
            screen.findViewById<TextView>(com.peltanex.activity.R.id.loginButton).performClick()
            // Login ends in one of two ways: the screen finishes, or a toast shows. If neither
            // happens within waitUntil's ten seconds or so, the run fails.
            waitUntil { screen.isFinishing || ShadowToast.getTextOfLatestToast() != null }
            if (screen.isFinishing) {
                screen = open(shadowOf(screen).nextStartedActivity)
                println("Login opened ${screen.javaClass.simpleName}")
            } else {
                println("Login toast: ${ShadowToast.getTextOfLatestToast()}")
            }
        }
    }
}
