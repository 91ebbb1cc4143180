/*
 * Builds a 750×1334 share poster off the main thread and passes it to the system share sheet.
 * sharePoster fetches poster meta for a scene and prefetches the cover, logo, background and a
 * base64 QR image. It then picks one of four canvas renderers: overlay when the engine is
 * overlay-v1 and a background decoded, otherwise ink or minimal by the template's paint key, and
 * classic for everything else. Every renderer draws on a fresh ARGB_8888 bitmap in the same fixed
 * coordinate space and uses drawWrapped for multi-line text capped with an ellipsis. The result is
 * saved as a JPEG under cacheDir/poster and shared through a FileProvider URI, and any failure
 * becomes a toast on the UI thread.
 */
package com.ixtenor.parent

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 家长端海报生成器
 *
 * 模板由后端海报元信息驱动：
 * - overlay   自定义背景图 + 文字叠加
 * - classic   经典社交（红色渐变头 + 成长封面 + QR）
 * - minimal   极简留白
 * - ink       课堂水墨（深色 + 金橙）
 *
 * 文案兜底：品牌名、学员名、标题都有 fallback
 */
object ParentPosterHelper {

    /**
     * Returns at once, because all network and drawing work runs on a new background thread. Only
     * the share intent and the error toast go back to the UI thread through runOnUiThread. A blank
     * coverUrl or campusName just leaves that element off the poster.
     */
    fun sharePoster(
        activity: AppCompatActivity,
        title: String,
        content: String,
        studentName: String,
        dateText: String,
        footLabel: String = "家校成长",
        coverUrl: String? = null,
        scene: String = "growth",
        campusName: String = ""
    ) {
        // posterMeta and the image downloads block on network I/O, so they run on a plain Thread.
        // Nothing cancels that thread if the activity finishes first.
        Thread {
            try {
                val api = ApiClient(activity)
                // 拉取品牌元信息（失败就用兜底）
                val meta = try { api.posterMeta(scene) } catch (_: Exception) { JSONObject() }
                val brand = meta.optJSONObject("brand")
                // Fields nested under "brand" win, and the top-level orgName is read only when the
                // nested one is blank, with "示例机构" passed as the last default.
                val orgName = ParentUtil.text(brand, "orgName").ifBlank {
                    ParentUtil.text(meta, "orgName", "示例机构")
                }
                val orgLogo = ParentUtil.text(brand, "orgLogo").ifBlank { ParentUtil.text(meta, "orgLogo") }

                // 模板
                val tplObj = meta.optJSONObject("template") ?: JSONObject()
                // An explicit engine string wins. Otherwise a template whose kind is "custom" maps
                // to overlay-v1, and anything else, including an empty template, maps to
                // native-v1.
                val engine = meta.optString("engine").ifBlank {
                    if (tplObj.optString("kind") == "custom") "overlay-v1" else "native-v1"
                }
                // The QR arrives as a data URL, read first from qr.dataUrl and then from the
                // top-level qrDataUrl, and it is decoded locally rather than downloaded.
                val qrUrl = ParentUtil.text(meta.optJSONObject("qr"), "dataUrl")
                    .ifBlank { ParentUtil.text(meta, "qrDataUrl") }

                val bgUrl = ParentUtil.text(tplObj, "backgroundUrl")

                // 预取 cover / logo / bg / qr
                val coverBmp = decodeRemoteBitmap(ParentMedia.absoluteUrl(activity, coverUrl))
                val logoBmp = decodeRemoteBitmap(ParentMedia.absoluteUrl(activity, orgLogo))
                val bgBmp = decodeRemoteBitmap(ParentMedia.absoluteUrl(activity, bgUrl))
                val qrBmp = decodeDataUrlBitmap(qrUrl)

                // Order matters here: overlay needs both the engine flag and a decoded background.
                // A custom template whose background fails to load falls through to the paint
                // checks and, with no paint key, to classic. The tone defaults to "dark" when it
                // is missing.
                val bitmap = when {
                    engine == "overlay-v1" && bgBmp != null -> renderOverlay(
                        meta, bgBmp, logoBmp, qrBmp,
                        orgName, studentName, campusName, title, content, dateText, footLabel,
                        tplObj.optString("tone", "dark")
                    )
                    tplObj.optString("paint") == "ink" -> renderInk(orgName, studentName, title, content, dateText, footLabel, coverBmp, qrBmp)
                    tplObj.optString("paint") == "minimal" -> renderMinimal(orgName, studentName, title, content, dateText, footLabel, qrBmp)
                    else -> renderClassic(orgName, studentName, title, content, dateText, footLabel, coverBmp, logoBmp, qrBmp)
                }

                // The result of mkdirs is ignored. If the directory cannot be created,
                // FileOutputStream throws and the catch below shows the toast.
                val dir = File(activity.cacheDir, "poster").apply { mkdirs() }
                // The timestamped name keeps earlier shared files in place while a receiving app
                // may still be reading their URIs.
                val file = File(dir, "poster_${System.currentTimeMillis()}.jpg")
                // JPEG at quality 90 keeps no alpha channel, so any transparent areas are
                // flattened.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // The authority must match a provider declared as packageName + ".fileprovider"
                // whose paths cover cacheDir/poster. Otherwise getUriForFile throws
                // IllegalArgumentException, which lands in the catch below.
                val uri: Uri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.fileprovider", file
                )
                activity.runOnUiThread {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "image/jpeg"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // The read grant lets the chosen target open the content URI without the
                        // cache file being exposed directly.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(Intent.createChooser(intent, "分享海报"))
                }
            } catch (e: Exception) {
                // Exceptions from rendering, writing the file or building the URI all end here.
                // The toast text comes from UserFacingError.of, which is given "生成失败" as its
                // fallback argument.
                activity.runOnUiThread {
                    Toast.makeText(activity, UserFacingError.of(e, "生成失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * A blocking download meant for the background thread. It returns null for a blank URL, for
     * any I/O error, or when BitmapFactory cannot decode the bytes.
     */
    private fun decodeRemoteBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            bmp
        } catch (_: Exception) { null }
    }

    /**
     * Only strings starting with "data:image" are accepted, and the payload is whatever follows
     * "base64,". For example, "data:image/png;base64,XYZ" decodes "XYZ", while a data URL without
     * that marker gives an empty payload and null.
     */
    private fun decodeDataUrlBitmap(dataUrl: String): Bitmap? {
        if (!dataUrl.startsWith("data:image")) return null
        return try {
            val b64 = dataUrl.substringAfter("base64,", "")
            if (b64.isBlank()) null else {
                // Malformed base64 makes Base64.decode throw IllegalArgumentException, which the
                // catch turns into null.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Stretches the template background to the full canvas without keeping its aspect ratio. A
     * bottom gradient mask keeps the text readable, and brand, meta, title, body, QR and footer go
     * at fixed coordinates. A tone of "light" selects the light mask and ink colours, and any
     * other value selects the dark set.
     */
    private fun renderOverlay(
        meta: JSONObject,
        bg: Bitmap,
        logoBmp: Bitmap?,
        qrBmp: Bitmap?,
        orgName: String,
        studentName: String,
        campusName: String,
        title: String,
        content: String,
        dateText: String,
        footLabel: String,
        tone: String
    ): Bitmap {
        val w = 750; val h = 1334
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // createScaledBitmap can return the source itself when it is already 750×1334. The
        // identity check keeps the caller's bg from being recycled.
        val scaledBg = Bitmap.createScaledBitmap(bg, w, h, true)
        canvas.drawBitmap(scaledBg, 0f, 0f, null)
        if (scaledBg != bg) scaledBg.recycle()
        val light = tone == "light"
        val maskPaint = Paint().apply {
            // The mask covers the bottom 520 px (y 814 to 1334) and fades from alpha 0 to 235, so
            // the text block starting at baseline 860 sits on a mostly opaque tint.
            shader = LinearGradient(
                0f, h - 520f, 0f, h.toFloat(),
                if (light) Color.argb(0, 245, 246, 248) else Color.argb(0, 26, 21, 16),
                if (light) Color.argb(235, 245, 246, 248) else Color.argb(235, 26, 21, 16),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, h - 520f, w.toFloat(), h.toFloat(), maskPaint)
        val ink = Color.parseColor(if (light) "#1F1A17" else "#F5E6D3")
        val inkSoft = Color.parseColor(if (light) "#6B5E55" else "#C4B5A5")

        // 品牌头（坐标系基于 750×1334）
        if (logoBmp != null) {
            // The logo is clipped to a 64 px circle on its own bitmap and drawn at (48, 56), which
            // leaves the org name free to start at x 132.
            val s = 64
            val o = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            val c = Canvas(o)
            c.clipPath(Path().apply { addCircle(s / 2f, s / 2f, s / 2f, Path.Direction.CW) })
            c.drawBitmap(Bitmap.createScaledBitmap(logoBmp, s, s, true), 0f, 0f, null)
            canvas.drawBitmap(o, 48f, 56f, null)
        }
        val orgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; textSize = 28f; typeface = Typeface.DEFAULT_BOLD
        }
        // drawText neither wraps nor clips, so take(16) caps the brand name at 16 characters.
        canvas.drawText(orgName.take(16), 132f, 106f, orgPaint)

        // Blank parts are dropped before joining, so separators never dangle. For example, ("Amy",
        // "", "D") gives "Amy · D". The student part itself always falls back to "学员".
        val studentMeta = listOf(studentName.ifBlank { "学员" }, campusName, dateText)
            .filter { it.isNotBlank() }.joinToString(" · ")
        val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = inkSoft; textSize = 24f }
        canvas.drawText(studentMeta, 48f, 860f, metaPaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; textSize = 40f; typeface = Typeface.DEFAULT_BOLD
        }
        // The title wraps at 520 px into at most 2 rows, at baselines 920 and 970, before the
        // ellipsis.
        drawWrapped(canvas, title.ifBlank { "海报" }, 48f, 920f, 520f, titlePaint, 50f, 2)

        val contentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = inkSoft; textSize = 26f }
        // The body is 460 px wide, so from x 48 it ends at 508, left of the QR box at x 554. Its
        // rows fall at 1030, 1066, 1102 and 1138.
        drawWrapped(canvas, content, 48f, 1030f, 460f, contentPaint, 36f, 4)

        if (qrBmp != null) {
            val bgPaint = Paint().apply { color = Color.WHITE }
            // A white 156 px square spans x 554–710 and y 1112–1268. The QR is scaled to 140 px
            // and inset 8 px, with its label below at baseline 1288.
            canvas.drawRect(w - 196f, h - 222f, w - 40f, h - 66f, bgPaint)
            canvas.drawBitmap(
                Bitmap.createScaledBitmap(qrBmp, 140, 140, true), w - 188f, h - 214f, null
            )
            val qrLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = inkSoft; textSize = 20f }
            canvas.drawText("扫码查看", w - 164f, h - 46f, qrLabel)
        }
        val foot = footLabel.ifBlank { "长按保存发朋友圈" }
        val footPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = inkSoft; textSize = 22f }
        // The footer sits bottom-left at baseline 1280, and a blank footLabel shows "长按保存发朋友圈"
        // instead.
        canvas.drawText(foot, 48f, h - 54f, footPaint)
        return out
    }

    /**
     * Uses the same radius for the x and y corners.
     */
    private fun drawRoundRect(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float, paint: Paint) {
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)
    }

    /** centerCrop 缩放源图到目标区域（不拉伸），避免照片变形 */
    private fun drawCoverCrop(canvas: Canvas, cover: Bitmap, left: Float, top: Float, width: Float, height: Float, radius: Float) {
        // The larger of the two ratios makes the scaled image cover the target on both axes, and
        // the overflow is centred and clipped by the rounded path. For example, a 1000×500 cover
        // into 622×340 gives scale max(0.622, 0.68) = 0.68, so 680×340, drawn 29 px left of the
        // target and trimmed 29 px on each side.
        val scale = maxOf(width / cover.width, height / cover.height)
        // coerceAtLeast(1) keeps rounding from handing createScaledBitmap a zero dimension, which
        // it rejects.
        val sw = (cover.width * scale).toInt().coerceAtLeast(1)
        val sh = (cover.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(cover, sw, sh, true)
        // save and restore limit the clip to this call, so later drawing on the shared canvas is
        // not clipped to the photo.
        canvas.save()
        val path = Path().apply {
            addRoundRect(RectF(left, top, left + width, top + height), radius, radius, Path.Direction.CW)
        }
        canvas.clipPath(path)
        canvas.drawBitmap(scaled, left + (width - sw) / 2f, top + (height - sh) / 2f, null)
        canvas.restore()
        // As in renderOverlay, the identity check avoids recycling the caller's cover when no new
        // bitmap was made.
        if (scaled != cover) scaled.recycle()
    }

    /**
     * Draws a light page with a 280 px gradient header, then a white card from y 120 to 1286 drawn
     * over the header's lower part. Brand text and the student tag go in the header. Photo or
     * placeholder, title, date, body and footer are then stacked from titleTop.
     */
    private fun renderClassic(
        orgName: String,
        studentName: String,
        title: String,
        content: String,
        dateText: String,
        footLabel: String,
        cover: Bitmap?,
        logoBmp: Bitmap?,
        qrBmp: Bitmap?
    ): Bitmap {
        val w = 750; val h = 1334
        val safeTop = 120
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // 主题背景（浅底 + 头部品牌渐变）
        canvas.drawColor(Color.parseColor("#F3F1EF"))
        val headerH = 280f
        val gradient = LinearGradient(
            0f, 0f, w.toFloat(), headerH,
            Color.parseColor("#FF6B5B"), Color.parseColor("#FF8A6A"), Shader.TileMode.CLAMP
        )
        val headerPaint = Paint().apply { shader = gradient }
        canvas.drawRect(0f, 0f, w.toFloat(), headerH, headerPaint)

        // 装饰性光斑（柔和层次）
        val decoPaint = Paint().apply { color = Color.argb(30, 255, 255, 255) }
        canvas.drawCircle(w - 40f, 40f, 120f, decoPaint)
        canvas.drawCircle(60f, headerH - 60f, 70f, decoPaint)

        // 白色卡片
        val cardTop = safeTop.toFloat()
        val cardLeft = 36f
        val cardRight = w - 36f
        val cardBottom = h - 48f
        val card = Paint().apply { color = Color.WHITE }
        drawRoundRect(canvas, cardLeft, cardTop, cardRight, cardBottom, 28f, card)

        // 头部品牌信息
        if (logoBmp != null) {
            val logoPaint = Paint().apply { color = Color.WHITE }
            canvas.drawCircle(92f, 92f, 36f, logoPaint)
            val roundLogo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
            val mc = Canvas(roundLogo)
            val mp = Path().apply { addCircle(32f, 32f, 32f, Path.Direction.CW) }
            mc.clipPath(mp); mc.drawBitmap(Bitmap.createScaledBitmap(logoBmp, 64, 64, true), 0f, 0f, null)
            canvas.drawBitmap(roundLogo, 60f, 60f, null)
        }
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
        }
        // With a logo, the text shifts 88 px right to clear the 72 px white disc centred at (92,
        // 92).
        canvas.drawText(orgName.take(14), 56f + (if (logoBmp != null) 88f else 0f), 88f, brandPaint)
        val stuPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 255, 255, 255); textSize = 22f }
        val stuTag = studentName.ifBlank { "成长分享" }
        canvas.drawText(stuTag, 56f + (if (logoBmp != null) 88f else 0f), 122f, stuPaint)

        // 主图
        val photoTop = 180f
        // photoLeft is 64 and photoWidth is (714 − 36) − 56 = 622, an inset of 28 px inside the
        // card.
        val photoLeft = cardLeft + 28f
        val photoWidth = (cardRight - cardLeft) - 56f
        // With a cover, a 340 px photo (y 180–520) puts the title accent at 556. Without one, a
        // 120 px placeholder (y 180–300) shows the date, or footLabel when the date is blank, and
        // the accent moves up to 340.
        val titleTop = if (cover != null) {
            drawCoverCrop(canvas, cover, photoLeft, photoTop, photoWidth, 340f, 18f)
            556f
        } else {
            val placeholder = Paint().apply { color = Color.parseColor("#FFF0ED") }
            drawRoundRect(canvas, photoLeft, photoTop, photoLeft + photoWidth, 300f, 16f, placeholder)
            val periodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF6B5B"); textSize = 24f }
            val periodText = dateText.ifBlank { footLabel }
            canvas.drawText(periodText, photoLeft + 24f, 250f, periodPaint)
            340f
        }

        // 标题
        val accent = Paint().apply { color = Color.parseColor("#FF6B5B") }
        canvas.drawRect(photoLeft, titleTop, photoLeft + 40f, titleTop + 5f, accent)
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1F1A17")
            textSize = 42f
            typeface = Typeface.DEFAULT_BOLD
        }
        // take(24) runs before ifBlank, so only a blank title gets "成长记录". The title is at most 24
        // characters, wrapped into 2 rows 52 px apart.
        drawWrapped(canvas, title.take(24).ifBlank { "成长记录" }, photoLeft, titleTop + 36f, photoWidth, titlePaint, 52f, 2)

        // 日期 + 正文
        val bodyTop = titleTop + 36f + 120f + (if (dateText.isNotBlank()) 40f else 0f)
        if (dateText.isNotBlank()) {
            val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9A8B7A"); textSize = 24f }
            canvas.drawText(dateText, photoLeft, bodyTop - 40f, datePaint)
        }
        val bodyText = content.ifBlank { "（无文字内容）" }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4A403A"); textSize = 28f }
        // Without a cover the body starts 216 px higher, so it is allowed 8 rows instead of 5.
        drawWrapped(canvas, bodyText, photoLeft, bodyTop, photoWidth, bodyPaint, 42f, if (cover != null) 5 else 8)

        // 底部分隔 + QR + 标签
        val footerTop = h - 250f
        val divider = Paint().apply { color = Color.argb(20, 0, 0, 0); strokeWidth = 2f }
        canvas.drawLine(photoLeft, footerTop, w - 64f, footerTop, divider)

        if (qrBmp != null) {
            val qrArea = Paint().apply { color = Color.parseColor("#F7F5F3") }
            drawRoundRect(canvas, w - 212f, footerTop + 20f, w - 64f, footerTop + 168f, 14f, qrArea)
            val qrScaled = Bitmap.createScaledBitmap(qrBmp, 116, 116, true)
            canvas.drawBitmap(qrScaled, w - 196f, footerTop + 36f, null)
            val qrLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#6B5E55"); textSize = 26f; typeface = Typeface.DEFAULT_BOLD
            }
            // The label and the foot text are drawn only inside the QR branch. Without a QR the
            // footer has just the divider, and footLabel appears only as the placeholder's
            // fallback.
            canvas.drawText("扫码查看", photoLeft, footerTop + 90f, qrLabel)
            val footPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#9A8B7A"); textSize = 22f
            }
            val foot = footLabel.ifBlank { "长按保存 · 发朋友圈" }
            canvas.drawText(foot, photoLeft, footerTop + 130f, footPaint)
        }
        return out
    }

    /**
     * 水墨课堂
     * 深色渐变底 + 金边 + 展示区大图 + 标题 + 扫码区
     */
    private fun renderInk(
        orgName: String,
        studentName: String,
        title: String,
        content: String,
        dateText: String,
        footLabel: String,
        cover: Bitmap?,
        qrBmp: Bitmap?
    ): Bitmap {
        val w = 750; val h = 1334
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // 深色渐变底
        val bg = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            Color.parseColor("#140F0C"), Color.parseColor("#4A3224"),
            Shader.TileMode.CLAMP
        )
        val bgPaint = Paint().apply { shader = bg }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        // 金边
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(115, 212, 165, 116)
        }
        canvas.drawRoundRect(28f, 28f, w - 28f, h - 28f, 18f, 18f, framePaint)

        // 主图（centerCrop，绝不拉伸变形）
        val heroTop = 64f
        val heroLeft = 64f
        val heroW = w - 128f
        val heroH = 520f
        // With a cover, text starts 36 px below the hero, at y 620. Without one it starts at y
        // 300, leaving an empty band where the hero would be.
        val contentTop = if (cover != null) {
            drawCoverCrop(canvas, cover, heroLeft, heroTop, heroW, heroH, 16f)
            // 底部压暗
            val scrim = Paint().apply {
                // The scrim darkens the hero's bottom 164 px (y 420–584) from transparent to alpha
                // 240, so the photo blends into the dark background behind the text.
                shader = LinearGradient(
                    0f, heroTop + heroH - 164f, 0f, heroTop + heroH,
                    Color.argb(0, 20, 15, 12), Color.argb(240, 20, 15, 12),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(heroLeft, heroTop + heroH - 164f, heroLeft + heroW, heroTop + heroH, scrim)
            heroTop + heroH + 36f
        } else heroTop + 236f

        // 品牌标签
        val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D4A574"); textSize = 22f
        }
        canvas.drawText(orgName.take(16), heroLeft, contentTop, tagPaint)
        val line = Paint().apply { color = Color.parseColor("#D4A574") }
        canvas.drawRect(heroLeft, contentTop + 20f, heroLeft + 48f, contentTop + 23f, line)

        // 标题
        val titleTop = contentTop + 68f
        val titleP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F7EAD8"); textSize = 46f; typeface = Typeface.DEFAULT_BOLD
        }
        drawWrapped(canvas, title.ifBlank { "优惠活动" }, heroLeft, titleTop, heroW, titleP, 56f, 2)

        // 学员 + 日期
        val infoTop = titleTop + 130f
        val stu = listOf(studentName.ifBlank { "学员" }, dateText)
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        val stuP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9A87A"); textSize = 26f }
        canvas.drawText(stu, heroLeft, infoTop, stuP)

        // 海报正文
        val bodyTop = infoTop + 40f
        val bodyP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(210, 247, 234, 216); textSize = 28f
        }
        // The body is 470 px wide (w − 280), so from x 64 it ends at 534, left of the QR box that
        // begins at x 538.
        drawWrapped(
            canvas, content, heroLeft, bodyTop, w - 280f, bodyP, 40f,
            if (cover != null) 5 else 8
        )

        // 扫码区（白底）
        if (qrBmp != null) {
            val qrBg = Paint().apply { color = Color.WHITE }
            // The QR box is 148 px square, spanning (538, 1082) to (686, 1230). The QR is 124 px,
            // inset 12 px, and its label shares baseline 1262 with the footer on the left.
            drawRoundRect(canvas, w - 212f, h - 252f, w - 64f, h - 104f, 12f, qrBg)
            canvas.drawBitmap(Bitmap.createScaledBitmap(qrBmp, 124, 124, true), w - 200f, h - 240f, null)
            val ql = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B89A78"); textSize = 20f }
            canvas.drawText("扫码了解", w - 188f, h - 72f, ql)
        }
        val foot = footLabel.ifBlank { "长按保存 · 发朋友圈" }
        val footP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 184, 154, 120); textSize = 22f }
        canvas.drawText(foot, heroLeft, h - 72f, footP)
        return out
    }

    /**
     * 极简留白
     * 浅底 + 顶部单色线 + 标题 + 学员/内容 + 居中二维码
     */
    private fun renderMinimal(
        orgName: String,
        studentName: String,
        title: String,
        content: String,
        dateText: String,
        footLabel: String,
        qrBmp: Bitmap?
    ): Bitmap {
        val w = 750; val h = 1334
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // 浅底 + 顶部短线
        canvas.drawColor(Color.parseColor("#FAF9F7"))
        val line = Paint().apply { color = Color.parseColor("#FF6B5B") }
        canvas.drawRect(64f, 72f, 120f, 78f, line)

        // 品牌（极轻）
        val brand = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8A7A70"); textSize = 24f }
        canvas.drawText(orgName.take(16), 136f, 78f, brand)

        // 标题
        val titleP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A1612"); textSize = 56f; typeface = Typeface.DEFAULT_BOLD
        }
        // At 68 px per row, the rows land at 220, 288 and 356, and any ellipsis at 424 stays above
        // the mid accent at 440.
        drawWrapped(canvas, title.ifBlank { "成长记录" }, 64f, 220f, w - 128f, titleP, 68f, 3)

        // 细线 + 学员
        val midLine = Paint().apply { color = Color.parseColor("#FF6B5B") }
        canvas.drawRect(64f, 440f, 100f, 444f, midLine)
        val stu = listOf(studentName.ifBlank { "学员" }, dateText).filter { it.isNotBlank() }.joinToString("  /  ")
        val stuP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6B5E55"); textSize = 26f }
        canvas.drawText(stu, 64f, 480f, stuP)

        // 正文
        val bodyP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3A322C"); textSize = 30f }
        drawWrapped(canvas, content, 64f, 528f, w - 128f, bodyP, 44f, 7)

        // 二维码居中
        if (qrBmp != null) {
            val qrSize = 160
            // The card is qrSize + 60 = 220 px wide, so qx = (750 − 220) / 2 = 265 centres it. It
            // spans y 1014–1234, and the QR is inset 30 px horizontally and 24 px vertically.
            val qx = (w - qrSize - 60) / 2f
            val qy = h - 320f
            val bg = Paint().apply { color = Color.WHITE }
            drawRoundRect(canvas, qx, qy, qx + qrSize + 60, qy + qrSize + 60, 16f, bg)
            canvas.drawBitmap(Bitmap.createScaledBitmap(qrBmp, qrSize, qrSize, true), qx + 30f, qy + 24f, null)
            val ql = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8A7A70"); textSize = 22f }
            canvas.drawText("扫码查看详情", qx + 42f, qy + qrSize + 48f, ql)
        } else {
            val foot = footLabel.ifBlank { "长按保存 · 发朋友圈" }
            val footP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#A8988C"); textSize = 22f }
            canvas.drawText(foot, 64f, h - 64f, footP)
        }
        return out
    }

    /**
     * Wraps greedily by measured width, adding one code point at a time, so breaks can fall
     * between any two characters, not only at spaces. When the next character would exceed
     * maxWidth, the buffer is drawn as a row and the next row goes lineHeight lower, starting at
     * y0. After maxLines such flushes, "…" is drawn on the following row and the rest is dropped.
     * For example, with maxLines 2, text needing three rows gives rows at y0 and y0 + h, with "…"
     * at y0 + 2h.
     */
    private fun drawWrapped(
        canvas: Canvas,
        text: String,
        x: Float,
        y0: Float,
        maxWidth: Float,
        paint: Paint,
        lineHeight: Float,
        maxLines: Int
    ) {
        // Newlines become spaces, so the only row breaks are the width-driven ones.
        val clean = text.replace('\n', ' ')
        var y = y0
        var buffer = ""
        var lines = 0
        // Whole code points, so an emoji's surrogate pair never splits across two rows.
        for (ch in clean.codePoints().toArray().map { String(Character.toChars(it)) }) {
            val test = buffer + ch
            if (paint.measureText(test) > maxWidth) {
                canvas.drawText(buffer, x, y, paint)
                y += lineHeight
                buffer = ch.toString()
                lines++
                if (lines >= maxLines) {
                    canvas.drawText("…", x, y, paint)
                    return
                }
            } else {
                buffer = test
            }
        }
        // An empty or all-space remainder draws nothing, so empty content leaves the body area
        // blank.
        if (buffer.isNotBlank() && lines < maxLines) {
            canvas.drawText(buffer, x, y, paint)
        }
    }
}
