/*
 * Plain holder of client account fields; the income, withdrawal, exp and password fields are typed
 * Any?, so readers must cast them.
 */
package vip.xipan.bean

class ClientBean {

    var id: Int = 0
    var nickname: String? = null
    var mobile: String? = null
    var accumulatedIncome: Any? = null
    var anticipatedWithdrawal: Any? = null
    var mayWithdrawal: Any? = null
    var parentId: String? = null
    var exp: Any? = null
    var headPortraitUrl: String? = null
    var password: Any? = null
    var createTime: String? = null
    var updateTime: String? = null
}
