/*
 * Holder whose nullable fields start as 0 and empty strings.
 */
package vip.xipan.bean

class ExtractBean {

    var id: Int? = 0
    var withWechat: String? = ""
    var withWechatCode: String?= ""
    var withMobile: String?= ""
}
