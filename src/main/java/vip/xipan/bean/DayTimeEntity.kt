/*
 * Holds one calendar day's date, its month index and display status.
 */
package vip.xipan.bean

import java.io.Serializable

/**
 * 日历中的一天: status 100 已过去, 101 今天
 */
class DayTimeEntity(var day: Int, var month: Int, var year: Int, var monthPosition: Int, var status: Int = 0) : Serializable {
    var dayPosition: Int = 0
}
