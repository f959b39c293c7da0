// CloudStandIn: a stand-in, kept in stubs/, for the three servers the app talks to: its own backend
// (SettingManager.apiUrl), the Google Drive v3 REST API and the Microsoft Graph drive API (OneDrive).
// Only the calls the app makes are served, and every answer is computed from the request and from the
// data folder: users.json (accounts, NFC tags, configs, which drive folders a user has) and the drive
// folders under google/<folder>/ and onedrive/<folder>/. Tokens are random UUIDs kept in memory.
// Listings put folders first, then sort by name; ids are the base64url of the path in the drive.
// Google-native documents: a file "<name>.<kind>.<ext>" under google/ stands for the native document
// <name> as its export in the format of <ext>, where <kind> is gdoc (document), gsheet (spreadsheet),
// gslides (presentation) or gdraw (drawing). Example: Budget.gsheet.xlsx is the spreadsheet "Budget" as
// its xlsx export. Such a document is listed once, under <name>, with its native mimeType; its export
// answers with the stored file whose format is the one asked, or 400 when none is stored.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** [pageSize] caps every listing page: the effective size is min(requested, pageSize). */
class CloudStandIn(private val dataDir: File, private val pageSize: Int = 3) {
    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val sessions = ConcurrentHashMap<String, String>()            // session token -> email
    private val driveTokens = ConcurrentHashMap<String, Pair<String, String>>() // access token -> (drive, email)

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): CloudStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "cloud-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val r = try { route(ex) } catch (e: Exception) { json(500, JSONObject().put("error", e.toString())) }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val get = ex.requestMethod == "GET"
        return when {
            post && path == "/AuthManagement/Login" -> login(ex)
            post && path == "/AuthManagement/LoginByTagNumber" -> tagLogin(ex)
            post && path == "/Account/GetAccount" -> withUser(ex) { json(200, JSONObject().put("name", it.getString("name"))) }
            post && path == "/HardwareConfig/GetAppConfigByEmail" -> withUser(ex) { json(200, it.getJSONObject("config")) }
            post && path == "/GoogleUser/GetAccessTokenForAndroid" -> withUser(ex) { issue("google", it) }
            post && path == "/OneDriveUser/GetAccessTokenForAndroid" -> withUser(ex) { issue("onedrive", it) }
            get && path == "/drive/v3/files" -> withDrive(ex, "google") { googleList(it, q) }
            get && path.startsWith("/drive/v3/files/") -> withDrive(ex, "google") { googleGet(it, path.removePrefix("/drive/v3/files/"), q) }
            get && path.startsWith("/v1.0/me/drive/") -> withDrive(ex, "onedrive") { graph(it, ex, path.removePrefix("/v1.0/me/drive/"), q) }
            else -> notFound()
        }
    }

    // ---- backend ----

    private fun users(): List<JSONObject> {
        val a = JSONObject(File(dataDir, "users.json").readText()).getJSONArray("users")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun user(email: String) = users().firstOrNull { it.getString("email").equals(email, ignoreCase = true) }

    private fun newSession(u: JSONObject): String = UUID.randomUUID().toString().also { sessions[it] = u.getString("email") }

    private fun login(ex: HttpExchange): Reply {
        val b = runCatching { JSONObject(body(ex)) }.getOrElse { JSONObject() }
        val u = user(b.optString("email")) ?: return failed("Unknown email or wrong password")
        if (u.getString("password") != b.optString("password")) return failed("Unknown email or wrong password")
        return json(200, JSONObject().put("success", true).put("token", newSession(u)))
    }

    private fun tagLogin(ex: HttpExchange): Reply {
        val tag = jsonString(body(ex))
        val u = users().firstOrNull { it.optString("tag").isNotEmpty() && it.optString("tag").equals(tag, ignoreCase = true) }
            ?: return failed("Unregistered NFC tag")
        return json(200, JSONObject().put("success", true).put("token", newSession(u)).put("email", u.getString("email")))
    }

    /** Runs [f] for the user whose session token is in the Authorization header and whose login ID is the body. */
    private fun withUser(ex: HttpExchange, f: (JSONObject) -> Reply): Reply {
        val email = sessions[bearer(ex)] ?: return unauthorized()
        if (!email.equals(jsonString(body(ex)), ignoreCase = true)) return unauthorized()
        return f(user(email) ?: return unauthorized())
    }

    private fun issue(drive: String, u: JSONObject): Reply {
        val folder = u.optString(drive)
        if (folder.isEmpty() || !File(dataDir, "$drive/$folder").isDirectory) {
            return json(200, JSONObject().put("access_token", "").put("expires_in", 0))
        }
        val t = UUID.randomUUID().toString()
        driveTokens[t] = drive to u.getString("email")
        return json(200, JSONObject().put("access_token", t).put("expires_in", 3600))
    }

    // ---- drives ----

    /** Runs [f] with the drive root folder of the user that [drive]'s access token was issued to. */
    private fun withDrive(ex: HttpExchange, drive: String, f: (File) -> Reply): Reply {
        val (d, email) = driveTokens[bearer(ex)] ?: return unauthorized()
        val folder = user(email)?.optString(drive)
        if (d != drive || folder.isNullOrEmpty()) return unauthorized()
        return f(File(dataDir, "$drive/$folder").canonicalFile)
    }

    private fun idOf(root: File, f: File): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(f.relativeTo(root).invariantSeparatorsPath.toByteArray())

    private fun byId(root: File, id: String, exists: Boolean = true): File? {
        val rel = runCatching { String(Base64.getUrlDecoder().decode(id)) }.getOrNull() ?: return null
        return inside(root, rel, exists)
    }

    /** The file or folder at [rel] within [root] (existing, unless [exists] is false), or null when absent or outside the root. */
    private fun inside(root: File, rel: String, exists: Boolean = true): File? {
        val f = File(root, rel).canonicalFile
        val ok = f == root || f.path.startsWith(root.path + File.separator)
        return if (ok && (f.exists() || !exists)) f else null
    }

    private val nativeKinds = mapOf("gdoc" to "document", "gsheet" to "spreadsheet", "gslides" to "presentation", "gdraw" to "drawing")

    /** The native document ("<folder>/<name>.<kind>") that the export file [f] stands for, or null for a stored file. */
    private fun nativeOf(f: File): File? =
        if (f.isFile && f.nameWithoutExtension.substringAfterLast('.', "") in nativeKinds) File(f.parentFile, f.nameWithoutExtension) else null

    private fun children(dir: File): List<File> =
        (dir.listFiles() ?: emptyArray()).sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }, { it.name }))

    private fun pageOf(q: Map<String, String>, key: String) = minOf(q[key]?.toIntOrNull() ?: pageSize, pageSize).coerceAtLeast(1)

    private fun mime(f: File) = when (f.extension.lowercase()) {
        "txt" -> "text/plain"; "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"
        "mp3" -> "audio/mpeg"; "mp4" -> "video/mp4"; "pdf" -> "application/pdf"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        else -> "application/octet-stream"
    }

    private fun bytes(f: File?): Reply =
        if (f == null || !f.isFile) notFound() else Reply(200, f.readBytes(), mime(f))

    private fun googleList(root: File, q: Map<String, String>): Reply {
        val parent = Regex("'([^']+)' in parents").find(q["q"] ?: "")?.groupValues?.get(1)
            ?: return json(400, JSONObject().put("error", "q must be '<id>' in parents"))
        val dir = (if (parent == "root") root else byId(root, parent))?.takeIf { it.isDirectory } ?: return notFound()
        val all = children(dir).map { nativeOf(it) ?: it }.distinct()
        val from = q["pageToken"]?.let { it.toIntOrNull() ?: return json(400, JSONObject().put("error", "bad pageToken")) } ?: 0
        val size = pageOf(q, "pageSize")
        val files = JSONArray()
        all.drop(from).take(size).forEach {
            val kind = if (it.exists()) null else nativeKinds[it.extension]
            val type = when {
                it.isDirectory -> "application/vnd.google-apps.folder"
                kind != null -> "application/vnd.google-apps.$kind"
                else -> mime(it)
            }
            val name = if (kind != null) it.nameWithoutExtension else it.name
            files.put(JSONObject().put("id", idOf(root, it)).put("name", name).put("mimeType", type))
        }
        val out = JSONObject().put("files", files)
        if (from + size < all.size) out.put("nextPageToken", (from + size).toString())
        return json(200, out)
    }

    private fun googleGet(root: File, rest: String, q: Map<String, String>): Reply = when {
        rest.endsWith("/export") -> export(root, rest.removeSuffix("/export"), q["mimeType"])
        !rest.contains('/') && q["alt"] == "media" -> bytes(byId(root, rest))
        else -> notFound()
    }

    private fun export(root: File, id: String, type: String?): Reply {
        val doc = byId(root, id, exists = false)?.takeIf { !it.exists() && nativeKinds.containsKey(it.extension) } ?: return notFound()
        val stored = (doc.parentFile.listFiles() ?: emptyArray()).filter { nativeOf(it) == doc }
        if (stored.isEmpty()) return notFound()
        return bytes(stored.firstOrNull { mime(it) == type } ?: return json(400, JSONObject().put("error", "Export to $type is not supported")))
    }

    private fun graph(root: File, ex: HttpExchange, rest: String, q: Map<String, String>): Reply {
        if (rest.startsWith("items/") && rest.endsWith("/content")) {
            return bytes(byId(root, rest.removePrefix("items/").removeSuffix("/content")))
        }
        val dir = when {
            rest == "root/children" -> root
            rest.startsWith("root:/") && rest.endsWith(":/children") ->
                inside(root, rest.removePrefix("root:/").removeSuffix(":/children").trim('/'))
            else -> return notFound()
        }?.takeIf { it.isDirectory } ?: return notFound()
        val all = children(dir)
        val from = q["\$skiptoken"]?.toIntOrNull() ?: 0
        val top = pageOf(q, "\$top")
        val value = JSONArray()
        all.drop(from).take(top).forEach {
            val item = JSONObject().put("id", idOf(root, it)).put("name", it.name)
            if (it.isDirectory) item.put("folder", JSONObject().put("childCount", it.listFiles()?.size ?: 0))
            else item.put("file", JSONObject().put("mimeType", mime(it))).put("size", it.length())
            value.put(item)
        }
        val out = JSONObject().put("value", value)
        if (from + top < all.size) out.put("@odata.nextLink", "$url${ex.requestURI.rawPath}?\$top=$top&\$skiptoken=${from + top}")
        return json(200, out)
    }

    // ---- http helpers ----

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    /** The body as a JSON string value ("abc" -> abc); a bare body is taken as it is. */
    private fun jsonString(s: String) = runCatching { JSONTokener(s).nextValue() as? String }.getOrNull() ?: s.trim()

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substring(minOf(k.length + 1, it.length)), "UTF-8")
    }

    private fun json(code: Int, o: JSONObject) = Reply(code, o.toString().toByteArray())
    private fun failed(error: String) = json(200, JSONObject().put("success", false).put("error", error))
    private fun unauthorized() = json(401, JSONObject().put("error", "unauthorized"))
    private fun notFound() = json(404, JSONObject().put("error", "not found"))
}
