/*
 * Shows one Google Drive folder at a time as a paged grid of file views, with buttons to move
 * between folders and pages and to download or open the selected file. Navigation calls ask
 * GoogleDriveViewModel to list a folder or page, and the results come back through
 * GoogleFileOperationListener, which rebuilds the grid and resets the selection. folderList
 * records the folders opened from the root, and currentFolderId and currentPage track where the
 * listing is. load() must run after construction and before any navigation, because it looks up
 * the child views and attaches their listeners.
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

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.model.FileType
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.ScaleAnimationTouchListener
import com.obnerio.ams.management.viewModel.FileOperationListener
import com.obnerio.ams.management.viewModel.GoogleDriveViewModel

import java.io.File

class GoogleDriveView : ConstraintLayout
{
    // Only this constructor inflates the layout and connects the view model's callbacks. The
    // attribute constructors build an empty view with no listeners.
    constructor(
        context: Context,
        fileActionListener: FileView.FileActionListener
    ) : this(context, null)
    {
        View.inflate(context, R.layout.google_drive_view, this)
        this.fileActionListener = fileActionListener
        googleDriveViewModel.fileOperationListener = GoogleFileOperationListener()
    }

    constructor(context: Context,
                attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyle: Int) : super(context, attrs, defStyle)
    {
    }

    private val TAG = GoogleDriveView::class.java.simpleName
    // Created while the properties are initialised, so it already exists when the listener
    // constructor's body assigns its fileOperationListener.
    private val googleDriveViewModel = GoogleDriveViewModel(context)
    private val fileList = mutableListOf<FileData>()
    private var selectedFileView: FileView? = null
    private var selectedFileData: FileData? = null
    // 1-based once a folder has been listed, because goToFolder resets it to 1. The value 0 only
    // lasts until the first listing.
    private var currentPage = 0
    private var fileStateListener = GoogleFileStateListener()
    private var operationButtonListener = GoogleOperationButtonListener()
    // An empty string stands for the root. It is what goToPage and the retry button pass to
    // listFiles.
    private var currentFolderId = ""
    // Folders opened from the root in order, with the current folder last. Return pops it and Home
    // clears it.
    private var folderList = mutableListOf<FileData>()
    private var scaleAnimationTouchListener = ScaleAnimationTouchListener()
    private var fileActionListener: FileView.FileActionListener? = null

    private var fileListPanel: FlexboxLayout? = null
    private var pageControlPanel: LinearLayout? = null
    private var pageLeftButton: ImageView? = null
    private var pageTextView: TextView? = null
    private var pageRightButton: ImageView? = null
    private var unsetPanel: FrameLayout? = null
    private var unsetTextView: TextView? = null
    private var retryPanel: FrameLayout? = null
    private var retryButton: Button? = null
    private var progressView: ProgressView? = null

    private var returnButton: OperationButtonView? = null
    private var pathTextView: TextView? = null
    private var downloadButton: OperationButtonView? = null
    private var openButton: OperationButtonView? = null
    private var homeButton: OperationButtonView? = null

    private inner class GoogleFileStateListener
        : FileView.FileStateListener
    {
        override fun onCheck(
            checkedFileData: FileData,
            checkedFileView: FileView
        )
        {
            // Only one file can be checked at a time
            fileListPanel?.run {
                // Matches on FileData equality rather than view identity, so the view that was
                // just checked stays checked.
                for (i in 0 until childCount)
                {
                    (getChildAt(i) as? FileView)?.apply {
                        if (isChecked && fileData != checkedFileData)
                        {
                            unCheck()
                        }
                    }
                }
            }

            selectedFileView = checkedFileView
            selectedFileData = checkedFileData

            // Makes the Download and Open buttons match the newly selected file.
            refreshOperationPanel()
        }
    }

    private inner class GoogleFileOperationListener
        : FileOperationListener
    {
        override fun onReceived(fileList: List<FileData>)
        {
            // The new listing replaces the selection, so Download and Open are hidden again until
            // the user checks a file.
            initFileList(fileList)
            refreshFileListPanel()
            refreshOperationPanel()
        }

        override fun onDownloaded(fileData: FileData)
        {
            refreshOperationPanel()
            // Called once the download finishes. Refreshing first enables Open and disables
            // Download, because the file now exists locally.
            fileActionListener?.open(fileData)
        }

        override fun onCancelled()
        {
            removeFileViews()
            progressView?.visibility = View.GONE
            retryPanel?.visibility = View.VISIBLE
        }

        override fun onTokenFailed(errorType: Int)
        {
            removeFileViews()
            progressView?.visibility = View.GONE
            unsetTextView?.apply {
                // Appends the error code in parentheses, so errorType 3 shows the unset message
                // followed by "(3)".
                text = this@GoogleDriveView.context.getString(R.string.error_google_unset) +
                        "($errorType)"
            }
            unsetPanel?.visibility = View.VISIBLE
        }
    }

    private inner class GoogleOperationButtonListener
        : OperationButtonView.ClickedListener
    {
        override fun onClicked(type: OperationButtonView.OperationType)
        {
            // If the selection is a folder, the grid is cleared before the button's action runs.
            if (selectedFileData?.fileType == FileType.Folder)
            {
                removeFileViews()
            }
            when (type)
            {
                OperationButtonView.OperationType.Download ->
                {
                    // Hands over the view rather than the data, so the listener receives the view
                    // of the selected file.
                    fileActionListener?.tryOpen(selectedFileView)
                }
                OperationButtonView.OperationType.Open ->
                {
                    fileActionListener?.open(selectedFileData)
                }
                OperationButtonView.OperationType.Return ->
                {
                    // Example: with folderList [A, B], Return drops B and lists A. With only [A],
                    // it goes back to the root instead.
                    if (folderList.size > 1)
                    {
                        folderList.removeAt(folderList.size - 1)
                        currentFolderId = folderList.last().fileID

                        goToFolder(currentFolderId)
                    }
                    else
                    {
                        folderList.clear()
                        // The list is cleared before goToFolder, so refreshControlPanel inside it
                        // already shows the root path and hides Return.
                        goToFolder(null)
                        currentFolderId = ""
                    }
                }
                OperationButtonView.OperationType.Home ->
                {
                    folderList.clear()
                    goToFolder(null)
                    currentFolderId = ""
                }
                else ->
                {
                }
            }
        }
    }

    fun load()
    {
        initControl()
        goToFolder(null)
    }

    fun download(fileData: FileData, fileView: FileView)
    {
        // Only one download may run at a time. A second request shows a toast and is dropped
        // rather than queued.
        if (googleDriveViewModel?.isDownloading == true)
        {
            Toast.makeText(
                context,
                R.string.wait_download_file,
                Toast.LENGTH_SHORT
            ).show();

            return
        }

        // This returns straight away. The result arrives later through onDownloaded or the other
        // listener callbacks.
        googleDriveViewModel?.downloadFile(fileData, fileView)
    }

    private fun initControl()
    {
        fileListPanel = findViewById(R.id.fileListPanel)
        pageControlPanel =
            findViewById(R.id.pageControlPanel)
        pageLeftButton =
            findViewById(R.id.pageLeftButton)
        // Enlarge while pressed, turn the page on release
        pageLeftButton?.setOnTouchListener(object : OnTouchListener
        {
            override fun onTouch(
                view: View?,
                event: MotionEvent
            ): Boolean
            {
                when (event.action)
                {
                    MotionEvent.ACTION_DOWN ->
                    {
                        view!!.apply {
                            animate().scaleX(1.25f).scaleY(1.25f)
                                .setDuration(100).start()
                        }
                    }

                    MotionEvent.ACTION_UP ->
                    {
                        view!!.apply {
                            animate().scaleX(1f).scaleY(1f)
                                .setDuration(100).start()
                        }

                        // The arrow does not check bounds itself. refreshPageControlPanel hides it
                        // when canGoToPage reports no earlier page.
                        goToPage(currentPage - 1)
                    }
                }

                return true
            }
        })
        pageRightButton =
            findViewById(R.id.pageRightButton)
        pageRightButton?.setOnTouchListener(object : OnTouchListener
        {
            override fun onTouch(
                view: View?,
                event: MotionEvent
            ): Boolean
            {
                when (event.action)
                {
                    MotionEvent.ACTION_DOWN ->
                    {
                        view!!.apply {
                            animate().scaleX(1.25f).scaleY(1.25f)
                                .setDuration(100).start()
                        }
                    }

                    MotionEvent.ACTION_UP ->
                    {
                        view!!.apply {
                            animate().scaleX(1f).scaleY(1f)
                                .setDuration(100).start()
                        }

                        goToPage(currentPage + 1)
                    }
                }

                return true
            }
        })
        pageTextView =
            findViewById(R.id.pageTextView)
        unsetPanel = findViewById(R.id.unsetPanel)
        unsetTextView =
            findViewById(R.id.unsetTextView)
        retryPanel = findViewById(R.id.retryPanel)
        retryButton = findViewById(R.id.retryButton)
        // Repeats the listing of the folder that was showing when onCancelled displayed this
        // panel.
        retryButton?.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View?)
            {
                goToFolder(currentFolderId)
                retryPanel?.visibility = View.GONE
            }
        })
        progressView = findViewById(R.id.progressPanel)

        returnButton = findViewById(R.id.returnButton)
        pathTextView = findViewById(R.id.pathTextView)
        downloadButton =
            findViewById(R.id.downloadButton)
        openButton = findViewById(R.id.openButton)
        homeButton = findViewById(R.id.homeButton)

        returnButton?.init(
            OperationButtonView.OperationType.Return,
            operationButtonListener
        )
        homeButton?.init(
            OperationButtonView.OperationType.Home,
            operationButtonListener
        )

        // Both file buttons stay hidden until a file is checked (see refreshOperationPanel).
        downloadButton?.visibility = View.INVISIBLE
        downloadButton?.init(
            OperationButtonView.OperationType.Download,
            operationButtonListener
        )
        openButton?.visibility = View.INVISIBLE
        openButton?.init(
            OperationButtonView.OperationType.Open,
            operationButtonListener
        )
    }

    private fun goToFolder(folderId: String?)
    {
        // Clears any error panel left by an earlier failure before the new request starts.
        retryPanel?.visibility = View.GONE
        unsetPanel?.visibility = View.GONE
        // Stays hidden until the listing arrives and refreshPageControlPanel decides whether
        // paging is needed.
        pageControlPanel?.visibility = View.GONE
        currentPage = 1
        progressView?.visibility = View.VISIBLE

        // Listing is asynchronous. Results arrive through GoogleFileOperationListener.onReceived.
        googleDriveViewModel.listFiles(folderId)
        // Runs before the results arrive, so the Home check on fileList still sees the previous
        // listing.
        refreshControlPanel()
    }

    private fun goToPage(pageNum: Int)
    {
        progressView?.visibility = View.VISIBLE
        currentPage = pageNum
        // Page 1 is fetched again by listing the folder from the start. Any other page goes
        // through the view model's page navigation.
        if (pageNum == 1)
        {
            googleDriveViewModel.listFiles(currentFolderId)
        }
        else
        {
            googleDriveViewModel.goToPage(pageNum)
        }
    }

    private fun refreshControlPanel()
    {
        // Home is shown whenever there is somewhere to go or something listed. Return is shown
        // only inside a folder.
        homeButton?.visibility =
            if (folderList.any() || fileList.any())
            {
                View.VISIBLE
            }
            else
            {
                View.INVISIBLE
            }
        returnButton?.visibility =
            if (folderList.any())
            {
                View.VISIBLE
            }
            else
            {
                View.INVISIBLE
            }
        pathTextView?.apply {
            text = if (folderList.any())
            {
                // Joins the names of the opened folders with "/", with no prefix or limit, so
                // [Docs, Work] shows "Docs/Work".
                folderList.joinToString(
                    "/",
                    "",
                    "",
                    -1,
                    "",
                    { it.name })
            }
            else
            {
                this@GoogleDriveView.context.getString(R.string.root)
            }
        }
    }

    private fun refreshOperationPanel()
    {
        if (selectedFileData != null)
        {
            // A file counts as downloaded if it exists at the local path CloudManager gives for
            // it. Download is enabled only when that file is missing, and Open only when it is
            // present.
            val downloaded = File(
                CloudManager.getGoogleFilePath(
                    context,
                    selectedFileData!!
                )
            ).exists()
            downloadButton?.visibility = View.VISIBLE
            openButton?.visibility = View.VISIBLE
            downloadButton?.setEnable(!downloaded)
            openButton?.setEnable(downloaded)
        }
        else
        {
            downloadButton?.visibility = View.INVISIBLE
            openButton?.visibility = View.INVISIBLE
        }
    }

    fun changeFolder(folder: FileData)
    {
        // Records the folder so that paging, retry and Return know where the listing is. It is
        // pushed onto folderList before the listing starts.
        currentFolderId = folder.fileID

        folderList.add(folder)
        goToFolder(folder.fileID)
    }

    private fun initFileList(fileList: List<FileData>)
    {
        // The old file views are about to be replaced, so references to the checked view and data
        // are dropped.
        selectedFileData = null
        selectedFileView = null
        // Copies the entries into this view's own list, so later changes to the list the callback
        // passed in do not affect it.
        this.fileList.clear()
        this.fileList.addAll(fileList)

        refreshFileListPanel()
        refreshPageControlPanel()
        refreshOperationPanel()
    }

    private fun refreshPageControlPanel()
    {
        // Paging controls appear only when there is more than one page. Example: on page 1 with no
        // page 2 the panel is hidden, and on page 3 with no page 4 it shows "3" with only the left
        // arrow.
        if (currentPage == 1 &&
            !googleDriveViewModel.canGoToPage(currentPage + 1)
        )
        {
            pageControlPanel?.visibility = View.GONE
        }
        else
        {
            pageTextView?.apply {
                text = currentPage.toString()
            }
            if (googleDriveViewModel.canGoToPage(currentPage - 1))
            {
                pageLeftButton?.visibility = View.VISIBLE
            }
            else
            {
                pageLeftButton?.visibility = View.INVISIBLE
            }
            if (googleDriveViewModel.canGoToPage(currentPage + 1))
            {
                pageRightButton?.visibility = View.VISIBLE
            }
            else
            {
                pageRightButton?.visibility = View.INVISIBLE
            }

            pageControlPanel?.visibility = View.VISIBLE
        }

        val fileListLayout =
            findViewById<FlexboxLayout>(R.id.fileListPanel)
        // This also rebuilds the file views from fileList, disposing the old ones, and hides the
        // progress view.
        removeFileViews()
        for (fileData in fileList)
        {
            // Each FileView reports checks back through fileStateListener and file actions through
            // fileActionListener. fileActionListener is only set by the listener constructor.
            fileListLayout.addView(
                FileView(
                    context!!,
                    fileData,
                    fileActionListener!!,
                    fileStateListener
                )
            )
        }
        progressView?.visibility = View.GONE
    }

    private fun refreshFileListPanel()
    {
        removeFileViews()
        for (fileData in fileList)
        {
            fileListPanel?.addView(
                FileView(
                    context!!,
                    fileData,
                    fileActionListener!!,
                    fileStateListener
                )
            )
        }
        progressView?.visibility = View.GONE
    }

    // Releases every FileView through dispose() before detaching all children. Children that are
    // not FileViews are simply removed.
    private fun removeFileViews()
    {
        fileListPanel?.apply {
            for (i in 0 until childCount)
            {
                (getChildAt(i) as? FileView)?.apply {
                    dispose()
                }
            }
        }
        fileListPanel?.removeAllViews()
    }
}
