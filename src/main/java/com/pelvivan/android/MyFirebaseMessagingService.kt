/*
 * Receives push messages, gathers their content into a MessageDetail and posts each one as a
 * custom-layout notification that opens MainActivity. onMessageReceived copies known keys from the
 * data payload and falls back to the notification payload when the data body is missing or empty.
 * It then hands the result to sendNotification. On Android O and later the channel must exist
 * before notify, so sendNotification creates it on every call with the same id that the builder
 * uses.
 */
package com.pelvivan.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvivan.android.objects.MessageDetail

import java.util.Random

/**
 * FirebaseMessagingService handling token refresh and incoming push
 * notifications. Incoming messages are shown through a custom remote view.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(mToken: String) {
        println("on New Token: $mToken")
        super.onNewToken(mToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("FireBase", "Message data payload: " + remoteMessage.data)

        }

        // Copy the data payload fields into the message detail.
        val messageDetail = MessageDetail()
        // Only keys present in the data map are copied; absent keys leave whatever MessageDetail
        // starts with.
        try {
            if(remoteMessage.data.containsKey("body")){
                messageDetail.body = remoteMessage.data["body"].toString()
            }
            if(remoteMessage.data.containsKey("title")){
                messageDetail.title = remoteMessage.data["title"].toString()
            }
            if(remoteMessage.data.containsKey("sound")){
                messageDetail.sound = remoteMessage.data["sound"].toString()
            }
            if(remoteMessage.data.containsKey("command")){
                messageDetail.command = remoteMessage.data["command"].toString()
            }
            if(remoteMessage.data.containsKey("badge")){
                messageDetail.badge = remoteMessage.data["badge"].toString()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }

        var body: String? = null
        try{
            body = messageDetail.body
        } catch (e: Exception) {
        }

        if (body != null && body.isEmpty() ==  false) {

        } else {
            // Fall back to the notification payload.
            val body1 = remoteMessage.notification?.body
            // When neither payload carries a body, the text "Parse Error" is used, so a
            // notification is still posted.
            if (body1 != null && body1.isEmpty() == false) {

                messageDetail.body = remoteMessage.notification?.body!!
                // The title comes from the same notification payload, or is empty so that
                // sendNotification uses the app name.
                messageDetail.title = remoteMessage.notification?.title ?: ""
            } else {
                // no message content
                messageDetail.body = "Parse Error"
            }
        }

        sendNotification(messageDetail)
    }

    private fun sendNotification(messageDetail: MessageDetail) {

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        var messageTitle = getString(R.string.app_name)

        // An empty title keeps the application name as the heading.
        if(messageDetail.title.length > 0){
            messageTitle = messageDetail.title
        }

        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes the activities above
        // it instead of starting a second copy. The body travels as the notificationMessage extra.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("notificationMessage", messageDetail.body)

        // With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
        // PendingIntent, and each call replaces its extra with the latest body.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        //Setting up Notification channels for android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Creating a channel whose id already exists does not reset its importance, lights or
            // vibration. The id must match the one given to the builder below.
            val notificationChannel = NotificationChannel("com.cellflare.pushnotification", "ANDROID CHANNEL", importance)
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.lockscreenVisibility =
                Notification.VISIBILITY_PRIVATE
            notificationChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Get the layouts to use in the custom notification
        val notificationLayout = RemoteViews(packageName, R.layout.custom_push)
        notificationLayout.setTextViewText(R.id.title,messageTitle)
        notificationLayout.setTextViewText(R.id.text, messageDetail.body)

        val notificationLayoutExpanded = RemoteViews(packageName, R.layout.custom_push_expanded)
        notificationLayoutExpanded.setTextViewText(R.id.title,messageTitle)
        notificationLayoutExpanded.setTextViewText(R.id.text, messageDetail.body)
        val notificationBuilder =
            NotificationCompat.Builder(this, "com.cellflare.pushnotification")
                .setSmallIcon(R.drawable.push_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayoutExpanded)

        // The badge string is parsed as a base-10 integer and used as the count attached to the
        // notification.
        val notification = notificationBuilder.setNumber(messageDetail.badge.toInt()).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val rand = Random()
        // A random id means each message posts a separate notification rather than replacing the
        // previous one.
        val notificationId = rand.nextInt()
        notificationManager.notify(notificationId /* ID of notification */, notification)
    }
}
