/*
 * Booking order record whose status code maps to display text, with the wording of the active
 * status depending on orderType.
 */
package vip.xipan.bean

class OrderBean {
    var id: Int = 0
    var merchandiseType: Int = 0
    var orderNumber: String = ""
    var merchandiseTitle: String? = ""
    var price: Int = 0
    var counts: Int = 0
    var reserveName: String = ""
    var mobile: String = ""
    var admissionTime: String = ""
    var anticipatedAdmissionTime: String? = null
    var leaveTime: String = ""
    var describes: String = ""
    /**
     * 1 预约中
     * 2 完成
     * 3 取消
     * 4 过期
     */
    var orderStatus: Int = 0
    var createTime: String = ""
    var updateTime: String = ""
    var img: String = ""

    val orderStatusText:String get(){
        // Any code outside 1 to 4, including the default 0, shows as abnormal.
        return when(orderStatus){
            // Status 1 reads as checked in only when orderType is 1, otherwise as reserved.
            1 -> if (orderType == 1) "入住中" else "预约中"
            2 -> "已完成"
            3 -> "已取消"
            4 -> "已过期"
            else -> "异常"
        }
    }
    var orderType: Int = 0
    var userId: Int = 0
}
