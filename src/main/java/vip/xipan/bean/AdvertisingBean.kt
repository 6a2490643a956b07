package vip.xipan.bean

class AdvertisingBean {
    var imgUrl: String? = null
    var linkUrl: String? = null
    var title: String? = null

    // Link with "http://" prepended when it has no scheme
    val newLinkUrl: String
        get() {
            if (linkUrl != null && linkUrl!!.indexOf("http") == -1) {
                linkUrl = "http://$linkUrl"
            }
            return linkUrl ?: ""
        }
}
