/*
 * Store product record with prices, description, remarks and image address, kept as plain mutable
 * fields.
 */
package vip.xipan.bean

class StoreBean {
    var id: Int = 0
    var createTime: String? = null
    var updateTime: String? = null
    var productName: String? = null
    var price: Int = 0
    var discountPrice: Double = 0.toDouble()
    var describes: String? = null
    var remarks: String? = null
    var imgUrl: String? = null
}
