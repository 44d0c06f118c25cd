/*
 * Shows the stored barcode as an Aztec image and the stored token text, both read from
 * CommonUtilities. Each value is drawn only when it is non-empty, so otherwise the views keep
 * their layout defaults. The instruction text becomes a link to TypeCodeActivity. renderBarcode
 * builds the bitmap from a ZXing bit matrix one pixel at a time.
 */
package com.pelvivan.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.pelvivan.android.utils.CommonUtilities

/**
 * Renders the user's linked barcode (if any) and leads to the screen
 * for scanning or typing a registration code.
 */
class BarcodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_barcode)

        if (CommonUtilities.barcode.length > 0) {
            val barcodeBitmap = renderBarcode(CommonUtilities.barcode)
            findViewById<ImageView>(R.id.barcode).setImageBitmap(barcodeBitmap)
        }

        if (CommonUtilities.barcodeToken.length > 0) {
            findViewById<TextView>(R.id.barcodeToken).text = CommonUtilities.barcodeToken
        }

        val instruction =
            "If your pharmacy has provided a barcode to link to your prescription profile, " +
            "please click <font color='red'>here</font> to scan it."
        // The flags overload of fromHtml exists only from API 24 (N), so older devices use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.info).text =
                Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            findViewById<TextView>(R.id.info).text = Html.fromHtml(instruction)
        }

        // The whole info view is the click target, not just the red word. This screen finishes so
        // it is not left beneath the code entry screen.
        findViewById<TextView>(R.id.info).setOnClickListener {
            startActivity(Intent(this, TypeCodeActivity::class.java))
            finish()
        }
    }

    @Throws(Exception::class)
    private fun renderBarcode(input: String): Bitmap {
        val width = 800
        val height = 800
        var b: BitMatrix
        val pixels: IntArray

        val writer = MultiFormatWriter()
        b = writer.encode(input, BarcodeFormat.AZTEC, width, height)

        // Sizes come from the matrix rather than the requested 800, so the pixel array matches
        // whatever the writer returned.
        val w = b.width
        val h = b.height
        pixels = IntArray(w * h)
        for (y in 0 until h) {
            // Pixels are stored row by row: with w = 800, module (x=3, y=2) lands at index 2*800+3
            // = 1603, matching the stride w passed to setPixels.
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (b.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

}
