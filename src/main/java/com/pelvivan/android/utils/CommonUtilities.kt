/*
 * Process-wide mutable settings held in a singleton: session strings, location, scanned text, URLs
 * and fixed permission request codes. getDeviceId builds its result from deviceid and APPID, so
 * deviceid must be set before callers can get a non-empty id.
 */
package com.pelvivan.android.utils

object CommonUtilities {
    var token: String = ""
    var barcode: String    = ""
    var barcodeToken: String = ""
    public var deviceid: String?    = ""
    var version: String  = "1.0.0"

    /**
     * Both coordinates start at -180.0 until something assigns them.
     */
    var latitude: Double     = -180.0
    var longitude: Double   = -180.0
    var scanedText: String   = ""

    public const val APPID: String  = "YOUR_APP_ID"
    public const val AppName = "Pharmasave"

    public const val CAMERA_PERMISSION = 0
    public const val LOCATION_PERMISSION = 1
    public const val STORAGE_PERMISSION = 2
    public var baseUrl: String = ""
    public var flyerId: String = ""

    var isDemo: Boolean = false

    public const val CAMERA_PERMISSION2 = 3

    public const val STORAGE_PERMISSION2 = 4

    /**
     * For deviceid "abc" this returns "android-YOUR_APP_ID-abc"; a null or empty deviceid gives an
     * empty string.
     */
    public fun getDeviceId(): String {
        if (deviceid != null && deviceid!!.length > 0)
            return "android-$APPID-$deviceid"
        return ""

    }
}
