/*
 * Venue details such as location, contacts, hours, capacity and pictures, plus one derived phone
 * number.
 */
package vip.xipan.bean

class ModuleInfoBean {
    var id: Int = 0
    var title: String? = null
    var floorHeight: Int = 0
    var roomTotal: Int = 0
    var address: String? = null
    var lng: Double = 0.0
    var lat: Double = 0.0
    var mobileOne: String? = null
    var mobileTwo: String? = null
    var openingTime: String? = null
    var finishingTime: String? = null
    var businessHours: String? = null
    var occupy: Int = 0
    var total: Int = 0
    var describes: String? = null
    var picList: List<String>? = null
    var area: Int = 0

    val phoneNumber:String get(){
        // Uses mobileTwo when mobileOne is null, then falls back to an empty string.
        return mobileOne ?: mobileTwo ?: ""
    }
}
