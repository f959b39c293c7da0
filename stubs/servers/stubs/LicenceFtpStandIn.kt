// Stand-in, in stubs/, for the licence FTP server at SettingManager.loginFtpServerIp, on Apache FtpServer.
// It always refuses: the given user logs in to an empty folder with no write right, so no product key is found.
package stubs

import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import java.nio.file.Files

class LicenceFtpStandIn(private val user: String, private val password: String, private val port: Int = 21) {
    private var server: FtpServer? = null

    fun start(): LicenceFtpStandIn {
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().also {
            it.serverAddress = "127.0.0.1"
            it.port = port
        }.createListener())
        factory.userManager = PropertiesUserManagerFactory().createUserManager().also {
            it.save(BaseUser().also { account ->
                account.name = user
                account.password = password
                account.homeDirectory = Files.createTempDirectory("licence-ftp").toString()
            })
        }
        server = factory.createServer().also { it.start() }
        return this
    }

    fun stop() {
        server?.stop()
    }
}
