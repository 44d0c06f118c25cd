package com.pelvivan.android.jsBridge

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONObject

/**
 * The WebView that carries the bridge: the page calls androidJs.send(handlerName, data, callbackId)
 * and gets the answer through window.androidJsCallback(callbackId, answer).
 */
class BridgeWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    private val handlers = HashMap<String, BridgeHandler>()
    private var defaultHandler: BridgeHandler? = null

    init {
        addJavascriptInterface(JsObject(), "androidJs")
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        handlers[handlerName] = handler
    }

    fun setDefaultHandler(handler: BridgeHandler) {
        defaultHandler = handler
    }

    inner class JsObject {
        // Called on the JavaScript thread; the handler runs on the UI thread.
        @JavascriptInterface
        fun send(handlerName: String?, data: String?, callbackId: String?) {
            post {
                val handler = handlers[handlerName] ?: defaultHandler
                handler?.handler(data) { answer ->
                    evaluateJavascript("window.androidJsCallback(${JSONObject.quote(callbackId)}, ${JSONObject.quote(answer)})", null)
                }
            }
        }
    }
}
