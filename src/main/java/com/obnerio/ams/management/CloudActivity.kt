/*
 * Shows a file browser over three sources, Google Drive, OneDrive and local storage, in one
 * content panel switched by side items. onCreate builds one view per source, all sharing a
 * CloudFileActionListener. It also binds each CloudItemView to a CloudType with a shared
 * CloudItemClickListener, then checks and loads Google Drive first. Clicking an item unchecks the
 * others, swaps the matching view into the content panel and reloads it, while the Return item
 * goes back to MainActivity. File views call back into the action listener, which opens folders
 * inside the matching source view and opens files through an intent, downloading missing cloud
 * files first when called through tryOpen.
 */
package com.obnerio.ams.management

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.obnerio.ams.management.model.CloudType
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.model.FileType
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.FileHelper
import com.obnerio.ams.management.view.CloudItemView
import com.obnerio.ams.management.view.FileView
import com.obnerio.ams.management.view.GoogleDriveView
import com.obnerio.ams.management.view.LocalRepositoryView
import com.obnerio.ams.management.view.OneDriveView

import java.io.File

/**
 * Activity that shows Google Drive, OneDrive and local files in the content panel.
 */
class CloudActivity : AppCompatActivity() {

    private var controlPanel: ConstraintLayout? = null
    private var contentPanel: FrameLayout? = null
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    /**
     * Each source view is created once in onCreate and re-added to the content panel on every
     * switch, so each source keeps the same view object for the activity's lifetime.
     */
    private var googleDriveView: GoogleDriveView? = null
    private var oneDriveView: OneDriveView? = null
    private var localRepositoryView: LocalRepositoryView? = null

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    /**
     * Sets up the cloud items and shows the Google Drive view first.
     * @param savedInstanceState saved instance of the function.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud)

        controlPanel = findViewById(R.id.controlPanel)
        contentPanel = findViewById(R.id.contentPanel)

        // create content layout
        val actionListener = CloudFileActionListener()
        googleDriveView = GoogleDriveView(this, actionListener)
        localRepositoryView = LocalRepositoryView(this, actionListener)
        oneDriveView = OneDriveView(this, actionListener)

        val clickListener = CloudItemClickListener()
        val googledrive = findViewById<CloudItemView>(R.id.googleDriveCloudItem)
        // Each item is tagged with the CloudType that the click listener switches on; Return is a
        // navigation item, not a source.
        googledrive?.init(CloudType.GoogleDrive, clickListener)
        val onedrive = findViewById<CloudItemView>(R.id.oneDriveCloudItem)
        onedrive?.init(CloudType.OneDrive, clickListener)
        val localdrive = findViewById<CloudItemView>(R.id.localDriveCloudItem)
        localdrive?.init(CloudType.Local, clickListener)
        val returnItem = findViewById<CloudItemView>(R.id.returnCloudItem)
        returnItem?.init(CloudType.Return, clickListener)

        // No click happens at start, so the first state is set by hand: the Google Drive item is
        // checked and its view is the one in the panel and loaded.
        googledrive?.check()
        contentPanel?.addView(googleDriveView)
        googleDriveView?.load()
    }

    private inner class CloudFileActionListener : FileView.FileActionListener {
        /**
         * Unlike open, a cloud file that is missing from its local path is downloaded through its
         * source view rather than reported. Local files have no download path and only show a
         * toast.
         */
        override fun tryOpen(view: FileView?) {
            if (view == null || view.fileData == null) {
                return
            }

            // fileData was checked for null just above.
            val fileData = view.fileData!!

            if (fileData.fileType != FileType.Folder) {
                when (fileData.cloudType) {
                    CloudType.GoogleDrive -> {
                        // CloudManager derives the local path for this Google Drive file; whether
                        // that file exists decides between download and open.
                        val filePath = CloudManager.getGoogleFilePath(this@CloudActivity, fileData)
                        val file = File(filePath)
                        if (!file.exists()) {
                            proceedDownloadFile(fileData, view)
                        } else {
                            proceedOpenFile(file)
                        }
                    }
                    CloudType.OneDrive -> {
                        val filePath = CloudManager.getOneDriveFilePath(this@CloudActivity, fileData)
                        val file = File(filePath)
                        if (!file.exists()) {
                            proceedDownloadFile(fileData, view)
                        } else {
                            proceedOpenFile(file)
                        }
                    }
                    CloudType.Local -> {
                        // For local files, fileID holds the file system path itself.
                        val file = File(fileData.fileID)
                        if (!file.exists()) {
                            val toast = Toast.makeText(baseContext, R.string.error_no_local_file, Toast.LENGTH_SHORT)
                            toast.show()
                        } else {
                            proceedOpenFile(file)
                        }
                    }
                    else -> {}
                }
            } else {
                // open folder
                proceedOpenFolder(fileData)
            }
        }

        /**
         * Opens only what is already on the device: a missing cloud copy produces a toast for its
         * source instead of a download. Folders go the same way as in tryOpen.
         */
        override fun open(fileData: FileData?) {
            if (fileData == null) {
                return
            }
            if (fileData.fileType != FileType.Folder) {
                when (fileData.cloudType) {
                    CloudType.GoogleDrive -> {
                        val filePath = CloudManager.getGoogleFilePath(this@CloudActivity, fileData)
                        val file = File(filePath)
                        if (file.exists()) {
                            proceedOpenFile(file)
                        } else {
                            val toast = Toast.makeText(baseContext, R.string.error_no_google_file, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                    CloudType.OneDrive -> {
                        val filePath = CloudManager.getOneDriveFilePath(this@CloudActivity, fileData)
                        val file = File(filePath)
                        if (file.exists()) {
                            proceedOpenFile(file)
                        } else {
                            val toast = Toast.makeText(baseContext, R.string.error_no_onedrive_file, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                    CloudType.Local -> {
                        val file = File(fileData.fileID)
                        if (!file.exists()) {
                            val toast = Toast.makeText(baseContext, R.string.error_no_local_file, Toast.LENGTH_SHORT)
                            toast.show()
                        } else {
                            proceedOpenFile(file)
                        }
                    }
                    else -> {}
                }
            } else {
                // open folder
                proceedOpenFolder(fileData)
            }
        }

        private fun proceedOpenFolder(fileData: FileData) {
            // Cloud folders are navigated inside their source view. A local folder is first
            // checked to exist and then opened by its absolute path.
            when (fileData.cloudType) {
                CloudType.GoogleDrive -> {
                    googleDriveView?.changeFolder(fileData)
                }
                CloudType.OneDrive -> {
                    oneDriveView?.changeFolder(fileData)
                }
                CloudType.Local -> {
                    val file = File(fileData.fileID)
                    if (!file.exists()) {
                        val toast = Toast.makeText(baseContext, R.string.error_no_local_folder, Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        localRepositoryView!!.openFolder(file.absolutePath)
                    }
                }
                else -> {}
            }
        }

        private fun proceedOpenFile(file: File) {
            // FileHelper builds the intent for the file, and the activity starts it.
            val intent = FileHelper.getFileIntent(file, this@CloudActivity)
            startActivity(intent)
        }

        private fun proceedDownloadFile(fileData: FileData, view: FileView) {
            // This is reached only from the GoogleDrive and OneDrive branches of tryOpen, so any
            // type other than GoogleDrive here is OneDrive.
            if (fileData.cloudType == CloudType.GoogleDrive) {
                downloadGoogleDriveFile(fileData, view)
            } else {
                downloadOneDriveFile(fileData, view)
            }
        }

        private fun downloadGoogleDriveFile(fileData: FileData, view: FileView) {
            // The source view performs the download and is given the FileView that asked for it.
            googleDriveView?.download(fileData, view)
        }

        private fun downloadOneDriveFile(fileData: FileData, view: FileView) {
            oneDriveView?.download(fileData, view)
        }
    }

    private inner class CloudItemClickListener : CloudItemView.ClickListener {
        override fun onClicked(view: CloudItemView) {
            // Return leaves the browser by starting MainActivity with CLEAR_TOP, without changing
            // the checked items or the content panel.
            if (view.type == CloudType.Return) {
                val intent = Intent(this@CloudActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivityForResult(intent, MAIN_REQUEST_CODE)
                return
            }

            // Keeps only one source checked: every other checked CloudItemView in the control
            // panel is unchecked. The clicked item is skipped, and its own checked state is left
            // to CloudItemView.
            controlPanel?.let {
                for (i in 0 until it.childCount) {
                    val child = it.getChildAt(i)
                    if (child is CloudItemView) {
                        if (child.isChecked && child != view) {
                            child.uncheck()
                        }
                    }
                }
            }

            when (view.type) {
                CloudType.GoogleDrive -> {
                    // update content view
                    contentPanel?.removeAllViews()
                    contentPanel?.addView(googleDriveView)
                    // load runs on every switch, including a click on the source that is already
                    // shown.
                    googleDriveView?.load()
                }
                CloudType.OneDrive -> {
                    contentPanel?.removeAllViews()
                    contentPanel?.addView(oneDriveView)
                    oneDriveView?.load()
                }
                CloudType.Local -> {
                    contentPanel?.removeAllViews()
                    contentPanel?.addView(localRepositoryView)
                    localRepositoryView?.load()
                }
                else -> {}
            }
        }

    }
}
