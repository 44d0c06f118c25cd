/*
 * Plain mutable holder pairing two strings, cmd and obj, both starting empty.
 */
package com.pelvivan.android.objects

class JsCommand {

    var cmd = ""
    var obj = ""
}
