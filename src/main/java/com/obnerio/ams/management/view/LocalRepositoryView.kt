/*
 * Browses the device's external storage: goToFolderPath lists one folder, sorts its entries into
 * fileList, then rebuilds the path label, the Return button state and one FileView per entry.
 * Home, Return and Open clicks come back through LocalOperationButtonListener. Checking a file
 * goes through LocalFileStateListener, which unchecks the other FileViews and records the file in
 * selectedFileData. Only the constructor that takes a FileActionListener inflates the layout and
 * sets rootPath, so load or openFolder should follow that constructor.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.os.Environment
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.CloudType
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.utilities.FileHelper

import java.io.File

class LocalRepositoryView : ConstraintLayout {

    private val TAG = "LocalRepositoryView"
    private val fileList: ArrayList<FileData> = ArrayList()
    /**
     * Set by onCheck, cleared on every folder change, and read only by the Open button.
     */
    private var selectedFileData: FileData? = null

    private var fileActionListener: FileView.FileActionListener? = null
    private var fileStateListener: LocalFileStateListener = LocalFileStateListener()
    private var operationButtonListener: LocalOperationButtonListener = LocalOperationButtonListener()
    /**
     * Stays empty until the listener constructor fills it; the path label and the Return button's
     * state are both worked out relative to it.
     */
    private var rootPath: String = ""
    private var lastFolderPath: String = ""
    /**
     * The folder now on screen; Return takes its parent.
     */
    private var currentFolderPath: String = ""

    private var homeButton: OperationButtonView? = null
    private var returnButton: OperationButtonView? = null
    private var openButton: OperationButtonView? = null
    private var pathTextView: TextView? = null

    /**
     * Inflation must come before initControl, because findViewById only finds the buttons once the
     * layout's children exist.
     */
    constructor(context: Context, fileActionListener: FileView.FileActionListener) : this(context, null as AttributeSet?)  {
        inflate(context, R.layout.local_repository_view, this)
        this.fileActionListener = fileActionListener
        rootPath = Environment.getExternalStorageDirectory().absolutePath
        initControl()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun initControl(){
        homeButton = findViewById<OperationButtonView>(R.id.homeButton)
        returnButton = findViewById<OperationButtonView>(R.id.returnButton)
        pathTextView = findViewById<TextView>(R.id.pathTextView)
        openButton = findViewById<OperationButtonView>(R.id.openButton)

        returnButton?.init(OperationButtonView.OperationType.Return, operationButtonListener)
        homeButton?.init(OperationButtonView.OperationType.Home, operationButtonListener)
        openButton?.init(OperationButtonView.OperationType.Open, operationButtonListener)
    }

    /**
     * An empty string lists the root, the same as load.
     */
    fun openFolder(folderPath: String) = goToFolderPath(folderPath)

    fun load(){
        goToFolderPath()
    }

    /**
     * A null or empty path means the storage root. lastFolderPath takes the previous folder before
     * the new one is listed. A folder that can't be listed shows empty, and the selection is cleared.
     */
    private fun goToFolderPath(folderPath: String? = null) {
        fileList.clear()
        selectedFileData = null

        lastFolderPath = currentFolderPath
        // For example, openFolder("") and load() both list rootPath.
        val path = if(folderPath.isNullOrEmpty()) rootPath else folderPath

        val file = File(path)
        // listFiles gives null for a path that is a plain file or can't be read, and orEmpty turns
        // that into an empty list.
        val files = file.listFiles().orEmpty().asList()
        val filesMapped = files.map { f -> FileData(f.name, f.absolutePath, CloudType.Local, FileHelper.getFileType(f.name)) }
        Log.d(TAG, "File counts : ${filesMapped.size}")
        // sortedBy compares names as plain strings, which is case-sensitive, so "Zeta" comes
        // before "alpha".
        fileList.addAll(filesMapped.sortedBy { fd -> fd.name })

        // Set only after listing, so the Return button and the path label describe the folder that
        // was actually read.
        currentFolderPath = path

        refreshControlPanel(path)
        refreshFileListPanel()
    }

    private fun refreshControlPanel(currentPath: String){
        // The Return button is disabled at the root, and the Return handler also sends the root
        // back to itself.
        returnButton?.setEnable(currentPath != rootPath)

        // With root "/storage/emulated/0" and a current path of "/storage/emulated/0/Download",
        // the label reads "/Download".
        pathTextView?.text =
            if(currentPath == rootPath) context.getString(R.string.root)
            else currentPath.replace(rootPath, "")
    }

    private fun refreshFileListPanel(){
        val fileListPanel = findViewById<FlexboxLayout>(R.id.fileListPanel)
        // Each old FileView gets dispose before removeAllViews detaches it.
        for (index in 0 until fileListPanel.childCount) {
            val nextChild = fileListPanel.getChildAt(index)
            if(nextChild is FileView)
                nextChild.dispose()
        }

        fileListPanel.removeAllViews()
        for (fd in fileList){
            // Views are added in fileList order, so the panel shows the name-sorted order.
            fileListPanel.addView(
                FileView(
                    context,
                    fd,
                    fileActionListener!!,
                    fileStateListener
                )
            )
        }
    }

    private inner class LocalOperationButtonListener : OperationButtonView.ClickedListener {
        override fun onClicked(type: OperationButtonView.OperationType) {
            when (type) {
                OperationButtonView.OperationType.Return ->
                    if (currentFolderPath != rootPath) {
                        // For example, the parent of "/storage/emulated/0/Download" is the root. A
                        // null parent also lands on the root, because goToFolderPath treats null
                        // as rootPath.
                        goToFolderPath(File(currentFolderPath).parent)
                    } else {
                        goToFolderPath(rootPath)
                    }
                OperationButtonView.OperationType.Home ->
                    goToFolderPath(rootPath)

                OperationButtonView.OperationType.Open -> {
                    // Open acts on the most recently checked file and does nothing if no file in
                    // this folder has been checked.
                    selectedFileData?.let {
                        fileActionListener?.open(it)
                    }
                }
                else -> {}
            }
        }
    }

    private inner class LocalFileStateListener : FileView.FileStateListener {
        override fun onCheck(checkedFileData: FileData, fileView: FileView) {
            // Check only one check box at a time
            val fileListPanel = findViewById<FlexboxLayout>(R.id.fileListPanel)
            for (i in 0 until fileListPanel.childCount) {
                val nextChild = fileListPanel.getChildAt(i)
                // The match uses FileData equality, so the view just checked is left alone.
                if(nextChild is FileView && nextChild.isChecked && nextChild.fileData != checkedFileData)
                    nextChild.unCheck()
            }

            // A later check replaces the selection; unchecking a file does not clear it.
            selectedFileData = checkedFileData
        }
    }
}
