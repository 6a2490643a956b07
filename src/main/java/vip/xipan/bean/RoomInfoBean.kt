/*
 * Room listing built on ModuleBean, whose coded bed, catering, window, wifi and mahjong fields
 * each map to a display string.
 */
package vip.xipan.bean

class RoomInfoBean : ModuleBean() {
    /**
     * 1 大床
     * 2 单人床
     * 3 圆床
     * 4 水床
     * 5 电动床
     */
    var bedType: Int = 0
    /**
     * 1 单早
     * 2 双早
     * 3 多早
     */
    var catering: Int = 0
    /**
     * Used as a flag: any nonzero value shows as having a window.
     */
    var window: Int = 0
    var roomArea:Int = 0
    var bedNum:Int = 0
    var people:Int = 0
    var storey: String = ""
/**
     * 0 无
     * 1 有
     */
    var wifi: Int = 0
    var showers: String = ""
    /**
     * 台填写
     */
    var mahjong: Int = 0
    var bedDescribe: String = ""

    val bedTypeStr get(): String{
        // Unknown bed codes, including the default 0, give an empty string.
        return when(bedType){
            1 -> "大床"
            2 -> "单人床"
            3 -> "圆床"
            4 -> "水床"
            5 -> "电动床"
            else -> ""
        }
    }
    val cateringStr get(): String{
        // Unknown catering codes, including the default 0, show as none.
        return when(catering){
            1 -> "含单早"
            2 -> "含双早"
            3 -> "含多早"
            else -> "无"
        }
    }
    val windowStr get(): String = if (window != 0) "有窗" else "无"
    val wifiStr get(): String = if (wifi != 0) "免费wifi" else "无"
    /**
     * A count of 2 prints as "2 台麻将机"; only zero shows "无".
     */
    val mahjongStr get(): String = if (mahjong != 0) mahjong.toString() + " 台麻将机" else "无"
}
