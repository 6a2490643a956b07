/*
 * Teahouse listing that adds a fruits count to ModuleBean's fields.
 */
package vip.xipan.bean

class TeaHouseBean : ModuleBean(){
    var fruits: Int = 0
}
