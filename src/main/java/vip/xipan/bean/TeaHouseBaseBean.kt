package vip.xipan.bean

class TeaHouseBaseBean{
    /**
     * Both lists default to empty rather than null.
     */
    var teahouse: MutableList<TeaHouseBean> = mutableListOf()
    var tea: MutableList<TeaBean> = mutableListOf()
}
