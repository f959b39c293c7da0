/*
 * Lists the sources a FileData entry can come from.
 */
package com.obnerio.ams.management.model

enum class CloudType {
    GoogleDrive,
    OneDrive,
    Dropbox,
    Local,
    Return,
}
