/*
 * Turns an exception message into short parent-facing text, checking in order for blank text,
 * network keywords, JSON-like bodies and failed-request status codes before truncating.
 */
package com.ixtenor.parent

/** 将后端/系统异常转为家长可读中文，避免整段 JSON 铺满提示。 */
object UserFacingError {

  fun of(e: Throwable?, fallback: String = "操作失败，请稍后重试"): String {
    val raw = e?.message?.trim().orEmpty()
    if (raw.isBlank()) return fallback
    val lower = raw.lowercase()
    // 网络层
    if (lower.contains("unable to resolve host") ||
        lower.contains("failed to connect") ||
        lower.contains("timeout") ||
        lower.contains("network")
    ) {
      return "网络不稳定，请检查网络后重试"
    }
    // JSON / 结构化错误体
    if (raw.startsWith("{") || raw.startsWith("[")) {
      return fallback
    }
    // HTTP 常见状态
    if (Regex("请求失败\\s*\\(\\d+\\)").containsMatchIn(raw)) {
      when {
        // Order matters: a message holding both 401 and (503) yields the login text.
        raw.contains("401") || raw.contains("403") -> return "登录已失效，请重新登录"
        raw.contains("404") -> return "内容不存在或已下架"
        Regex("\\(5\\d\\d\\)").containsMatchIn(raw) -> return "服务繁忙，请稍后重试"
        else -> return fallback
      }
    }
    // A 100-character message becomes its first 80 characters plus an ellipsis.
    return if (raw.length > 80) raw.take(80) + "…" else raw
  }
}
