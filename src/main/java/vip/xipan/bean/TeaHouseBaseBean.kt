/*
 * Groups teahouse listings with tea entries; both lists default to empty.
 */
package vip.xipan.bean

class TeaHouseBaseBean{
    var teahouse: ArrayList<TeaHouseBean> = arrayListOf()
    var tea: MutableList<TeaBean> = mutableListOf()
}
