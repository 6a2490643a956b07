/*
 * Holder of an id, a picture URL and remarks text.
 */
package vip.xipan.bean

class AptitudeBean {
    var id: Int = 0
    var picUrl: String? = null
    var remarks: String? = null
}
