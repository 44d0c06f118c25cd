package com.pelvivan.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView

import com.pelvivan.android.jsBridge.BridgeWebView

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

import java.net.HttpURLConnection
import java.net.URL

/** Starts MainActivity as the launcher does once its location permission is held. */
fun startShop(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun Activity.web(): ShadowWebView = shadowOf(findViewById<WebView>(R.id.webView))

/** Sends {"Cmd", "Obj"} through the bridge as the page does and lets the main looper run. */
fun MainActivity.send(cmd: String, obj: String = "null", handler: String = "sendFromWeb") {
    (web().getJavascriptInterface("androidJs") as BridgeWebView.JsObject)
        .send(handler, "{\"Cmd\":\"$cmd\",\"Obj\":$obj}", "7")
    idle()
}

/** The last answer that the bridge handed to the page's callback. */
fun MainActivity.answer(): String {
    val js = web().lastEvaluatedJavascript
    assertTrue(js, js.startsWith("window.androidJsCallback("))
    val args = JSONArray("[" + js.removePrefix("window.androidJsCallback(").removeSuffix(")") + "]")
    assertEquals("7", args.getString(0))
    return args.getString(1)
}

/** Answers the last permission request as Android delivers the user's answer. */
fun Activity.answerPermissions(grant: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    val results = IntArray(request.requestedPermissions.size) {
        if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    if (grant) shadowOf(application).grantPermissions(*request.requestedPermissions)
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until done holds, while another thread (Ion, a server) does its part. */
fun waitFor(done: () -> Boolean) {
    for (i in 0 until 500) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/** Posts the sign-in form as the browser would; gives the redirect's Location. */
fun postSignIn(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.close()
    assertEquals(302, connection.responseCode)
    return connection.getHeaderField("Location")
}
