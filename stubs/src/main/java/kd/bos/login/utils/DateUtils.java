// Stand-in for the host platform (kd.bos API): dates from the values a parameter map holds (a date, epoch
// milliseconds as a JSON round trip leaves them, or a text such as "2024-01-31" or "2024-01-31 12:00:00").
package kd.bos.login.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private DateUtils() {
    }

    /** null for null or an empty text; an unreadable value is an error */
    public static Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }
}
