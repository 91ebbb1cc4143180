/*
 * Wraps the coach-side HTTP API as blocking calls that return parsed org.json values. Most
 * endpoint methods build a path and, for writes, a JSON body, then go through obj or arr into
 * request. request adds the bearer header from the session, runs the call on the calling thread,
 * turns a non-2xx reply into ApiException, and parses the text as a JSONObject or JSONArray. login
 * and uploadFile build their own requests and handle errors their own way, and uploadFile can wrap
 * the file body in ProgressRequestBody to report percentages. Most optional fields are left out of
 * bodies when null or blank.
 */
package com.ixtenor.parent

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds one shared OkHttpClient with a 20 s connect and 30 s read timeout, and reads
 * the base URL once when it is constructed. Because execute() is synchronous, every public method
 * must run off Android's main thread.
 */
class CoachApi(context: Context) {
    private val session = SessionManager(context)
    /**
     * Trailing slashes are stripped because every path below starts with '/'. For example, a base
     * ending in "/api/" joined with "/coach/app/today" gives ".../api/coach/app/today" and not a
     * doubled slash.
     */
    private val baseUrl = context.getString(R.string.api_base_url).trimEnd('/')
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns Any because the reply may be an object or an array; obj and arr cast it to the shape
     * each endpoint expects. The method string is passed straight to OkHttp, so a body combined
     * with GET would be rejected there; the callers here pair a body only with POST or PATCH.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null): Any {
        val builder = Request.Builder().url("$baseUrl$path")
        // The ticket is read from the session on every call, so a changed ticket takes effect on
        // the next request. A blank ticket means no Authorization header is sent at all.
        if (session.coachAccessTicket.isNotBlank()) {
            builder.header("Authorization", "Bearer ${session.coachAccessTicket}")
        }
        if (body != null) {
            builder.method(method, body.toString().toRequestBody("application/json".toMediaType()))
        } else if (method != "GET") {
            // OkHttp refuses POST or PATCH without a request body, so a bodyless write gets an
            // empty one.
            builder.method(method, "".toRequestBody())
        }
        // use closes the response after the body text has been read once; the body cannot be read
        // a second time.
        return client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val msg = try {
                    val obj = JSONObject(text)
                    val msgField = obj.opt("message")
                    // A message given as an array is joined with no separator, so ["a","b"]
                    // becomes "ab". A blank result falls back to the "error" field, and the text
                    // is then trimmed.
                    val msgStr = when (msgField) {
                        is JSONArray -> (0 until msgField.length()).joinToString("") { msgField.optString(it) }
                        else -> obj.optString("message")
                    }.ifBlank { obj.optString("error") }.trim()
                    // Text that starts with '{' is treated as unreadable and falls back to the
                    // status mapping. That mapping gives an empty message for 401/403 and 5xx, a
                    // fixed not-found text for 404, and a generic retry text for any other code.
                    if (msgStr.isNotBlank() && !msgStr.startsWith("{")) msgStr else when (response.code) {
                        401, 403 -> ""
                        404 -> "内容不存在或已下架"
                        in 500..599 -> ""
                        else -> "操作失败，请稍后重试"
                    }
                } catch (_: Exception) {
                    // This branch covers a body that is not JSON, such as an HTML error page or an
                    // empty body. It uses the same status mapping as above.
                    when (response.code) {
                        401, 403 -> ""
                        404 -> "内容不存在或已下架"
                        in 500..599 -> ""
                        else -> "操作失败，请稍后重试"
                    }
                }
                // The exception is thrown inside use, so the response is still closed.
                throw ApiException(msg)
            }
            // A blank success body becomes an empty JSONObject. A body whose first non-space
            // character is '[' becomes a JSONArray, and anything else is parsed as an object,
            // which throws JSONException if the text is not valid JSON.
            if (text.isBlank()) JSONObject() else if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        }
    }

    /**
     * The casts throw ClassCastException when the reply has the other shape. Because a blank body
     * becomes an object, arr on an empty reply also fails.
     */
    private fun obj(path: String, method: String = "GET", body: JSONObject? = null) = request(path, method, body) as JSONObject
    private fun arr(path: String) = request(path) as JSONArray

    /**
     * login sends no Authorization header and only returns the parsed reply; nothing here writes
     * the result into the session.
     */
    fun login(username: String, password: String, deviceId: String, appVersion: String): JSONObject {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("deviceId", deviceId)
            .put("appVersion", appVersion)
        val req = Request.Builder()
            .url("$baseUrl/coach/app/auth/login")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(req).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(
                try { JSONObject(text).optString("message", text) } catch (_: Exception) { if (text.isBlank()) "请求失败 (${response.code})" else text }
            )
            JSONObject(text)
        }
    }

    fun today(): JSONArray = arr("/coach/app/today")
    /**
     * period goes into the query without encoding, unlike keyword below.
     */
    fun dashboard(period: String = "today"): JSONObject = obj("/coach/app/dashboard?period=$period")
    fun stats(period: String = "today"): JSONObject = obj("/coach/app/stats?period=$period")
    /**
     * keyword is always sent, even when empty, as "keyword=".
     */
    fun students(keyword: String = ""): JSONObject = obj("/coach/app/students?keyword=${enc(keyword)}")
    fun studentDetail(id: String): JSONObject = obj("/coach/app/students/$id")
    fun classes(keyword: String = ""): JSONObject = obj("/coach/app/classes?keyword=${enc(keyword)}")
    fun classDetail(id: String): JSONObject = obj("/coach/app/classes/$id")
    fun sessions(from: String? = null, to: String? = null): JSONObject {
        var p = "/coach/app/sessions?"
        if (!from.isNullOrBlank()) p += "from=${enc(from)}&"
        if (!to.isNullOrBlank()) p += "to=${enc(to)}&"
        // Each optional parameter adds a trailing '&', and trimEnd removes it together with a lone
        // '?'. With no arguments the path is "/coach/app/sessions"; with only from=X it is
        // "/coach/app/sessions?from=X". Encoded values cannot end in '&' or '?', so no real value
        // is cut.
        return obj(p.trimEnd('&', '?'))
    }
    fun attendance(tab: String? = null, keyword: String? = null): JSONObject {
        var p = "/coach/app/attendance?"
        if (!tab.isNullOrBlank()) p += "tab=${enc(tab)}&"
        if (!keyword.isNullOrBlank()) p += "keyword=${enc(keyword)}&"
        return obj(p.trimEnd('&', '?'))
    }
    /**
     * mine is sent as "1" or "0"; due and scope are appended only when non-blank.
     */
    fun leads(keyword: String = "", mine: Boolean = true, due: String? = null, scope: String? = null): JSONObject {
        val m = if (mine) "1" else "0"
        var p = "/coach/app/leads?keyword=${enc(keyword)}&mine=$m"
        if (!due.isNullOrBlank()) p += "&due=${enc(due)}"
        if (!scope.isNullOrBlank()) p += "&scope=${enc(scope)}"
        return obj(p)
    }
    fun trials(): JSONObject = obj("/coach/app/trials")
    fun renewal(): JSONObject = obj("/coach/app/renewal/alerts")
    /**
     * The status query is added only for a non-blank status; otherwise the list is requested
     * unfiltered.
     */
    fun leaves(status: String? = null): JSONObject = obj(if (status.isNullOrBlank()) "/coach/app/leaves" else "/coach/app/leaves?status=${enc(status)}")
    fun bookings(status: String? = null): JSONObject = obj(if (status.isNullOrBlank()) "/coach/app/bookings" else "/coach/app/bookings?status=${enc(status)}")
    fun homeworks(): JSONObject = obj("/coach/app/homeworks")
    fun homeworkSubmissions(homeworkId: String): JSONObject = obj("/coach/app/homeworks/$homeworkId/submissions")

    // 赛事（教练端）
    fun competitionEvents(): JSONObject = obj("/coach/app/competitions/events")
    fun competitionDetail(eventId: String): JSONObject = obj("/coach/app/competitions/events/$eventId")
    fun competitionRoster(eventId: String): JSONObject = obj("/coach/app/competitions/events/$eventId/roster")
    /**
     * studentId, safetyAccepted, itemIds and buyInsurance are always sent, and buyInsurance
     * defaults to false. The remark and the travel, meal and lodging modes are included only when
     * non-blank.
     */
    fun competitionRegister(
        eventId: String,
        studentId: String,
        itemIds: JSONArray,
        safetyAccepted: Boolean,
        remark: String?,
        travelMode: String? = null,
        mealMode: String? = null,
        lodgingMode: String? = null,
        buyInsurance: Boolean = false,
    ) = obj("/coach/app/competitions/events/$eventId/register", "POST", JSONObject()
        .put("studentId", studentId)
        .put("safetyAccepted", safetyAccepted)
        .put("itemIds", itemIds).apply {
            if (!remark.isNullOrBlank()) put("remark", remark)
            if (!travelMode.isNullOrBlank()) put("travelMode", travelMode)
            if (!mealMode.isNullOrBlank()) put("mealMode", mealMode)
            if (!lodgingMode.isNullOrBlank()) put("lodgingMode", lodgingMode)
            put("buyInsurance", buyInsurance)
        })
    /**
     * url is required. studentIds is sent whenever it is non-null, so an empty array is sent as
     * such.
     */
    fun competitionAddPhoto(eventId: String, url: String, caption: String?, studentIds: JSONArray?) =
        obj("/coach/app/competitions/events/$eventId/photos", "POST", JSONObject().put("url", url).apply {
            if (!caption.isNullOrBlank()) put("caption", caption)
            if (studentIds != null) put("studentIds", studentIds)
        })
    fun claimLead(id: String) = obj("/coach/app/leads/$id/claim", "POST", JSONObject())
    /**
     * Without a remark, the handoff posts an empty JSON object.
     */
    fun handoffLead(id: String, remark: String?) = obj("/coach/app/leads/$id/handoff", "POST", JSONObject().apply {
        if (!remark.isNullOrBlank()) put("remark", remark)
    })

    fun assessmentTypes(): JSONObject = obj("/coach/app/assessments/types")
    fun assessments(studentId: String? = null): JSONObject = obj(if (studentId.isNullOrBlank()) "/coach/app/assessments" else "/coach/app/assessments?studentId=${enc(studentId)}")
    /**
     * score is included whenever it is non-null, so 0.0 is sent. metrics is nested as a JSON
     * object.
     */
    fun createAssessment(studentId: String, type: String, title: String, score: Double?, level: String?, result: String?, remark: String?, metrics: JSONObject?) = obj("/coach/app/assessments", "POST", JSONObject()
        .put("studentId", studentId)
        .put("type", type)
        .put("title", title).apply {
            if (score != null) put("score", score)
            if (!level.isNullOrBlank()) put("level", level)
            if (!result.isNullOrBlank()) put("result", result)
            if (!remark.isNullOrBlank()) put("remark", remark)
            if (metrics != null) put("metrics", metrics)
        })
    fun createGrowth(studentId: String, content: String, title: String?, mediaUrl: String?) = obj("/coach/app/growth", "POST", JSONObject()
        .put("studentId", studentId)
        .put("content", content).apply {
            if (!title.isNullOrBlank()) put("title", title)
            if (!mediaUrl.isNullOrBlank()) put("mediaUrl", mediaUrl)
        })
    // 上传照片/视频，返回可访问地址。onProgress 汇报进度(0~100)。
    fun uploadFile(category: String, file: File, onProgress: ((Int) -> Unit)? = null): String {
        var body: RequestBody = file.asRequestBody("image/jpeg".toMediaType())
        if (onProgress != null) {
            val total = file.length()
            // Progress is computed against file.length() taken here, before the body is written.
            body = ProgressRequestBody(body, total) { pct -> onProgress(pct) }
        }
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("category", category)
            .addPart(part).build()
        val builder = Request.Builder().url("$baseUrl/coach/app/files/upload").post(multipart)
        if (session.coachAccessTicket.isNotBlank()) {
            builder.header("Authorization", "Bearer ${session.coachAccessTicket}")
        }
        // 上传使用更长的连接/读写超时
        val uploadClient = client.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        uploadClient.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Errors are resolved the same way as in login: "message", then the raw text, then
                // "请求失败 (code)".
                val msg = try { JSONObject(text).optString("message", text) } catch (_: Exception) { if (text.isBlank()) "请求失败 (${response.code})" else text }
                throw ApiException(msg)
            }
            val url = JSONObject(text).optString("url").trim()
            // A success reply without a non-blank "url" is still treated as a failure, so callers
            // always get a usable address or an exception.
            if (url.isBlank()) throw ApiException("上传成功但未返回地址，请重试")
            return url
        }
    }

    // 进度上报包装：逐块统计已写字节。
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val total: Long,
        private val onProgress: (Int) -> Unit,
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()
        /**
         * The length is delegated so the multipart body keeps a known Content-Length instead of
         * being sent chunked.
         */
        override fun contentLength() = delegate.contentLength()
        /**
         * A new ForwardingSink is created on every writeTo, so the byte count restarts at zero if
         * OkHttp writes the body again.
         */
        override fun writeTo(sink: BufferedSink) {
            val wrapped = object : ForwardingSink(sink) {
                private var written = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // For example, 500 of 2000 bytes gives 25. An empty file (total 0) reports 100
                    // on each write. coerceIn keeps the result in range if more bytes are written
                    // than the size taken earlier.
                    val pct = if (total > 0) ((written * 100) / total).toInt().coerceIn(0, 100) else 100
                    // The callback runs on the thread doing the upload, once per chunk, and may
                    // repeat the same value.
                    onProgress(pct)
                }
            }
            val bufferedSink = wrapped.buffer()
            delegate.writeTo(bufferedSink)
            // The flush pushes any bytes still buffered through the counting sink; without it the
            // tail could stay unsent and the last percentages unreported.
            bufferedSink.flush()
        }
    }

    fun notifications(): JSONObject = obj("/coach/app/notifications")

    // 协助知会 → ACK / 签到 / 待办开关 / 完成回报
    fun assistTasks(): JSONObject = obj("/coach/app/assist/tasks")
    /**
     * kind becomes a "?kind=" query only when non-blank.
     */
    fun assistDetail(taskId: String, kind: String?): JSONObject {
        val q = if (kind.isNullOrBlank()) "" else "?kind=${enc(kind)}"
        return obj("/coach/app/assist/tasks/$taskId$q")
    }
    /**
     * The acknowledgement posts to the task's own path, not a sub-path, and may send an empty
     * object.
     */
    fun assistAck(taskId: String, kind: String?, note: String?, role: String?) =
        obj("/coach/app/assist/tasks/$taskId", "POST", JSONObject().apply {
            if (!kind.isNullOrBlank()) put("kind", kind)
            if (!note.isNullOrBlank()) put("note", note)
            if (!role.isNullOrBlank()) put("role", role)
        })
    /** 签到（不含照片）。 */
    fun assistCheckin(taskId: String, kind: String?, note: String?, role: String? = null) =
        obj("/coach/app/assist/tasks/$taskId/checkin", "POST", JSONObject().apply {
            if (!kind.isNullOrBlank()) put("kind", kind)
            if (!note.isNullOrBlank()) put("note", note)
            if (!role.isNullOrBlank()) put("role", role)
        })
    /**
     * checkedTaskIds is always sent, so an empty array clears the checked items.
     */
    fun assistToggleTasks(taskId: String, kind: String?, checkedTaskIds: JSONArray) =
        obj("/coach/app/assist/tasks/$taskId/tasks", "POST", JSONObject()
            .put("checkedTaskIds", checkedTaskIds).apply {
                if (!kind.isNullOrBlank()) put("kind", kind)
            })
    /** 完成回报：提交 parents / trials / intents 计数及已勾选的待办。 */
    fun assistComplete(taskId: String, kind: String?, summary: String?, role: String?, parents: Int, trials: Int, intents: Int, checkedTaskIds: JSONArray?) =
        obj("/coach/app/assist/tasks/$taskId/complete", "POST", JSONObject()
            .put("counts", JSONObject().put("parents", parents).put("trials", trials).put("intents", intents))
            .apply {
                // The counts object is always sent, even when all three are zero. kind, summary,
                // role and checkedTaskIds are added only when given.
                if (!kind.isNullOrBlank()) put("kind", kind)
                if (!summary.isNullOrBlank()) put("summary", summary)
                if (!role.isNullOrBlank()) put("role", role)
                if (checkedTaskIds != null) put("checkedTaskIds", checkedTaskIds)
            })
    /** 添加活动照片（传已上传文件的地址 url）。 */
    fun assistAddPhoto(taskId: String, kind: String?, url: String, caption: String?, studentIds: JSONArray?) =
        obj("/coach/app/assist/tasks/$taskId/photos", "POST", JSONObject()
            .put("url", url).apply {
                if (!kind.isNullOrBlank()) put("kind", kind)
                if (!caption.isNullOrBlank()) put("caption", caption)
                if (studentIds != null) put("studentIds", studentIds)
            })

    /** 新建客户线索；可附带协助任务字段。 */
    fun createLead(name: String, phone: String, remark: String?, source: String?, assistTaskId: String?, assistName: String?): JSONObject =
        obj("/coach/app/leads", "POST", JSONObject().put("name", name).put("phone", phone).apply {
            // name and phone are always sent; the assist fields link the lead to a task only when
            // both or either are non-blank.
            if (!remark.isNullOrBlank()) put("remark", remark)
            if (!source.isNullOrBlank()) put("source", source)
            if (!assistTaskId.isNullOrBlank()) put("assistTaskId", assistTaskId)
            if (!assistName.isNullOrBlank()) put("assistName", assistName)
        })

    fun sessionDetail(id: String): JSONObject = obj("/coach/app/sessions/$id")
    /**
     * items is sent as given; its entry format is set by the caller.
     */
    fun rollcall(sessionId: String, items: JSONArray) = obj("/coach/app/sessions/$sessionId/rollcall", "POST", JSONObject().put("items", items))
    fun createComment(studentId: String, sessionId: String?, content: String, rating: Int, mediaUrl: String? = null) = obj("/coach/app/comments", "POST", JSONObject()
        .put("studentId", studentId)
        .put("content", content)
        .put("rating", rating).apply {
            // rating is always sent. sessionId and mediaUrl are left out when blank.
            if (!sessionId.isNullOrBlank()) put("sessionId", sessionId)
            if (!mediaUrl.isNullOrBlank()) put("mediaUrl", mediaUrl)
        })
    fun followLead(id: String, content: String, nextFollowAt: String? = null) = obj("/coach/app/leads/$id/follow", "POST", JSONObject()
        .put("content", content).apply { if (!nextFollowAt.isNullOrBlank()) put("nextFollowAt", nextFollowAt) })
    fun bookTrial(leadId: String, scheduledAt: String, classId: String?, remark: String?) = obj("/coach/app/leads/$leadId/trial", "POST", JSONObject()
        .put("scheduledAt", scheduledAt).apply { if (!classId.isNullOrBlank()) put("classId", classId); if (!remark.isNullOrBlank()) put("remark", remark) })
    /**
     * This uses PATCH, which request supports through builder.method. attended = false is sent,
     * and only null leaves it out.
     */
    fun updateTrial(id: String, attended: Boolean?, result: String?, remark: String?) = obj("/coach/app/trials/$id", "PATCH", JSONObject().apply {
        if (attended != null) put("attended", attended)
        if (!result.isNullOrBlank()) put("result", result)
        if (!remark.isNullOrBlank()) put("remark", remark)
    })
    /**
     * Unlike most methods, the remark key is always present here, as "" when it is null.
     */
    fun approveLeave(id: String, remark: String?) = obj("/coach/app/leaves/$id/approve", "POST", JSONObject().put("remark", remark ?: ""))
    fun rejectLeave(id: String, remark: String?) = obj("/coach/app/leaves/$id/reject", "POST", JSONObject().put("remark", remark ?: ""))
    fun confirmBooking(id: String) = obj("/coach/app/bookings/$id/confirm", "POST", JSONObject())
    fun cancelBooking(id: String, remark: String?) = obj("/coach/app/bookings/$id/cancel", "POST", JSONObject().put("remark", remark ?: ""))
    fun gradeHomework(subId: String, grade: String, remark: String?) = obj("/coach/app/homeworks/submissions/$subId/grade", "POST", JSONObject().put("grade", grade).apply {
        if (!remark.isNullOrBlank()) put("remark", remark)
    })
    fun createHomework(title: String, content: String, classId: String?, dueAt: String?) = obj("/coach/app/homeworks", "POST", JSONObject()
        .put("title", title)
        .put("content", content).apply {
            if (!classId.isNullOrBlank()) put("classId", classId)
            if (!dueAt.isNullOrBlank()) put("dueAt", dueAt)
        })

    /**
     * This uses form encoding in UTF-8, so a space becomes '+' and '&' becomes "%26".
     */
    private fun enc(v: String?): String = URLEncoder.encode(v, "UTF-8")
}
