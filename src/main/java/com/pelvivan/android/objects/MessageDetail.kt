/*
 * Mutable holder for a message's text fields; badge starts as "0", every other field as empty.
 */
package com.pelvivan.android.objects

class MessageDetail {

    var title: String = ""
    var body: String = ""
    var sound: String = ""
    var badge: String = "0"
    var command: String = ""
}
