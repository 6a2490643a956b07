package vip.xipan.bean

/**
 * EventBus: a day was picked in the calendar.
 */
class UpdataCalendar
