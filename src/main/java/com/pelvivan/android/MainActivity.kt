/*
 * Hosts a bridge web view that loads the remote shop page and answers the commands the page sends
 * through the "sendFromWeb" handler, each a JSON envelope with a Cmd code and an optional Obj. The
 * data commands read and write keyed records through Helper and reply at once, while the OAuth and
 * barcode commands start other activities and keep the page's callback in a field until onResume
 * answers it. File inputs on the page are served by camera or gallery activities started for a
 * result, and onActivityResult hands the chosen URI back through mFilePathCallback. A permission
 * chain runs through onRequestPermissionsResult: location first, then storage, then camera. A
 * Google API client, once connected, writes the last known latitude and longitude into
 * CommonUtilities, where GetGPS reads them.
 */
package com.pelvivan.android

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.pelvivan.android.jsBridge.BridgeWebView
import com.pelvivan.android.jsBridge.CallBackFunction
import com.pelvivan.android.jsBridge.DefaultHandler
import com.pelvivan.android.objects.JsCommand
import com.pelvivan.android.utils.CommonUtilities
import com.pelvivan.android.utils.Helper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Implements the Google API connection callbacks so getCurrentLocation can pass this activity to
 * the client builder; onConnected is where location reading begins, and the LocationListener
 * methods only log or do nothing.
 */
class MainActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Filled asynchronously by the success listener in registerPush and empty until then, so the
     * URL built in onCreate right after registration starts, and any AppInfo reply sent before the
     * token arrives, can carry an empty token.
     */
    private var pushToken = ""

    /**
     * Lazy so the lookup runs on first use; onCreate calls setContentView before touching webView,
     * and any earlier use would fail the non-null lookup.
     */
    private val webView: BridgeWebView by lazy { findViewById(R.id.webView) }

    /**
     * Set by createImageFile and createVideoFile to the file the camera is told to write; the
     * capture branches of onActivityResult read it to build the content URI returned to the page.
     */
    var currentPhotoPath = ""

    /**
     * Path of the last temporary file made by createFile for a downloaded PDF.
     */
    private var currentFilePath = ""

    companion object{
        /**
         * onCreate appends "&pushtoken=" and the token, so this base must already contain a query
         * string for the appended parameter to be read as one.
         */
        const val BASE_URL = "https://api.shopapp-vendor.example/apps/shopapp/?isnotdevice=0&theme=ios&isios=0"

        /**
         * Command codes compared as strings with the Cmd field of each message from the page;
         * codes with no branch in the sendFromWeb handler are ignored and their callback is never
         * called.
         */
        const val ScanCreditCard = "0"
        const val PickPhoto = "1"
        const val AppInfo = "2"
        const val SaveAccountInfo = "3"
        const val UpdatePushInfo = "4"
        const val ShowMessage = "5"

        const val GetGPS = "6"
        const val SendGPSToBackend_Start = "7"
        const val SendGPSToBackend_Stop = "8"
        const val OpenUrl = "9"

        const val GetAccountInfo = "10"
        const val RequestOauthToken = "11"
        const val ScanBarcode = "12"
        const val GoToFlyer = "13"

        /**
         * Codes 100 to 103 drive the keyed record store in Helper: SetData and GetData replies are
         * built by convertMapToJson, and DelData replies by convertArrayToJson.
         */
        const val SetData = "100"
        const val GetData = "101"
        const val UpdateData = "102"
        const val DelData = "103"

        const val CloseApp = "666"

        private const val JAVASCRIPT_OBJ = "androidJs"
        /**
         * Request codes for startActivityForResult, matched in onActivityResult; they must stay
         * distinct from each other so each result reaches the right branch.
         */
        private const val PICKFILE_REQUEST_CODE = 300
        private const val TAKEPHOTO_REQUEST_CODE = 400
        private const val TAKEVIDEO_REQUEST_CODE = 500
        private const val PICKVIDEOFILE_REQUEST_CODE = 600
    }

    /**
     * The branch for this code in onRequestPermissionsResult is reached only when no
     * CommonUtilities code tested earlier in the chain equals 111.
     */
    private var LOCATION_PERMISSION:Int = 111
    /**
     * Built by createLocationRequest; the client is created once by getCurrentLocation and
     * reconnected or disconnected by onStart and onStop.
     */
    private var mLocationRequest: LocationRequest? = null
    private var mGoogleApiClient: GoogleApiClient? = null

    /**
     * Location results lead to the storage request, storage results (granted or not) to the camera
     * request, and the camera result restarts the activity when coarse location is held;
     * CAMERA_PERMISSION2 resumes a photo capture the page asked for.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CommonUtilities.LOCATION_PERMISSION){
            // If request is canceled, the result arrays are empty.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Storage is requested on both outcomes so the chain continues even when location
                // is denied; only a grant starts the location client.
                requestStoragePermission()
                getCurrentLocation()
            } else {
                requestStoragePermission()
            }
        }else if (requestCode == CommonUtilities.CAMERA_PERMISSION2) {
            // Rechecks the permission instead of reading grantResults, so an empty result array
            // after a cancelled request counts as denied.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Please allow using camera to take photo.", Toast.LENGTH_LONG).show()
            }else{
                dispatchTakePictureIntent()
            }
        }else if (requestCode == CommonUtilities.STORAGE_PERMISSION2) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Error, can not choose picture from library.", Toast.LENGTH_LONG).show()
            }else{
                dispatchTakePictureIntent()
            }
        }else if (requestCode == CommonUtilities.CAMERA_PERMISSION) {
            // Restarts only once location is granted, since a denied location would ask again on every start
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Starts a new MainActivity and finishes this one, so onCreate runs again with
                // location granted and takes the branch that builds the location client.
                val mainIntent = Intent(this@MainActivity, MainActivity::class.java)
                startActivity(mainIntent)
                finish()
            }
        }else if (requestCode == CommonUtilities.STORAGE_PERMISSION) {
            // If request is canceled, the result arrays are empty.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Camera is requested whatever the storage outcome; requestCameraPermission asks
                // nothing when the camera is already held.
                requestCameraPermission()
            } else {
                requestCameraPermission()
            }
        }else if (requestCode == LOCATION_PERMISSION) {
            // Retries startLocationUpdates, which reads the last location if a location permission
            // is now held or asks again if neither is.
            startLocationUpdates()
        }else {
            // Codes not matched above go to the superclass implementation.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Requests no permission: it builds the location request and starts the Google API client, and
     * is called only from onCreate when coarse location is already held.
     */
    private fun requestPermissions(){
        createLocationRequest()
        getCurrentLocation()

    }

    /**
     * Asks for write and read storage together, only when write is missing; when write is held
     * nothing is requested, so the chain stops here and the camera is not requested.
     */
    private fun requestStoragePermission(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE), CommonUtilities.STORAGE_PERMISSION)
        }
    }

    /**
     * When the camera is already held nothing is requested, so the restart in the
     * CAMERA_PERMISSION branch of onRequestPermissionsResult is not reached.
     */
    private fun requestCameraPermission(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA), CommonUtilities.CAMERA_PERMISSION)
        }
    }

    private fun getCurrentLocation() {
        // The client is kept in the field and reused; only the first call builds it, and each call
        // connects it, which leads to onConnected on success.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this, this, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }

        if(mGoogleApiClient != null){
            mGoogleApiClient!!.connect()
        }
    }

    /**
     * Replaces the default back action with a confirmation: only OK finishes, Cancel just closes
     * the dialog, and back never moves through the web view's history.
     */
    override fun onBackPressed() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage("Are you sure you want to exit?")

        builder.setPositiveButton("OK"
        ) { dialogInterface: DialogInterface, i: Int ->
            finish()
        }
        builder.setNegativeButton("Cancel"
        ) { dialogInterface: DialogInterface, i: Int -> }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Shown when onCreate finds no connection and returns before the web view is set up; OK
     * finishes the activity and Cancel only dismisses the dialog.
     */
    private fun networkAlert(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage("Network is not stable at the moment, please check your network or try again later.")
        builder.setPositiveButton("OK"
        ) { dialogInterface: DialogInterface, i: Int ->
            finish()
        }
        builder.setNegativeButton("Cancel"
        ) { dialogInterface: DialogInterface, i: Int -> }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Stored in shared CommonUtilities before the connectivity check, so the device id is set
        // even when the page never loads.
        val android_id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        CommonUtilities.deviceid = android_id
        // Without a connection nothing below runs: no permission request, no push setup and no
        // page load.
        if(!Helper.checkConnection(this)){
            networkAlert()
            return
        }

        // Only coarse location is checked, but coarse and fine are requested together; when
        // missing, the location client starts later from the result in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                CommonUtilities.LOCATION_PERMISSION
            )
        } else{
            //Location Permission already granted
            requestPermissions()
        }
        // The page loads whether or not location is granted
        run {
            // Push registration starts before the page load, so pushToken may still be empty when
            // the URL is built at the end of this block.
            initPush()
            // Cache here and cookies below are cleared on every creation, so the page starts
            // without cookies left from an earlier run.
            webView.clearCache(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The autofill flag exists only from API 26 (O), hence the version guard.
                webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
            }
            webView.settings.savePassword = true
            webView.settings.mediaPlaybackRequiresUserGesture = true
            webView.settings.allowFileAccessFromFileURLs = true
            webView.settings.allowUniversalAccessFromFileURLs = true
            webView.settings.setGeolocationEnabled(true)
            webView.settings.textZoom = 100
            CookieManager.getInstance().removeAllCookies {  }
            // JavaScript must be enabled for the page and for the bridge handlers registered below
            // to work.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.databaseEnabled = true
            webView.settings.setAppCacheEnabled(true)

            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            webView.setDefaultHandler(DefaultHandler())

            // Each command arrives as JSON text such as {"Cmd":"101","Obj":{...}}; an object Obj
            // is kept as its JSON text, any other non-null Obj as its string. Replies go back
            // through function as JSON text, and only some commands reply.
            webView.registerHandler("sendFromWeb"){ data: String?, function: CallBackFunction? ->
                println("get From Web: $data")
                // Malformed text makes parseString throw, and a missing Cmd makes the lookup below
                // throw, so the handler ends without calling back.
                val responseData = JsonParser.parseString(data)
                val responseResult = JsCommand()
                if (responseData.isJsonObject)
                {
                    val responseCmd = responseData.asJsonObject["Cmd"].asString
                    responseResult.cmd = responseCmd
                    if (responseData.asJsonObject.has("Obj"))
                    {
                        if (!responseData.asJsonObject["Obj"].isJsonNull)
                        {
                            // Example: {"Cmd":"101","Obj":{"Key":"cart"}} gives obj
                            // {"Key":"cart"}, while {"Cmd":"3","Obj":"abc"} gives obj abc.
                            val responseObj: String = if (responseData.asJsonObject["Obj"].isJsonObject)
                                responseData.asJsonObject["Obj"].asJsonObject.toString()
                            else
                                responseData.asJsonObject["Obj"].asString
                            responseResult.obj = responseObj
                        }
                    }
                    println("handler = sendFromWeb, data from web = ${responseResult.cmd} ${responseResult.obj}")
                }

                val cmd = responseResult.cmd
                // Obj is {"Key": root, "Objs": [...]}; each element is stored under root by
                // Helper.setData, which returns the key it used. The reply is {"Key": root, "Ids":
                // [{"Id": key, "Obj": value}, ...]}. Only this branch catches exceptions, and on
                // an error it sends no reply.
                if(cmd == SetData){
                    try{
                        val dataObj = JsonParser.parseString(responseResult.obj)
                        var root = ""
                        var data_list = JsonArray()

                        if(dataObj.isJsonObject){
                            //get root
                            if(dataObj.asJsonObject.has("Key")){
                                if (!dataObj.asJsonObject["Key"].isJsonNull)
                                    root = dataObj.asJsonObject["Key"].asString
                            }
                            //get data list
                            if(dataObj.asJsonObject.has("Objs")){
                                if (!dataObj.asJsonObject["Objs"].isJsonNull)
                                    data_list = dataObj.asJsonObject.getAsJsonArray("Objs")
                            }
                        }

                        val keysList: ArrayList<String> = ArrayList<String>()
                        val strMaps: HashMap<String, String> = HashMap<String, String>()
                        for (element in data_list){
                            // With an empty or missing Key nothing is stored and the reply lists
                            // no entries.
                            if(root.isNotEmpty() && data_list.size() > 0){
                                // Strings and numbers are stored as their text; objects and arrays
                                // as JSON text, which convertMapToJson later embeds as JSON again.
                                val dataValue = if (!element.isJsonObject && !element.isJsonArray)
                                    element.asString
                                else
                                    Gson().toJson(element)

                                // Example: Key "notes" with Objs ["a", {"b":1}] stores "a" and
                                // {"b":1} and replies with Ids [{"Id": k1, "Obj": "a"}, {"Id": k2,
                                // "Obj": {"b":1}}], where k1 and k2 are the keys Helper returned;
                                // entries follow HashMap order, not the order sent.
                                val key = Helper.setData(this@MainActivity, root, dataValue)

                                keysList.add(key)
                                strMaps[key] = dataValue
                            }
                        }
                        val dataCallBack = JsCommand()
                        dataCallBack.cmd = responseResult.cmd //SetData
                        // root goes into the reply text without escaping, so it must hold no
                        // double quote or backslash for the reply to stay valid JSON.
                        dataCallBack.obj = "{\"Key\": \"$root\", \"Ids\": ${convertMapToJson(strMaps)}}"

                        // The Gson-encoded string is only printed; the callback receives the
                        // unencoded obj.
                        val jsonStr = Gson().toJson(dataCallBack.obj)
                        println(jsonStr)

                        if (function != null) {
                            function.onCallBack(dataCallBack.obj)
                        }
                    }catch (e:Exception){
                        println("------ Error: ${responseResult.cmd} : ${responseResult.obj}")
                    }
                }else if(cmd == GetData){
                    // Obj is {"Key": root, "Ids": [...]}; there is no try here, so a malformed Obj
                    // throws and no reply is sent.
                    val dataObj = JsonParser.parseString(responseResult.obj)
                    var root = ""
                    var data_keys = JsonArray()

                    if(dataObj.isJsonObject){
                        //get root
                        if(dataObj.asJsonObject.has("Key")){
                            root = if (!dataObj.asJsonObject["Key"].isJsonNull)
                                dataObj.asJsonObject["Key"].asString
                            else
                                ""
                        }
                        //get data list
                        if(dataObj.asJsonObject.has("Ids")){
                            if (!dataObj.asJsonObject["Ids"].isJsonNull)
                                data_keys = dataObj.asJsonObject.getAsJsonArray("Ids")
                        }
                    }

                    val strMaps: HashMap<String, String>

                    // With Ids missing, null or empty the whole map for root comes from
                    // Helper.getDataMap; otherwise each listed id is looked up on its own.
                    if(data_keys.size() == 0){
                        strMaps = Helper.getDataMap(this@MainActivity, root)
                    }else{
                        strMaps = HashMap<String, String>()
                        for (element in data_keys){
                            // Listed ids with an empty root are skipped, giving an empty Objs list
                            // in the reply.
                            if(root.isNotEmpty() && data_keys.size() > 0) {
                                val dataKey = element.asString
                                val dataValue = Helper.getData(this@MainActivity, root, dataKey)
                                strMaps[dataKey] = dataValue
                            }
                        }
                    }

                    val dataCallBack = JsCommand()
                    dataCallBack.cmd = responseResult.cmd //GetData

                    // Reply shape {"Key": root, "Objs": [{"Id": id, "Obj": value}, ...]}, with
                    // stored JSON text embedded as JSON and other values as quoted strings.
                    dataCallBack.obj = "{\"Key\":\"$root\", \"Objs\": ${convertMapToJson(strMaps)}}"

                    val jsonStr = Gson().toJson(dataCallBack.obj)
                    println(jsonStr)

                    if (function != null) {
                        function.onCallBack(dataCallBack.obj)
                    }
                }else if(cmd == UpdateData){
                    // Obj is {"Key": root, "Id": id, "Obj": value}; the value is turned into text
                    // the same way SetData does before Helper.updateData writes it.
                    val dataObj = JsonParser.parseString(responseResult.obj)

                    var root = ""
                    var dataValue = ""
                    var dataKey = ""
                    if(dataObj.isJsonObject){
                        //get root
                        if(dataObj.asJsonObject.has("Key")){
                            root = if (!dataObj.asJsonObject["Key"].isJsonNull)
                                dataObj.asJsonObject["Key"].asString
                            else
                                ""
                        }
                        //get key
                        if(dataObj.asJsonObject.has("Id")){
                            dataKey = if (!dataObj.asJsonObject["Id"].isJsonNull)
                                dataObj.asJsonObject["Id"].asString
                            else
                                ""
                        }
                        //get obj
                        if(dataObj.asJsonObject.has("Obj")){
                            dataValue = if (!dataObj.asJsonObject["Obj"].isJsonNull){
                                // Objects and arrays are kept as JSON text, as SetData keeps them
                                if (!dataObj.asJsonObject["Obj"].isJsonObject && !dataObj.asJsonObject["Obj"].isJsonArray)
                                    dataObj.asJsonObject["Obj"].asString
                                else
                                    Gson().toJson(dataObj.asJsonObject["Obj"])
                            }else{
                                ""
                            }
                        }
                    }

                    // A missing or null Key, Id or Obj reaches Helper.updateData as an empty
                    // string.
                    Helper.updateData(this@MainActivity, root, dataKey, dataValue)

                    val dataCallBack = JsCommand()
                    dataCallBack.cmd = responseResult.cmd //UpdateData

                    // Sent after the update call with Msg "OK" every time, echoing the Id, e.g.
                    // {"Id": "k1", "Msg": "OK"}.
                    dataCallBack.obj = "{ \"Id\": \"${dataKey}\", \"Msg\": \"OK\"}"

                    val jsonStr = Gson().toJson(dataCallBack.obj)
                    println(jsonStr)

                    if (function != null) {
                        function.onCallBack(dataCallBack.obj)
                    }
                }else if(cmd == DelData){//delete data
                    // Obj is {"Key": root, "Ids": [...]}; like GetData it has no try, so malformed
                    // input sends no reply.
                    val dataObj = JsonParser.parseString(responseResult.obj)
                    var root = ""
                    var data_keys = JsonArray()

                    if(dataObj.isJsonObject){
                        //get root
                        if(dataObj.asJsonObject.has("Key")){
                            root = if (!dataObj.asJsonObject["Key"].isJsonNull)
                                dataObj.asJsonObject["Key"].asString
                            else
                                ""
                        }
                        //get data list
                        if(dataObj.asJsonObject.has("Ids")){
                            if (!dataObj.asJsonObject["Ids"].isJsonNull)
                                data_keys = dataObj.asJsonObject.getAsJsonArray("Ids")
                        }
                    }

                    val keys = ArrayList<String>()

                    // With no ids the whole root is removed through Helper.delDataMap and the
                    // reply's Ids list is [], since keys stays empty.
                    if(data_keys.size() == 0){
                        Helper.delDataMap(this@MainActivity, root)
                    }else{
                        for (element in data_keys){
                            if(root.isNotEmpty() && data_keys.size() > 0) {
                                val dataKey = element.asString
                                Helper.delData(this@MainActivity, root, dataKey)
                                keys.add(dataKey)
                            }
                        }
                    }

                    val dataCallBack = JsCommand()
                    dataCallBack.cmd = responseResult.cmd //DelData
                    // Example: deleting ids k1 and k2 under root "notes" replies {"Key":"notes",
                    // "Ids": ["k1", "k2"]}.
                    dataCallBack.obj = "{\"Key\":\"${root}\", \"Ids\": ${convertArrayToJson(keys)}}"

                    val jsonStr = Gson().toJson(dataCallBack.obj)
                    println(jsonStr)

                    if (function != null) {
                        function.onCallBack(dataCallBack.obj)
                    }
                }else if(cmd == ScanBarcode){//scan barcode
                    // Barcode and Token from Obj go into shared CommonUtilities fields before
                    // BarcodeActivity starts.
                    val barcodeObj = JsonParser.parseString(responseResult.obj)

                    println("Token obj: ${responseResult.obj}")

                    if(barcodeObj.isJsonObject) {
                        if (barcodeObj.asJsonObject.has("Barcode")) {
                            CommonUtilities.barcode = barcodeObj.asJsonObject["Barcode"].asString
                        }
                        if (barcodeObj.asJsonObject.has("Token")) {
                            CommonUtilities.barcodeToken = barcodeObj.asJsonObject["Token"].asString
                        }
                    }

                    val barcodePage = Intent(this@MainActivity, BarcodeActivity::class.java)
                    startActivity(barcodePage)

                    // Answered in onResume when this activity comes back; a second ScanBarcode
                    // before then replaces the stored callback, so only the latest caller gets an
                    // answer.
                    callbackBarcodeFunction = function

                }else if(cmd == RequestOauthToken){//waiting for auth page
                    // isDemo and BaseUrl are written to CommonUtilities before WebActivity starts;
                    // the callback waits in callbackFunction until onResume finds a non-empty
                    // CommonUtilities.token.
                    val tokenObj = JsonParser.parseString(responseResult.obj)

                    if(tokenObj.isJsonObject){
                        if (tokenObj.asJsonObject.has("isDemo")){
                            CommonUtilities.isDemo = tokenObj.asJsonObject["isDemo"].asBoolean
                        }
                        if (tokenObj.asJsonObject.has("BaseUrl")){
                            CommonUtilities.baseUrl = tokenObj.asJsonObject["BaseUrl"].asString
                        }
                    }
                    val webPage = Intent(this@MainActivity, WebActivity::class.java)
                    startActivity(webPage)

                    callbackFunction = function

                }else if(cmd == CloseApp){
                    // Finishes at once, without the confirmation that back shows.
                    finish()

                }else if(cmd == OpenUrl){
                    // Chooses by the lowercased URL in this order: a ".pdf" ending is downloaded
                    // and shown, a ".mp4" ending goes to a video viewer, a URL containing the
                    // flyer marker opens FlyerActivity, and anything else goes to ACTION_VIEW; a
                    // flyer URL ending in ".pdf" is therefore treated as a PDF.
                    val urlObj = JsonParser.parseString(responseResult.obj)

                    var urlString = ""
                    if(urlObj.isJsonObject){
                        if (urlObj.asJsonObject.has("Url")){
                            urlString = urlObj.asJsonObject["Url"].asString
                        }
                    }

                    // Example: ".../menu.PDF" matches here because only the lowercased copy is
                    // tested; the original string is what gets downloaded.
                    if (urlString.lowercase(Locale.US).endsWith(".pdf"))
                        loadPDF(urlString)
                    else if(urlString.lowercase(Locale.US).endsWith(".mp4"))
                        openVideo(urlString)
                    else if(urlString.lowercase(Locale.US).contains("flyers.shopapp")) {
                        // The whole URL is stored in flyerId for FlyerActivity.
                        CommonUtilities.flyerId = urlString
                        val flyerPage = Intent(this@MainActivity, FlyerActivity::class.java)
                        startActivity(flyerPage)
                    }
                    else{
                        val i = Intent()
                        i.data = Uri.parse(urlString)
                        i.action = Intent.ACTION_VIEW
                        startActivity(i)
                    }

                }else if(cmd == GetGPS){//get GPS location
                    // Sends the last values onConnected or startLocationUpdates wrote to
                    // CommonUtilities, as strings; before any fix it sends whatever
                    // CommonUtilities holds at that point.
                    val latlon = "{\"Lat\":\"${CommonUtilities.latitude}\", \"Lon\":\"${CommonUtilities.longitude}\"}"

                    responseResult.obj = latlon
                    println(latlon)

                    if (function != null) {
                        function.onCallBack(latlon)
                    }

                }else if(cmd == SaveAccountInfo){//save user account info
                    // Stores the raw Obj text under root "MyAccount"; the returned key is dropped
                    // and no reply is sent.
                    Helper.setData(this@MainActivity, "MyAccount", responseResult.obj)
                }else if(cmd == AppInfo){//get app info
                    // Includes the current pushToken, which is empty when registration has not
                    // finished yet.
                    val pushInfo = "{\"AppId\":\"YOUR_APP_ID\", \"AppName\":\"ShopApp\", \"PushToken\":\"$pushToken\", \"DeviceId\":\"${CommonUtilities.getDeviceId()}\"}"
                    responseResult.obj = pushInfo

                    if (function != null) {
                        function.onCallBack(pushInfo)
                    }

                }
            }

            // Handles geolocation prompts and file inputs; the other overrides only log and fall
            // back to the default behaviour.
            webView.webChromeClient = object : WebChromeClient(){
                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                    println("onGeolocationPermissionsShowPrompt called")
                    if (callback != null) {
                        // Grants the page's location request without asking the user; passing
                        // false for retain means the grant is not remembered.
                        callback.invoke(origin, true, false);
                    }
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }

                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                    // Kept until onActivityResult answers it. Only the first accept type is
                    // checked: "video" opens selectVideo and "image" opens selectImage, e.g.
                    // ["video/mp4"] picks video; anything else returns false, which tells the web
                    // view no chooser was shown.
                    mFilePathCallback = filePathCallback
                    if (fileChooserParams != null && fileChooserParams.acceptTypes != null && fileChooserParams.acceptTypes.isNotEmpty()) {
                        if (fileChooserParams.acceptTypes[0].contains("video")) {
                            selectVideo()
                            return true
                        } else if (fileChooserParams.acceptTypes[0].contains("image")) {
                            selectImage()
                            return true
                        }
                    }
                    return false
                }

                override fun onPermissionRequest(request: PermissionRequest?) {
                    println("Request Permission: ")
                    super.onPermissionRequest(request)
                }

                override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
                    println("Request Prompt: ")
                    return super.onJsPrompt(view, url, message, defaultValue, result)
                }

                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    println("Request Alert: ")
                    return super.onJsAlert(view, url, message, result)
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    println("Request Confirm: ")
                    return super.onJsConfirm(view, url, message, result)
                }
            }

            // Loaded last, after the handlers and chrome client are attached, so messages sent by
            // the page as it loads find their handler.
            webView.loadUrl("$BASE_URL&pushtoken=$pushToken")
        }
    }

    /**
     * Empties the app's external Pictures folder, then creates a temporary file there with
     * filename as prefix and ext as suffix, e.g. "menu.pdf" gives menu.pdf followed by random
     * digits and ".pdf". The emptying also removes photo and video files made in that same folder
     * by createImageFile and createVideoFile.
     */
    @Throws(IOException::class)
    private fun createFile(filename:String, ext: String): File
    {
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir != null) {
            storageDir.listFiles().forEach {
                println("Files ${it.name}")
                it.delete()
            }
        }else{
            // getExternalFilesDir gives null when external storage is not available; that case
            // ends in a NullPointerException.
            throw NullPointerException()
        }

        val image = File.createTempFile(
            filename, /* prefix */
            ext, /* suffix */
            storageDir /* directory */
        )
        currentFilePath = image.absolutePath

        return image
    }

    private fun showPDFFile(f: File){
        // The authority string must match the FileProvider declared in the manifest, and the read
        // grant lets the outside viewer open the content URI.
        val path = FileProvider.getUriForFile(this.applicationContext, "com.pelvivan.android.fileprovider", f)

        val intent = Intent()
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.data = path
        intent.action = Intent.ACTION_VIEW
        startActivity(intent)
    }

    private fun openVideo(filename: String){
        // Passes the remote URL as is to any app that handles ACTION_VIEW.
        val i = Intent()
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.data = Uri.parse(filename)
        i.action = Intent.ACTION_VIEW
        startActivity(i)
    }

    private fun loadPDF(filename:String){
        // Keeps the part after the last slash, e.g. ".../docs/menu.pdf" gives "menu.pdf", which
        // becomes the temp file prefix.
        val file_name = filename.substring(filename.lastIndexOf("/") + 1)

        val pdfFile: File? = try{
            createFile(file_name, ".pdf")
        }catch (e:IOException){
            println("Error create file.")
            null
        }

        // A null file means createFile failed with an IOException, which ends here in a
        // NullPointerException.
        if(pdfFile != null) {
            if (!pdfFile.exists())
                return
        }else
            throw NullPointerException()

        // The dialog is cancelable and is handed to Ion, which updates it with download progress.
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Loading...")
        progressDialog.setCancelable(true)
        progressDialog.show()

        Ion.with(this)
            .load(filename)
            .progressDialog(progressDialog)
            .write(pdfFile)
            .setCallback(object: FutureCallback<File> {
                override fun onCompleted(e: Exception?, result: File?) {
                    // Checked because the user may already have cancelled the dialog; the file
                    // opens only when the download finished with no exception.
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    if (e == null)
                        showPDFFile(pdfFile)
                    else
                        Toast.makeText(this@MainActivity, "Error, can not load the file.", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * The dialog cannot be cancelled by tapping outside, so the user must pick one of the three
     * options; Cancel answers the pending callback with null so the page's file input is released.
     */
    private fun selectVideo(){
        try {
            val options = arrayOf<CharSequence>("Take Video", "Choose From Gallery", "Cancel")
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setCancelable(false)
            builder.setTitle("Please Choose")
            builder.setItems(
                options
            ) { dialog, item ->
                if (options[item] == "Take Video") {
                    dialog.dismiss()
                    dispatchTakeVideoIntent()
                } else if (options[item] == "Choose From Gallery") {
                    dialog.dismiss()
                    val pickVideoIntent = Intent(Intent.ACTION_GET_CONTENT)
                    pickVideoIntent.type = "video/*"
                    this@MainActivity.startActivityForResult(pickVideoIntent, PICKVIDEOFILE_REQUEST_CODE)
                } else {
                    dialog.dismiss()
                    mFilePathCallback?.onReceiveValue(null)
                }
            }
            builder.show()
        }catch (e:Exception){
            println("Video Camera Permission error")
        }
    }

    /**
     * Same shape as selectVideo, but Take Photo goes through requestCameraPermission2 so a missing
     * camera permission is asked for first.
     */
    private fun selectImage() {
        try {
            val options = arrayOf<CharSequence>("Take Photo", "Choose From Gallery", "Cancel")
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setCancelable(false)
            builder.setTitle("Please Choose")
            builder.setItems(
                options
            ) { dialog, item ->
                if (options[item] == "Take Photo") {
                    dialog.dismiss()
                    requestCameraPermission2()
                } else if (options[item] == "Choose From Gallery") {
                    dialog.dismiss()
                    val pickPhotoIntent = Intent(Intent.ACTION_GET_CONTENT)
                    pickPhotoIntent.type = "image/*"
                    this@MainActivity.startActivityForResult(pickPhotoIntent, PICKFILE_REQUEST_CODE)
                } else {
                    dialog.dismiss()
                    mFilePathCallback?.onReceiveValue(null)
                }
            }
            builder.show()
        }catch (e:Exception){
            Toast.makeText(this, "Camera Permission error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With the camera held, capture starts at once; otherwise the result under CAMERA_PERMISSION2
     * starts capture or shows a toast in onRequestPermissionsResult.
     */
    private fun requestCameraPermission2(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA), CommonUtilities.CAMERA_PERMISSION2)
        }else{
            dispatchTakePictureIntent()
        }
    }

    /**
     * Builds a JSON array text by hand: an item that already contains a double quote is inserted
     * as is, any other is wrapped in quotes. Example: ["a", "b"] gives ["a", "b"] and an empty
     * list gives [].
     */
    private fun convertArrayToJson(arr: ArrayList<String>): String{
        var jsonStr = "["
        for(item in arr){
            var curItem = item
            // jsonStr longer than "[" means an item is already written, so a comma separator is
            // added before this one.
            jsonStr += if(jsonStr.length > 1) {
                if(curItem.contains("\""))
                    ", ${curItem}"
                else
                    ", \"${curItem}\""
            }else{
                if(!curItem.contains("\""))
                    curItem = "\"$curItem\""
                curItem
            }
        }
        jsonStr += "]"

        return jsonStr
    }

    // Stored objects and arrays are JSON text; any other stored value is plain text
    private fun isStoredJson(value: String): Boolean =
        try { JsonParser.parseString(value).let { it.isJsonObject || it.isJsonArray } } catch (e: Exception) { false }

    /**
     * Emits [{"Id": key, "Obj": value}, ...] in HashMap order. Values that parse as a JSON object
     * or array are embedded as is, so a stored {"b":1} comes back as an object; others are quoted
     * by Gson, so a number stored as "5" comes back as the string "5". An empty map gives [].
     */
    private fun convertMapToJson(map: HashMap<String, String>): String{
        var jsonStr = "["
        for(key in map.keys){
            jsonStr += if(jsonStr.length > 1) {
                if(isStoredJson(map[key].toString()))
                    ", {\"Id\": \"$key\", \"Obj\": ${map[key]}}"
                else
                    ", {\"Id\": \"$key\", \"Obj\": ${Gson().toJson(map[key])}}"
            }else{
                if(isStoredJson(map[key].toString()))
                    "{\"Id\": \"$key\", \"Obj\": ${map[key]}}"
                else
                    "{\"Id\": \"$key\", \"Obj\": ${Gson().toJson(map[key])}}"
            }
        }
        jsonStr += "]"

        return jsonStr
    }

    /**
     * Replies held across a trip to WebActivity or BarcodeActivity; onResume answers and clears
     * each, so each is answered at most once, and callbackFunction stays pending while no token is
     * set.
     */
    var callbackFunction: CallBackFunction? = null
    var callbackBarcodeFunction: CallBackFunction? = null

    /**
     * Does nothing unless a camera app resolves the intent and the target file is created; then
     * the camera is told to write to a FileProvider URI for that file, and the result returns
     * under TAKEVIDEO_REQUEST_CODE.
     */
    private fun dispatchTakeVideoIntent(){
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).also { takeVideoIntent ->
            // Ensure that there's a camera activity to handle the intent
            takeVideoIntent.resolveActivity(packageManager)?.also {
                // Create the File where the video should go
                val videoFile: File? = try {
                    createVideoFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    println("Error create video file.")
                    null
                }
                // Continue only if the File was successfully created
                videoFile?.also {
                    val videoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "com.pelvivan.android.fileprovider",
                        it
                    )
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI)
                    startActivityForResult(takeVideoIntent, TAKEVIDEO_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Same flow as dispatchTakeVideoIntent for a still photo; the result returns under
     * TAKEPHOTO_REQUEST_CODE and is read through currentPhotoPath.
     */
    private fun dispatchTakePictureIntent(){
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    println("Error create photo file.")
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "com.pelvivan.android.fileprovider",
                        it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, TAKEPHOTO_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Names the file JPEG_ plus a timestamp to the second, then the random digits createTempFile
     * adds, so two shots in the same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA).format(Date())
        // The !! throws a NullPointerException when external storage is not available, and the
        // caller catches only IOException.
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
            // Remember the path for onActivityResult
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Same naming as createImageFile with a Video_ prefix and ".mp4"; it also writes
     * currentPhotoPath, which the video branch of onActivityResult reads.
     */
    @Throws(IOException::class)
    private fun createVideoFile(): File {
        // Create an video file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA).format(Date())
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile("Video_${timeStamp}_", ".mp4", storageDir).apply {
            // Remember the path for onActivityResult
            currentPhotoPath = absolutePath
        }
    }

    /**
     * The web view's pending file-input answer: set in onShowFileChooser and answered with URIs or
     * null in onActivityResult.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Inserts the bitmap into the shared image media store under the title "Title" and returns the
     * URI parsed from the string the store gives back.
     */
    fun getImageUri(context: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(context.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    /**
     * Looks up the DATA column for a picked video URI to get its file path; when the query throws
     * or returns no cursor the result is "", which the caller turns into a size of 0.
     */
    private fun getRealVideoPathFromURI(contentURI: String): String {
        val contentUri = Uri.parse(contentURI)
        val cursor = try {
            contentResolver.query(contentUri, arrayOf(MediaStore.Video.Media.DATA), null, null, null)
        }catch (e: Exception){
            e.printStackTrace()
            null
        }

        return try {
            if (cursor != null){
                val column_idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                cursor.moveToFirst()
                val pathResult = cursor.getString(column_idx).toString()
                cursor.close()
                pathResult
            }else{
                throw NullPointerException()
            }
        }catch (e1: NullPointerException){
            e1.printStackTrace()
            ""
        }finally {
            cursor?.close()
        }
    }

    /**
     * Same lookup as getRealVideoPathFromURI for images, used only to measure the picked file's
     * size.
     */
    private fun getRealPathFromURI(contentURI: String): String {
        val contentUri = Uri.parse(contentURI)
        val cursor = try {
            contentResolver.query(contentUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
        }catch (e: Exception){
            e.printStackTrace()
            null
        }

        return try {
            if (cursor != null){
                val column_idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                val pathResult = cursor.getString(column_idx).toString()
                cursor.close()
                pathResult
            }else{
                throw NullPointerException()
            }
        }catch (e1: NullPointerException){
            e1.printStackTrace()
            ""
        }finally {
            cursor?.close()
        }
    }

    /**
     * Each successful request code answers mFilePathCallback once and clears it. Gallery picks are
     * size-checked through the file path from the media store; captures return the FileProvider
     * URI of the file made before capture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICKFILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (mFilePathCallback == null) {
                return
            }

            if (data != null) {
                try {
                    val selectedImageURI = data.data
                        ?: throw NullPointerException()
                    val filePath = getRealPathFromURI(selectedImageURI.toString())
                    val checkfile = File(filePath)
                    val file_size = checkfile.length()
                    // 52428800 bytes is 50 × 1024 × 1024, a 50 MiB limit; a path that cannot be
                    // resolved gives File("").length() = 0, so the check passes.
                    if (file_size > 52428800) {
                        Toast.makeText(this, "Oops, the image is over 50Mb, please try again.", Toast.LENGTH_LONG).show()
                        mFilePathCallback?.onReceiveValue(null)
                        mFilePathCallback = null
                        return
                    }

                    // send photo
                    val results: Array<Uri>? = mFilePathCallback?.let {
                        // parseResult reads the picked URI from data, so the page receives the
                        // content URI, not the file path used for the size check.
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    }
                    mFilePathCallback?.onReceiveValue(results)
                }catch (e: Exception){
                    println("$e")
                    mFilePathCallback?.onReceiveValue(null)
                }
            }
            mFilePathCallback = null
        }else if (requestCode == PICKVIDEOFILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (mFilePathCallback == null) {
                return
            }

            if (data != null) {
                try {
                    val selectedImageURI = data.data
                        ?: throw NullPointerException()
                    val filePath = getRealVideoPathFromURI(selectedImageURI.toString())
                    val file_size = File(filePath).length()
                    // 157286400 bytes is 150 × 1024 × 1024, a 150 MiB limit for videos.
                    if (file_size > 157286400) {
                        Toast.makeText(this, "Oops, the image is over 50Mb, please try again.", Toast.LENGTH_LONG).show()
                        mFilePathCallback?.onReceiveValue(null)
                        mFilePathCallback = null
                        return
                    }

                    // send video
                    val results: Array<Uri>? = mFilePathCallback?.let {
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    }
                    mFilePathCallback?.onReceiveValue(results)
                }catch (e: Exception){
                    println("$e")
                    mFilePathCallback?.onReceiveValue(null)
                }
            }
            mFilePathCallback = null
        }else if (requestCode == TAKEPHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            if (mFilePathCallback == null) {
                return
            }

            try {
                val selectedImageURI: Uri?
                selectedImageURI = if (data != null) {
                    data.data
                } else {
                    null
                }

                // createImageFile already created this file before capture, so it normally exists
                // and its FileProvider URI is sent; the URI in data is used only when the file is
                // gone.
                val file = File(currentPhotoPath)
                val path: Uri?

                if (file.exists())
                {
                    path = FileProvider.getUriForFile(applicationContext, "com.pelvivan.android.fileprovider", file)
                }else{
                    path = selectedImageURI
                }

                if (mFilePathCallback != null) {
                    if (path == null) {
                        throw NullPointerException()
                    }
                    val results = arrayOf(path)
                    // send path
                    mFilePathCallback!!.onReceiveValue(results)
                }
            }catch (_: Exception){
                mFilePathCallback?.onReceiveValue(null)
            }
            mFilePathCallback = null
        }else if (requestCode == TAKEVIDEO_REQUEST_CODE && resultCode == RESULT_OK) {
            if (mFilePathCallback == null) {
                return
            }

            try {
                val selectedVideoURI: Uri?
                selectedVideoURI = if (data != null) {
                    data.data
                } else {
                    null
                }

                // As for photos: the file from createVideoFile is preferred and the URI in data is
                // the fallback when it no longer exists.
                val file = File(currentPhotoPath)
                val path: Uri?

                if (file.exists())
                {
                    path = FileProvider.getUriForFile(applicationContext, "com.pelvivan.android.fileprovider", file)
                }else{
                    path = selectedVideoURI
                }

                if (mFilePathCallback != null) {
                    if (path == null) {
                        throw NullPointerException()
                    }
                    val results = arrayOf(path)
                    // send path
                    mFilePathCallback!!.onReceiveValue(results)
                }
            }catch (_: Exception){
                mFilePathCallback?.onReceiveValue(null)
            }
            mFilePathCallback = null
        }
        else if (resultCode == RESULT_CANCELED) {
            // A cancelled pick or capture for any request answers the page with null so its file
            // input is released.
            mFilePathCallback?.onReceiveValue(null)
        }
    }

    /**
     * Records the pause time through Helper before the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()

        Helper.setPauseTime(this)
    }

    /**
     * Stored replies are sent before the refresh check, so they reach the current page before a
     * restart can replace it.
     */
    override fun onResume() {
        super.onResume()

        // Example reply {"Token":"abc"}; a resume with no token leaves the callback pending for a
        // later resume.
        if(CommonUtilities.token.isNotEmpty() && callbackFunction != null) {
            val responseObj = "{\"Token\":\"${CommonUtilities.token}\"}"

            println("Send Token")

            callbackFunction?.onCallBack(responseObj)

            callbackFunction = null
        }
        if(callbackBarcodeFunction != null) {
            if (CommonUtilities.scanedText.isNotEmpty()) {
                // The reply is a JSON string: the scanned text in quotes, or "REFRESH" when
                // nothing was scanned; scanedText is cleared so the same scan is not sent twice.
                callbackBarcodeFunction?.onCallBack("\"${CommonUtilities.scanedText}\"")
                CommonUtilities.scanedText = ""
            } else {
                //if come back don't scan Barcode, just refresh the page.
                callbackBarcodeFunction?.onCallBack("\"REFRESH\"")
            }

            callbackBarcodeFunction = null
        }

        // When Helper.needRefresh reports true, cache and cookies are cleared and a new
        // MainActivity replaces this one; the catch does the same restart if the clearing throws.
        if(Helper.needRefresh(this)){
            println("Refresh page")
            try{
                webView.clearCache(true)
                CookieManager.getInstance().removeAllCookies {  }

                val mainIntent = Intent(this, MainActivity::class.java)
                startActivity(mainIntent)
                finish()
            }catch (ex: Exception)
            {
                println("refresh page error: "+ ex.message)
                val mainIntent = Intent(this, MainActivity::class.java)
                startActivity(mainIntent)
                finish()
            }
        }else{
            println("No Need to Refresh page")
        }
    }

    override fun onDestroy() {
        // Clears the shared token so a later OAuth request does not get a token from an earlier
        // one.
        CommonUtilities.token = ""
        super.onDestroy()
    }

    /**
     * Sets the device id again, records the app version through getPushInfo, then registers for
     * push; registration errors are only logged, so the page still loads.
     */
    private fun initPush(){
        val android_id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        CommonUtilities.deviceid = android_id
        getPushInfo()
        try{
            registerPush()
        }catch (e:Exception){
            println("Push Error: $e")
        }
    }

    /**
     * Initializes Firebase, subscribes to the app's topic and asks for the instance id token,
     * which arrives later in pushToken through the success listener.
     */
    private fun registerPush(){
        // Initialize Firebase app
        FirebaseApp.initializeApp(this)

        //1. subscribe to topic
        FirebaseMessaging.getInstance().subscribeToTopic("YOUR_APP_ID")

        val firebase = FirebaseInstanceId.getInstance()

        //2. get registration token
        firebase.instanceId.addOnSuccessListener { instanceIdResult ->
            pushToken = instanceIdResult.token
            println("Token received")
        }
    }

    private fun getPushInfo() {
        val android_id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        CommonUtilities.deviceid = android_id

        try {
            // Stores versionName in CommonUtilities; NameNotFoundException is only logged and
            // leaves the version unchanged.
            val pInfo  = packageManager.getPackageInfo(packageName, 0)
            CommonUtilities.version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * High accuracy, with interval 10000 ms (10 s) and fastest interval 2000 ms (2 s).
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create()?.apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        mLocationRequest!!.interval = 10000
        mLocationRequest!!.fastestInterval = 2000
    }

    /**
     * Reconnects the location client after onStop disconnected it; before getCurrentLocation has
     * built the client nothing happens.
     */
    override fun onStart() {
        super.onStart()

        if(mGoogleApiClient != null){
            mGoogleApiClient!!.connect()
        }
    }

    /**
     * Disconnects while the activity is not visible; onStart reconnects.
     */
    override fun onStop() { //disconnect the api client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.disconnect()
        }

        super.onStop()
    }

    /**
     * Calls startLocationUpdates first, which reads the last location or requests permission, then
     * reads the last location again when coarse location is held; this second listener is tied to
     * the activity, so the Tasks API drops it when the activity stops.
     */
    override fun onConnected(bundle: Bundle?) {

        startLocationUpdates();

        try{
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                println("Google Location Connected!")

                try{

                    val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

                    mFusedLocationClient.lastLocation.addOnSuccessListener(this) { location : Location? ->
                        if (location != null) {
                            CommonUtilities.latitude = location.getLatitude()
                            CommonUtilities.longitude = location.getLongitude()
                        }
                    }

                }catch (se: SecurityException){
                    println("Location SecurityException: ")
                }
                catch (ex: Exception){
                    println("Location Exception: ")
                }
            }
        }catch (ex: Exception)
        {
        }

    }

    /**
     * Suspension and failure are ignored, so latitude and longitude keep any values read earlier.
     */
    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult){}

    override fun onLocationChanged(location: Location?) {
    }

    /**
     * When neither fine nor coarse location is held, requests both under LOCATION_PERMISSION and
     * returns, and that result calls this method again; otherwise it reads the last known location
     * once, with no continuous updates.
     */
    private fun startLocationUpdates(){

        try {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // You need to ask the user to enable the permissions
                println("need to request permission!")

                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                    ), LOCATION_PERMISSION
                )

                return
            }

            val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            mFusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    CommonUtilities.latitude = location.getLatitude()
                    CommonUtilities.longitude = location.getLongitude()
                }
            }

        }catch (ex: Exception)
        {
            println("Error!")
        }
    }

    /**
     * These LocationListener methods only log.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        println("onStatusChanged")
    }

    override fun onProviderEnabled(provider: String?) {
        println("onProviderEnabled")
    }

    override fun onProviderDisabled(provider: String?) {
        println("onProviderDisabled")
    }
}
