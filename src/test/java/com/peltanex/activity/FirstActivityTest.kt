/*
 * Checks where the launch screen sends the user: route() builds FirstActivity, requires that it
 * finish at once, and reads the class name of the activity it started. With no stored session, or
 * one whose token is empty, the tests expect MainActivity; with a non-empty token they expect
 * HomeActivity.
 */
package com.peltanex.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstActivityTest {
    private fun route(): String? {
        val activity = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test
    fun opensLoginWithoutAWholeSession() {
        assertEquals(MainActivity::class.java.name, route())
        // A uid and PAR code with an empty token are still not enough, so the route stays on
        // MainActivity.
        SessionManager(RuntimeEnvironment.getApplication()).addUserInfo("field01", "", "PAR100")
        assertEquals(MainActivity::class.java.name, route())
    }

    @Test
    fun opensHomeWithAStoredSession() {
        SessionManager(RuntimeEnvironment.getApplication()).addUserInfo("field01", "token", "PAR100")
        assertEquals(HomeActivity::class.java.name, route())
    }
}
