package com.pelvivan.android.jsBridge

/**
 * Takes the messages whose handler name is not registered and answers them with an empty answer.
 */
class DefaultHandler : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        function?.onCallBack("")
    }
}
