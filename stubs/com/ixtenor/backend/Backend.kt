// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/*
 * Extension point for the other files of the stand-in (CoachRoutes.kt belongs to the coach side):
 *  - route("POST", "/coach/app/leaves/{id}/approve") { req -> JSONObject() } registers a handler. {name} segments are
 *    path params (req.param("id")); req.q("status") query values; req.body JSON;
 *    req.parts multipart; req.parent()/req.student()/req.coach() the account/student/coach the bearer token names
 *    (401 otherwise). A handler answers a JSONObject, JSONArray or Raw; bad("…") answers 400, notFound("…") 404, both
 *    as {"message": "…"}.
 *  - Backend.store.table("leads") is a MutableList<JSONObject> (created on first use); store.add/find/get/rows help;
 *    store.nextId("ld") gives a fresh id. Shared tables and their fields are listed at the top of Seed.kt.
 *  - POST /coach/app/files/upload is served here too (ParentRoutes, Backend.saveUpload), as are all media paths.
 *  - CoachRoutes.install() is called once before the server starts, CoachRoutes.seed(store) by every reset() after the
 *    shared seed (seedShared in Seed.kt).
 * Requests are served one at a time under Backend.lock, so handlers need no locking of their own.
 */

class HttpError(val code: Int, message: String) : RuntimeException(message)
class Raw(val type: String, val bytes: ByteArray)
class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

fun bad(message: String): Nothing = throw HttpError(400, message)
fun notFound(message: String = "内容不存在或已下架"): Nothing = throw HttpError(404, message)
fun denied(message: String = "请先登录"): Nothing = throw HttpError(401, message)

/** JSON object of the non-null pairs (absent rather than null, as the app reads optString). */
fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }
fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)
fun JSONObject.copy(): JSONObject = JSONObject(toString())

class Store {
    private val tables = LinkedHashMap<String, MutableList<JSONObject>>()
    /** Uploaded files by path (e.g. "/uploads/up1001.jpg"). */
    val blobs = HashMap<String, Raw>()
    private var seq = 1000

    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }
    private val prefixes = mapOf("comments" to "cm", "assessments" to "am", "attendance" to "at", "bindings" to "bd",
        "paymentQrs" to "qr", "growth" to "gr", "submissions" to "sb", "tokens" to "tk", "notifications" to "nt")
    fun nextId(prefix: String = "id") = prefix + (++seq)
    /** Appends a row, giving it an id (prefix + serial) and createdAt when it has none. */
    fun add(table: String, row: JSONObject, prefix: String = prefixes[table] ?: table.take(2)): JSONObject {
        if (row.str("id").isBlank()) row.put("id", nextId(prefix))
        if (!row.has("createdAt")) row.put("createdAt", iso(Instant.now()))
        table(table).add(row)
        return row
    }
    fun find(table: String, id: String): JSONObject? = table(table).firstOrNull { it.str("id") == id }
    fun get(table: String, id: String, what: String = "记录"): JSONObject = find(table, id) ?: notFound("${what}不存在")
    fun rows(table: String, key: String, value: Any): List<JSONObject> = table(table).filter { it.opt(key)?.toString() == value.toString() }
}

class Req(
    val method: String, val path: String, val query: Map<String, String>,
    val body: JSONObject, val parts: Map<String, Part>, val token: String
) {
    var params: Map<String, String> = emptyMap()
    fun param(name: String) = params[name].orEmpty()
    fun q(name: String) = query[name].orEmpty()
    /** Trimmed string from the JSON body ("" when absent or null). */
    fun str(name: String) = body.str(name).trim()
    fun need(name: String, label: String) = str(name).ifBlank { bad("请填写$label") }
    val session: JSONObject? get() = Backend.store.table("tokens").firstOrNull { it.str("token") == token && token.isNotBlank() }
    fun parent(): JSONObject {
        val s = session?.takeIf { it.str("role") == "parent" } ?: denied()
        return Backend.store.find("accounts", s.str("accountId"))?.takeIf { !it.optBoolean("deactivated") } ?: denied("账号已注销")
    }
    /** The current student the parent token names; it must still be bound to the account. */
    fun student(): JSONObject {
        val acc = parent()
        val id = session!!.str("studentId")
        if (id.isBlank() || id !in boundIds(acc)) bad("请先绑定学员")
        return Backend.store.get("students", id, "学员")
    }
    fun coach(): JSONObject {
        val s = session?.takeIf { it.str("role") == "coach" } ?: denied()
        return Backend.store.find("coaches", s.str("accountId")) ?: denied()
    }
}

private class Route(val method: String, val segs: List<String>, val handler: (Req) -> Any)

fun route(method: String, pattern: String, handler: (Req) -> Any) = Backend.route(method, pattern, handler)

object Backend {
    /** The latest app version the stand-in offers (GET /parent/app/version); tests may raise it, reset() restores it. */
    var latestVersionCode = 82
    var latestVersionName = "1.6.72"
    val lock = Any()
    var port = 18765
        private set
    val baseUrl get() = "http://127.0.0.1:$port"
    var store = Store()
        private set
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    init {
        mediaRoutes()
        ParentRoutes.install()
        CoachRoutes.install()
        reset()
    }

    fun route(method: String, pattern: String, handler: (Req) -> Any) {
        routes += Route(method, pattern.split('/').filter { it.isNotEmpty() }, handler)
    }

    /** Wipes all state and seeds it again. */
    fun reset() = synchronized(lock) {
        store = Store()
        latestVersionCode = 82
        latestVersionName = "1.6.72"
        seedShared(store)
        CoachRoutes.seed(store)
    }

    /** Starts the server once per JVM on 127.0.0.1:port. */
    @Synchronized
    fun start(port: Int = 18765) {
        if (server != null) return
        // A Backend loaded by another class loader (another Robolectric sandbox) may hold the port: stop it.
        val key = "ixtenor.backend.server"
        (System.getProperties()[key] as? HttpServer)?.stop(0)
        this.port = port
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            start()
        }
        System.getProperties()[key] = server
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out: Any = try {
            val req = parse(ex)
            synchronized(lock) { dispatch(req) }
        } catch (e: HttpError) {
            code = e.code
            obj("message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            code = 500
            obj("message" to "服务器内部错误：${e.javaClass.simpleName}")
        }
        val raw = out as? Raw ?: Raw("application/json; charset=utf-8", out.toString().toByteArray())
        ex.responseHeaders.add("Content-Type", raw.type)
        ex.sendResponseHeaders(code, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
        ex.responseBody.use { it.write(raw.bytes) }
    }

    private fun dispatch(req: Req): Any {
        val segs = req.path.split('/').filter { it.isNotEmpty() }
        val route = routes.filter { r ->
            r.method == req.method && r.segs.size == segs.size &&
                r.segs.indices.all { r.segs[it].startsWith("{") || r.segs[it] == segs[it] }
        }.minByOrNull { r -> r.segs.count { it.startsWith("{") } } ?: notFound("接口不存在")
        req.params = route.segs.indices.filter { route.segs[it].startsWith("{") }
            .associate { route.segs[it].trim('{', '}') to segs[it] }
        return route.handler(req)
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun parse(ex: HttpExchange): Req {
        val uri = ex.requestURI
        // "//parent/..." (a base URL ending in '/') parses as an authority: put it back into the path.
        val rawPath = (if (uri.scheme == null && uri.rawAuthority != null) "/" + uri.rawAuthority else "") + uri.rawPath.orEmpty()
        val path = rawPath.split('/').filter { it.isNotEmpty() }.joinToString("/", "/") { dec(it) }
        val query = LinkedHashMap<String, String>()
        uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.forEach {
            query[dec(it.substringBefore('='))] = dec(it.substringAfter('=', ""))
        }
        val bytes = ex.requestBody.readBytes()
        val ctype = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        var body = JSONObject()
        var parts = emptyMap<String, Part>()
        if (ctype.startsWith("multipart/")) parts = multipart(bytes, ctype)
        else if (bytes.isNotEmpty() && String(bytes).isNotBlank()) {
            body = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (e: Exception) { bad("请求格式错误") }
        }
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        return Req(ex.requestMethod.uppercase(), path, query, body, parts, token)
    }

    private fun multipart(bytes: ByteArray, ctype: String): Map<String, Part> {
        val boundary = "--" + ctype.substringAfter("boundary=").substringBefore(';').trim('"', ' ')
        val text = String(bytes, Charsets.ISO_8859_1)
        return text.split(boundary).drop(1).filter { !it.startsWith("--") }.associate { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            fun h(re: String) = Regex(re, RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            val name = h("(?<![a-z])name=\"([^\"]*)\"").orEmpty()
            name to Part(name, h("filename=\"([^\"]*)\""), h("content-type:\\s*([^\\s;]+)"), data.toByteArray(Charsets.ISO_8859_1))
        }
    }

    /** Stores an uploaded file and answers its absolute URL. */
    fun saveUpload(req: Req): JSONObject {
        val part = req.parts["file"] ?: bad("请选择文件")
        if (part.bytes.isEmpty()) bad("文件为空")
        val ext = part.filename.orEmpty().substringAfterLast('.', "jpg").lowercase().filter { it.isLetterOrDigit() }.ifBlank { "jpg" }
        val path = "/uploads/${store.nextId("up")}.$ext"
        store.blobs[path] = Raw(part.type ?: "image/jpeg", part.bytes)
        store.add("uploads", obj("path" to path, "category" to req.parts["category"]?.text.orEmpty(), "token" to req.token))
        return obj("url" to baseUrl + path)
    }

    // Media: uploads, default avatars, generated images (covers, QR codes) and contract PDFs; no auth, as the app sends none.
    private fun mediaRoutes() {
        route("GET", "/uploads/{name}") { store.blobs["/uploads/" + it.param("name")] ?: notFound("文件不存在") }
        route("GET", "/avatars/{name}") {
            when (it.param("name")) {
                "male.png" -> Raw("image/png", png(96) { x, y -> if (inCircle(x, y, 96)) 0x3F7FD8 else 0xE6EEF8 })
                "female.png" -> Raw("image/png", png(96) { x, y -> if (inCircle(x, y, 96)) 0xE0609A else 0xF8E6EE })
                else -> notFound("文件不存在")
            }
        }
        route("GET", "/media/img/{name}") { req -> Raw("image/png", png(120) { _, _ -> 0x808080 or (req.param("name").hashCode() and 0x7F7F7F) }) }
        route("GET", "/media/qr/{code}") { req ->
            val h = req.param("code").hashCode()
            Raw("image/png", png(100) { x, y ->
                val cx = x / 4 - 2; val cy = y / 4 - 2
                val finder = (cx in 0..6 || cx in 14..20) && cy in 0..6 || cx in 0..6 && cy in 14..20
                val dark = if (finder) Math.max(Math.abs(cx % 14 - 3), Math.abs(cy % 14 - 3)) != 2 else ((cx * 31 + cy * 17 + h) ushr 3) % 3 == 0
                if (cx in 0..20 && cy in 0..20 && dark) 0x000000 else 0xFFFFFF
            })
        }
        route("GET", "/media/contracts/{file}") { req ->
            val c = store.get("contracts", req.param("file").removeSuffix(".pdf"), "合同")
            Raw("application/pdf", pdf(listOf("Contract ${c.str("id")}", "Status: ${c.str("status")}", "Signed at: ${c.str("signedAt")}")))
        }
    }

    private fun inCircle(x: Int, y: Int, w: Int) = (x - w / 2) * (x - w / 2) + (y - w / 2) * (y - w / 2) < (w * 2 / 5) * (w * 2 / 5)

    /** A w×w RGB PNG, pixel(x, y) giving 0xRRGGBB. */
    fun png(w: Int, pixel: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until w) {
            raw.write(0)
            for (x in 0 until w) pixel(x, y).let { raw.write(it shr 16 and 255); raw.write(it shr 8 and 255); raw.write(it and 255) }
        }
        val z = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val td = type.toByteArray() + bytes
            data.writeInt(bytes.size); data.write(td); data.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", z)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-page PDF with the given ASCII lines. */
    fun pdf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, l ->
            val s = l.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            "BT /F1 14 Tf 50 ${780 - i * 24} Td ($s) Tj ET"
        }.joinToString("\n")
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }
}

// ── time ──
val zone: ZoneId get() = ZoneId.systemDefault()
fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()
/** Local wall-clock time [days] from today at hh:mm, as a UTC instant string. */
fun at(days: Long, hour: Int, minute: Int = 0): String = iso(LocalDate.now(zone).plusDays(days).atTime(hour, minute).atZone(zone).toInstant())
/** Local wall-clock "yyyy-MM-ddTHH:mm" (fields the app shows raw). */
fun wall(days: Long, hour: Int, minute: Int = 0): String = LocalDate.now(zone).plusDays(days).atTime(hour, minute).toString()
/** Any ISO date-time (Z, offset, local) or date; null when unparseable. */
fun instant(s: String): Instant? {
    val t = s.trim().replace(' ', 'T')
    if (t.isEmpty()) return null
    return runCatching { Instant.parse(t) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(t).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(t).atZone(zone).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(t.take(10)).atStartOfDay(zone).toInstant() }.getOrNull()
}

/** Issues a stored token "<p|c>-<accountId>-<studentId|0>-<serial>" for a parent (with current student) or coach. */
fun issueToken(role: String, accountId: String, studentId: String = ""): String {
    val s = Backend.store
    val token = "${role.take(1)}-$accountId-${studentId.ifBlank { "0" }}-${s.nextId("")}"
    s.table("tokens").add(obj("token" to token, "role" to role, "accountId" to accountId, "studentId" to studentId))
    return token
}

fun main() {
    Backend.start()
    println("Backend stand-in listening on ${Backend.baseUrl} (api_base_url and web_base_url)")
    println("Parent: 13800000001 / 123456 (student st1 bound; st2 shares the phone, unbound), 13800000002 / 123456 (no student)")
    println("Coach:  coach01 / 123456, coach02 / 123456")
    Thread.currentThread().join()
}
