/*
 * Maps file names and Google Drive MIME types to FileType values, and builds intents that open
 * local files. getFileType checks lowercase extensions in a fixed order and returns on the first
 * match, and getFileTypeByMime falls back to it. createIntent sends video, audio and image files
 * to the app's own display activities, passing the absolute path as the "filePath" extra. Any
 * other file gets an ACTION_VIEW intent whose content URI and MIME type come from setFileDataType,
 * and getFileIntent simply forwards to createIntent.
 */
package com.obnerio.ams.management.utilities

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.obnerio.ams.management.DisplayAudioActivity
import com.obnerio.ams.management.DisplayImageActivity
import com.obnerio.ams.management.DisplayVideoActivity
import com.obnerio.ams.management.model.FileType

import java.io.File

/**
 * Utility class for working with files.
 */
object FileHelper {

    /**
     * Gets the type of the file based on it's extension.
     *
     * @param fileName name of the file
     * @return type of the file
     */
    fun getFileType(fileName: String): FileType {
        // Lowercasing first makes the match case-insensitive, so "Report.PDF" becomes "report.pdf"
        // and returns PDF.
        fileName.toLowerCase().let {
            if (it.endsWith(".mpg") || it.endsWith(".mp4") || it.endsWith(".mov")) return FileType.Video
            if (it.endsWith(".mp3")) return FileType.Audio
            if (it.endsWith(".bmp") || it.endsWith(".gif") || it.endsWith(".jpg") || it.endsWith(
                    ".jpeg"
                ) || it.endsWith(".png")
            ) return FileType.Image
            if (it.endsWith(".txt") || it.endsWith(".html") || it.endsWith(".docx")) return FileType.Text
            if (it.endsWith(".apk")) return FileType.Apk
            if (it.endsWith(".ppt") || it.endsWith(".pptx")) return FileType.PPT
            if (it.endsWith(".pdf")) return FileType.PDF
            if (it.endsWith(".xlsx")) return FileType.Excel
            // A name with a dot but no listed extension, such as "archive.zip", is Other, while a
            // name with no dot at all, such as "notes", is treated as a Folder.
            if (it.contains(".")) return FileType.Other
            return FileType.Folder
        }
    }

    /**
     * Gets the appropriate intent to handle opening of the given file.
     *
     * @param file to open
     * @param context context to execute the intent in
     */
    fun getFileIntent(file: File, context: Context) = createIntent(file, context)

    /**
     * Video, audio and image names return an explicit intent for the app's own activity, carrying
     * the absolute path rather than a URI, and every other name falls through to a generic view
     * intent.
     */
    fun createIntent(file: File, context: Context): Intent {
        val fileName = file.name.toLowerCase()
        FileProvider.getUriForFile(context, "com.obnerio.ams.management.provider", file)

        if (fileName.endsWith("mpg") || fileName.endsWith("mp4") || fileName.endsWith(".mov")) {
            return Intent(context, DisplayVideoActivity::class.java).apply {
                putExtra("filePath", file.getAbsolutePath())
            }
        }
        if (fileName.endsWith("mp3")) {
            return Intent(context, DisplayAudioActivity::class.java).apply {
                putExtra("filePath", file.getAbsolutePath())
            }
        }
        if (fileName.endsWith("bmp") || fileName.endsWith("gif") || fileName.endsWith("jpg") || fileName.endsWith(".jpeg") || fileName.endsWith("png")) {
            return Intent(context, DisplayImageActivity::class.java).apply {
                putExtra("filePath", file.getAbsolutePath())
            }
        }

        val intent = Intent(Intent.ACTION_VIEW)
        // The read grant lets the receiving app open the content URI that setFileDataType attaches
        // to this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setFileDataType(file, context, intent);
        return intent
    }

    fun setFileDataType(file: File, context: Context, intent:Intent) {
        val fileName = file.name.toLowerCase()
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority, so no data is set in that case.
        val fileUri = FileProvider.getUriForFile(context, "com.obnerio.ams.management.provider", file)

        if (fileName.endsWith("mpg") || fileName.endsWith("mp4")) {
            intent.setDataAndType(fileUri, "video/*")
        } else if (fileName.endsWith("mp3")) {
            intent.setDataAndType(fileUri, "audio/*")
        } else if (fileName.endsWith("bmp") || fileName.endsWith("gif") || fileName.endsWith("jpg") || fileName.endsWith(".jpeg") || fileName.endsWith("png")) {
            intent.setDataAndType(fileUri, "image/*")
        } else if (fileName.endsWith("txt") || fileName.endsWith("html")) {
            intent.setDataAndType(fileUri, "text/*")
        } else if (fileName.endsWith("apk")) {
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(fileUri, "application/*")
        }
    }

    /**
     * Gets the type of the file based on it's MIME type.
     *
     * @param mimeType the MIME type of the file
     * @return type of the file
     */
    fun getFileTypeByMime(mimeType: String, fileName: String): FileType {
        // Drive-specific types map directly, while the generic file and unknown types and any
        // other MIME type, such as "image/png", fall back to the name's extension, so "a.png"
        // still yields Image.
        return when (mimeType) {
            "application/vnd.google-apps.audio" -> FileType.Audio
            "application/vnd.google-apps.document" -> FileType.Text
            "application/vnd.google-apps.drawing" -> FileType.Image
            "application/vnd.google-apps.drive-sdk" -> FileType.Other
            "application/vnd.google-apps.file" -> getFileType(fileName)
            "application/vnd.google-apps.folder" -> FileType.Folder
            "application/vnd.google-apps.fusiontable" -> FileType.Other
            "application/vnd.google-apps.photo" -> FileType.Image
            "application/vnd.google-apps.presentation" -> FileType.PPT
            "application/vnd.google-apps.script" -> FileType.Other
            "application/vnd.google-apps.shortcut" -> FileType.Other
            "application/vnd.google-apps.site" -> FileType.Other
            "application/vnd.google-apps.spreadsheet" -> FileType.Excel
            "application/vnd.google-apps.unknown" -> getFileType(fileName)
            "application/vnd.google-apps.video" -> FileType.Video
            "application/vnd.google-apps.map" -> FileType.Other
            "application/vnd.google-apps.form" -> FileType.Other
            else -> getFileType(fileName)
        }
    }
}
