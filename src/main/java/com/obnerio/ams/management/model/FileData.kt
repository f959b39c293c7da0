/*
 * Describes one file or folder by name, ID, source, kind and optional MIME type.
 */
package com.obnerio.ams.management.model

class FileData(val name: String, val fileID: String, val cloudType: CloudType, val fileType: FileType, val mimeType: String? = null)
