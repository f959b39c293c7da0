/*
 * Volley JSON request for the password login, posting the login ID and password as a JSON object
 * and sending no custom headers.
 */
package com.obnerio.ams.management

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject
import org.mortbay.util.ajax.JSON

import java.util.HashMap

class LoginRequest(private val activity: LoginActivity, private val loginID: String, private val password: String, private val url: String,
                   method: Int, requestUrl: String, body: JSONObject?,
                   listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) :
    JsonObjectRequest(method, requestUrl, body, listener, errorListener){
    /**
     * No Authorization header is added, since this is the request whose response supplies the
     * token.
     */
    override fun getHeaders(): Map<String, String> {
        val header = HashMap<String, String>()

        return header
    }

    override fun getBody(): ByteArray {
        // LinkedHashMap keeps insertion order, so the body reads {"email":…,"password":…} with
        // email first; the constructor's body argument is never sent.
        val params = java.util.LinkedHashMap<String, String>()
        params["email"] = loginID
        params["password"] = password

        val stringBody = JSON.toString(params)
        return stringBody.toByteArray()
    }

}
