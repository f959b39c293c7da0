/*
 * Volley JSON request for the NFC login, posting the tag's hex ID as the whole request body with
 * no custom headers.
 */
package com.obnerio.ams.management

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject
import org.mortbay.util.ajax.JSON

import java.util.HashMap

class NfcLoginRequest(private val activity: LoginActivity, private val nfcTagID: String, private val url: String,
                      method: Int, requestUrl: String, body: JSONObject?,
                      listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) :
    JsonObjectRequest(method, requestUrl, body, listener, errorListener){
    override fun getHeaders(): Map<String, String> {
        val header = HashMap<String, String>()

        return header
    }

    /**
     * The body is only the tag ID as a quoted JSON string, e.g. "04A1", not an object; the
     * constructor's body argument is never sent.
     */
    override fun getBody(): ByteArray {
        val stringBody = JSON.toString(nfcTagID)
        return stringBody.toByteArray()
    }

}
