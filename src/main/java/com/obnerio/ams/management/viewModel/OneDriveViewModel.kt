/*
 * Every public call first checks the cached access token. When the token is missing or more than
 * ten minutes old, the call stores its kind and arguments, posts for a new token, and
 * onAccessToken replays it. Listings go through requestList and parseFiles, which also records
 * each page's next link by page number, so goToPage and canGoToPage can move forward. downloadFile
 * hands a URL, the token and a target path to DownloadTask, which streams on a background thread
 * and reports progress to downloadingFileView. Results and failures reach fileOperationListener
 * when it is set.
 */
package com.obnerio.ams.management.viewModel

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.CloudType
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.model.FileType
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.FileHelper
import com.obnerio.ams.management.utilities.UserConfig
import com.obnerio.ams.management.view.FileView
import com.obnerio.ams.management.viewModel.GoogleDriveViewModel.CloudAction
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.mortbay.util.ajax.JSON

/**
 * Lists and downloads OneDrive files through the Graph URLs that CloudManager builds, with an
 * access token fetched from the backend.
 */
class OneDriveViewModel(val context: Context) {

    val TAG = "OneDriveViewModel"
    var accessToken = ""
    var downloadingFileView: FileView? = null
    /**
     * Set by downloadFile before the token check, so a replayed download and DownloadTask's
     * completion both read them from here.
     */
    var downloadingFile: FileData? = null
    /**
     * True only while a DownloadTask runs; waiting for a token does not set it.
     */
    var isDownloading: Boolean = false

    var fileOperationListener: FileOperationListener? = null

    // The one call waiting for an access token; it is replayed once the token arrives.
    private var currentAction = CloudAction.List
    private var listingFolderPath: String? = null
    /**
     * The 1-based number of the page being listed; parseFiles files the next link under this
     * number plus one.
     */
    private var currentPage = 0
    private var goingPage = 0
    private var expiredTimestamp = 0L

    // The @odata.nextLink of each page after the first, keyed by page number
    private val pageLinkMap = LinkedHashMap<Int, String>()

    /**
     * Posts to the backend with the app's session token, not the OneDrive token, and sends the
     * login ID serialised as JSON as the body. Success goes to onAccessToken and a failure to
     * onTokenFailed.
     */
    private fun getAccessToken() {
        val request = object : JsonObjectRequest(
            Method.POST,
            CloudManager.getOneDriveAccessTokenUrl(),
            null,
            Response.Listener { response -> onAccessToken(response) },
            Response.ErrorListener { error ->
                Log.d(TAG, "Get OneDrive access token error: $error")
                // -2 without a response, else the HTTP status code
                fileOperationListener?.onTokenFailed(error.networkResponse?.statusCode ?: -2)
            }) {

            override fun getHeaders(): MutableMap<String, String> =
                hashMapOf("Authorization" to "Bearer ${UserConfig.sessionToken}")

            override fun getBody(): ByteArray =
                JSON.toString(UserConfig.loginID).toByteArray(charset = Charsets.UTF_8)

            override fun getBodyContentType(): String = "application/json"
        }
        request.retryPolicy = CloudManager.retryPolicy
        CloudManager.getRequestQueue(context).add(request)
    }

    private fun onAccessToken(response: JSONObject) {
        accessToken = response.optString("access_token")
        // A reply without access_token reports -1 and drops the waiting call instead of replaying
        // it.
        if (accessToken.isEmpty()) {
            fileOperationListener?.onTokenFailed(-1)
            return
        }
        // token is treated as valid for ten minutes
        expiredTimestamp = System.currentTimeMillis() + (10 * 60 * 1000)
        // Only the most recent call that waited for a token is replayed, using the arguments
        // stored in fields before the fetch.
        when (currentAction) {
            CloudAction.List -> listFiles(listingFolderPath)
            CloudAction.GoToPage -> goToPage(goingPage)
            // downloadFile stores both fields before it picks Download, so they are set whenever
            // this branch runs.
            CloudAction.Download -> downloadFile(downloadingFile!!, downloadingFileView!!)
        }
    }

    /**
     * Valid up to and including the stored instant; for example, a token received at t ms passes
     * until t + 600000.
     */
    private fun checkAccessToken(): Boolean =
        accessToken.isNotEmpty() && expiredTimestamp >= System.currentTimeMillis()

    /**
     * Lists the root for a null or empty path, else the folder at a path such as "A/B".
     */
    fun listFiles(folderPath: String?) {
        // Old links are dropped even when a token fetch comes first, so until the new page 1
        // arrives, canGoToPage is true only for page 1.
        pageLinkMap.clear()
        currentPage = 1
        listingFolderPath = folderPath
        if (!checkAccessToken()) {
            currentAction = CloudAction.List
            getAccessToken()
            return
        }
        requestList(CloudManager.getOneDriveListUrl(folderPath))
    }

    fun goToPage(pageCount: Int) {
        // A page with no stored link, page 1 included, sends no request and calls no listener
        // method.
        val nextLink = pageLinkMap[pageCount] ?: return
        if (!checkAccessToken()) {
            currentAction = CloudAction.GoToPage
            goingPage = pageCount
            getAccessToken()
            return
        }
        // Set before the request, as parseFiles keeps the next link under currentPage + 1
        currentPage = pageCount
        requestList(CloudManager.getOneDriveListUrl(context, nextLink))
    }

    /**
     * After page 1 returns a next link, the map holds key 2, so canGoToPage(2) is true. Page 3
     * stays false until page 2 brings its own link.
     */
    fun canGoToPage(pageNum: Int): Boolean = pageNum == 1 || pageLinkMap.containsKey(pageNum)

    /**
     * On failure the listener gets onCancelled and a toast shows the error; on success the reply
     * is parsed and passed to onReceived.
     */
    private fun requestList(url: String) {
        val request = object : JsonObjectRequest(
            Method.GET,
            url,
            null,
            Response.Listener { response -> fileOperationListener?.onReceived(parseFiles(response)) },
            Response.ErrorListener { error ->
                fileOperationListener?.onCancelled()
                Toast.makeText(
                    context,
                    context.getString(R.string.error_onedrive_list_file) + " [$error: ${error.message}]",
                    Toast.LENGTH_SHORT
                ).show()
                Log.d(TAG, "OneDrive[List] error[$error]: ${error.message}")
            }) {

            override fun getHeaders(): MutableMap<String, String> =
                hashMapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json")
        }
        request.retryPolicy = CloudManager.retryPolicy
        CloudManager.getRequestQueue(context).add(request)
    }

    /**
     * A reply without a value array gives an empty list. An item counts as a folder when it has a
     * folder key; otherwise FileHelper types it by its name.
     */
    private fun parseFiles(response: JSONObject): List<FileData> {
        val nextLink = response.optString("@odata.nextLink")
        if (nextLink.isNotEmpty()) {
            // For example, while page 2 is being shown, its next link is kept under key 3.
            pageLinkMap[currentPage + 1] = nextLink
        }

        val fileList = arrayListOf<FileData>()
        val items = response.optJSONArray("value")
        for (i in 0 until (items?.length() ?: 0)) {
            val item = items!!.getJSONObject(i)
            val name = item.getString("name")
            val fileType = if (item.has("folder")) FileType.Folder else FileHelper.getFileType(name)
            fileList.add(FileData(name, item.getString("id"), CloudType.OneDrive, fileType))
        }
        // sort by file type , then by name
        fileList.sortWith(compareBy<FileData> { it.fileType }.thenBy { it.name })
        return fileList
    }

    /**
     * DownloadTask reads downloadingFile and downloadingFileView when it reports, not copies of
     * them, so these fields must stay on this file until the task ends.
     */
    fun downloadFile(fileData: FileData, fileView: FileView) {
        downloadingFile = fileData
        downloadingFileView = fileView
        if (!checkAccessToken()) {
            currentAction = CloudAction.Download
            getAccessToken()
            return
        }

        isDownloading = true
        DownloadTask().execute(
            CloudManager.getOneDriveDownloadUrl(fileData.fileID),
            accessToken,
            CloudManager.getOneDriveFilePath(context, fileData)
        )
    }

    /**
     * Streams one file to disk on a background thread, reporting whole-number percentages; the
     * result is "success" or the failure.
     */
    private inner class DownloadTask : AsyncTask<String, Int, String>() {

        override fun onPreExecute() {
            downloadingFileView?.setDownloadProgress(0)
        }

        override fun doInBackground(vararg args: String): String {
            try {
                val connection = URL(args[0]).openConnection() as HttpURLConnection
                connection.setRequestProperty("Authorization", "Bearer " + args[1])
                // Any status other than 200 becomes the result text, such as "404 Not Found", and
                // no local file is opened.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return "${connection.responseCode} ${connection.responseMessage}"
                }
                // This is -1 when the server sends no length; no progress is then published at
                // all, which also avoids dividing by zero.
                val fileSize = connection.contentLengthLong
                connection.inputStream.use { input ->
                    File(args[2]).outputStream().use { output ->
                        val buffer = ByteArray(1024 * 32)
                        var total = 0L
                        var length = input.read(buffer)
                        while (length > 0) {
                            output.write(buffer, 0, length)
                            total += length
                            // The multiplication happens in Long before dividing: 65536 of 200000
                            // bytes gives 6553600 / 200000 = 32 percent.
                            if (fileSize > 0) publishProgress((total * 100 / fileSize).toInt())
                            length = input.read(buffer)
                        }
                    }
                }
                return "success"
            } catch (e: Exception) {
                // Network and file errors become the result text instead of escaping the
                // background thread.
                return e.toString()
            }
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            // Clamped at 100 for the case where more bytes arrive than the reported length.
            progress[0]?.let { downloadingFileView?.setDownloadProgress(minOf(it, 100)) }
        }

        override fun onPostExecute(result: String) {
            downloadingFileView?.finishDownload()
            if (result == "success") {
                fileOperationListener?.onDownloaded(downloadingFile!!)
                Toast.makeText(context, R.string.success_download_file, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.error_onedrive_download_file) + " [$result]",
                    Toast.LENGTH_SHORT
                ).show()
                Log.e(TAG, context.getString(R.string.error_onedrive_download_file) + " [$result]")
            }
            // Cleared only after the listener call and the toasts, so isDownloading stays true
            // through the completion callbacks.
            isDownloading = false
        }
    }
}
