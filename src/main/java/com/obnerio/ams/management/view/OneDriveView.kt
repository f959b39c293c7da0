/*
 * Shows a cloud drive's files in pages, lets the user move into folders and back, and offers
 * Download and Open for one selected file. The constructor that takes a FileActionListener
 * inflates the layout and connects the view model's callbacks. load() must then run to bind the
 * child views and list the root. goToFolder and goToPage show the progress view and send a request
 * to the view model, whose replies arrive through OneDriveFileOperationListener and rebuild the
 * FileView children and the control panels. folderList holds the path as a stack, currentPage
 * holds the page number, and selectedFileData/selectedFileView hold the single checked file.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.forEach

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.model.FileType
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.ScaleAnimationTouchListener
import com.obnerio.ams.management.viewModel.FileOperationListener
import com.obnerio.ams.management.viewModel.OneDriveViewModel

import java.io.File

class OneDriveView : ConstraintLayout {
    private val TAG = "OneDriveView"
    /**
     * Created with this view's context; its fileOperationListener is set only by the listener
     * constructor.
     */
    private val oneDriveViewModel = OneDriveViewModel(context)
    private var fileActionListener: FileView.FileActionListener? = null
    private val fileList: MutableList<FileData> = mutableListOf()
    private var fileListPanel: FlexboxLayout? = null
    private var pageControlPanel: LinearLayout? = null
    private var pageTextView: TextView? = null
    private var pageLeftButton: ImageView? = null
    private var pageRightButton: ImageView? = null
    /**
     * Set to 1 by every goToFolder; stays 0 until the first listing.
     */
    private var currentPage: Int = 0
    private var unsetPanel: FrameLayout? = null
    private var unsetTextView: TextView? = null
    private var retryPanel: FrameLayout? = null
    private var retryButton: Button? = null
    private var progressView: ProgressView? = null
    private var selectedFileView: FileView? = null
    private var selectedFileData: FileData? = null
    private var returnButton: OperationButtonView? = null
    private var pathTextView: TextView? = null
    private var downloadButton: OperationButtonView? = null
    private var openButton: OperationButtonView? = null
    private var homeButton: OperationButtonView? = null
    private var fileStateListener = OneDriveFileStateListener()
    private var operationButtonListener = OneDriveOperationButtonListener()
    /**
     * fileID of the innermost folder in folderList, or empty at the root.
     */
    private var currentFolderId: String = ""
    /**
     * Folders from the root down; their names build the path sent to listFiles, and its size
     * decides whether Return and Home are shown.
     */
    private var folderList: MutableList<FileData> = mutableListOf()
    private var scaleAnimationTouchListener = ScaleAnimationTouchListener()

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Only this constructor inflates the layout and connects the view model's callbacks; the other
     * two do neither.
     */
    constructor(context: Context, fileActionListener: FileView.FileActionListener) : this(context, null) {
        inflate(context, R.layout.one_drive_view, this)
        this.fileActionListener = fileActionListener
        oneDriveViewModel.fileOperationListener = OneDriveFileOperationListener()
    }

    /**
     * Must run before any other call, because every refresh reaches the children through fields
     * that initControl fills; the null folder lists the root.
     */
    fun load() {
        initControl()
        goToFolder(null)
    }

    /**
     * Allows one download at a time: while the view model reports isDownloading, a toast is shown
     * and the request is dropped.
     */
    fun download(fileData: FileData, fileView: FileView) {
        if (oneDriveViewModel.isDownloading) {
            Toast.makeText(context, R.string.wait_download_file, Toast.LENGTH_SHORT).show()
            return
        }
        oneDriveViewModel.downloadFile(fileData, fileView)
    }

    private fun initControl() {
        fileListPanel = findViewById(R.id.fileListPanel)
        pageControlPanel = findViewById(R.id.pageControlPanel)
        pageLeftButton = findViewById<ImageView>(R.id.pageLeftButton)
            ?.apply {
                // The arrow grows to 1.25x on press and shrinks back on release, then steps one
                // page back; returning true consumes ACTION_DOWN, so the ACTION_UP that follows
                // reaches this handler.
                setOnTouchListener { view, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            view.animate().scaleX(1.25f).scaleY(1.25f).setDuration(100).start()
                        }
                        MotionEvent.ACTION_UP -> {
                            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                            goToPage(currentPage - 1)
                        }
                    }
                    true
                }
            }
        pageRightButton = findViewById<ImageView>(R.id.pageRightButton)
            ?.apply {
                // Same press animation as the left arrow, but steps one page forward.
                setOnTouchListener { view, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            view.animate().scaleX(1.25f).scaleY(1.25f).setDuration(100).start()
                        }
                        MotionEvent.ACTION_UP -> {
                            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                            goToPage(currentPage + 1)
                        }
                    }
                    true
                }
            }
        pageTextView = findViewById(R.id.pageTextView)
        unsetPanel = findViewById(R.id.unsetPanel)
        unsetTextView = findViewById(R.id.unsetTextView)
        retryPanel = findViewById(R.id.retryPanel)
        retryButton = findViewById<Button>(R.id.retryButton)
            ?.apply {
                // Lists the path built from folderList again, so the folder that failed reopens at
                // page 1.
                setOnClickListener {
                    goToFolder(getCurrentFolderPath())
                    retryPanel?.visibility = View.GONE
                }
            }
        progressView = findViewById(R.id.progressPanel)
        returnButton = findViewById(R.id.returnButton)
        pathTextView = findViewById(R.id.pathTextView)
        downloadButton = findViewById(R.id.downloadButton)
        openButton = findViewById(R.id.openButton)
        homeButton = findViewById(R.id.homeButton)

        returnButton?.init(OperationButtonView.OperationType.Return, operationButtonListener)
        homeButton?.init(OperationButtonView.OperationType.Home, operationButtonListener)
        // Download and Open stay INVISIBLE, keeping their space in the layout, until a file is
        // checked.
        downloadButton?.visibility = View.INVISIBLE
        downloadButton?.init(OperationButtonView.OperationType.Download, operationButtonListener)
        openButton?.visibility = View.INVISIBLE
        openButton?.init(OperationButtonView.OperationType.Open, operationButtonListener)
    }

    /**
     * Resets to page 1 and hides the retry, unset and page panels before the request; the reply
     * arrives later as onReceived, onCancelled or onTokenFailed.
     */
    private fun goToFolder(folderId: String?) {
        retryPanel?.visibility = View.GONE
        unsetPanel?.visibility = View.GONE
        pageControlPanel?.visibility = View.GONE
        currentPage = 1
        progressView?.visibility = View.VISIBLE
        oneDriveViewModel.listFiles(folderId)
        // Runs at once from the folderList the caller has already updated, not from the reply.
        refreshControlPanel()
    }

    /**
     * Page 1 is fetched as a fresh listing of the current path; every other page goes through the
     * view model's goToPage.
     */
    private fun goToPage(pageNum: Int) {
        progressView?.visibility = View.VISIBLE
        currentPage = pageNum
        if (pageNum == 1)
            oneDriveViewModel.listFiles(getCurrentFolderPath())
        else
            oneDriveViewModel.goToPage(pageNum)
    }

    private fun refreshControlPanel() {
        // At the root with 3 files, Home is visible, Return is hidden and the path shows the root
        // string; inside any folder, both buttons show.
        homeButton?.visibility = if (folderList.any() || fileList.any()) View.VISIBLE else View.INVISIBLE
        returnButton?.visibility = if (folderList.any()) View.VISIBLE else View.INVISIBLE
        // With folders "A" then "B" the path reads "A/B".
        pathTextView?.text = if (folderList.any()) {getCurrentFolderPath()} else { context.getString(R.string.root)}
    }

    private fun refreshOperationPanel() {
        // Whether the selected file is already at the local path from CloudManager decides the
        // buttons: if it exists, Open is enabled and Download disabled; otherwise the reverse.
        if (selectedFileData != null) {
            val filePath = CloudManager.getOneDriveFilePath(context, selectedFileData!!)
            val isDownloaded = File(filePath).exists()
            downloadButton?.visibility = View.VISIBLE
            openButton?.visibility = View.VISIBLE
            downloadButton?.setEnable(!isDownloaded)
            openButton?.setEnable(isDownloaded)
        } else {
            downloadButton?.visibility = View.INVISIBLE
            openButton?.visibility = View.INVISIBLE
        }
    }

    private fun initFileList(fileList: List<FileData>) {
        // A new list drops the selection, so Download and Open hide again until the next check.
        selectedFileData = null
        selectedFileView = null
        this.fileList.clear()
        this.fileList.addAll(fileList)
        refreshFileListPanel()
        refreshPageControlPanel()
        refreshOperationPanel()
    }

    private fun refreshPageControlPanel() {
        // Hidden only when page 1 has no page 2. Otherwise it shows the page number and each arrow
        // only when the neighbouring page is reachable; for example, page 1 with a page 2 shows
        // "1", hides the left arrow and shows the right.
        if (currentPage == 1 && !oneDriveViewModel.canGoToPage(2)) {
            pageControlPanel?.visibility = View.GONE
        } else {
            pageTextView?.text = currentPage.toString()
            if (oneDriveViewModel.canGoToPage(currentPage - 1)) {
                pageLeftButton?.visibility = View.VISIBLE
            } else {
                pageLeftButton?.visibility = View.INVISIBLE
            }

            if (oneDriveViewModel.canGoToPage(currentPage + 1)) {
                pageRightButton?.visibility = View.VISIBLE
            } else {
                pageRightButton?.visibility = View.INVISIBLE
            }
            pageControlPanel?.visibility = View.VISIBLE
        }

        // Also rebuilds the file views and hides the progress view that goToFolder or goToPage
        // showed.
        val fileListPanel: FlexboxLayout = findViewById(R.id.fileListPanel)
        removeFileViews()
        fileList.forEach {
            // Needs fileActionListener, which only the listener constructor sets.
            fileListPanel.addView(FileView(context, it, fileActionListener!!, fileStateListener))
        }
        progressView?.visibility = View.GONE
    }

    private fun refreshFileListPanel() {
        removeFileViews()
        fileList.forEach {
            fileListPanel?.addView(FileView(context, it, fileActionListener!!, fileStateListener))
        }
        progressView?.visibility = View.GONE
    }

    /**
     * Calls dispose on each FileView before all children are removed.
     */
    private fun removeFileViews() {
        fileListPanel?.forEach {
            if (it is FileView) {
                it.dispose()
            }
        }
        fileListPanel?.removeAllViews()
    }

    /**
     * Pushes the folder and then lists the path that includes it; at "A", opening "B" lists "A/B".
     */
    fun changeFolder(folder: FileData) {
        currentFolderId = folder.fileID
        folderList.add(folder)
        goToFolder(getCurrentFolderPath())
    }

    // Folder names from the root down, joined with "/"
    private fun getCurrentFolderPath(): String = folderList.map { it.name }.joinToString("/")

    private inner class OneDriveFileStateListener : FileView.FileStateListener {
        // Keeps a single selection: every other checked FileView with different fileData is
        // unchecked, then the new pair is stored and the buttons are refreshed.
        override fun onCheck(checkedFileData: FileData, checkedFileView: FileView) {
            fileListPanel?.forEach {
                if (it is FileView) {
                    if (it.isChecked && it.fileData != checkedFileData) {
                        it.unCheck()
                    }
                }
            }
            selectedFileView = checkedFileView
            selectedFileData = checkedFileData
            refreshOperationPanel()
        }
    }

    private inner class OneDriveFileOperationListener : FileOperationListener {
        /**
         * Reply to listFiles or goToPage; the panels are rebuilt from the received list.
         */
        override fun onReceived(fileList: List<FileData>) {
            initFileList(fileList)
            refreshFileListPanel()
            refreshOperationPanel()
        }

        /**
         * The buttons are refreshed so Open reflects the new local file, and the file is then
         * opened straight away.
         */
        override fun onDownloaded(fileData: FileData) {
            refreshOperationPanel()
            fileActionListener?.open(fileData)
        }

        override fun onCancelled() {
            removeFileViews()
            progressView?.visibility = View.GONE
            // Retry lists the current folder path again.
            retryPanel?.visibility = View.VISIBLE
        }

        /**
         * The unset panel shows the error string followed by the code in parentheses, e.g. "(2)".
         */
        override fun onTokenFailed(errorType: Int) {
            removeFileViews()
            progressView?.visibility = View.GONE
            unsetTextView?.text = context.getString(R.string.error_onedrive_unset) + "(${errorType})"
            unsetPanel?.visibility = View.VISIBLE
        }
    }

    private inner class OneDriveOperationButtonListener : OperationButtonView.ClickedListener {
        override fun onClicked(type: OperationButtonView.OperationType) {
            // A checked folder has its file views cleared before the action runs.
            if (selectedFileData?.fileType == FileType.Folder)
                removeFileViews()

            when (type) {
                // Download hands the selected FileView to tryOpen, while Open hands its data to
                // open.
                OperationButtonView.OperationType.Download -> fileActionListener?.tryOpen(selectedFileView)
                OperationButtonView.OperationType.Open -> fileActionListener?.open(selectedFileData)
                OperationButtonView.OperationType.Home -> {
                    folderList.clear()
                    goToFolder(null)
                    currentFolderId = ""
                }
                OperationButtonView.OperationType.Return -> {
                    // Return goes up one level: ["A","B"] drops "B" and lists "A". With one level
                    // or none, the stack is cleared and the root is listed, the same as Home.
                    if (folderList.size > 1) {
                        folderList.removeAt(folderList.size - 1)
                        currentFolderId = folderList.last().fileID
                        goToFolder(getCurrentFolderPath())
                    } else {
                        folderList.clear()
                        goToFolder(null)
                        currentFolderId = ""
                    }
                }
                else -> {}
            }
        }
    }
}
