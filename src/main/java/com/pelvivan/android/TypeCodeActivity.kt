/*
 * Lets the user give a pharmacy registration code, either by launching ScanActivity or by typing
 * it into a full-screen popup, and checks it against the server. Both paths leave the raw text in
 * CommonUtilities.scanedText and call lookupRegistrationCode. That method reduces the text with
 * parseRegistrationCode, sends it with the bearer token, shows any server message and finishes
 * when the code is reported valid. The scan path relies on onResume running after ScanActivity
 * finishes.
 */
package com.pelvivan.android

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonParser
import com.koushikdutta.ion.Ion
import com.pelvivan.android.utils.CommonUtilities

import java.net.URLEncoder

/**
 * Activity presenting choices for linking a pharmacy barcode:
 * scan with the camera or type it manually via popup.
 */
class TypeCodeActivity : AppCompatActivity() {

    override fun onResume() {
        // This runs on every resume while scanedText is non-empty. lookupRegistrationCode replaces
        // that text with the parsed code rather than clearing it.
        if (CommonUtilities.scanedText.length > 0){
            lookupRegistrationCode()
        }
        super.onResume()
    }

    override fun onBackPressed() {
        // BarcodeActivity finished itself when it opened this screen, so a new instance is started
        // before super closes this one.
        val intent = Intent(this, BarcodeActivity::class.java)
        startActivity(intent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_type_barcode)

        findViewById<TextView>(R.id.scanYourCode).setOnClickListener {
            val intent = Intent(this, ScanActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.enterBarcode).setOnClickListener {
            popupEnterCode()
        }
    }

    private fun popupEnterCode() {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = layoutInflater.inflate(R.layout.popup_enterbarcode, null)
        val popup = PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        popup.setIgnoreCheekPress()
        // A focusable popup receives key input, so its EditText can be typed into.
        popup.isFocusable = true
        popup.isOutsideTouchable = false
        val drawable = BitmapDrawable()
        popup.setBackgroundDrawable(drawable)
        popup.showAtLocation(v, Gravity.CENTER, 0, 0)
        val enterCode = v.findViewById<EditText>(R.id.enterCode)
        val submitCode = v.findViewById<Button>(R.id.submitCode)
        submitCode.setOnClickListener {
            val number = enterCode.text.toString()
            // An empty entry only shows a toast and keeps the popup open.
            if(number.isEmpty()){
                Toast.makeText(this, "Please enter your code.", Toast.LENGTH_LONG).show()
            } else {
                popup.dismiss()
                CommonUtilities.scanedText = number
                lookupRegistrationCode()
            }
        }
    }

    fun lookupRegistrationCode() {
        println(CommonUtilities.scanedText)
        CommonUtilities.scanedText = parseRegistrationCode(CommonUtilities.scanedText)
        // The parsed code is URL-encoded as a query parameter. The request sends
        // CommonUtilities.token as a bearer credential.
        val urlString = "${CommonUtilities.baseUrl}/api/rx/2018-11-19/patient/lookupRegistrationCode?registrationCode=${URLEncoder.encode(CommonUtilities.scanedText, "UTF-8")}"
        println("URL: $urlString")
        Ion.with(this)
            .load(urlString)
            .addHeader("Authorization", "Bearer ${CommonUtilities.token}")
            .asString()
            .setCallback { e, result ->
                println("Token error: $e")
                println("Token info: $result")
                // The body is parsed only when Ion reports no error. A non-empty message is
                // toasted first, and the screen then finishes only if isRegistrationCodeValid is
                // true, so an invalid code leaves the user here with the server's message.
                if(e == null){
                    val jsonParse = JsonParser.parseString(result)
                    if (jsonParse.isJsonObject) {
                        if (jsonParse.asJsonObject.has("message")) {
                            val message = jsonParse.asJsonObject.get("message")
                            val messageString = message.asString
                            if(messageString.isNotEmpty()){
                                Toast.makeText(this, messageString, Toast.LENGTH_LONG).show()
                            }
                        }
                        if (jsonParse.asJsonObject.has("isRegistrationCodeValid")) {
                            val codeValid = jsonParse.asJsonObject.get("isRegistrationCodeValid")
                            if(codeValid.asBoolean) {
                                this.finish()
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "can't find the registration code, please verify and try again.", Toast.LENGTH_LONG).show()
                }
            }
    }

    // Takes the field starting with "R" (without the prefix); falls back to the whole text.
    private fun parseRegistrationCode(input: String): String {
        // Example: "PL~A1|R123|" becomes "A1|R123|", which splits into A1, R123 and a trailing
        // empty string that is dropped, giving 123. If several fields start with R, the last one
        // wins. If none does, the result is the input with every PL~ removed.
        val rx = input.replace("PL~", "")
        val parts = rx.split(Regex("\\|"))
        val parsedRx = parts.dropLastWhile { it.isEmpty() }.toTypedArray()
        var code = ""
        parsedRx.forEach {
            if (it.startsWith("R")) {
                code = it.substring(1)
            }
        }
        if(code.isNotEmpty()) {
            return code
        } else {
            return rx
        }
    }

    companion object {
        const val BaseURL = "https://rxapi.example"
    }
}
