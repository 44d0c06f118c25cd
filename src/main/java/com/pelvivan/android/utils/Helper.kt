/*
 * Stateless helpers over SharedPreferences and Android intents. Each data method treats the
 * preferences file named by key as holding one Gson-encoded string-to-string map, stored as JSON
 * under that same key. Every call reads and decodes the whole map, changes it and writes the whole
 * map back with apply(). setData creates entries under random UUIDs, which getData, updateData and
 * delData then address. Separate files hold the alarm type and the pause time, and needRefresh
 * compares the pause time against the clock.
 */
package com.pelvivan.android.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.UUID

object Helper {

    /**
     * Stores obj under a fresh random UUID and returns that id; a missing store starts from an
     * empty map.
     */
    fun setData(ctx: Context, key: String, obj: String): String {

        val prefs: SharedPreferences = ctx.getSharedPreferences(key, Context.MODE_PRIVATE)

        val sr = prefs.getString(key, "")
        val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
        var map: HashMap<String, String> = HashMap()

        // An absent preference reads as "" through the default, so the first write skips decoding.
        if (sr!!.isNotEmpty()) {
            map = Gson().fromJson<Any>(sr, type) as HashMap<String, String>
        }

        var id = UUID.randomUUID().toString()

        // "MyAccount" holds a single entry, so its existing key is reused
        if (map.size > 0 && key == "MyAccount")
            id = map.keys.first()

        map[id] = obj

        val editor = prefs.edit()
        editor.putString(key, Gson().toJson(map))
        editor.apply()

        return id
    }

    /**
     * Looks up uuid in the decoded map; a missing id or an empty store yields the text "null",
     * because toString() on a null String? returns that rather than an empty string.
     */
    fun getData(ctx: Context, key: String, uuid: String): String {

        val prefs: SharedPreferences = ctx.getSharedPreferences(key, Context.MODE_PRIVATE)

        val sr = prefs.getString(key, "")
        val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
        var map: HashMap<String, String> = HashMap()

        if (sr!!.isNotEmpty()) {
            map = Gson().fromJson<Any>(sr, type) as HashMap<String, String>
        }

        return map[uuid].toString()
    }

    /**
     * Writes obj under uuid whether or not that id exists, adding it if absent; when the store is
     * empty nothing is written, so the first entry has to come from setData.
     */
    fun updateData(ctx: Context, key: String, uuid: String, obj: String) {

        val prefs: SharedPreferences = ctx.getSharedPreferences(key, Context.MODE_PRIVATE)

        val sr = prefs.getString(key, "")
        val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
        var map: HashMap<String, String> = HashMap()

        if (sr!!.isNotEmpty()) {
            map = Gson().fromJson<Any>(sr, type) as HashMap<String, String>
            map[uuid] = obj

            val editor = prefs.edit()
            editor.putString(key, Gson().toJson(map))
            editor.apply()
        }
    }

    /**
     * Removing an unknown uuid leaves the map unchanged but still rewrites it; an empty store is
     * left untouched.
     */
    fun delData(ctx: Context, key: String, uuid: String) {

        val prefs: SharedPreferences = ctx.getSharedPreferences(key, Context.MODE_PRIVATE)

        val sr = prefs.getString(key, "")
        val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
        var map: HashMap<String, String> = HashMap()

        if (sr!!.isNotEmpty()) {
            map = Gson().fromJson<Any>(sr, type) as HashMap<String, String>
            map.remove(uuid)

            val editor = prefs.edit()
            editor.putString(key, Gson().toJson(map))
            editor.apply()
        }
    }

    /**
     * Clears every entry by storing the JSON of an empty map, "{}", instead of removing the
     * preference, so getDataMap afterwards returns an empty map.
     */
    fun delDataMap(ctx: Context, key: String) {

        val prefs: SharedPreferences = ctx.getSharedPreferences(key, Context.MODE_PRIVATE)

        val sr = prefs.getString(key, "")
        val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
        var map: HashMap<String, String> = HashMap()

        if (sr!!.isNotEmpty()) {
            map = Gson().fromJson<Any>(sr, type) as HashMap<String, String>
            map.clear()

            val editor = prefs.edit()
            editor.putString(key, Gson().toJson(map))
            editor.apply()
        }
    }

    /**
     * Returns the decoded map, or a new empty map when nothing is stored; changes made to the
     * result are not written back.
     */
    fun getDataMap(ctx: Context, key: String): HashMap<String, String> {

        val prefs: SharedPreferences = ctx.getSharedPreferences(key, Context.MODE_PRIVATE)
        val sr = prefs.getString(key, "")
        val type: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
        var map: HashMap<String, String> = HashMap()

        if (sr!!.isNotEmpty()) {
            map = Gson().fromJson<Any>(sr, type) as HashMap<String, String>
        }

        return map
    }

    /**
     * Falls back to "alarm1" when no alarm type has been saved.
     */
    fun getAlarmType(context: Context): String {
        val prefs = context.getSharedPreferences("AlarmType", Context.MODE_PRIVATE)
        return prefs.getString("AlarmType", "alarm1")!!
    }


    fun setAlarmType(context: Context, alarmType: String) {
        val prefs = context.getSharedPreferences(
            "AlarmType",
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putString(
            "AlarmType",
            alarmType
        )
        editor.apply()
    }

    /**
     * Inserts saddr and daddr into a maps directions URL and targets the Google Maps activity by
     * class name, so startActivity throws ActivityNotFoundException if that activity is not
     * installed.
     */
    fun doDirection(ctx: Context, saddr: String, daddr: String) {

        val someAddress =
            "http://maps.google.com/maps?f=d&source=s_d&t=m&dirflg=d&saddr=$saddr&daddr=$daddr"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(someAddress))

        intent.addFlags(0)
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        ctx.startActivity(intent)
    }

    /**
     * Returns true only when there is an active network that reports itself connected; with no
     * active network the result is false.
     */
    fun checkConnection(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetworkInfo
        return if (activeNetwork != null) {
            activeNetwork.isConnected
        } else {
            false
        }
    }

    /**
     * When nothing has been saved, the default is the current time, so the elapsed time reads as
     * about zero.
     */
    fun getPauseTime(context: Context): Long {
        val prefs = context.getSharedPreferences(
            "PauseTime", Context.MODE_PRIVATE
        )
        return prefs.getLong("PauseTime", System.currentTimeMillis())
    }

    fun setPauseTime(context: Context) {
        val prefs = context.getSharedPreferences(
            "PauseTime",
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putLong("PauseTime", System.currentTimeMillis())
        editor.apply()
    }


    /**
     * Returns true once more than 3600000 ms (one hour) have passed since setPauseTime. For
     * example, a pause saved at 1000000 checked at 4700000 gives 3700000, which is true. A stored
     * 0 returns false.
     */
    fun needRefresh(context: Context): Boolean {
        val tm = getPauseTime(context)
        return if (tm == 0L) {
            false
        } else {
            (System.currentTimeMillis() - getPauseTime(context)) > 3600000
        }
    }


    /**
     * Compares serviceClassName with the fully qualified class name of each running service that
     * ActivityManager reports, printing every name it checks, and returns at the first match.
     */
    fun isMyServiceRunning(context: Context, serviceClassName: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        for (service in manager!!.getRunningServices(Integer.MAX_VALUE)) {
            println(" --------------: " + service.service.className)
            if (serviceClassName == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * ACTION_DIAL opens the dialer with url, normally a tel: URI, and does not place the call
     * itself.
     */
    fun doCall(context: Context, url: String) {
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        context.startActivity(callIntent)
    }
}
