/*
 * Drives CloudActivity under Robolectric against the CloudStandIn server from startStandIn. That
 * server answers login, Google Drive and OneDrive requests at standIn.url. Helpers find views by
 * id, tap them, and poll with idleUntil until the file list or the started intent matches, since
 * results arrive asynchronously. Tests that point an API URL elsewhere rely on tearDown to put the
 * captured URLs back. Every download is compared byte for byte with its source under stubs/data.
 */
package com.obnerio.ams.management

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.SettingManager
import com.obnerio.ams.management.utilities.UserConfig
import com.obnerio.ams.management.view.FileView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * Read when the test instance is built, before setUp runs, so tearDown can restore the URLs
     * after a test redirects one.
     */
    private val urls = listOf(SettingManager.apiUrl, SettingManager.googleDriveApiUrl, SettingManager.oneDriveApiUrl)
    private lateinit var standIn: CloudStandIn
    private lateinit var a: Activity

    @Before
    fun setUp() {
        resetApp()
        standIn = startStandIn()
    }

    @After
    fun tearDown() {
        standIn.stop()
        SettingManager.apiUrl = urls[0]
        SettingManager.googleDriveApiUrl = urls[1]
        SettingManager.oneDriveApiUrl = urls[2]
        // logIn sets this, so it is cleared for the next test.
        UserConfig.userUUid = ""
    }

    private fun logIn(email: String, password: String) {
        val c = URL("${standIn.url}/AuthManagement/Login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("email", email).put("password", password).toString().toByteArray()) }
        UserConfig.sessionToken = JSONObject(c.inputStream.reader().readText()).getString("token")
        UserConfig.loginID = email
        UserConfig.userUUid = email.substringBefore('@')
    }

    /**
     * setup() runs the activity through create, start and resume; the result is kept in a for the
     * other helpers.
     */
    private fun open(): Activity = Robolectric.buildActivity(CloudActivity::class.java).setup().get().also { a = it }

    private fun tap(id: Int) = tap(a.findViewById<View>(id))

    /**
     * Only the FileView children of the list panel, in on-screen order.
     */
    private fun files() = a.findViewById<ViewGroup>(R.id.fileListPanel).children.filterIsInstance<FileView>().toList()
    private fun file(name: String) = files().first { it.fileData!!.name == name }
    private fun names() = files().map { it.fileData!!.name }

    private fun listed(vararg expected: String) {
        // A failed wait is swallowed so that the assertion below reports the expected and actual
        // names.
        runCatching { idleUntil { names() == expected.toList() } }
        assertEquals(expected.toList(), names())
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun opened(): Intent {
        // nextStartedActivity then removes the intent, so a later wait sees only newer starts.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    private fun assertOpened(name: String, type: String = "text/*") {
        val intent = opened()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(type, intent.type)
        assertEquals("content", intent.data?.scheme)
        // The content URI's path must end in the file name; the URI itself is the failure message.
        assertTrue(intent.data.toString(), intent.data!!.path!!.endsWith("/$name"))
    }

    /**
     * Selects the file with one tap and requires a visible, enabled download button. It then runs
     * check on the opened result and waits for the progress panel to go away. Finally it expects
     * 100% and compares the saved file at path(view) with stubs/data/source.
     */
    private fun download(name: String, path: (FileView) -> String, source: String, check: () -> Unit = { assertOpened(name) }) {
        val view = file(name)
        tap(view)
        assertTrue(shown(R.id.downloadButton) && a.findViewById<View>(R.id.downloadButton).isEnabled)
        tap(R.id.downloadButton)
        check()
        val panel = view.findViewById<View>(R.id.downloadProgressPanel)
        idleUntil { panel.visibility == View.GONE }
        assertEquals("100%", view.findViewById<TextView>(R.id.progressTextView).text.toString())
        assertArrayEquals(File("stubs/data/$source").readBytes(), File(path(view)).readBytes())
    }

    @Test
    fun googleDriveListsPagesBrowsesAndDownloads() {
        logIn("alice@example.com", "alice-pass-1")
        open()
        // This is the first page of the root; pageRight shows the second page and pageLeft returns
        // to the first.
        listed("Documents", "Music", "notes.txt")
        assertEquals("1", text(R.id.pageTextView))
        tap(R.id.pageRightButton)
        listed("readme.txt", "todo.txt")
        assertEquals("2", text(R.id.pageTextView))
        tap(R.id.pageLeftButton)
        listed("Documents", "Music", "notes.txt")

        // One tap selects a file; a second tap on a folder opens it.
        tap(file("Documents")); tap(file("Documents"))
        listed("Reports", "Budget", "letter.txt")
        tap(file("Reports")); tap(file("Reports"))
        listed("q1.txt")
        // A nested path is shown without a leading slash, while the root shows the root string.
        assertEquals("Documents/Reports", text(R.id.pathTextView))
        tap(R.id.returnButton)
        listed("Reports", "Budget", "letter.txt")
        tap(R.id.homeButton)
        listed("Documents", "Music", "notes.txt")
        assertEquals(a.getString(R.string.root), text(R.id.pathTextView))

        download("notes.txt", { CloudManager.getGoogleFilePath(a, it.fileData!!) }, "google/alice/notes.txt")
    }

    @Test
    fun googleDriveExportsNativeDocuments() {
        logIn("alice@example.com", "alice-pass-1")
        open()
        listed("Documents", "Music", "notes.txt")
        tap(file("Documents")); tap(file("Documents"))
        listed("Reports", "Budget", "letter.txt")
        val path = { v: FileView -> CloudManager.getGoogleFilePath(a, v.fileData!!) }
        download("Budget", path, "google/alice/Documents/Budget.gsheet.xlsx") { assertOpened("Budget.xlsx", "application/*") }

        tap(R.id.pageRightButton)
        listed("Sketch", "Pitch", "Minutes")
        download("Sketch", path, "google/alice/Documents/Sketch.gdraw.jpg") {
            val intent = opened()
            // An exported drawing opens DisplayImageActivity with the saved path as filePath, and
            // that activity must not finish when built with it.
            assertEquals(DisplayImageActivity::class.java.name, intent.component?.className)
            assertTrue(intent.getStringExtra("filePath")!!.endsWith("/Sketch.jpg"))
            assertTrue(!Robolectric.buildActivity(DisplayImageActivity::class.java, intent).setup().get().isFinishing)
        }
    }

    @Test
    fun googleDriveTokenAndListFailures() {
        logIn("bob@example.com", "bob-pass-2")
        open()
        idleUntil { shown(R.id.unsetPanel) }
        // The second account gets no drive token, so the bracketed code is -1; it becomes 401 once
        // the session token is rejected.
        assertEquals(a.getString(R.string.error_google_unset) + "(-1)", text(R.id.unsetTextView))

        UserConfig.sessionToken = "expired"
        tap(R.id.googleDriveCloudItem)
        idleUntil { shown(R.id.unsetPanel) }
        assertEquals(a.getString(R.string.error_google_unset) + "(401)", text(R.id.unsetTextView))

        logIn("alice@example.com", "alice-pass-1")
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the list request fails into the retry panel.
        SettingManager.googleDriveApiUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        tap(R.id.googleDriveCloudItem)
        idleUntil { shown(R.id.retryPanel) }
        assertEquals(emptyList<String>(), names())

        SettingManager.googleDriveApiUrl = standIn.url
        // A retry after restoring the URL must list the root and hide both error panels.
        a.findViewById<Button>(R.id.retryButton).performClick()
        listed("Documents", "Music", "notes.txt")
        assertTrue(!shown(R.id.retryPanel) && !shown(R.id.unsetPanel))
    }

    @Test
    fun oneDriveListsFolderPagesAndDownloads() {
        logIn("alice@example.com", "alice-pass-1")
        open()
        tap(R.id.oneDriveCloudItem)
        listed("Projects", "Shared", "agenda.txt")
        tap(file("Projects")); tap(file("Projects"))
        listed("Drafts", "plan.txt")
        // OneDrive paths show without the leading slash that the local drive uses.
        assertEquals("Projects", text(R.id.pathTextView))
        // With the URL redirected mid-browse, the Drafts request fails; a retry after restoring
        // the URL lists Drafts.
        SettingManager.oneDriveApiUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        tap(file("Drafts")); tap(file("Drafts"))
        idleUntil { shown(R.id.retryPanel) }
        SettingManager.oneDriveApiUrl = standIn.url
        a.findViewById<Button>(R.id.retryButton).performClick()
        listed("idea.txt")
        tap(R.id.homeButton)
        listed("Projects", "Shared", "agenda.txt")
        tap(R.id.pageRightButton)
        // Page 2 of the root comes from the stored next link.
        listed("hello.txt", "list.txt")
        download("hello.txt", { CloudManager.getOneDriveFilePath(a, it.fileData!!) }, "onedrive/alice/hello.txt")
    }

    @Test
    fun localStorageBrowsesOpensAndReportsMissing() {
        // This is Robolectric's external storage root, which may already hold other entries, hence
        // containsAll rather than an exact list.
        val root = Environment.getExternalStorageDirectory()
        File(root, "Docs/Sub").mkdirs()
        File(root, "Docs/a.txt").writeText("a")
        File(root, "Docs/Sub/b.txt").writeText("b")
        File(root, "gone.txt").writeText("x")
        File(root, "Gone").mkdirs()
        File(root, "README").writeText("r")
        open()
        tap(R.id.localDriveCloudItem)
        idleUntil { names().containsAll(listOf("Docs", "Gone", "gone.txt")) }

        tap(file("Docs")); tap(file("Docs"))
        listed("Sub", "a.txt")
        assertEquals("/Docs", text(R.id.pathTextView))
        tap(file("Sub")); tap(file("Sub"))
        listed("b.txt")
        tap(R.id.returnButton)
        listed("Sub", "a.txt")
        tap(file("a.txt"))
        tap(R.id.openButton)
        assertOpened("a.txt")
        tap(R.id.homeButton)
        idleUntil { names().contains("gone.txt") }
        assertEquals(a.getString(R.string.root), text(R.id.pathTextView))

        // These are deleted after listing, so both still show but are gone when opened. Opening
        // them must give the missing-file and missing-folder toasts.
        File(root, "gone.txt").delete()
        File(root, "Gone").delete()
        tap(file("gone.txt"))
        tap(R.id.openButton)
        assertEquals(a.getString(R.string.error_no_local_file), ShadowToast.getTextOfLatestToast())
        tap(file("Gone")); tap(file("Gone"))
        assertEquals(a.getString(R.string.error_no_local_folder), ShadowToast.getTextOfLatestToast())
        // A name without a dot is taken for a folder; as it can't be listed, it shows empty
        tap(file("README")); tap(file("README"))
        listed()
        assertEquals("/README", text(R.id.pathTextView))
    }

    @Test
    fun returnItemOpensHome() {
        open()
        tap(R.id.returnCloudItem)
        // The intent is read without waiting, since the start happens during the tap.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
    }
}
