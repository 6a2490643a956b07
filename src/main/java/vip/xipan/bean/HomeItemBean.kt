/*
 * Item whose showPrice uses a positive discountPrice over price, truncating toward zero, so a
 * discountPrice of 9.9 shows 9.
 */
package vip.xipan.bean

class HomeItemBean {

    var id: Int = 0
    var title: String? = null
    var describes: String? = null
    var type: Int = 0
    var imgUrl: String? = null
    var price: Double = 0.toDouble()
    var discountPrice: Double = 0.toDouble()

    val showPrice: Int
        get() = if (discountPrice > 0) discountPrice.toInt() else price.toInt()

}
