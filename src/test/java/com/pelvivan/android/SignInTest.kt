/*
 * Runs the OAuth sign-in round trip under Robolectric against a local RxApiServer. A token request
 * sent to MainActivity must start WebActivity on the server's authorize URL. A page start on the
 * redirect from postSignIn must then store the token and finish WebActivity, and the resumed shop
 * must answer that token as JSON.
 */
package com.pelvivan.android

import RxApiServer
import android.webkit.WebView

import com.pelvivan.android.utils.CommonUtilities

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Port 0 lets the system pick a free port, and baseUrl reads the bound port back, so every URL
     * in the test follows it.
     */
    private val rx = RxApiServer(0, listOf("12345"))

    @After
    fun stop() = rx.stop()

    @Test
    fun requestOauthTokenSignsInAndAnswersTheToken() {
        val shop = startShop()
        shop.get().send(MainActivity.RequestOauthToken, "{\"isDemo\":false,\"BaseUrl\":\"${rx.baseUrl()}\"}")
        val intent = shadowOf(shop.get()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        shop.pause()

        val signIn = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val page = signIn.web()
        val url = "${rx.baseUrl()}/oauth/authorize?response_type=token&client_id=YOUR_APP_ID"
        assertEquals(url, page.lastLoadedUrl)
        val webView = signIn.findViewById<WebView>(R.id.webView)
        page.webViewClient.onPageStarted(webView, url, null)
        // The authorize URL itself carries no access_token, so this page start must leave the
        // sign-in screen open.
        assertFalse(signIn.isFinishing)

        val done = postSignIn(url)
        page.webViewClient.onPageStarted(webView, rx.baseUrl() + done, null)
        // For a redirect such as /oauth/done#access_token=abc&token_type=bearer, this gives abc.
        val token = done.substringAfter("access_token=").substringBefore("&")
        assertEquals(token, CommonUtilities.token)
        assertTrue(signIn.isFinishing)

        shop.resume()
        assertEquals("{\"Token\":\"$token\"}", shop.get().answer())
    }
}
