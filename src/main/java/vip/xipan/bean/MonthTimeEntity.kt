/*
 * Plain holder for one month's year, month number and display name.
 */
package vip.xipan.bean

class MonthTimeEntity(var year: Int, var month: Int, var name: String)
