/*
 * Robolectric tests of the commands that the page sends to MainActivity through the bridge. Each
 * test calls send with a command and a JSON object, as the page would, and reads the reply that
 * the bridge passes to window.androidJsCallback through answer. They cover stored data under a
 * key, the saved account, app and device info, the last GPS fix, URL opening, closing the app, and
 * the reply for an unregistered handler name.
 */
package com.pelvivan.android

import android.content.Intent
import android.provider.Settings

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvivan.android.utils.CommonUtilities
import com.pelvivan.android.utils.Helper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * Sends the command and parses the reply as a JSON object; the reply must be an object or
     * parsing fails.
     */
    private fun MainActivity.json(cmd: String, obj: String): JsonObject {
        send(cmd, obj)
        return JsonParser.parseString(answer()).asJsonObject
    }

    /**
     * Reads the "cart" entries through GetData; ids is spliced into the JSON after the Key, for
     * example ",\"Ids\":[\"a\"]", to ask for only those entries. It maps each Id to its object
     * serialized back to JSON text.
     */
    private fun MainActivity.stored(ids: String = ""): Map<String, String> =
        json(MainActivity.GetData, "{\"Key\":\"cart\"$ids}").getAsJsonArray("Objs")
            .associate { it.asJsonObject["Id"].asString to it.asJsonObject["Obj"].toString() }

    @Test
    fun dataCommandsKeepEachObjectUnderItsId() {
        val shop = startShop().get()
        val set = shop.json(MainActivity.SetData, "{\"Key\":\"cart\",\"Objs\":[{\"Sku\":\"A1\"},\"soap\"]}")
        assertEquals("cart", set["Key"].asString)
        // SetData returns one Id per stored object; the map is inverted so each Id can be found by
        // its object.
        val ids = set.getAsJsonArray("Ids").associate { it.asJsonObject["Obj"].toString() to it.asJsonObject["Id"].asString }
        val first = ids.getValue("{\"Sku\":\"A1\"}")
        val second = ids.getValue("\"soap\"")
        // With an Ids filter only the first object comes back; without one both do.
        assertEquals(mapOf(first to "{\"Sku\":\"A1\"}"), shop.stored(",\"Ids\":[\"$first\"]"))
        assertEquals(mapOf(first to "{\"Sku\":\"A1\"}", second to "\"soap\""), shop.stored())

        // UpdateData replaces the object kept under an existing Id and returns that Id with "OK".
        val update = shop.json(MainActivity.UpdateData, "{\"Key\":\"cart\",\"Id\":\"$second\",\"Obj\":\"shampoo\"}")
        assertEquals(second, update["Id"].asString)
        assertEquals("OK", update["Msg"].asString)
        val deleted = shop.json(MainActivity.DelData, "{\"Key\":\"cart\",\"Ids\":[\"$first\"]}")
        // DelData returns the Ids it was given.
        assertEquals("[\"$first\"]", deleted["Ids"].toString())
        assertEquals(mapOf(second to "\"shampoo\""), shop.stored())
        // An update may change the stored value's type, here from a string to an object.
        shop.send(MainActivity.UpdateData, "{\"Key\":\"cart\",\"Id\":\"$second\",\"Obj\":{\"Sku\":\"B2\"}}")
        assertEquals(mapOf(second to "{\"Sku\":\"B2\"}"), shop.stored())

        // DelData with no Ids empties the key, yet its reply lists no Ids.
        assertEquals("[]", shop.json(MainActivity.DelData, "{\"Key\":\"cart\"}")["Ids"].toString())
        assertEquals(emptyMap<String, String>(), shop.stored())
    }

    @Test
    fun saveAccountInfoKeepsOneAccount() {
        val shop = startShop().get()
        shop.send(MainActivity.SaveAccountInfo, "{\"Name\":\"Ann\"}")
        shop.send(MainActivity.SaveAccountInfo, "{\"Name\":\"Bea\"}")
        // Only the last saved account is kept under "MyAccount", so the first name is gone.
        assertEquals(listOf("{\"Name\":\"Bea\"}"), Helper.getDataMap(shop, "MyAccount").values.toList())
    }

    @Test
    fun appInfoNamesTheDevice() {
        // The DeviceId is "android-", the AppId, "-" and the secure ANDROID_ID, so "f00d" gives
        // "android-YOUR_APP_ID-f00d".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "f00d")
        val info = startShop().get().json(MainActivity.AppInfo, "null")
        assertEquals("YOUR_APP_ID", info["AppId"].asString)
        assertEquals("ShopApp", info["AppName"].asString)
        assertEquals("", info["PushToken"].asString)
        assertEquals("android-YOUR_APP_ID-f00d", info["DeviceId"].asString)
    }

    @Test
    fun getGpsGivesTheLastFix() {
        val shop = startShop().get()
        // GetGPS reports the CommonUtilities coordinates as they stand when it is sent, so they
        // are set after start.
        CommonUtilities.latitude = 43.65
        CommonUtilities.longitude = -79.38
        val gps = shop.json(MainActivity.GetGPS, "null")
        assertEquals("43.65", gps["Lat"].asString)
        assertEquals("-79.38", gps["Lon"].asString)
    }

    @Test
    fun openUrlViewsLinksAndVideosAndShowsFlyers() {
        val shop = startShop().get()
        // Ordinary links and video links, even with an upper-case ".MP4" ending, go to an
        // ACTION_VIEW intent carrying the same URL.
        for (url in listOf("https://shop.example/deals", "https://cdn.example/ad.MP4")) {
            shop.send(MainActivity.OpenUrl, "{\"Url\":\"$url\"}")
            val intent = shadowOf(shop).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        val flyer = "https://flyers.shopapp.example/weekly?store=12"
        shop.send(MainActivity.OpenUrl, "{\"Url\":\"$flyer\"}")
        val intent = shadowOf(shop).nextStartedActivity
        // The flyer link opens FlyerActivity instead, which loads exactly that URL.
        assertEquals(FlyerActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(FlyerActivity::class.java, intent).setup().get()
        assertEquals(flyer, page.web().lastLoadedUrl)
    }

    @Test
    fun closeAppFinishes() {
        val shop = startShop().get()
        shop.send(MainActivity.CloseApp)
        assertTrue(shop.isFinishing)
    }

    @Test
    fun unknownHandlerGetsTheDefaultEmptyAnswer() {
        val shop = startShop().get()
        // A handler name that was never registered still gets a reply, the empty answer that
        // DefaultHandler gives.
        shop.send(MainActivity.AppInfo, handler = "noSuchHandler")
        assertEquals("", shop.answer())
    }
}
