/*
 * Checks input format: phone digits, a non-blank password and Chinese names that may include a
 * middle dot.
 */
package vip.xipan.utils

object VerifyUtil {
    // 11位手机号
    fun isCheckPhone(phone: String) = Regex("^1\\d{10}$").matches(phone)

    fun isCheckPassword(password: String) = password.isNotBlank()

    // 中文姓名
    fun isCheckChinese(name: String) = Regex("^[\\u4e00-\\u9fa5·]+$").matches(name)
}
