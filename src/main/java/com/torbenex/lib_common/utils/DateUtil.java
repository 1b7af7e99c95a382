/*
 * Formats, parses and compares millisecond timestamps and Calendars, with Chinese labels for
 * weekdays and relative times. format, getCurrentTime, parse(String, String) and parseReturnDate
 * reuse one static SimpleDateFormat, setting its pattern and a fixed GMT+8 zone on every call so
 * nothing carries over between calls. parse(Date, String), the relative formatters, getWeek,
 * getDay, isToday and getDiffDay instead work in the device's default time zone through
 * Calendar.getInstance or GregorianCalendar. Failures are mostly printed and turned into null, 0,
 * an empty string or false rather than thrown.
 */
package com.torbenex.lib_common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {

    public static final String DATETIME_FORMAT_PATTERN = "yyyy-MM-dd HH:mm";

    public static final String DATETIME_FORMAT_PATTERN_OLNY_DAY = "yyyy-MM-dd";

    public static final String DATETIME_FORMAT_YY_DOT_MM_DOT_DD = "yyyy.MM.dd";

    public static final String DATETIME_FORMAT_PATTERN_WITH_SECOND = "yyyy-MM-dd HH:mm:ss";

    public static final String DATETIME_FORMAT_PATTERN_WITHOUT_YEAR = "MM-dd HH:mm";

    public static final String DATETIME_FORMAT_PATTERN_SLASH = "yyyy/MM/dd HH:mm";

    public static final String DATETIME_FORMAT_MESSAGE = "MM/dd HH:mm";

    public static final String DATETIME_FORMAT_WITHOUT_WHIPPLETREE = "yyyyMMddHHmmss";

    public static final String DATETIME_FORMAT_PATTERN_MM_SLASH_DD = "MM/dd";

    public static final String DATETIME_FORMAT_PATTERN_MM_DOT_DD = "MM.dd";

    private static final String TAG = "DateUtil";

    public static final String DATETIME_FORMAT_YY_MM = "yyyy年MM月";

    public static final String DATETIME_FORMAT_MM_DD = "MM月dd日";

    public static final String DATETIME_FORMAT_YY_MM_DD = "yyyy年MM月dd日";

    /**
     * Shared by four methods; each one sets pattern and zone itself before use, never relying on
     * what an earlier call left.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

    private DateUtil() {

    }

    /**
     * 格式化时间
     *
     * @param dateTime
     *            时间
     * @param pattern
     *            格式字符串
     * @return
     */
    public static String format(long dateTime, String pattern) {
        try {
            Date date = new Date(dateTime);
            // The pattern is read in localized form under the default locale, unlike parse, which
            // uses applyPattern; an invalid pattern is caught and gives null.
            simpleDateFormat.applyLocalizedPattern(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取当前时间
     *
     * @param pattern 时间格式
     * @return
     */
    public static String getCurrentTime(String pattern) {
        try {
            Date date = new Date();
            // Same steps as format, applied to the current instant.
            simpleDateFormat.applyLocalizedPattern(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取星期
     */
    public static String getWeek(long time) {
        // Reads the weekday in the default time zone, while format uses GMT+8, so near midnight
        // the two can disagree on the day.
        Calendar cd = Calendar.getInstance();

        Date date = new Date(time);

        cd.setTime(date);

        String day = "";
        if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day = "星期日";
        } else if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            day = "星期一";
        } else if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            day = "星期二";
        } else if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            day = "星期三";
        } else if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            day = "星期四";
        } else if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            day = "星期五";
        } else if (cd.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            day = "星期六";
        }
        return day;
    }

    /**
     * 获取当月的第几天
     */
    public static int getDay(long time) {
        Calendar cd = Calendar.getInstance();

        Date date = new Date(time);

        cd.setTime(date);

        // Day of month, 1 to 31, in the default time zone.
        return cd.get(Calendar.DAY_OF_MONTH);
    }

    public static long parse(String dateString, String pattern) {

        simpleDateFormat.applyPattern(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            // The text is read as GMT+8 wall time; a ParseException is printed and 0 returned.
            Date date = simpleDateFormat.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Date parseReturnDate(String dateString, String pattern) {

        simpleDateFormat.applyPattern(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            // Same as parse but hands back the Date, or null on failure.
            return simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parse(Date date, String pattern) {
        try {
            // A fresh formatter per call in the default time zone, so this result can differ from
            // format for the same instant; any exception yields an empty string.
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            df.setTimeZone(TimeZone.getDefault());// 设置时区
            return df.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 时间自动转换格式
     *
     * @param timestamp 时间戳
     * @param showTime  是否在日期后附加时分
     * @return
     */
    public static String parse(long timestamp, boolean showTime) {
        // Builds a label relative to now: the same day gives "刚刚" within a minute and HH:mm after
        // that; yesterday or the day before gives "昨天" or "前天"; anything else, this year or
        // another, gives yyyy/M/d. showTime appends " HH:mm" only to the last three forms.
        String result = "";
        try {
            Date date = new Date(timestamp);
            // 当前时间
            GregorianCalendar nowDate = new GregorianCalendar();
            nowDate.setTime(new Date());
            int now_Year = nowDate.get(GregorianCalendar.YEAR);
            int now_Mouth = nowDate.get(GregorianCalendar.MONTH) + 1;
            int now_Day = nowDate.get(GregorianCalendar.DAY_OF_MONTH);
            // 比较时间
            GregorianCalendar mDate = new GregorianCalendar();
            mDate.setTime(date);
            int year = mDate.get(GregorianCalendar.YEAR);
            int mouth = mDate.get(GregorianCalendar.MONTH) + 1;
            int day = mDate.get(GregorianCalendar.DAY_OF_MONTH);

            String suffix = "";
            if (showTime) {
                suffix = " " + DateUtil.parse(date, "HH:mm");
            }

            if (now_Year == year) {
                // Negative for a later time today, which also falls under one minute and so shows
                // "刚刚".
                long mils = nowDate.getTimeInMillis() - mDate.getTimeInMillis();
                if (now_Mouth == mouth && now_Day == day) {
                    // 在同一天
                    if (mils < (1000 * 60)) { // 1分钟内，不显示具体日期
                        result = "刚刚";
                    } else {
                        result = DateUtil.parse(date, "HH:mm");
                    }

                } else {
                    // 昨天还是前天
                    // 要根据不同的月份来考虑。有的月份只有30天，有的31天，还有28天
                    GregorianCalendar yesterDate = new GregorianCalendar();
                    // Calendar arithmetic handles month lengths, e.g. on the 1st it yields the
                    // previous month's last day; only month and day are compared, the year having
                    // been matched above, so on January 1 the previous December 31 falls to the
                    // date form.
                    yesterDate.add(Calendar.DAY_OF_MONTH, -1);
                    GregorianCalendar beforeYesterDate = new GregorianCalendar();
                    beforeYesterDate.add(Calendar.DAY_OF_MONTH, -2);
                    if (mouth == (yesterDate.get(GregorianCalendar.MONTH) + 1) && day == yesterDate.get(GregorianCalendar.DAY_OF_MONTH)) {
                        // 昨天
                        result = "昨天" + suffix;
                    } else if (mouth == (beforeYesterDate.get(GregorianCalendar.MONTH) + 1) && day == beforeYesterDate.get(GregorianCalendar.DAY_OF_MONTH)) {
                        // 前天
                        result = "前天" + suffix;
                    } else {
                        result = DateUtil.parse(date, "yyyy/M/d") + suffix;
                    }
                }
            } else {
                // 不同一年
                result = DateUtil.parse(date, "yyyy/M/d") + suffix;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getWeekOfDate(Date dt) {
        String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weekDays with 周日 at 0.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    public static boolean isToday(long timestamp) {
        try {
            Date date = new Date(timestamp);
            // 当前时间
            GregorianCalendar nowDate = new GregorianCalendar();
            nowDate.setTime(new Date());
            int now_Year = nowDate.get(GregorianCalendar.YEAR);
            int now_Mouth = nowDate.get(GregorianCalendar.MONTH) + 1;
            int now_Day = nowDate.get(GregorianCalendar.DAY_OF_MONTH);
            // 比较时间
            GregorianCalendar mDate = new GregorianCalendar();
            mDate.setTime(date);
            int year = mDate.get(GregorianCalendar.YEAR);
            int mouth = mDate.get(GregorianCalendar.MONTH) + 1;
            int day = mDate.get(GregorianCalendar.DAY_OF_MONTH);

            // True when year, month and day all match now in the default time zone; time of day is
            // ignored.
            if (now_Year == year && now_Mouth == mouth && now_Day == day) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 开服倒计时格式
     */
    public static String getFormatOpenServerTime(long timestamp) {
        // Labels an upcoming time: today gives "今天 HH:mm", tomorrow "明天 HH:mm", another day this
        // year "MM月dd日 HH:mm", another year the full form with the year.
        String result = "";
        try {
            Date date = new Date(timestamp);
            // 当前时间
            GregorianCalendar nowDate = new GregorianCalendar();
            nowDate.setTime(new Date());
            int now_Year = nowDate.get(GregorianCalendar.YEAR);
            int now_Mouth = nowDate.get(GregorianCalendar.MONTH) + 1;
            int now_Day = nowDate.get(GregorianCalendar.DAY_OF_MONTH);
            // 比较时间
            GregorianCalendar mDate = new GregorianCalendar();
            mDate.setTime(date);
            int year = mDate.get(GregorianCalendar.YEAR);
            int mouth = mDate.get(GregorianCalendar.MONTH) + 1;
            int day = mDate.get(GregorianCalendar.DAY_OF_MONTH);

            if (now_Year == year) {
                if (now_Mouth == mouth && now_Day == day) {
                    result = "今天 " + DateUtil.parse(date, "HH:mm");
                } else {
                    // 今天还是明天
                    // 要根据不同的月份来考虑。有的月份只有30天，有的31天，还有28天
                    GregorianCalendar tomorrowDate = new GregorianCalendar();
                    // The year is compared first, so a time on January 1 seen on December 31 gets
                    // the full-year form, not 明天.
                    tomorrowDate.add(Calendar.DAY_OF_MONTH, 1);
                    if (mouth == (tomorrowDate.get(GregorianCalendar.MONTH) + 1) && day == tomorrowDate.get(GregorianCalendar.DAY_OF_MONTH)) {
                        // 明天
                        result = "明天 " + DateUtil.parse(date, "HH:mm");
                    } else {
                        result = DateUtil.parse(date, "MM月dd日 HH:mm");
                    }
                }
            } else {
                // 不同一年
                result = DateUtil.parse(date, "yyyy年MM月dd日 HH:mm");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断是不是相差一个月
     */
    public static boolean isSubMonth(Calendar begin, Calendar end) {
        // Counts calendar months from begin to end, ignoring days; getActualMaximum(MONTH) is 11
        // for Gregorian calendars, so begin in November (10) and end in February of the next year
        // gives 11 - 10 + 1 + 1 = 3, and each extra whole year in between adds 12. True when the
        // count is at least 1, so the last day of one month to the first of the next already
        // counts.
        int monthNum;
        if ((end.get(Calendar.YEAR) - begin.get(Calendar.YEAR)) == 0) { // in year
            monthNum = end.get(Calendar.MONTH) - begin.get(Calendar.MONTH);
        } else {
            if ((end.get(Calendar.YEAR) - begin.get(Calendar.YEAR)) >= 2) { // two or more years apart
                monthNum = (end.get(Calendar.YEAR) - begin.get(Calendar.YEAR) - 1) * 12 + begin.getActualMaximum(Calendar.MONTH) - begin.get(Calendar.MONTH) + end.get(Calendar.MONTH) + 1;
            } else { // 下一年
                monthNum = begin.getActualMaximum(Calendar.MONTH) - begin.get(Calendar.MONTH) + end.get(Calendar.MONTH) + 1;
            }
        }
        if (monthNum < 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取相差的天数
     *
     * @param start_tm 开始时间
     * @param end_tm   结束时间
     */
    public static int getDiffDay(long start_tm, long end_tm) {
        // Counts calendar days crossed, not elapsed 24-hour spans: 23:59 to 00:01 the next day
        // gives 1. Both instants are read in the default time zone.
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(start_tm);
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(end_tm);

        int day1 = currentDate.get(Calendar.DAY_OF_YEAR);
        int day2 = endDate.get(Calendar.DAY_OF_YEAR);

        int year1 = currentDate.get(Calendar.YEAR);
        int year2 = endDate.get(Calendar.YEAR);

        if (year1 != year2) //不同一年
        {
            int timeDistance = 0;
            // Adds 365 or 366 for each year from year1 up to but not including year2, then the
            // day-of-year difference: December 31 of a non-leap year to January 1 gives 365 + (1 -
            // 365) = 1.
            for (int i = year1; i < year2; i++) {
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0)    //闰年
                {
                    timeDistance += 366;
                } else    //不是闰年
                {
                    timeDistance += 365;
                }
            }

            return timeDistance + (day2 - day1);
        } else    //同年
        {
            return day2 - day1;
        }
    }
}
