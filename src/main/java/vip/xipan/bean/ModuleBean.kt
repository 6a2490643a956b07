/*
 * Base listing data for rooms and teahouses: pictures, capacity counts and prices.
 */
package vip.xipan.bean

open class ModuleBean {
    var id: Int = 0
    var occupy: Int = 0
    var total: Int = 0
    var picList: List<String>? = null
    var price: Double = 0.0
    var discountPrice: Double = 0.0
    var title: String = ""
    var describes: String = ""
    // 显示价格
    val showPrice: Int get() {
        // Truncates, so a 9.9 discount shows as 9.
        return if (discountPrice > 0) discountPrice.toInt() else price.toInt()
    }
}
