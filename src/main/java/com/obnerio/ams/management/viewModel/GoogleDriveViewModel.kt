/*
 * Lists and downloads Google Drive files for the app, authenticating every Drive call with a
 * bearer token that it fetches from the app's own token endpoint. Each public operation first
 * checks the cached token. If the token is missing or expired, the operation records itself in
 * AccessTokenListener and requests a new token, and onFinished replays that operation once the
 * token arrives. Listing responses pass through parseFiles, which builds the sorted FileData list
 * and also stores the next page's token in pageTokenMap by page number, so goToPage can reach only
 * pages already discovered. Downloads run either through the DownloadTask AsyncTask with progress
 * updates or through a single Volley byte request, and report back through FileView and
 * fileOperationListener.
 */
package com.obnerio.ams.management.viewModel

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.CloudType
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.FileHelper
import com.obnerio.ams.management.utilities.InputStreamVolleyRequest
import com.obnerio.ams.management.utilities.UserConfig
import com.obnerio.ams.management.view.FileView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpParams
import org.json.JSONObject
import org.mortbay.util.ajax.JSON

/**
 * One instance holds the listing cursor and the pending download. Starting a new listing or
 * download replaces what a later token replay will perform.
 */
class GoogleDriveViewModel(val context: Context) {

    val TAG = "GoogleDriveViewModel"
    /**
     * Filled only from the token response in onFinished. An empty value makes checkAccessToken
     * fail and forces a token request.
     */
    var accessToken = ""
    /**
     * Kept so a download deferred by a token fetch can be restarted, and so DownloadTask can
     * report progress and completion to this view.
     */
    var downloadingFileView: FileView? = null
    var downloadingFile: FileData? = null
    private var isComplete: Boolean? = null
    /**
     * Set true only when downloadFile actually starts a DownloadTask, and cleared in
     * onPostExecute. downloadFileVolley leaves it unchanged.
     */
    var isDownloading: Boolean = false
    /**
     * When true, checkAccessToken passes without looking at the token or its expiry, so no token
     * request is ever made.
     */
    var isFakeToken = false

    private val accessTokenListener = AccessTokenListener()

    private var currentTryCount = 0
    private var retryCount = 2

    /**
     * The folder of the current listing, reused by goToPage and by a List action replayed after a
     * token fetch.
     */
    private var listingFolderId: String? = null

    /**
     * The page number of the latest listing. parseFiles stores the next page's token under
     * currentPage + 1.
     */
    private var currentPage = 0

    private var nextPageToken: String? = null
    /**
     * Epoch milliseconds. It starts at 0, so the first checkAccessToken call fails and a token is
     * fetched before any Drive request.
     */
    private var expiredTimestamp = 0L

    var fileOperationListener: FileOperationListener? = null

    /**
     * Maps a page number to the Drive page token that loads it. Page 1 never has an entry.
     * Example: listing page 1 with a nextPageToken gives {2: token}, and then loading page 2 with
     * a further token adds 3.
     */
    private val pageTokenMap = LinkedHashMap<Int, String>()
    /**
     * The target page remembered while a GoToPage action waits for a token.
     */
    private var goingPage = 0


    init {
        if (isFakeToken) accessToken = "YOUR_GOOGLE_ACCESS_TOKEN"
    }

    /**
     * POSTs the app session token and loginID to the token URL. On success the JSON goes to
     * accessTokenListener.onFinished, which stores the token and replays currentAction. Any
     * failure is passed on through onFailed to fileOperationListener.onTokenFailed as an error
     * code.
     */
    private fun getAccessToken() {
        currentTryCount++
        val queue = CloudManager.getRequestQueue(this.context)
        val url = CloudManager.getGoogleDriveAccessTokenUrl()
        val request = object : JsonObjectRequest(
            Method.POST,
            url,
            null,
            Response.Listener { response ->
                accessTokenListener.onFinished(response)
                Log.d(TAG, String.format("Get google access token success: %s", response.toString()))
            },
            Response.ErrorListener { error ->
                Log.d(TAG, String.format("Get google access token error: %s", error.toString()))
                // The HTTP status is forwarded when the server answered. -2 marks an error with no
                // response at all, and onFinished uses -1 for a reply without access_token, so
                // listeners can tell the three cases apart.
                if (error.networkResponse != null) {
                    retryAccessToken(error.networkResponse.statusCode)
                } else {
                    retryAccessToken(-2)
                }
            }) {

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = "Bearer ${UserConfig.sessionToken}"
                return params
            }

            // The loginID is rendered to JSON text by the Jetty JSON utility and sent as UTF-8
            // bytes, matching the content type declared below.
            override fun getBody(): ByteArray =
                JSON.toString(UserConfig.loginID).toByteArray(charset = Charsets.UTF_8)


            override fun getBodyContentType(): String = "application/json"
        }
        request.retryPolicy = CloudManager.retryPolicy
        queue.add(request)
    }

    /**
     * Starts a fresh listing of a folder, with "root" as the default. Success hands the parsed,
     * sorted list to onReceived. Failure calls onCancelled and shows the error in a toast.
     */
    fun listFiles(folderId: String? = "root") {
        // The paging reset and the stored folder are set before the token check, so a List
        // replayed after a token fetch lists this same folder from page 1.
        pageTokenMap.clear()
        currentPage = 1
        listingFolderId = folderId
        if (!checkAccessToken()) {
            accessTokenListener.currentAction = CloudAction.List
            getAccessToken()
            return
        }

        val queue = CloudManager.getRequestQueue(this.context)
        val url = CloudManager.getGoogleListUrl(context, folderId)
        Log.d(TAG, url)
        val request = object : JsonObjectRequest(
            Method.GET,
            url,
            null,
            Response.Listener { response ->
                Log.d(TAG, "")
                val fileList = parseFiles(response)
                fileOperationListener?.onReceived(fileList)
            },
            Response.ErrorListener { error ->
                fileOperationListener?.onCancelled()

                Toast.makeText(
                    context,
                    context.getString(R.string.error_google_list_file) + " [$error: ${error.message}]",
                    Toast.LENGTH_SHORT
                ).show()
                Log.d(TAG, "Google[List] error[$error]: ${error.message}")
            }) {

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = "Bearer $accessToken"
                params["Accept"] = "application/json"
                return params
            }

        }
        request.retryPolicy = CloudManager.retryPolicy
        queue.add(request)
    }

    /**
     * Returns silently for any page without a stored token, which includes page 1. Returning to
     * the first page therefore goes through listFiles.
     */
    fun goToPage(pageCount: Int) {
        if (!pageTokenMap.containsKey(pageCount)) return

        if (!checkAccessToken()) {
            accessTokenListener.currentAction = CloudAction.GoToPage
            goingPage = pageCount
            getAccessToken()
            return
        }

        // currentPage must be updated before the response arrives, because parseFiles files the
        // next token under currentPage + 1.
        currentPage = pageCount
        val queue = CloudManager.getRequestQueue(this.context)
        // The containsKey check at the top ensures an entry exists for this page.
        val token = pageTokenMap[pageCount]!!
        val url = CloudManager.getGoogleListPageUrl(context, token, listingFolderId)
        val request = object : JsonObjectRequest(
            Method.GET,
            url,
            null,
            Response.Listener { response ->
                val fileList = parseFiles(response)
                fileOperationListener?.onReceived(fileList)
            },
            Response.ErrorListener { error ->
                fileOperationListener?.onCancelled()
                Toast.makeText(
                    context,
                    context.getString(R.string.error_google_list_file) + " [$error: ${error.message}]",
                    Toast.LENGTH_SHORT
                ).show()
                Log.d(TAG, "Google[List] error[$error]: ${error.message}")
            }) {

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = "Bearer $accessToken"
                params["Accept"] = "application/json"
                return params
            }

        }
        queue.add(request)
    }

    /**
     * Saves the file and view before the token check so a Download action replayed by onFinished
     * can call this method again with them.
     */
    fun downloadFile(fileData: FileData, fileView: FileView) {
        downloadingFile = fileData
        downloadingFileView = fileView
        if (!checkAccessToken()) {
            accessTokenListener.currentAction = CloudAction.Download
            getAccessToken()
            return
        }

        Log.d(TAG, "Start download : ${fileData.fileID}")
        // Marks the download as started only once a token is valid, so a deferred call does not
        // leave the flag set while waiting.
        isDownloading = true
        var url = CloudManager.getGoogleDownloadUrl(context, fileData.fileID)

        // Google-native documents have no stored bytes and must be exported. Documents go to
        // PDF, drawings to the image export, spreadsheets to the Excel export and presentations
        // to the presentation export. Every other mime type keeps the plain download URL.
        fileData.mimeType?.apply {
            when (this) {
                "application/vnd.google-apps.document" -> url =
                    CloudManager.getGoogleExportPDF(context, fileData.fileID)
                "application/vnd.google-apps.drawing" -> url =
                    CloudManager.getGoogleExportImage(context, fileData.fileID)
                "application/vnd.google-apps.spreadsheet" -> url =
                    CloudManager.getGoogleExportExcel(context, fileData.fileID)
                "application/vnd.google-apps.presentation" -> url =
                    CloudManager.getGoogleExportPresentation(context, fileData.fileID)
            }
        }
        val downloadTask = DownloadTask(context)
        var filePath = CloudManager.getGoogleFilePath(context, fileData)
        // Argument order matters: doInBackground reads the URL, token and target path as args[0],
        // args[1] and args[2].
        downloadTask.execute(url, accessToken, filePath)
    }

    /**
     * A Volley variant that always uses the plain download URL, with no export for Google-native
     * types. It receives the whole body as one byte array, so progress only jumps from 0 to 100. A
     * download replayed after a token fetch goes through downloadFile, not this method.
     */
    fun downloadFileVolley(fileData: FileData, fileView: FileView) {
        downloadingFile = fileData
        downloadingFileView = fileView
        if (!checkAccessToken()) {
            accessTokenListener.currentAction = CloudAction.Download
            getAccessToken()
            return
        }
        val queue = CloudManager.getRequestQueue(this.context)
        val url = CloudManager.getGoogleDownloadUrl(context, fileData.fileID)
        fileView.setDownloadProgress(0)
        val request = object : InputStreamVolleyRequest(
            Request.Method.GET,
            url, Response.Listener<ByteArray> { response ->
                if (response == null) {
                    Toast.makeText(
                        context,
                        R.string.error_google_download_file,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@Listener
                }
                try {
                    // Wraps the received bytes in a stream and writes them to the local path for
                    // this file. Any failure in writing lands in the catch below.
                    response.inputStream().toFile(CloudManager.getGoogleFilePath(context, fileData))
                    // Progress updates on the view are posted to the main looper before it is
                    // touched.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        fileView.setDownloadProgress(100)
                    })

                } catch (e : Exception) {
                    Toast.makeText(context, R.string.error_google_download_file, Toast.LENGTH_SHORT)
                        .show()
                    Handler(Looper.getMainLooper()).post(Runnable {
                        fileView.finishDownload()
                    })
                    return@Listener
                }
                Toast.makeText(context, R.string.success_download_file, Toast.LENGTH_SHORT)
                    .show()
            },
            Response.ErrorListener { error ->
                Toast.makeText(
                    context,
                    context.getString(R.string.error_google_download_file) + " [$error: ${error.message}]",
                    Toast.LENGTH_SHORT
                ).show()
                Handler(Looper.getMainLooper()).post(Runnable {
                    fileView.finishDownload()
                })
                Log.d(TAG, "Google[Download] error[$error]: ${error.message}")
            },
            null) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = "Bearer $accessToken"
                params["Accept"] = "application/json"
                return params
            }
        }
        queue.add(request)
    }

    /**
     * Copies the whole stream into the file at path, creating or overwriting it. Both streams are
     * closed by use, even if the copy throws.
     */
    fun InputStream.toFile(path: String) {
        use { input ->
            File(path).outputStream().use { input.copyTo(it) }
        }
    }

    /**
     * Besides building the list, this has a side effect on paging. Example: with currentPage 2 and
     * a nextPageToken of "t", pageTokenMap[3] becomes "t". A missing or empty token adds nothing
     * and keeps earlier entries.
     */
    private fun parseFiles(response: JSONObject): MutableList<FileData> {
        nextPageToken =
            if (response.has("nextPageToken")) response.getString("nextPageToken") else null

        if (!nextPageToken.isNullOrEmpty()) {
            // is have next page -> add to tokenMap
            pageTokenMap[currentPage + 1] = nextPageToken!!
        }

        val fileList = arrayListOf<FileData>()
        if (response.has("files")) {
            val files = response.getJSONArray("files")
            for (i in 0 until files.length()) {
                val fileJson = files.getJSONObject(i)
                // Each file entry must carry id, name and mimeType, because org.json getString
                // throws JSONException when a key is missing.
                val fileId = fileJson.getString("id")
                val name = fileJson.getString("name")
                val mimeType = fileJson.getString("mimeType")
                val fileType = FileHelper.getFileTypeByMime(mimeType, name)
                fileList.add(FileData(name, fileId, CloudType.GoogleDrive, fileType, mimeType))
            }
        }
        // sort by file type , then by name
        fileList.sortWith(compareBy<FileData> { it.fileType }.thenBy { it.name })
        return fileList
    }

    /*
        Return true if page = 1 or pageTokenMap have this page
     */
    fun canGoToPage(pageNum: Int): Boolean =
        ((pageNum == 1) || (pageTokenMap.containsKey(pageNum)))

    /**
     * The token is valid when it is non-empty and the current time has not passed
     * expiredTimestamp. A time exactly equal to the expiry still counts as valid.
     */
    private fun checkAccessToken(): Boolean {
        if (isFakeToken) return true

        return !(accessToken.isNullOrEmpty() || expiredTimestamp < System.currentTimeMillis())
    }

    private fun retryAccessToken(errorType: Int) {
        accessTokenListener.onFailed(errorType)
    }

    /**
     * An inner class, so it reads and writes the view model's token, expiry and pending-action
     * state directly. currentAction is set by the caller just before getAccessToken.
     */
    private inner class AccessTokenListener {
        var currentAction = CloudAction.List

        fun onFinished(response: JSONObject) {
            accessToken = if (response.has("access_token")) response.getString("access_token") else ""
            val modifyTimeStamp = if (response.has("modifyTimeStamp")) response.getInt("modifyTimeStamp") else 0
            val expiresIn = if (response.has("expires_in")) response.getInt("expires_in") else 0

            // This sum is kept only when no token arrived. With a token, the ten-minute expiry
            // below replaces it.
            expiredTimestamp = (modifyTimeStamp + expiresIn).toLong()
            if (accessToken.isNullOrEmpty()) {
                // -1 tells listeners that the server answered but sent no access_token.
                retryAccessToken(-1)
            } else {
                // token is treated as valid for ten minutes
                expiredTimestamp = System.currentTimeMillis() + (10 * 60 * 1000)
                when (currentAction) {
                    CloudAction.List -> {
                        listFiles(listingFolderId)
                    }

                    CloudAction.Download -> {
                        // downloadingFile and downloadingFileView are assigned together in both
                        // download methods, so the view is present whenever the file is.
                        if (downloadingFile != null) downloadFile(downloadingFile!!, downloadingFileView!!)
                    }

                    CloudAction.GoToPage -> {
                        goToPage(goingPage)
                    }
                }
            }
        }

        fun onFailed(errorType: Int) {
            fileOperationListener?.onTokenFailed(errorType)
        }
    }

    /**
     * The operations that can be postponed until a token arrives and then replayed by onFinished.
     */
    enum class CloudAction {
        List, Download, GoToPage
    }

    /**
     * Inner class, so it updates the outer downloadingFileView, downloadingFile and isDownloading.
     * doInBackground returns "success" or an error text, and onPostExecute shows that text in a
     * toast.
     */
    inner class DownloadTask(private val context: Context) : AsyncTask<String, Int, String>() {

        private var mWakeLock: PowerManager.WakeLock? = null

        override fun doInBackground(vararg args: String): String {
            val path = args[2]
            val file = File(path)

            val httpParams: HttpParams = BasicHttpParams()
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000)
            // The connection must open within 3 seconds. Each socket read may then block for up to
            // 200 seconds, which allows large files on slow links.
            HttpConnectionParams.setSoTimeout(httpParams, 200000)
            val client = DefaultHttpClient(httpParams)
            val getRequest = HttpGet(args[0])
            var responseString: String
            try {
                getRequest.setHeader("Authorization", "Bearer " + args[1])
                val response = client.execute(getRequest)
                val statusLine = response.statusLine
                Log.d("StatusCode:", statusLine.statusCode.toString() + "")
                if (statusLine.statusCode == 200) {
                    // 200 represents HTTP OK
                    val responseEntity = response.entity
                    if (responseEntity != null) {
                        val ins = responseEntity.content
                        // contentLength is negative when the server sends no length, and then the
                        // loop below publishes no progress.
                        val fileSize = responseEntity.contentLength

                        val fos = FileOutputStream(file)
                        val buffer = ByteArray(1024 * 32)
                        var bufferLength = 0
                        var total = 0L
                        // Both streams are closed however the loop ends.
                        ins.use { fos.use {
                            // read returns -1 at end of stream, which ends the loop; a zero-length
                            // read ends it too.
                            while (ins.read(buffer).also { bufferLength = it } > 0) {
                                fos.write(buffer, 0, bufferLength)
                                total += bufferLength
                                if (fileSize > 0){
                                    // Multiplying before dividing keeps integer precision, and
                                    // Long arithmetic keeps large files from overflowing. Example:
                                    // 65536 of 262144 bytes gives 25.
                                    val progress = (total * 100 / fileSize).toInt();
                                    publishProgress(progress)
                                }
                            }
                        } }
                        val jsonStr = buffer.toString()
                        Log.d(TAG, "Get content:\n$jsonStr\n")
                        // onPostExecute compares the result against this exact string to choose
                        // between the success and error paths.
                        responseString = "success"
                    } else responseString = "{\"NO DATA:\"NO DATA\"}"
                } else responseString = "{\"ERROR\":" + statusLine.statusCode + statusLine.reasonPhrase + "}"
            } catch (e: ClientProtocolException) {
                responseString = "{\"ERROR\":" + e.message + "}"
            } catch (e: IOException) {
                responseString = "{\"ERROR\":" + e.message + "}"
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures other than protocol and I/O errors are printed and reported as the bare
                // string "fail".
                responseString = "fail"
            } finally {
                // Each download has its own client, so its connections are closed with it.
                client.connectionManager.shutdown()
            }
            return responseString
        }

        override fun onPreExecute() {
            super.onPreExecute()
            Handler(Looper.getMainLooper()).post(Runnable {
                // Resets the view to 0 before any bytes arrive, so a previous download's value is
                // not shown.
                downloadingFileView?.setDownloadProgress(0)
            })
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            super.onProgressUpdate(*progress)
            if (progress[0] == null) return

            Handler(Looper.getMainLooper()).post(Runnable {
                // Clamped to 100, for example when more bytes arrive than the reported content
                // length.
                val result = if (progress[0]!! > 100) 100 else progress[0]!!
                downloadingFileView?.setDownloadProgress(result)
            })
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            Handler(Looper.getMainLooper()).post(Runnable {
                // Runs on success and on failure alike, so the view always leaves its downloading
                // state.
                downloadingFileView?.finishDownload()
            })

            if (result == "success") {
                fileOperationListener?.onDownloaded(downloadingFile!!)
                Toast.makeText(
                    context,
                     R.string.success_download_file,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.error_google_download_file) + " [$result]",
                    Toast.LENGTH_SHORT
                ).show()
                Log.e(TAG, context.getString(R.string.error_google_download_file) + " [$result]")
            }
            // Cleared whichever path ran above, so a new download is no longer reported as in
            // progress.
            isDownloading = false
        }
    }
}
