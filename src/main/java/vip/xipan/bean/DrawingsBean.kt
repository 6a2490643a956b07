/*
 * Holder of one parameter record with a code, content and sort.
 */
package vip.xipan.bean

class DrawingsBean {

    var id: Int = 0
    var paramCode: String? = null
    var paramContent: String? = null
    var sort: Int = 0

}
