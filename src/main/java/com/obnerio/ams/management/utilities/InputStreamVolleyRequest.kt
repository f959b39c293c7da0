/*
 * Passes the response body to the listener untouched, as bytes, and builds Volley's cache entry
 * from the response headers. The given map, which may be null, is what Volley sends as form
 * parameters for POST and PUT.
 */
package com.obnerio.ams.management.utilities

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Volley request that delivers the raw bytes of the response body.
 */
open class InputStreamVolleyRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener,
    private val params: Map<String, String>?
) : Request<ByteArray>(method, url, errorListener) {

    override fun getParams(): Map<String, String>? = params

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
        Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: ByteArray) {
        listener.onResponse(response)
    }
}
