/*
 * Hosts a camera barcode fragment sized to the screen. On the first decoded barcode it stores the
 * display text in CommonUtilities.scanedText and finishes, so the screen that launched it can read
 * the value when it resumes. Only the single-scan and permission-denied callbacks do anything.
 */
package com.pelvivan.android

import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.vision.barcode.Barcode
import com.pelvivan.android.utils.CommonUtilities

import info.androidhive.barcode.BarcodeReader

/**
 * Barcode scanner activity using the camera. On decode, publishes the
 * text via CommonUtilities and finishes.
 */
class ScanActivity : AppCompatActivity(), BarcodeReader.BarcodeReaderListener {

    private var barcodeReader: BarcodeReader? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        val w_px = dm.widthPixels
        val h_px = dm.heightPixels
        val fr = supportFragmentManager.findFragmentById(R.id.barcode_fragment)
        // camera fragment view gets the screen's width and height swapped
        val rlp = RelativeLayout.LayoutParams(h_px, w_px)
        // For example, a 1080x1920 portrait screen gets a 1920x1080 fragment view, centred on the
        // screen.
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        fr!!.view!!.layoutParams = rlp
        barcodeReader = supportFragmentManager.findFragmentById(R.id.barcode_fragment) as BarcodeReader
        // The reader keeps this file name and plays it when playBeep is called in onScanned.
        barcodeReader!!.setBeepSoundFile("beep.ogg")
    }

    // Interface callbacks
    override fun onScanned(barcode: Barcode) {

        // play beep sound
        barcodeReader!!.playBeep()

        // displayValue is the readable barcode content. Finishing returns to TypeCodeActivity,
        // whose onResume looks the code up.
        val barcodeText = barcode.displayValue
        CommonUtilities.scanedText = barcodeText

        this.finish()
    }

    override fun onScannedMultiple(barcodes: List<Barcode>) {

    }

    override fun onCameraPermissionDenied() {
        Toast.makeText(applicationContext, "Camera permission denied!", Toast.LENGTH_LONG).show()
    }

    // not required
    override fun onScanError(errorMessage: String) {

    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>){

    }
}
