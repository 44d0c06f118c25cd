/*
 * Robolectric tests of MainActivity's startup and lifecycle. They cover the no-network alert, the
 * chain of permission requests on a first run, loading the shop URL, the exit prompt on back, and
 * the restart after a long pause. dialogOk checks the latest alert's message and presses its
 * positive button.
 */
package com.pelvivan.android

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun dialogOk(message: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The button's click handler is posted to the main looper, so idle runs it before
        // finishing is checked.
        idle()
    }

    @Test
    fun noNetworkAlertClosesTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // A null active network is what triggers the alert that closes the app.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialogOk("Network is not stable at the moment, please check your network or try again later.")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingLocationPermissionAsksThenRestarts() {
        // Built without startShop, so location is not yet held and the activity asks for it first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadow.lastRequestedPermission.requestedPermissions[0])
        // Each answer leads to the next request: coarse location, then external storage, then
        // camera. Because location was granted, the last answer restarts MainActivity and finishes
        // this instance.
        activity.answerPermissions(true)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.lastRequestedPermission.requestedPermissions[0])
        activity.answerPermissions(false)
        assertEquals(Manifest.permission.CAMERA, shadow.lastRequestedPermission.requestedPermissions[0])
        activity.answerPermissions(true)
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedLocationStillLoadsTheShop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shop URL is loaded before any permission is answered, with an empty pushtoken
        // parameter.
        assertEquals(MainActivity.BASE_URL + "&pushtoken=", activity.web().lastLoadedUrl)
        // Denying all three requests still reaches the camera request, and the activity stays open
        // because location was never granted.
        repeat(3) { activity.answerPermissions(false) }
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(activity.isFinishing)
    }

    @Test
    fun permissionHeldLoadsTheShop() {
        val url = startShop().get().web().lastLoadedUrl
        assertEquals(MainActivity.BASE_URL + "&pushtoken=", url)
    }

    @Test
    fun backAsksBeforeClosing() {
        val activity = startShop().get()
        activity.onBackPressed()
        dialogOk("Are you sure you want to exit?")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumedAfterAnHourRestarts() {
        val controller = startShop()
        controller.pause()
        val prefs = controller.get().getSharedPreferences("PauseTime", Context.MODE_PRIVATE)
        // 3600001 ms is one hour plus 1 ms, and the extra 1000 ms keeps the test from falling on
        // the edge. The value is written after pause so it is the time that resume reads.
        prefs.edit().putLong("PauseTime", System.currentTimeMillis() - 3600001 - 1000).apply()
        controller.resume()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertTrue(controller.get().isFinishing)
        // The restart also clears the WebView's cache.
        assertTrue(controller.get().web().wasClearCacheCalled())
    }
}
