/*
 * Robolectric tests of MyFirebaseMessagingService. posted delivers one RemoteMessage to the
 * service and returns the single notification it posts, and shown inflates its normal and expanded
 * layouts and checks they agree. The tests cover data messages, a missing title, a notification
 * payload, and a message with neither.
 */
package com.pelvivan.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun posted(message: RemoteMessage): Notification {
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(message)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails if more or fewer than one notification is posted, which is why the last
        // test cancels all of them between its two messages.
        return shadowOf(manager).allNotifications.single()
    }

    private fun shown(notification: Notification): List<String> {
        // Both layouts are inflated, and their title and text must match, so each test checks the
        // two views at once.
        val views = listOf(notification.contentView, notification.bigContentView).map { it.apply(app, FrameLayout(app)) }
        val texts = views.map { listOf(it.findViewById<TextView>(R.id.title).text, it.findViewById<TextView>(R.id.text).text) }
        assertEquals(texts[0], texts[1])
        return texts[0].map { it.toString() }
    }

    @Test
    fun dataMessageIsNotifiedAndOpensTheShop() {
        // The badge string "3" becomes the notification number 3, and tapping the notification
        // opens MainActivity with the body as an extra.
        val message = RemoteMessage.Builder("shop@push").setData(mapOf("title" to "Sale", "body" to "Half price today", "badge" to "3")).build()
        val notification = posted(message)
        assertEquals("com.cellflare.pushnotification", notification.channelId)
        assertEquals(listOf("Sale", "Half price today"), shown(notification))
        assertEquals(3, notification.number)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("Half price today", intent.getStringExtra("notificationMessage"))
    }

    @Test
    fun untitledDataMessageTakesTheAppName() {
        // A data message without a title shows the app's name instead.
        val notification = posted(RemoteMessage.Builder("shop@push").setData(mapOf("body" to "Ready for pickup")).build())
        assertEquals(listOf("ShopApp", "Ready for pickup"), shown(notification))
    }

    @Test
    fun notificationPayloadIsUsedElseParseError() {
        val payload = Bundle()
        // These keys give the RemoteMessage a notification payload, whose title and body are shown
        // when no data is present.
        payload.putString("gcm.n.e", "1")
        payload.putString("gcm.n.title", "Refill")
        payload.putString("gcm.n.body", "Your refill is ready")
        assertEquals(listOf("Refill", "Your refill is ready"), shown(posted(RemoteMessage(payload))))
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // An empty message has neither data nor notification payload and shows "Parse Error" under
        // the app's name.
        assertEquals(listOf("ShopApp", "Parse Error"), shown(posted(RemoteMessage(Bundle()))))
    }
}
