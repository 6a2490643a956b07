/*
 * Withdrawal record whose withdrawStatusImg maps withdrawStatus to an icon: 2 gives ic_tx_ok, 1
 * gives ic_tx_ing, and any other value, including the default 0, gives ic_tx_error.
 */
package vip.xipan.bean

import vip.xipan.R

class ExtractListBean {

    var id: Int=0
    var userId: Int=0
    var openingBank: String?=null
    var openingBankName: String?=null
    var bankName: String?=null
    var bankAccount: String?=null
    var withdrawal: Double=0.0
    var remarks: String?=null
    var createTime: String?=null
    var userMobile: String?=null
    var withdrawStatus: Int=0
    val withdrawStatusImg: Int get() = when (withdrawStatus) { 2 -> R.mipmap.ic_tx_ok
        1 -> R.mipmap.ic_tx_ing
        else -> R.mipmap.ic_tx_error
    }
}
