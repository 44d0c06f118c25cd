/*
 * Shows the flyer page in a WebView with JavaScript on, loading CommonUtilities.flyerId directly
 * as the URL; BridgeTest expects the OpenUrl command to start it with the flyer link.
 */
package com.pelvivan.android

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.pelvivan.android.utils.CommonUtilities

/**
 * Shows the flyer link that the web app opened.
 */
class FlyerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(CommonUtilities.flyerId)
    }
}
