/*
 * Holder pairing a date string with a Long time and display strings.
 */
package vip.xipan.bean

class DateBean {

    var date: String = ""
    var dataTime: Long = 0
    var dateStr: String = ""
    var weekStr: String = ""
}
