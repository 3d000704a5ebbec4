/*
 * Date helpers for day-based ranges. getDataFormat moves a date to the first or the last moment of
 * its day (00:00:00.000 or 23:59:59.999), so a range built from a start and an end date includes
 * both whole days. getDiffDaysIgnoreTime counts the whole calendar days from the first date to the
 * second, ignoring the time of day, negative when the second date is earlier.
 */
package kd.fi.tac.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 取日期当天的开始时间或结束时间
     *
     * @param date    日期
     * @param isStart true取当天00:00:00.000，false取当天23:59:59.999
     * @return 转换后的日期，date为null时返回null
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (isStart) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTime();
    }

    /**
     * 计算两个日期相差的天数，忽略时分秒
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return endDate减去startDate的天数
     */
    public static int getDiffDaysIgnoreTime(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Both dates are needed to count the days between them.");
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate start = toLocalDate(startDate, zone);
        LocalDate end = toLocalDate(endDate, zone);
        return (int) ChronoUnit.DAYS.between(start, end);
    }

    private static LocalDate toLocalDate(Date date, ZoneId zone) {
        // java.sql.Date does not support toInstant, so the time value is used instead.
        return new Date(date.getTime()).toInstant().atZone(zone).toLocalDate();
    }
}
