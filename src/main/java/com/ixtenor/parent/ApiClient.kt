/*
 * Wraps a JSON-over-HTTP API for parent and coach screens. Each public method builds a path and an
 * optional JSON body. Most pass these to request or requestArray, which both go through
 * requestRaw. requestRaw sends the call with the shared OkHttpClient and adds a bearer token from
 * SessionManager when asked. On a non-2xx status it throws ApiException with text from
 * parseErrorMessage. Coach calls use their own helpers, which read the coach token. Uploads build
 * a multipart body, optionally wrapped to report progress. Every call uses execute(), so it blocks
 * the calling thread until the response is read.
 */
package com.ixtenor.parent

import android.content.Context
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
import java.io.File
import java.util.concurrent.TimeUnit

class ApiClient(private val context: Context) {
    /**
     * Tokens and the device id are read from the session on each call rather than copied here, so
     * a token saved after construction is used by the next request.
     */
    private val session = SessionManager(context)
    /**
     * Trailing slashes are removed because every path starts with "/". A configured value ending
     * in "/api/" would otherwise produce "/api//parent/...".
     */
    private val baseUrl = context.getString(R.string.api_base_url).trimEnd('/')
    /**
     * Shared by all JSON calls. uploadFile derives a copy with longer timeouts instead of changing
     * this one.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * A blank body, such as an empty 200 or 204 response, becomes an empty JSONObject. Non-blank
     * text that is not a JSON object makes the JSONObject constructor throw JSONException, which
     * is not wrapped in ApiException.
     */
    private fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        auth: Boolean = false
    ): JSONObject {
        val text = requestRaw(path, method, body, auth)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * Same as request but for endpoints whose body is a top-level JSON array. A blank body gives
     * an empty JSONArray.
     */
    private fun requestArray(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        auth: Boolean = false
    ): JSONArray {
        val text = requestRaw(path, method, body, auth)
        return if (text.isBlank()) JSONArray() else JSONArray(text)
    }

    private fun requestRaw(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        auth: Boolean = false
    ): String {
        val url = baseUrl + path
        val builder = Request.Builder().url(url)
        // The header is added only when the caller sets auth and a token exists. With a blank
        // token, the call is sent anonymously and the server decides how to answer.
        if (auth && session.accessTicket.isNotBlank()) {
            builder.header("Authorization", "Bearer ${session.accessTicket}")
        }
        // Callers must not pass a body with GET, because OkHttp's Request.Builder.method throws
        // for a GET that carries a body.
        if (body != null) {
            val mediaType = "application/json".toMediaType()
            builder.method(method, body.toString().toRequestBody(mediaType))
        } else if (method != "GET") {
            builder.method(method, "".toRequestBody(null))
        }
        // use closes the response after the body is read. The body is read before the status check
        // so error responses can be turned into a message.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
            return text
        }
    }

    /**
     * No auth header is sent. displayName is left out when it is null or blank.
     */
    fun register(username: String, password: String, displayName: String? = null): JSONObject {
        return request("/parent/app/auth/register", "POST", JSONObject()
            .put("username", username)
            .put("password", password)
            .apply { if (!displayName.isNullOrBlank()) put("displayName", displayName) })
    }

    /**
     * The response is returned as is. Nothing from it is saved into the session here, so the
     * caller must store any token it needs.
     */
    fun login(username: String, password: String): JSONObject {
        return request("/parent/app/auth/login", "POST", JSONObject()
            .put("username", username).put("password", password)
            .put("deviceId", session.deviceId).put("appVersion", "1.6.72"))
    }

    fun me(): JSONObject = request("/parent/app/auth/me", auth = true)
    /**
     * Public endpoint returning a top-level array, hence requestArray and no auth.
     */
    fun campuses(): JSONArray = requestArray("/parent/app/campuses")
    /**
     * phone is always sent. studentName is left out when blank, which is how bindByPhone, passing
     * "", binds by phone alone.
     */
    fun bindStudent(studentName: String, phone: String, relation: String? = null): JSONObject {
        return request("/parent/app/auth/bind", "POST", JSONObject().put("phone", phone).apply {
            if (studentName.isNotBlank()) put("studentName", studentName)
            if (!relation.isNullOrBlank()) put("relation", relation)
        }, auth = true)
    }

    /** 仅凭手机号绑定学生 */
    fun bindByPhone(phone: String, relation: String? = null): JSONObject =
        bindStudent("", phone, relation)

    /**
     * With both arguments absent, the body is an empty JSON object that is still POSTed as JSON.
     */
    fun createFamilyInvite(studentIds: JSONArray? = null, relation: String? = null): JSONObject {
        return request("/parent/app/auth/family-invite", "POST", JSONObject().apply {
            if (studentIds != null) put("studentIds", studentIds)
            if (!relation.isNullOrBlank()) put("relation", relation)
        }, auth = true)
    }

    fun listFamilyInvites(): JSONObject = request("/parent/app/auth/family-invites", auth = true)
    fun revokeFamilyInvite(inviteId: String): JSONObject =
        request("/parent/app/auth/family-invite/revoke", "POST", JSONObject().put("inviteId", inviteId), auth = true)
    /**
     * The code is sent in the body. relation is added only when non-blank.
     */
    fun acceptFamilyInvite(code: String, relation: String? = null): JSONObject {
        return request("/parent/app/auth/family-invite/accept", "POST", JSONObject().put("code", code).apply {
            if (!relation.isNullOrBlank()) put("relation", relation)
        }, auth = true)
    }
    /**
     * Sent without auth. The code is URL-encoded because it goes into the query string.
     */
    fun previewFamilyInvite(code: String): JSONObject =
        request("/parent/app/auth/family-invite/preview?code=${java.net.URLEncoder.encode(code, "UTF-8")}")

    /**
     * gender defaults to "MALE" when not given. The three optional fields are left out when null
     * or blank, not sent as empty strings.
     */
    fun enroll(
        campusId: String?,
        studentName: String,
        phone: String,
        gender: String = "MALE",
        remark: String? = null,
        courseInterest: String? = null
    ): JSONObject = request("/parent/app/auth/enroll", "POST", JSONObject()
        .put("studentName", studentName).put("phone", phone).put("gender", gender)
        .apply {
            if (!campusId.isNullOrBlank()) put("campusId", campusId)
            if (!remark.isNullOrBlank()) put("remark", remark)
            if (!courseInterest.isNullOrBlank()) put("courseInterest", courseInterest)
        }, auth = true)

    fun portal(): JSONObject = request("/parent/app/portal", auth = true)
    fun features(): JSONObject = request("/parent/app/features")
    /**
     * The version code sent in the query is fixed in this method, not read at run time.
     */
    fun versionCheck(): JSONObject = request("/parent/app/version?versionCode=82")

    /**
     * Returns without any network call when no one is logged in. The response is discarded, but
     * HTTP errors still throw ApiException.
     */
    fun registerDevice() {
        if (!session.isLoggedIn()) return
        request(
            "/parent/app/device",
            method = "POST",
            body = JSONObject()
                .put("deviceId", session.deviceId)
                .put("appVersion", "1.6.72"),
            auth = true
        )
    }

    fun switchStudent(studentId: String): JSONObject =
        request("/parent/app/auth/switch-student", "POST", JSONObject().put("studentId", studentId), auth = true)

    /**
     * deviceId is always in the query. since is added only when non-blank, so since = "abc" gives
     * "...poll?deviceId=<id>&since=abc".
     */
    fun pollNotifications(since: String? = null): JSONObject {
        val base = "/parent/app/notifications/poll?deviceId=${session.deviceId}"
        val path = if (!since.isNullOrBlank()) "$base&since=$since" else base
        return request(path, auth = true)
    }
    fun notifications(): JSONObject = request("/parent/app/notifications", auth = true)

    fun leaves(): JSONObject = request("/parent/app/leaves", auth = true)
    /**
     * The three time and reason fields are always sent. assetId is added only when non-blank.
     */
    fun createLeave(startAt: String, endAt: String, reason: String, assetId: String? = null): JSONObject {
        return request("/parent/app/leaves", "POST", JSONObject()
            .put("startAt", startAt)
            .put("endAt", endAt)
            .put("reason", reason)
            .apply {
                if (!assetId.isNullOrBlank()) put("assetId", assetId)
            }, auth = true)
    }

    fun bookingMeta(): JSONObject = request("/parent/app/bookings/meta", auth = true)
    fun bookings(): JSONObject = request("/parent/app/bookings", auth = true)
    /**
     * coachId, startAt and endAt are required. The other three keys appear only when non-blank.
     */
    fun createBooking(
        coachId: String,
        startAt: String,
        endAt: String,
        assetId: String? = null,
        courseId: String? = null,
        remark: String? = null
    ): JSONObject {
        return request("/parent/app/bookings", "POST", JSONObject()
            .put("coachId", coachId)
            .put("startAt", startAt)
            .put("endAt", endAt)
            .apply {
                if (!assetId.isNullOrBlank()) put("assetId", assetId)
                if (!courseId.isNullOrBlank()) put("courseId", courseId)
                if (!remark.isNullOrBlank()) put("remark", remark)
            }, auth = true)
    }
    /**
     * An empty JSONObject is passed so the PATCH takes the JSON-body branch with an
     * application/json content type.
     */
    fun cancelBooking(id: String): JSONObject =
        request("/parent/app/bookings/$id/cancel", "PATCH", JSONObject(), auth = true)

    fun createRenewal(assetId: String, pricePlanId: String, remark: String? = null): JSONObject {
        return request("/parent/app/renewal-requests", "POST", JSONObject()
            .put("assetId", assetId)
            .put("pricePlanId", pricePlanId)
            .apply { if (!remark.isNullOrBlank()) put("remark", remark) }, auth = true)
    }

    /**
     * channel has a default, so callers usually pass only arrearId.
     */
    fun createPay(arrearId: String, channel: String = "wechat-pay"): JSONObject {
        return request("/parent/app/pay/create", "POST", JSONObject()
            .put("arrearId", arrearId)
            .put("channel", channel), auth = true)
    }
    /**
     * Same shape as createPay, but keyed by a competition registration id and sent to its own
     * endpoint.
     */
    fun createCompPay(regId: String, channel: String = "wechat-pay"): JSONObject {
        return request("/parent/app/pay/create-comp-reg", "POST", JSONObject()
            .put("regId", regId)
            .put("channel", channel), auth = true)
    }
    fun queryPay(payNo: String): JSONObject = request("/parent/app/pay/$payNo", auth = true)
    /**
     * Sent as a POST with an empty JSON object, so it has a JSON content type like other bodyless
     * actions.
     */
    fun mockPay(payNo: String): JSONObject = request("/parent/app/pay/$payNo/mock-pay", "POST", JSONObject(), auth = true)

    /**
     * Both fields are optional. If both are blank, an empty object is submitted.
     */
    fun submitHomework(id: String, content: String?, mediaUrl: String? = null): JSONObject {
        return request("/parent/app/homeworks/$id/submit", "POST", JSONObject().apply {
            if (!content.isNullOrBlank()) put("content", content)
            if (!mediaUrl.isNullOrBlank()) put("mediaUrl", mediaUrl)
        }, auth = true)
    }

    /** 上传作业附件 jpg，返回可访问 URL。onProgress: 0~100 */
    fun uploadHomeworkFile(file: File, onProgress: ((Int) -> Unit)? = null): String =
        uploadFile("homework", file, onProgress)

    /** 通用上传（image/jpeg），返回文件 URL */
    fun uploadFile(category: String, file: File, onProgress: ((Int) -> Unit)? = null): String {
        // The URL is built directly instead of through requestRaw, because this call sends
        // multipart form data rather than JSON.
        val url = baseUrl + "/parent/app/files/upload"
        val mediaType = "image/jpeg".toMediaType()
        // The file is streamed from disk when the body is written. It is always labelled
        // image/jpeg, whatever the file holds.
        val fileBody = file.asRequestBody(mediaType)
        // The progress wrapper is used only when a callback is given. Otherwise the plain file
        // body goes straight into the part.
        val body = if (onProgress != null) {
            ProgressRequestBody(fileBody, file.length()) { pct -> onProgress(pct) }
        } else fileBody
        // The multipart form has a text field "category" and a file field "file" carrying the
        // file's own name.
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("category", category)
            .addPart(part)
            .build()
        val builder = Request.Builder().url(url).post(multipart)
        // Unlike requestRaw, there is no auth flag here. The parent token is attached whenever it
        // is non-blank.
        if (session.accessTicket.isNotBlank()) {
            builder.header("Authorization", "Bearer ${session.accessTicket}")
        }
        // 上传使用更长的超时
        val uploadClient = client.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        // A new client is derived on every upload through newBuilder, which in OkHttp shares the
        // connection pool with the original client. The longer write and read timeouts cover large
        // files.
        uploadClient.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(parseErrorMessage(text, resp.code))
            // A successful response must be a JSON object with a non-blank "url", which is
            // returned trimmed. A missing or blank url throws ApiException. A non-JSON body throws
            // JSONException.
            return JSONObject(text).optString("url").trim().ifBlank {
                throw ApiException("上传成功但未返回地址，请重试")
            }
        }
    }

    fun studentProfile(): JSONObject = request("/parent/app/student/profile", auth = true)
    /**
     * The check is for null only, so an empty string is still sent. This differs from the blank
     * checks used by most other methods.
     */
    fun updateStudentProfile(phone: String? = null, avatar: String? = null): JSONObject {
        return request("/parent/app/student/profile", "PATCH", JSONObject().apply {
            if (phone != null) put("phone", phone)
            if (avatar != null) put("avatar", avatar)
        }, auth = true)
    }

    fun competitions(): JSONObject = request("/parent/app/competitions", auth = true)
    fun myCompetitions(): JSONObject = request("/parent/app/competitions/my", auth = true)
    /**
     * itemIds are copied in order, and an empty list sends []. buyInsurance is sent only when
     * true, so false leaves the key out.
     */
    fun registerCompetition(
        eventId: String,
        itemIds: List<String>,
        remark: String? = null,
        travelMode: String? = null,
        mealMode: String? = null,
        lodgingMode: String? = null,
        buyInsurance: Boolean = false
    ): JSONObject {
        val ids = JSONArray()
        itemIds.forEach { ids.put(it) }
        return request("/parent/app/competitions/$eventId/register", "POST", JSONObject()
            .put("itemIds", ids)
            .apply {
                if (!remark.isNullOrBlank()) put("remark", remark)
                if (!travelMode.isNullOrBlank()) put("travelMode", travelMode)
                if (!mealMode.isNullOrBlank()) put("mealMode", mealMode)
                if (!lodgingMode.isNullOrBlank()) put("lodgingMode", lodgingMode)
                if (buyInsurance) put("buyInsurance", true)
            }, auth = true)
    }
    /**
     * The body is an empty object unless a non-blank reason is given.
     */
    fun withdrawCompetition(regId: String, reason: String? = null): JSONObject =
        request("/parent/app/competitions/regs/$regId/withdraw", "POST", JSONObject().apply {
            if (!reason.isNullOrBlank()) put("reason", reason)
        }, auth = true)
    /**
     * buyInsurance is nullable here: null leaves the key out, while false is sent explicitly. This
     * differs from registerCompetition.
     */
    fun amendCompetition(
        regId: String,
        itemIds: List<String>,
        travelMode: String? = null,
        mealMode: String? = null,
        lodgingMode: String? = null,
        buyInsurance: Boolean? = null,
        remark: String? = null
    ): JSONObject {
        val ids = JSONArray()
        itemIds.forEach { ids.put(it) }
        return request("/parent/app/competitions/regs/$regId/amend", "POST", JSONObject()
            .put("itemIds", ids)
            .apply {
                if (!travelMode.isNullOrBlank()) put("travelMode", travelMode)
                if (!mealMode.isNullOrBlank()) put("mealMode", mealMode)
                if (!lodgingMode.isNullOrBlank()) put("lodgingMode", lodgingMode)
                if (buyInsurance != null) put("buyInsurance", buyInsurance)
                if (!remark.isNullOrBlank()) put("remark", remark)
            }, auth = true)
    }
    /**
     * Fields are included whenever they are non-null, even if empty. The ok flags below need
     * non-blank values, so idPhotoUrl = "" is sent without materialsOk.
     */
    fun updateCompetitionMaterials(
        regId: String,
        idPhotoUrl: String? = null,
        insuranceNo: String? = null,
        insuranceUrl: String? = null
    ): JSONObject = request("/parent/app/competitions/regs/$regId/materials", "POST", JSONObject().apply {
        if (idPhotoUrl != null) put("idPhotoUrl", idPhotoUrl)
        if (insuranceNo != null) put("insuranceNo", insuranceNo)
        if (insuranceUrl != null) put("insuranceUrl", insuranceUrl)
        // 有对应材料时附带 materialsOk/insuranceOk 标记
        if (!idPhotoUrl.isNullOrBlank()) put("materialsOk", true)
        // Either insurance field being non-blank is enough to mark insuranceOk.
        if (!insuranceNo.isNullOrBlank() || !insuranceUrl.isNullOrBlank()) {
            put("insuranceOk", true)
        }
    }, auth = true)
    /**
     * Bodyless action sent as a POST with an empty JSON object.
     */
    fun acceptCompetitionOffer(regId: String): JSONObject =
        request("/parent/app/competitions/regs/$regId/accept-offer", "POST", JSONObject(), auth = true)

    fun unbindStudent(studentId: String): JSONObject =
        request("/parent/app/auth/unbind", "POST", JSONObject().put("studentId", studentId), auth = true)
    /**
     * Sent with the parent token only. Nothing in the session is cleared here.
     */
    fun deactivateAccount(): JSONObject =
        request("/parent/app/auth/deactivate", "POST", JSONObject(), auth = true)

    // ── 家谱（无登录公开端） ──
    fun lineageBranches(): JSONArray = requestArray("/public/lineage/branches")
    /**
     * Each present parameter is URL-encoded and followed by "&". For example, q = "a b" with no
     * branchId builds "?q=a+b&", which is trimmed to "?q=a+b".
     */
    fun lineageSearch(q: String? = null, branchId: String? = null): JSONArray {
        val params = buildString {
            append("?")
            if (!q.isNullOrBlank()) append("q=${java.net.URLEncoder.encode(q, "UTF-8")}&")
            if (!branchId.isNullOrBlank()) append("branchId=${java.net.URLEncoder.encode(branchId, "UTF-8")}&")
        }
        // trimEnd removes the trailing "&" and a lone "?". With no parameters, the path is just
        // "/public/lineage/search".
        return requestArray("/public/lineage/search${params.trimEnd('&', '?')}")
    }
    /**
     * Public call with no auth. depth defaults to 1 and is passed through unchanged in the query.
     */
    fun lineagePerson(id: String, depth: Int = 1): JSONObject =
        request("/public/lineage/persons/$id?depth=$depth")

    // ── 宣传海报（无登录，不带 Bearer）──
    fun posterMeta(scene: String = "growth"): JSONObject =
        request("/wx/public/poster-meta?scene=${java.net.URLEncoder.encode(scene, "UTF-8")}")

    // ── 活动领取 / 积分兑礼（家长端）──
    fun campaigns(): JSONObject = request("/parent/app/campaigns", auth = true)
    /**
     * Claiming uses POST with an empty JSON object, and the campaign id goes into the path.
     */
    fun claimCampaign(id: String): JSONObject =
        request("/parent/app/campaigns/$id/claim", "POST", JSONObject(), auth = true)
    fun pointGifts(): JSONObject = request("/parent/app/points/gifts", auth = true)
    /**
     * Redeems by product id under the parent token. The response JSON is returned unchanged.
     */
    fun redeemGift(productId: String): JSONObject =
        request("/parent/app/points/redeem", "POST", JSONObject().put("productId", productId), auth = true)

    // ── 推荐报名 ──
    fun referrals(): JSONObject =
        request("/parent/app/referrals", auth = true)
    /**
     * name and phone are sent under the server's inviteeName and inviteePhone keys.
     */
    fun createReferral(name: String, phone: String, remark: String? = null): JSONObject =
        request("/parent/app/referrals", "POST", JSONObject()
            .put("inviteeName", name).put("inviteePhone", phone)
            .apply { if (!remark.isNullOrBlank()) put("remark", remark) }, auth = true)

    // ── 转校区 / 转班 ──
    fun transferMeta(): JSONObject =
        request("/parent/app/transfers/meta", auth = true)
    /**
     * toCampusId is always sent. reason is added only when non-blank.
     */
    fun createCampusTransfer(toCampusId: String, reason: String? = null): JSONObject =
        request("/parent/app/transfers/campus", "POST", JSONObject()
            .put("toCampusId", toCampusId)
            .apply { if (!reason.isNullOrBlank()) put("reason", reason) }, auth = true)
    /**
     * Both class ids are required. reason is optional and left out when blank.
     */
    fun createClassChange(
        fromClassId: String,
        toClassId: String,
        reason: String? = null
    ): JSONObject =
        request("/parent/app/transfers/class", "POST", JSONObject()
            .put("fromClassId", fromClassId).put("toClassId", toClassId)
            .apply { if (!reason.isNullOrBlank()) put("reason", reason) }, auth = true)

    // ── 线上合同 ──
    fun getContract(id: String): JSONObject =
        request("/parent/app/contracts/$id", auth = true)
    /**
     * signerName is sent as given, with no blank check.
     */
    fun signContract(id: String, signerName: String): JSONObject =
        request("/parent/app/contracts/$id/sign", "POST",
            JSONObject().put("signerName", signerName), auth = true)
    /**
     * Returns JSON, not PDF bytes. Whatever the server reports about the file arrives as a
     * JSONObject.
     */
    fun contractPdf(id: String): JSONObject =
        request("/parent/app/contracts/$id/pdf", auth = true)

    // ========== 教练端 ==========
    private fun coachRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        // Mirrors requestRaw plus request in one function. There is no auth flag, and the parent
        // token is never used.
        val url = baseUrl + path
        val builder = Request.Builder().url(url)
        // The coach token is attached whenever it is non-blank, so coach calls depend on the
        // separately stored coach session.
        if (session.coachAccessTicket.isNotBlank()) {
            builder.header("Authorization", "Bearer ${session.coachAccessTicket}")
        }
        if (body != null) {
            val mediaType = "application/json".toMediaType()
            builder.method(method, body.toString().toRequestBody(mediaType))
        } else if (method != "GET") {
            builder.method(method, "".toRequestBody(null))
        }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Coach errors go through the same message parsing as parent calls.
            if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Sent through request without auth, so no token header goes out. It carries the same session
     * deviceId as the parent login, and nothing from the response is saved here.
     */
    fun coachLogin(username: String, password: String): JSONObject {
        return request("/coach/app/auth/login", "POST", JSONObject()
            .put("username", username).put("password", password)
            .put("deviceId", session.deviceId).put("appVersion", "1.6.72"))
    }

    /**
     * Uses coachRequestRaw because this endpoint returns a top-level array. A blank body gives an
     * empty JSONArray.
     */
    fun coachToday(): JSONArray {
        val text = coachRequestRaw("/coach/app/today")
        return if (text.isBlank()) JSONArray() else JSONArray(text)
    }

    fun coachDashboard(): JSONObject = coachRequest("/coach/app/dashboard")

    /**
     * GET only. Unlike coachRequest, the header is set even when the coach token is blank.
     */
    private fun coachRequestRaw(path: String): String {
        val url = baseUrl + path
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer ${session.coachAccessTicket}")
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
            return text
        }
    }

    /**
     * Wraps another request body and reports write progress as a whole percentage of total.
     */
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val total: Long,
        private val onProgress: (Int) -> Unit
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()
        /**
         * Length and type come from the wrapped body, so multipart framing is unchanged. total is
         * passed in separately as the file size.
         */
        override fun contentLength() = delegate.contentLength()
        override fun writeTo(sink: BufferedSink) {
            // Counts bytes as they pass through to OkHttp's sink, after each write succeeds.
            val counting = object : ForwardingSink(sink) {
                var written = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // For example, total = 2000 and written = 500 gives 25. The result is clamped
                    // to 0..100, and a zero or unknown total reports 100.
                    val pct = if (total > 0) (written * 100 / total).toInt().coerceIn(0, 100) else 100
                    // Called inside writeTo on the thread doing the upload, once per chunk, so the
                    // same percentage can repeat.
                    onProgress(pct)
                }
            }
            // The buffer lets the wrapped body write in any chunk sizes while the counter sees the
            // bytes as they are emitted.
            val buffered = counting.buffer()
            delegate.writeTo(buffered)
            // flush pushes the remaining buffered bytes through the counter, so the final
            // percentage is reported. The buffer is not closed, because that would close OkHttp's
            // sink.
            buffered.flush()
        }
    }

    // 将错误响应体转成给用户看的提示
    private fun parseErrorMessage(text: String, code: Int): String {
        return try {
            val obj = JSONObject(text)
            // message may be a string or an array. Array items are joined with no separator, so
            // ["a","b"] gives "ab".
            val raw = obj.opt("message")
            val msg = when (raw) {
                is JSONArray -> (0 until raw.length()).joinToString("") { raw.optString(it) }
                else -> obj.optString("message")
            }.trim()
            // The error field is used only when message is blank.
            val detail = obj.optString("error").trim()
            val pick = msg.ifBlank { detail }
            // 以 { 开头的内容视为 JSON，不直接显示
            if (pick.isNotBlank() && !pick.startsWith("{")) pick
            else when {
                // For 401 and 403 with no usable message, the result is an empty string. The
                // thrown ApiException then carries empty text.
                code == 401 || code == 403 -> ""
                code == 404 -> "内容不存在或已下架"
                // Server errors without a usable message also give empty text. Other codes get a
                // generic retry message.
                code in 500..599 -> ""
                else -> "操作失败，请稍后重试"
            }
        } catch (_: Exception) {
            // Reached when the body is not a JSON object. The status checks come first, so a
            // plain-text 404 or 5xx body is never shown.
            when {
                code == 401 || code == 403 -> ""
                code == 404 -> "内容不存在或已下架"
                code in 500..599 -> ""
                // Raw text is shown only if it is non-blank, shorter than 60 characters and not
                // starting with "{". For example, "Invalid code" on a 400 is returned as is.
                text.isBlank() || text.length >= 60 || text.startsWith("{") -> "操作失败，请稍后重试"
                else -> text
            }
        }
    }
}
