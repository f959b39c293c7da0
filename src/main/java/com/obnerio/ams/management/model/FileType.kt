/*
 * Kinds a FileData entry can have, from folders to documents and media.
 */
package com.obnerio.ams.management.model

enum class FileType {
    Folder,
    Image,
    Video,
    Audio,
    Apk,
    PPT,
    PDF,
    Excel,
    Text,
    Other,
}
