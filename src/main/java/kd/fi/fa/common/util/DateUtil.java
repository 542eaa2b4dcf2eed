package kd.fi.fa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates from text.
 */
public class DateUtil {

    /** The date the text gives in the pattern; with allowEmpty, no text (or "null") gives none. */
    public static Date parseDate(String text, String pattern, boolean allowEmpty) throws ParseException {
        // Without allowEmpty, empty text goes on to parse and throws ParseException.
        if (allowEmpty && (text == null || text.isEmpty() || "null".equals(text))) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing: a month of 13 throws instead of rolling over into the next year.
        format.setLenient(false);
        return format.parse(text);
    }
}
