/*
 * Formats and parses dates with SimpleDateFormat in the default time zone and locale, and builds
 * the lists behind a seven-day date choice and half-hour time slots. Each call creates its own
 * formatter and Calendar, so no state is shared between calls. Every parsing method catches
 * ParseException and returns a fallback value, except strToTime, which lets it propagate.
 */
package vip.xipan.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import vip.xipan.bean.DateBean

object DateUtil {
    /**
     * Returns today moved by addDay days as yyyy-MM-dd; negative values go back, so -1 gives
     * yesterday.
     */
    fun toDayDate(addDay: Int): String {
        var dateFormat = SimpleDateFormat("yyyy-MM-dd")
        var ca = Calendar.getInstance()
        if (addDay != 0) {
            //按给定天数偏移
            ca.add(Calendar.DATE, addDay)
        }
        return dateFormat.format(ca.getTime());
    }

    fun dateDiff(startTime: String,
                 endTime: String,
                 format: String): Long {
        val sdf = SimpleDateFormat(format)
        // The day constant, 86,400,000, still fits in Int before it is widened to Long.
        var msDay: Long = 1000 * 60 * 60 * 24
        var msHour: Long = 1000 * 60 * 60
        var msMinute: Long = 1000 * 60
        var msSecond: Long = 1000
        var days = 0L

        try {
            // The hour, minute and second split only feeds the printed line; only days affects the
            // result.
            var mss = (sdf.parse(endTime).time - sdf.parse(startTime).time)
            days = mss / msDay;
            var hours = ((mss % msDay) / msHour);
            var minutes = (mss % msDay % msHour) / msMinute
            var seconds = (mss % msDay % msHour % msMinute) / msSecond

            var time = "时间相差：" + days + "天" + hours + "小时" + minutes + "分钟" + seconds + "秒。"
            println(time)
        } catch (e: ParseException) {
            e.printStackTrace()
            return 0
        }
        // Division truncates toward zero, so 30 hours gives 1 and 50 hours gives 2. Anything under
        // 24 hours counts as 1, including an end up to a day before the start. Differences of
        // minus one day or more give 0, as does a parse failure.
        return if (days >= 1) days else if (days == 0L) 1L else 0L
    }

    fun getRoomDate(date: String, inPattern: String,
                    outPattern: String): String? {
        var roomDate: String? = null;
        var sdf = SimpleDateFormat(inPattern)
        var sdfOutPattern = SimpleDateFormat(outPattern)
        try {
            roomDate = sdfOutPattern.format(sdf.parse(date))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // A parse failure leaves roomDate null, so the fallback text is returned and the result is
        // never actually null.
        if (roomDate != null) {
            return roomDate
        } else {

            return "尽快办理入住"
        }
    }

    fun getRoomDate(date: String): String? {
        return getRoomDate(date, "yyyy-MM-dd", "MM月dd日")
    }

    fun getDateList(): ArrayList<DateBean> {
        var list = ArrayList<DateBean>()
        val mWeek = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        var dateFormat = SimpleDateFormat("yyyy-MM-dd")
        var dateFormatNow = SimpleDateFormat("MM-dd")
        var ca = Calendar.getInstance()
        for (i in 0 until 7) {
            var dateBean = DateBean()
            var date = dateFormat.format(ca.getTime());
            dateBean.date = date
            // Calendar numbers Sunday as 1, so subtracting 1 indexes the Sunday-first name array.
            dateBean.weekStr = mWeek[ca.get(Calendar.DAY_OF_WEEK) - 1]
            var dateNow = dateFormatNow.format(ca.getTime());
            dateBean.dateStr = dateNow
            // dataTime keeps the current time of day, not midnight.
            dateBean.dataTime = ca.timeInMillis
            list.add(dateBean)
            // Moving ahead after each entry makes the list today plus the next six days.
            ca.add(Calendar.DATE, 1)
        }
        return list
    }

    fun getTimeList(): ArrayList<String> {
        var list = ArrayList<String>()
        // Two slots per hour from 9 through 23 inclusive give 30 entries, 09:00 to 23:30.
        for (i in 9..23) {
            list.add((if (i < 10) "0$i" else "$i") + ":00");
            list.add((if (i < 10) "0$i" else "$i") + ":30");
        }
        return list
    }

    fun strToTime(dateStr: String, dateType: String): Long {
        var sdf: SimpleDateFormat = SimpleDateFormat(dateType);// 小写的mm表示的是分钟
        var c: Calendar = Calendar.getInstance();
        c.setTime(sdf.parse(dateStr));
        return c.getTimeInMillis()
    }
}
