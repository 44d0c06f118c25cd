// Stand-in for the androidhive barcode reader, which no registry here serves. Its view stands in for
// the camera preview; the camera is a device, so a run hands its frames to onFrame, which decodes
// them with ZXing and reports a code to the activity that holds the fragment.
package info.androidhive.barcode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeReader : Fragment() {

    interface BarcodeReaderListener {
        fun onScanned(barcode: Barcode)
        fun onScannedMultiple(barcodes: List<Barcode>)
        fun onBitmapScanned(sparseArray: SparseArray<Barcode>)
        fun onScanError(errorMessage: String)
        fun onCameraPermissionDenied()
    }

    private var listener: BarcodeReaderListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as BarcodeReaderListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (ContextCompat.checkSelfPermission(inflater.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener?.onCameraPermissionDenied()
        }
        return View(inflater.context)
    }

    // There is no sound file here: playBeep plays a tone.
    fun setBeepSoundFile(fileName: String) {
    }

    fun playBeep() {
        ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    fun onFrame(frame: Bitmap) {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
        try {
            listener?.onScanned(Barcode(MultiFormatReader().decode(image).text))
        } catch (e: NotFoundException) {
            // no code in this frame
        }
    }
}
