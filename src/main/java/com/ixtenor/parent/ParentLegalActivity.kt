/*
 * Shows a scrolling legal text page. The "kind" extra selects it: "agreement" gives the service
 * agreement, and any other value, or no value at all, gives the privacy policy. headerPage builds
 * a vertical root with a dark header holding a back button and a title. onCreate then appends a
 * scroll view with the text, sized to fill the rest of the screen. headerPage is an extension on
 * AppCompatActivity, so other screens can reuse the same header.
 */
package com.ixtenor.parent

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 用户协议 / 隐私政策 */
class ParentLegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to the privacy policy.
        val kind = intent.getStringExtra("kind") ?: "privacy"
        val dp = resources.displayMetrics.density
        val root = headerPage(if (kind == "agreement") "用户服务协议" else "隐私政策")

        val scroll = ScrollView(this)
        val body = TextView(this)
        body.text = legalText(kind)
        body.setTextColor(getColor(R.color.text_primary))
        body.textSize = 14f
        // Adds 4dp of extra line spacing, converted to pixels through the display density; the
        // line-height multiplier stays at 1.
        body.setLineSpacing(4 * dp, 1f)
        body.setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (28 * dp).toInt())
        scroll.addView(body)
        // A height of 0 with weight 1 makes the scroll view take all the space left below the
        // header block.
        root.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        setContentView(root)
    }

    /**
     * Both texts are fixed strings. trimIndent removes the shared source indentation and the
     * leading and trailing blank lines.
     */
    private fun legalText(kind: String): String =
        if (kind == "agreement") {
            """
            欢迎使用本馆家校 App。

            一、服务内容
            本 App 为学员家长/监护人提供课表、请假、约课、缴费指引、赛事报名、成长记录、消息通知等家校服务；教练身份可使用教学与招生相关功能。

            二、账号与绑定
            您应如实注册并绑定学员信息。账号仅限本人使用，请妥善保管密码。可随时解除学员绑定；注销账号后将无法再登录。

            三、使用规范
            请勿利用本服务从事违法违规或妨害教学秩序的行为。赛事报名、缴费确认等以馆方审核/到账为准。

            四、免责与变更
            因网络、设备或不可抗力导致的暂时不可用，本馆将尽力恢复。本馆可依法更新本协议，更新后继续使用即视为接受。

            五、联系方式
            如有疑问请联系所属校区前台。
            """.trimIndent()
        } else {
            """
            示例武术馆（以下简称「本馆」） 重视您的隐私。

            一、我们收集的信息
            为提供家校服务，可能收集：账号与登录凭证、绑定学员关系、设备标识（用于消息轮询）、您提交的请假/约课/作业/赛事材料与配图等。

            二、使用目的
            用于身份验证、教学家校沟通、报名缴费状态同步、安全保障与版本更新。不会向无关第三方出售个人信息。

            三、存储与保护
            信息存储于本馆业务系统，采取合理安全措施。您可在「我的」中解除绑定或申请注销账号。

            四、权限说明
            相机/相册仅用于作业、赛事材料等您主动上传的场景；通知权限用于站内消息本地提醒。

            五、未成年人
            学员多为未成年人，请由监护人注册使用，并确认所填信息真实准确。

            六、联系我们
            隐私相关事宜请联系所属校区前台处理。
            """.trimIndent()
        }
}

/** The page root with the dark header block: a back button that finishes the page and a white title. */
internal fun AppCompatActivity.headerPage(title: String): LinearLayout {
    val dp = resources.displayMetrics.density
    val root = LinearLayout(this)
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(getColor(R.color.page_bg))

    val block = LinearLayout(this)
    block.orientation = LinearLayout.VERTICAL
    block.setBackgroundResource(R.drawable.bg_auth_header)
    block.setPadding((20 * dp).toInt(), (14 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())

    val back = ImageButton(this)
    back.setImageResource(R.drawable.ic_nav_back)
    val ripple = TypedValue()
    // Resolves the theme's borderless ripple attribute to a resource id, so the back button shows
    // touch feedback without a drawn box.
    theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)
    back.setBackgroundResource(ripple.resourceId)
    back.contentDescription = "返回"
    back.scaleType = ImageView.ScaleType.CENTER_INSIDE
    back.setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
    back.layoutParams = LinearLayout.LayoutParams((40 * dp).toInt(), (40 * dp).toInt())
    // Finishing the hosting activity is all the back button does.
    back.setOnClickListener { finish() }
    block.addView(back)

    val tv = TextView(this)
    tv.text = title
    tv.setTextColor(getColor(R.color.white))
    tv.textSize = 20f
    tv.setTypeface(tv.typeface, Typeface.BOLD)
    block.addView(tv)
    // The returned root holds only the header, so callers add their content below it.
    root.addView(block)
    return root
}
