/*
 * Parses server date strings into Date objects and formats Dates back out, building every
 * formatter strict and fresh on each call through format.
 */
package cyrotec.behoppy.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates from the server: "yyyy-MM-dd" for birthdays; "yyyy-MM-dd HH:mm:ss" or ISO-8601 for
 * timestamps. A timestamp without a zone is taken as UTC. The parsers return null on failure.
 */
public class DateUtils {

    private static final Locale PT_BR = new Locale("pt", "BR");
    /**
     * Indexed by month minus one, so 3 gives "Mar".
     */
    private static final String[] MESES = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"};
    /**
     * Groups: 1 is the date, 2 is hours and minutes, 3 is optional seconds, 4 is optional fraction
     * digits and 5 is an optional zone.
     */
    private static final Pattern TIMESTAMP = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2})(:\\d{2})?(?:\\.(\\d+))? ?(Z|UTC|[+-]\\d{2}:?\\d{2})?");

    public static Date GetDateFromDateString(String date) {
        if (date == null) return null;
        date = date.trim();
        // Tries yyyy-MM-dd first, then dd/MM/yyyy. Because parse reads from the start of the
        // string, text after a valid date may be ignored.
        for (String pattern : new String[]{"yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                return format(pattern, Locale.ROOT).parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static Date GetDateFromDateStringComplete(String date) {
        if (date == null) return null;
        Matcher m = TIMESTAMP.matcher(date.trim());
        if (!m.matches()) {
            // A string that is not a timestamp is still tried as a plain date.
            return GetDateFromDateString(date);
        }
        String seconds = m.group(3) != null ? m.group(3) : ":00";
        // The fraction is padded or cut to three digits, so ".5" becomes 500 ms and ".123456"
        // becomes 123.
        String millis = m.group(4) != null ? (m.group(4) + "00").substring(0, 3) : "000";
        // No zone, "Z" and "UTC" are all UTC.
        String zone = m.group(5) != null && m.group(5).matches("[+-].*") ? m.group(5).replace(":", "") : "+0000";
        try {
            SimpleDateFormat f = format("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.ROOT);
            // An offset such as "+03:00" loses its colon to fit the Z pattern, so the parsed text
            // looks like the date followed by " 14:05:00.000+0300".
            return f.parse(m.group(1) + " " + m.group(2) + seconds + "." + millis + zone);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Same format GetDateFromDateString reads.
     */
    public static String getFormattedDate(Date date) {
        return date == null ? null : format("yyyy-MM-dd", Locale.ROOT).format(date);
    }

    public static String getLongDate(Date date) {
        return date == null ? null : format("d 'de' MMMM 'de' yyyy", PT_BR).format(date);
    }

    public static String getDateAlphabetic(Date date) {
        return date == null ? null : format("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
    }

    /**
     * Short month name for 1-12; "" otherwise.
     */
    public static String getNomeMinMonth(int month) {
        return month >= 1 && month <= 12 ? MESES[month - 1] : "";
    }

    private static SimpleDateFormat format(String pattern, Locale locale) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        // Non-lenient, so an impossible value such as month 13 fails instead of rolling over into
        // the next year.
        f.setLenient(false);
        return f;
    }
}
