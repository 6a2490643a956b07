/*
 * Holder for a single nullable img string, null by default.
 */
package vip.xipan.bean

class GeneralizeBean {

    var img: String?= null
}
