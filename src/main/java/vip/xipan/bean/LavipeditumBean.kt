/*
 * ModuleBean subtype adding a setmeal name and two optional string lists.
 */
package vip.xipan.bean

class LavipeditumBean : ModuleBean() {
    var setmealName: String = ""

    var efficacyList: List<String>? = null
    var processList: List<String>? = null

}
