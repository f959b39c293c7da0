package com.obnerio.ams.management.utilities

import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.FileData

import java.io.File

/**************************************************************************************************
 ** The singleton object class of CloudManager
 **
 ** Class description:
 ** This class is used to manage the cloud function
 **************************************************************************************************/
object CloudManager {
    /**
     * Volley policy: 3000 ms first timeout, 2 retries, default backoff multiplier 1. That gives up
     * to three attempts with timeouts of 3000, 6000 and 12000 ms.
     */
    public val retryPolicy = DefaultRetryPolicy(3000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    private var requestQueue: RequestQueue? = null

    /**
     * The app's one Volley queue, made on first use; every request shares its dispatcher threads.
     */
    public fun getRequestQueue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    /**********************************************************************************************
     ** Method - Get Google Drive External Package Path
     ** Desc - Method to get the extral cache path for google drive
     **********************************************************************************************/
    public fun getGoogleDriveExternalPackagePath(context: Context): String {
        // SettingManager is initialised lazily, so this can be called before anything else has set
        // it up.
        if (!SettingManager.isInitialized) {
            SettingManager.init(context)
        }

        // Each user UUID gets its own subfolder, so cached files of different users never share a
        // directory.
        val path = "${SettingManager.getExternalCachePath(context)}/google/${UserConfig.userUUid}"
        val folder = File(path)
        if (!folder.exists()) {
            // The mkdirs result is not checked, so the path is returned even if the folder could
            // not be created.
            folder.mkdirs()
        }

        return path
    }

    /**********************************************************************************************
     ** Method - Get One Drive External Package Path
     ** Desc - Method to get the extral cache path for one drive
     **********************************************************************************************/
    public fun getOneDriveExternalPackagePath(context: Context): String {
        // Same lazy initialisation and per-user folder as the Google Drive path, under "onedrive".
        if (!SettingManager.isInitialized) {
            SettingManager.init(context)
        }

        val path = "${SettingManager.getExternalCachePath(context)}/onedrive/${UserConfig.userUUid}"
        val folder = File(path)
        if (!folder.exists()) {
            folder.mkdirs()
        }

        return path
    }

    /********************************************************************************************************************************************************
     ** Method - Get Google File Path
     ** Desc - Method to get the file path for google
     ********************************************************************************************************************************************************/
    public fun getGoogleFilePath(context: Context, fileData: FileData): String {
        // Google-native documents have no stored bytes and are saved as exports. The extension
        // matches the getGoogleExport* format. Example: "Budget" with the spreadsheet type becomes
        // "Budget.xlsx". Other mime types keep the name as is.
        var fileName = fileData.name
        when (fileData.mimeType) {
            "application/vnd.google-apps.document" -> fileName = "${fileData.name}.pdf"
            "application/vnd.google-apps.spreadsheet" -> fileName = "${fileData.name}.xlsx"
            "application/vnd.google-apps.presentation" -> fileName = "${fileData.name}.pptx"
            "application/vnd.google-apps.drawing" -> fileName = "${fileData.name}.jpg"
        }

        return resolveFilePath(CloudManager.getGoogleDriveExternalPackagePath(context), fileName)
    }

    /********************************************************************************************************************************************************
     ** Method - Get One Drive File Path
     ** Desc - Method to get the file path for one drive
     ********************************************************************************************************************************************************/
    public fun getOneDriveFilePath(context: Context, fileData: FileData): String {
        // OneDrive names are used unchanged apart from the separator replacement in
        // resolveFilePath.
        return resolveFilePath(CloudManager.getOneDriveExternalPackagePath(context), fileData.name)
    }

    /********************************************************************************************************************************************************
     ** Method - Resolve File Path
     ** Desc - Method to build the path of a file directly inside the given folder
     ********************************************************************************************************************************************************/
    private fun resolveFilePath(folder: String, name: String): String {
        // Path separators become underscores, so "a/b.txt" is stored as "a_b.txt" directly in the
        // folder instead of in a subfolder.
        val fileName = name.replace('/', '_').replace('\\', '_')
        val base = File(folder).canonicalFile
        // Rejects names that still leave the folder after canonicalisation. ".." resolves to the
        // folder's parent and "." to the folder itself, and both throw IllegalArgumentException.
        if (File(base, fileName).canonicalFile.parentFile != base) {
            throw IllegalArgumentException("Invalid file name: $name")
        }

        // Built from the given folder string, not the canonical one, so the returned path keeps
        // the caller's form.
        return "$folder/$fileName"
    }

    /**********************************************************************************************
     ** Method - Get Login URL
     ** Desc - Method to get the url for login
     **********************************************************************************************/
    public fun getLoginUrl(): String {
        // The endpoint URLs below are all relative to the API base returned by
        // SettingManager.apiUrl.
        return "${SettingManager.apiUrl}/AuthManagement/Login"
    }

    /**********************************************************************************************
     ** Method - Get Device Login URL
     ** Desc - Method to get the url for login
     **********************************************************************************************/
    public fun getDeviceLoginUrl(): String {
        return "${SettingManager.apiUrl}/DeviceUsage/Login"
    }

    /**********************************************************************************************
     ** Method - Get Device Logout URL
     ** Desc - Method to get the url for logout
     **********************************************************************************************/
    public fun getDeviceLogoutUrl(): String {
        return "${SettingManager.apiUrl}/DeviceUsage/Logout"
    }

    /**********************************************************************************************
     ** Method - Get Login With NFC URL
     ** Desc - Method to get the url for login with NFC
     **********************************************************************************************/
    public fun getLoginWithNFCUrl(): String {
        return "${SettingManager.apiUrl}/AuthManagement/LoginByTagNumber"
    }

    /**********************************************************************************************
     ** Method - Get Config URL
     ** Desc - Method to get the url for config
     **********************************************************************************************/
    public fun getConfigUrl(): String {
        return "${SettingManager.apiUrl}/HardwareConfig/GetAppConfigByEmail"
    }

    /**********************************************************************************************
     ** Method - Get Account URL
     ** Desc - Method to get the url for account
     **********************************************************************************************/
    public fun getAccountUrl(): String {
        return "${SettingManager.apiUrl}/Account/GetAccount"
    }

    /**********************************************************************************************
     ** Method - Get Update Device URL
     ** Desc - Method to get the url for update device
     **********************************************************************************************/
    public fun getUpdateDeviceUrl(): String {
        return "${SettingManager.apiUrl}/AppUsage/UpdateDevice"
    }

    /**********************************************************************************************
     ** Method - Get One Drive Access Token URL
     ** Desc - Method to get the url for get one drive access token
     **********************************************************************************************/
    public fun getOneDriveAccessTokenUrl(): String {
        return "${SettingManager.apiUrl}/OneDriveUser/GetAccessTokenForAndroid"
    }

    /**********************************************************************************************
     ** Method - Get One Drive List URL
     ** Desc - Method to get the url for get one drive list
     **********************************************************************************************/
    public fun getOneDriveListUrl(folderID: String? = null): String {
        // Null or empty lists the drive root. Otherwise folderID is addressed as a path via the
        // root:/path: form. $top=50 matches the Google page size, and \$ stops Kotlin from
        // treating $top as a template.
        return if (folderID.isNullOrEmpty()) {
            "${SettingManager.oneDriveApiUrl}/v1.0/me/drive/root/children?\$top=50"
        } else {
            "${SettingManager.oneDriveApiUrl}/v1.0/me/drive/root:/$folderID:/children?\$top=50"
        }
    }

    /**********************************************************************************************
     ** Method - Get One Drive List URL
     ** Desc - Method to get the url for get one drive list
     **********************************************************************************************/
    public fun getOneDriveListUrl(context: Context, pageToken: String, folderID: String? = null): String {
        // The pageToken is returned unchanged as the URL, so it must already be a complete request
        // URL.
        return pageToken
    }

    /**********************************************************************************************
     ** Method - Get One Drive Download URL
     ** Desc - Method to get the url for get one drive file download
     **********************************************************************************************/
    public fun getOneDriveDownloadUrl(itemID: String): String {
        // The /content endpoint returns the file's bytes rather than its metadata.
        return "${SettingManager.oneDriveApiUrl}/v1.0/me/drive/items/$itemID/content"
    }

    /**********************************************************************************************
     ** Method - Get Google Drive Access Token URL
     ** Desc - Method to get the url for get Google Drive access token
     **********************************************************************************************/
    public fun getGoogleDriveAccessTokenUrl(): String {
        return "${SettingManager.apiUrl}/GoogleUser/GetAccessTokenForAndroid"
    }

    /**********************************************************************************************
     ** Method - Get Google List URL
     ** Desc - Method to get the url for Google Drive list
     **********************************************************************************************/
    public fun getGoogleListUrl(context: Context, folderID: String? = "root"): String {
        val key = context.getString(R.string.google_drive_api_key)
        var url = "${SettingManager.googleDriveApiUrl}/drive/v3/files?key=$key&${CloudManager.getGoogleListParameter()}"
        var finalFolderID = folderID
        // A null or empty folderID falls back to "root", so a parents query is always added.
        if (finalFolderID.isNullOrEmpty()) {
            finalFolderID = "root"
        }

        if (!finalFolderID.isNullOrEmpty()) {
            // Percent-encoded form of q='id' in parents. Example: "abc" adds
            // "&q=%27abc%27%20in%20parents".
            url += "&q=%27$finalFolderID%27%20in%20parents"
        }

        return url
    }

    /**********************************************************************************************
     ** Method - Get Google List Page URL
     ** Desc - Method to get the url for Google Drive list next page
     **********************************************************************************************/
    public fun getGoogleListPageUrl(context: Context, pageToken: String, folderID: String? = "root"): String {
        val key = context.getString(R.string.google_drive_api_key)
        // The page token is combined with the same parameters and parents query as the first page,
        // so it continues the same listing.
        var url = "${SettingManager.googleDriveApiUrl}/drive/v3/files?key=$key&${CloudManager.getGoogleListParameter()}&pageToken=$pageToken"

        var finalFolderID = folderID
        if (finalFolderID.isNullOrEmpty()) {
            finalFolderID = "root"
        }

        if (!finalFolderID.isNullOrEmpty()) {
            url += "&q=%27$finalFolderID%27%20in%20parents"
        }

        return url
    }

    /**********************************************************************************************
     ** Method - Get Google Download URL
     ** Desc - Method to get the url for download from Google Drive
     **********************************************************************************************/
    public fun getGoogleDownloadUrl(context: Context, fileID: String): String {
        val key = context.getString(R.string.google_drive_api_key)

        // alt=media downloads content and works only for stored files. Google-native documents
        // need the export URLs below.
        return "${SettingManager.googleDriveApiUrl}/drive/v3/files/$fileID?alt=media"
    }

    /**********************************************************************************************
     ** Method - Get Google Export PDF
     ** Desc - Method to get the url for export pdf from Google Drive
     **********************************************************************************************/
    public fun getGoogleExportPDF(context: Context, fileID: String): String {
        // Export URLs convert Google-native files. The extensions chosen in getGoogleFilePath must
        // match these formats.
        return "${SettingManager.googleDriveApiUrl}/drive/v3/files/$fileID/export?mimeType=application/pdf"
    }

    /**********************************************************************************************
     ** Method - Get Google Export Excel
     ** Desc - Method to get the url for export excel from Google Drive
     **********************************************************************************************/
    public fun getGoogleExportExcel(context: Context, fileID: String): String {
        return "${SettingManager.googleDriveApiUrl}/drive/v3/files/$fileID/export?mimeType=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }

    /**********************************************************************************************
     ** Method - Get Google Export Presentation
     ** Desc - Method to get the url for export presentation from Google Drive
     **********************************************************************************************/
    public fun getGoogleExportPresentation(context: Context, fileID: String): String {
        return "${SettingManager.googleDriveApiUrl}/drive/v3/files/$fileID/export?mimeType=application/vnd.openxmlformats-officedocument.presentationml.presentation"
    }

    /**********************************************************************************************
     ** Method - Get Google Export Image
     ** Desc - Method to get the url for export image from Google Drive
     **********************************************************************************************/
    public fun getGoogleExportImage(context: Context, fileID: String): String {
        return "${SettingManager.googleDriveApiUrl}/drive/v3/files/$fileID/export?mimeType=image/jpeg"
    }

    /**********************************************************************************************
     ** Method - Get Google List Parameter
     ** Desc - Method to get the Google Drive Parameter used to get Google Drive list
     **********************************************************************************************/
    public fun getGoogleListParameter(): String {
        // %2C is a comma and %20 a space: folders first, then newest modifiedTime, with name as
        // tiebreak. Pages hold 50 items.
        return "corpus=user&orderBy=folder%2CmodifiedTime%20desc%2Cname&pageSize=50"
    }
}
