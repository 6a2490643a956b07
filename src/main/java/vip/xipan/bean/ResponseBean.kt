package vip.xipan.bean

/**
 * 接口返回: code 0 为成功
 */
open class ResponseBean<T> {
    var code: Int = 0
    var data: T? = null
    var total: Int = 0
}
