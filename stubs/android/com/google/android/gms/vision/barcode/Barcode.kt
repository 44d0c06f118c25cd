// Stand-in for Google Play services' vision Barcode, which no registry here serves: the one member
// that the app reads.
package com.google.android.gms.vision.barcode

class Barcode(val displayValue: String)
