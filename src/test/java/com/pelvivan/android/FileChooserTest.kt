/*
 * Robolectric tests of the page's file input and of PDF links. A test calls the WebChromeClient's
 * onShowFileChooser as the page's input would, picks a choice in the dialog it shows, then feeds
 * the started activity a result and checks what reaches the page's ValueCallback.
 * ShadowFileChooserParams stands in for the device's result parsing, because Robolectric has none.
 * The PDF test serves a file from a local HTTP server and checks that it is saved and opened
 * through the app's FileProvider.
 */
package com.pelvivan.android

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress

/** The device's WebView reads the picked file's uri out of the result; Robolectric has no WebView. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * Returns the result's data uri as a one-item array only when the result is RESULT_OK; a
     * cancelled result or an intent without data gives null.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class FileChooserTest {

    /**
     * JUnit builds a new instance for every test, so the cache is cleared through reflection
     * before each test's shop starts.
     */
    init {
        // Each test has new folders, while FileProvider keeps the first ones that it saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private val shop = startShop().get()
    /**
     * Starts as an empty array, not null, so a later assertNull proves that the page's callback
     * was called with null.
     */
    private var picked: Array<Uri>? = arrayOf()

    /** The page's file input asks for a file of this type; gives the dialog's choices and picks one. */
    private fun choose(type: String, choice: String): List<String> {
        // Only the accept type matters to the dialog; the other members return fixed values to
        // satisfy the abstract class.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val webView = shop.findViewById<WebView>(R.id.webView)
        // onShowFileChooser must return true, meaning the app takes over the chooser and will call
        // the callback itself.
        assertTrue(shop.web().webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it }, params))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The choices are read from the dialog's list adapter, and the wanted one is clicked by
        // its position; idle lets the click's handler run.
        val choices = (0 until list.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(null, choices.indexOf(choice), 0)
        idle()
        return choices
    }

    /**
     * Takes the next activity started for a result and checks its action, so each call consumes
     * one started intent.
     */
    private fun started(action: String): Intent {
        val started = shadowOf(shop).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        return started.intent
    }

    @Test
    fun imageFromGalleryReachesThePageAndCancelGivesNull() {
        assertEquals(listOf("Take Photo", "Choose From Gallery", "Cancel"), choose("image/*", "Choose From Gallery"))
        val intent = started(Intent.ACTION_GET_CONTENT)
        assertEquals("image/*", intent.type)
        val photo = Uri.parse("content://com.example.gallery/photos/7")
        val file = File(shop.cacheDir, "photo.jpg")
        // The cursor gives file.path for any column, so the app resolves the gallery uri to this
        // local file when it checks the size.
        shadowOf(shop.contentResolver).setCursor(photo, object : BaseCursor() {
            override fun getColumnIndex(columnName: String) = 0
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = file.path
            override fun close() {}
        })
        // The limit is 50 MB, 50 × 1024 × 1024 = 52428800 bytes, so this file is one byte over;
        // the page then gets null and a toast.
        RandomAccessFile(file, "rw").use { it.setLength(52428801) }
        shadowOf(shop).receiveResult(intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals("Oops, the image is over 50Mb, please try again.", ShadowToast.getTextOfLatestToast())
        assertNull(picked)

        choose("image/*", "Choose From Gallery")
        // At 1024 bytes the same uri passes the check and reaches the page.
        RandomAccessFile(file, "rw").use { it.setLength(1024) }
        shadowOf(shop).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)

        // Cancel hands null to the page without starting any activity.
        choose("image/*", "Cancel")
        assertNull(picked)
    }

    @Test
    fun takePhotoHandsTheCameraFileToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A camera activity with a matching intent filter is registered so the capture intent
        // resolves and Take Photo can start it.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(shop.packageManager).addActivityIfNotPresent(camera)
        shadowOf(shop.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        choose("image/*", "Take Photo")
        val intent = started(MediaStore.ACTION_IMAGE_CAPTURE)
        // The photo's destination is a FileProvider content uri; even though the camera returns
        // null data, the page receives that uri.
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(output.toString(), output.toString().startsWith("content://com.pelvivan.android.fileprovider/"))
        shadowOf(shop).receiveResult(intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), picked)
    }

    @Test
    fun takePhotoWithoutCameraPermissionAsksAndExplainsARefusal() {
        choose("image/*", "Take Photo")
        // Without CAMERA the app asks for it first; a refusal ends in a toast explaining why it is
        // needed.
        assertEquals(Manifest.permission.CAMERA, shadowOf(shop).lastRequestedPermission.requestedPermissions[0])
        shop.answerPermissions(false)
        assertEquals("Please allow using camera to take photo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoFromGallery() {
        // For a video type the first choice becomes Take Video, and the gallery intent keeps the
        // video type.
        assertEquals(listOf("Take Video", "Choose From Gallery", "Cancel"), choose("video/*", "Choose From Gallery"))
        assertEquals("video/*", started(Intent.ACTION_GET_CONTENT).type)
    }

    @Test
    fun pdfLinkIsDownloadedAndShown() {
        val pdf = "%PDF-1.4 weekly leaflet".toByteArray()
        // Port 0 lets the system pick a free loopback port, and the link below is built from the
        // port actually bound.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/docs/leaflet.pdf") {
            it.sendResponseHeaders(200, pdf.size.toLong())
            it.responseBody.use { body -> body.write(pdf) }
        }
        server.start()
        try {
            shop.send(MainActivity.OpenUrl, "{\"Url\":\"http://127.0.0.1:${server.address.port}/docs/leaflet.pdf\"}")
            // The download runs on another thread; peekNextStartedActivity checks for the viewer
            // without consuming it, so it can be read below.
            waitFor { shadowOf(shop).peekNextStartedActivity() != null }
        } finally {
            // Stopping the server in finally frees the port even if the wait times out.
            server.stop(0)
        }
        val view = shadowOf(shop).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("content://com.pelvivan.android.fileprovider/"))
        // The download is saved as the only file in the external Pictures folder, with the served
        // bytes unchanged.
        val saved = shop.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertArrayEquals(pdf, File(saved.path).readBytes())
    }
}
