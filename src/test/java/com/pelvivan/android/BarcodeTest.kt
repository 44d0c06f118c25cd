/*
 * Robolectric tests of the barcode screens. BarcodeActivity draws CommonUtilities.barcode as an
 * Aztec image, ScanActivity reads frames from the barcode reader fragment, and TypeCodeActivity
 * looks codes up against the server in rx and shows the outcome as a toast. The screens hand
 * values to each other and to MainActivity through static CommonUtilities fields, so signIn resets
 * them before each test and the server is stopped after it. Lookups finish on another thread, so
 * results are awaited with waitFor instead of idle.
 */
package com.pelvivan.android

import RxApiServer
import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.aztec.AztecReader
import com.google.zxing.common.HybridBinarizer
import com.pelvivan.android.utils.CommonUtilities

import info.androidhive.barcode.BarcodeReader

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BarcodeTest {

    private val rx = RxApiServer(0, listOf("12345"))

    @Before
    fun signIn() {
        CommonUtilities.baseUrl = rx.baseUrl()
        // The redirect's Location carries the token between "access_token=" and the next "&", so
        // "...#access_token=abc&x=1" gives "abc", the same token WebActivity would keep.
        CommonUtilities.token = postSignIn(rx.baseUrl() + "/oauth/authorize").substringAfter("access_token=").substringBefore("&")
        // Clears the code left by an earlier test; scannedCodeIsPickedUpAndLookedUp shows that
        // TypeCodeActivity starts a lookup on setup when this holds a code.
        CommonUtilities.scanedText = ""
    }

    @After
    fun stop() = rx.stop()

    /**
     * Renders a real Aztec image for the given text, so the scanner test can feed a true barcode
     * frame instead of a made-up bitmap.
     */
    private fun shownBarcode(text: String): Bitmap {
        CommonUtilities.barcode = text
        val screen = Robolectric.buildActivity(BarcodeActivity::class.java).setup().get()
        return (screen.findViewById<ImageView>(R.id.barcode).drawable as BitmapDrawable).bitmap
    }

    private fun typeCode(screen: TypeCodeActivity, code: String) {
        screen.findViewById<TextView>(R.id.enterBarcode).performClick()
        // The code entry box lives in a popup window, which only exists after enterBarcode is
        // clicked, so the click must come first.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.enterCode).setText(code)
        popup.findViewById<Button>(R.id.submitCode).performClick()
    }

    private fun toastAfterLookup(): String {
        // A toast left by an earlier step would end this wait at once, which is why the tests call
        // ShadowToast.reset before each new lookup.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun scanBarcodeShowsTheAztecCodeAndLeadsOn() {
        val shop = startShop().get()
        shop.send(MainActivity.ScanBarcode, "{\"Barcode\":\"PHARM-001\",\"Token\":\"T-9\"}")
        val intent = shadowOf(shop).nextStartedActivity
        assertEquals(BarcodeActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(BarcodeActivity::class.java, intent).setup().get()
        val bitmap = (screen.findViewById<ImageView>(R.id.barcode).drawable as BitmapDrawable).bitmap
        // Pixels are copied row by row with a stride of the bitmap width, then binarized and
        // decoded with ZXing's Aztec reader, proving the image encodes the Barcode field.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        assertEquals("PHARM-001", AztecReader().decode(image).text)
        assertEquals("T-9", screen.findViewById<TextView>(R.id.barcodeToken).text.toString())

        // The info link leads to the typed-code screen and closes the barcode screen.
        screen.findViewById<TextView>(R.id.info).performClick()
        assertEquals(TypeCodeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun typedCodeIsLookedUpAndAnsweredToThePage() {
        val shop = startShop()
        shop.get().send(MainActivity.ScanBarcode, "{\"Barcode\":\"\",\"Token\":\"\"}")
        // Pausing the shop here lets the resume below deliver the lookup result to the page as the
        // bridge answer.
        shop.pause()
        val screen = Robolectric.buildActivity(TypeCodeActivity::class.java).setup().get()

        // An empty code is rejected on the spot without a lookup, so the toast is read directly
        // instead of awaited.
        typeCode(screen, "")
        assertEquals("Please enter your code.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        typeCode(screen, "R99999")
        assertEquals("Registration code not found.", toastAfterLookup())
        assertFalse(screen.isFinishing)
        ShadowToast.reset()
        // The leading "PL~" marker and the "R" before the digits are removed, so this lookup uses
        // 12345, which the server in rx was created with.
        typeCode(screen, "PL~X1|R12345|")
        assertEquals("Your prescription profile is linked.", toastAfterLookup())
        assertTrue(screen.isFinishing)

        shop.resume()
        // The answer is a JSON string, so the registration code arrives wrapped in quotes.
        assertEquals("\"12345\"", shop.get().answer())
    }

    @Test
    fun failedLookupToastsAndParsingKeepsTheRegistrationCode() {
        // With the server stopped every lookup fails, so the rewrites of scanedText can be checked
        // alone and the failure toast is expected at the end.
        rx.stop()
        val screen = Robolectric.buildActivity(TypeCodeActivity::class.java).setup().get()
        // Each pair is a scanned text and what scanedText must hold after lookupRegistrationCode:
        // "X1|R12345|" gives "12345", "R1|PL~R2" gives "2", "AB|PL~C" gives "AB|C", and "R|X"
        // stays as it is.
        for ((scanned, code) in listOf("X1|R12345|" to "12345", "R1|PL~R2" to "2", "AB|PL~C" to "AB|C", "R|X" to "R|X")) {
            CommonUtilities.scanedText = scanned
            screen.lookupRegistrationCode()
            assertEquals(code, CommonUtilities.scanedText)
        }
        assertEquals("can't find the registration code, please verify and try again.", toastAfterLookup())
    }

    @Test
    fun scannedCodeIsPickedUpAndLookedUp() {
        val bitmap = shownBarcode("PL~X1|R12345|")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        (scan.supportFragmentManager.findFragmentById(R.id.barcode_fragment) as BarcodeReader).onFrame(bitmap)
        assertEquals("PL~X1|R12345|", CommonUtilities.scanedText)
        assertTrue(scan.isFinishing)

        // A fresh TypeCodeActivity finds the scanned text and looks it up without any typing.
        val screen = Robolectric.buildActivity(TypeCodeActivity::class.java).setup().get()
        assertEquals("Your prescription profile is linked.", toastAfterLookup())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun scanWithoutCameraPermissionSaysSo() {
        // No CAMERA permission is granted in this test, so the scan screen only shows the refusal
        // toast.
        Robolectric.buildActivity(ScanActivity::class.java).setup()
        assertEquals("Camera permission denied!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backLeadsToTheBarcodeAndRefreshesThePage() {
        val screen = Robolectric.buildActivity(TypeCodeActivity::class.java).setup().get()
        // Back from the typed-code screen returns to the barcode screen instead of simply closing
        // it.
        screen.onBackPressed()
        assertEquals(BarcodeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        val shop = startShop()
        shop.get().send(MainActivity.ScanBarcode, "{\"Barcode\":\"\",\"Token\":\"\"}")
        shop.pause().resume()
        // With scanedText left empty by signIn, resuming the shop answers the page with "REFRESH"
        // instead of a code.
        assertEquals("\"REFRESH\"", shop.get().answer())
    }
}
