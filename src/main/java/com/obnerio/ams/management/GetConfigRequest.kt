/*
 * Volley JSON request that fetches the user's settings, sending the session token as a Bearer
 * Authorization header and the login ID as the request body.
 */
package com.obnerio.ams.management

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject
import org.mortbay.util.ajax.JSON

import java.util.HashMap

class GetConfigRequest(private val activity: LoginActivity, private val token: String, private val loginID: String, private val url: String,
                       method: Int, requestUrl: String, body: JSONObject?,
                       listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) :
    JsonObjectRequest(method, requestUrl, body, listener, errorListener){
    override fun getHeaders(): Map<String, String> {
        val header = HashMap<String, String>()
        header["Authorization"] = "Bearer $token"

        return header
    }

    /**
     * The payload comes from here, not from the constructor's body argument; JSON.toString wraps
     * the ID as a quoted JSON string, and toByteArray encodes it as UTF-8.
     */
    override fun getBody(): ByteArray {
        val stringBody = JSON.toString(loginID)
        return stringBody.toByteArray()
    }

}
