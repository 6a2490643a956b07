/*
 * Mutable holder for the fields of an order-creation request; numeric fields start at zero and
 * most text fields at null until the caller sets them.
 */
package vip.xipan.reqBean

class OrderAddReqBean {

    var userId: Int = 0
    var merchandiseType: Int = 0
    var merchandiseTitle: String? = null
    var describes: String? = null
    var counts: Int = 0
    var reserveName: String? = null
    var mobile: String? = null
    var anticipatedAdmissionTime: String? = null
    var admissionTime: String? = null
    var leaveTime: String? = null
    var orderType: Int = 0
    var price: Int = 0


     var img:String="";
}
