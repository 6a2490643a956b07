/*
 * Plain data holder for a tea item's title and its price.
 */
package vip.xipan.bean

class TeaBean {
    var title: String? = null
    var price: Double = 0.0
}
