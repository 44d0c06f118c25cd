package com.pelvivan.android.jsBridge

/**
 * Hands an answer back to the page that sent the message.
 */
fun interface CallBackFunction {
    fun onCallBack(data: String?)
}
