/*
 * Formats timestamps as display strings using the default time zone. getTodayDateTime and
 * getTimeBylong format the current time, or a millisecond time, as yyyy-MM-dd HH:mm:ss.
 * getMsgTimeBylong takes seconds and picks a short label by comparing the message's date with
 * today, yesterday and six days ago. For the weekday case it calls getweekdayBystr, which reads
 * the leading yyyy-MM-dd of a string. Each call builds its own SimpleDateFormat, so no formatter
 * instance is shared.
 */
package imsdk.mm.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
    /**
     * 获取当前日期 yyyy-MM-dd HH:mm:ss
     */
    public static String getTodayDateTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }

    /**
     * 毫秒时间戳转日期格式字符串 yyyy-MM-dd HH:mm:ss
     */
    public static String getTimeBylong(long longtime) {
        Date date = new Date(longtime);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public static String getweekdayBystr(String datestr) {
        // Reads year, month and day from fixed positions, so input must start with yyyy-MM-dd. A
        // shorter string throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        int y = Integer.valueOf(datestr.substring(0, 4));
        // Calendar months are zero-based, so "03" becomes 2.
        int m = Integer.valueOf(datestr.substring(5, 7)) - 1;
        int d = Integer.valueOf(datestr.substring(8, 10));
        Calendar cal = Calendar.getInstance();
        cal.set(y, m, d);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives 0–6 with Sunday as
        // 0; for example, a Monday gives 2, then 1, which maps to "一".
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String wstr = null;
        switch (dayOfWeek) {
            case 0:
                wstr = "日";
                break;
            case 1:
                wstr = "一";
                break;
            case 2:
                wstr = "二";
                break;
            case 3:
                wstr = "三";
                break;
            case 4:
                wstr = "四";
                break;
            case 5:
                wstr = "五";
                break;
            case 6:
                wstr = "六";
                break;
            default:
                wstr = "";
                break;
        }
        return "星期" + wstr;
    }

    public static String getMsgTimeBylong(long longtime) {
        // Zero or negative times give an empty label.
        if (longtime <= 0) {
            return "";
        }
        String newMsgtime = null;
        // The input is in seconds and is multiplied into milliseconds, unlike getTimeBylong, which
        // takes milliseconds directly.
        Date date = new Date(longtime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ntime = format.format(date);
        String curtime = format.format(new Date());
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, -1);
        Date yesdate = cal.getTime();
        String yestime = format.format(yesdate);
        cal = new GregorianCalendar();
        cal.add(Calendar.DATE, -6);
        Date sevendate = cal.getTime();
        String seventime = format.format(sevendate);
        // Compares only the first 10 characters, yyyy-MM-dd. Because these are fixed-width and
        // zero-padded, string order matches date order. A message from today shows just HH:mm,
        // taken from characters 11–16.
        if (ntime.substring(0, 10).compareTo(curtime.substring(0, 10)) == 0) {
            newMsgtime = ntime.substring(11, 16);
        } else if (ntime.substring(0, 10).compareTo(yestime.substring(0, 10)) == 0) {
            newMsgtime = "昨天 " + ntime.substring(11, 16);
        } else if (ntime.substring(0, 10).compareTo(seventime.substring(0, 10)) > 0 && ntime.substring(0, 10).compareTo(yestime.substring(0, 10)) < 0) {
            newMsgtime = DateUtils.getweekdayBystr(ntime) + " " + ntime.substring(11, 16);
        } else {
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日 HH:mm");
            newMsgtime = monthDayFormat.format(date);
            // Drops a leading zero from the month only: "03月05日 14:20" becomes "3月05日 14:20", and
            // the day keeps its zero.
            if (String.valueOf(newMsgtime.charAt(0)).equals("0")) {
                newMsgtime = newMsgtime.substring(1);
            }
        }
        return newMsgtime;
    }

    public static String PATTERN_DATETIME_FILENAME = "yyyyMMdd_HHmm";


}
