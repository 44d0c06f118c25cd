package com.pelvivan.android

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.pelvivan.android.utils.CommonUtilities

/**
 * The sign-in page of the Rx service. The access token that its redirect carries is kept in
 * CommonUtilities.token, where MainActivity picks it up on resume.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // OAuth's token flow puts the token in the fragment.
                val token = Regex("[#&]access_token=([^&#]+)").find(url ?: "")?.groupValues?.get(1)
                if (token != null) {
                    CommonUtilities.token = Uri.decode(token)
                    finish()
                }
            }
        }
        webView.loadUrl("${CommonUtilities.baseUrl}/oauth/authorize?response_type=token&client_id=${CommonUtilities.APPID}")
    }
}
