package com.obnerio.ams.management.viewModel

import com.obnerio.ams.management.model.FileData

/**
 * Results of a drive view model's list, download and access token calls.
 */
interface FileOperationListener {
    fun onReceived(fileList: List<FileData>)
    fun onDownloaded(fileData: FileData)
    fun onCancelled()
    fun onTokenFailed(errorType: Int)
}
