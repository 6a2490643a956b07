/*
 * User profile with account, bank, earnings, VIP level and experience data, plus a derived display
 * name, avatar address and VIP badge resource.
 */
package vip.xipan.bean

import vip.xipan.App
import vip.xipan.R

class UserBean {
    var id: Int = -1
    var mobile: String? = ""
    var nickname: String? = ""
    var bankName:String = ""
    var bankAccount:String = ""
    var openingBankName:String = ""
    var openingBank:String = ""
    fun isBankNull():Boolean{
        // A blank account, such as the default empty string, counts as having no bank.
        return bankAccount == null || bankAccount.isBlank()
    }
    // 累计收益
    var accumulatedIncome: Double = 0.0
    // 提现中
    var anticipatedWithdrawal: Double = 0.0
    // 可提现
    var mayWithdrawal: Double = 0.0
    // 今日申请提现次数
    var todayDrawingsNum: Int = 0
    // 当前vip等级
    var vip: Int = 0
    // 当前经验
    var exp:Int = 0
    // 下级多少经验升级
    var needExp:Int = 0
    // exp，不大于0时按1计
    fun getMyExp():Float{
        return (if (exp<=0) 1 else exp)*1.0f
    }
    // needExp，不大于0时按1计
    fun getMyNeedExp():Float{
        return (if (needExp<=0) 1 else needExp)*1.0f
    }
    var oidBool: Boolean = false
    var headPortraitUrl:String? = null
    var parentId: Any? = null
    var createTime: String? = null

    /**
     * Falls back to mobile when nickname is null or empty.
     */
    val nickName: String get() = if (nickname != null && nickname!!.isNotEmpty()) nickname!! else mobile!!
    /**
     * A null address gives an empty string, and any address containing "http" anywhere is kept
     * unchanged.
     */
    val userImg: String
        get(){
            // 相对路径补全图片地址前缀
            return if (headPortraitUrl != null && headPortraitUrl!!.indexOf("http") == -1) {
                App.imgBaseUrl + headPortraitUrl
            }else headPortraitUrl ?: ""
        }

    val vipImg get(): Int{
        // Levels 1 to 7 each pick their own badge; any other level, including the default 0, uses
        // the level 1 badge.
        return when (vip) {
            1 -> R.mipmap.ic_vip1
            2 -> R.mipmap.ic_vip2
            3 -> R.mipmap.ic_vip3
            4 -> R.mipmap.ic_vip4
            5 -> R.mipmap.ic_vip5
            6 -> R.mipmap.ic_vip6
            7 -> R.mipmap.ic_vip7
            else -> R.mipmap.ic_vip1
        }
    }
}
