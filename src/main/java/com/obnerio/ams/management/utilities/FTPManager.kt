/*
 * Keeps one FTPClient for the object's whole life: connect opens and logs in, downloadFile and
 * uploadFile move files over that session, and closeFTP ends it. Transfers therefore work only
 * between a connect that returned true and closeFTP. A failed download deletes the local file it
 * created.
 */
package com.obnerio.ams.management.utilities

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Binary, passive-mode FTP transfers. connect throws when no server answers; the other calls
 * return false where the server refuses.
 */
class FTPManager {
    private val ftpClient = FTPClient()

    fun connect(ip: String, user: String, password: String): Boolean {
        ftpClient.connect(ip, FTP.DEFAULT_PORT)
        // A refused greeting or a failed login disconnects at once, so a false result leaves no
        // open socket.
        if (!FTPReply.isPositiveCompletion(ftpClient.replyCode) || !ftpClient.login(user, password)) {
            ftpClient.disconnect()
            return false
        }
        // Set only after login succeeds, since they apply to the transfers that follow.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
        ftpClient.enterLocalPassiveMode()
        return true
    }

    fun downloadFile(localPath: String, remotePath: String): Boolean {
        val file = File(localPath)
        val downloaded = FileOutputStream(file).use { ftpClient.retrieveFile(remotePath, it) }
        if (!downloaded) {
            file.delete()
        }
        return downloaded
    }

    fun uploadFile(localPath: String, remoteName: String): Boolean =
        FileInputStream(localPath).use { ftpClient.storeFile(remoteName, it) }

    fun closeFTP() {
        if (ftpClient.isConnected) {
            ftpClient.logout()
            ftpClient.disconnect()
        }
    }
}
