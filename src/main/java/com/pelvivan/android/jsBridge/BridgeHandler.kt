package com.pelvivan.android.jsBridge

/**
 * Answers one message from the page; function is null when the page wants no answer.
 */
fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction?)
}
