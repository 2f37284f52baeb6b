package com.elvivik.socsav.util;

import com.lanvenix.uberutils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601DateTimeUtil {

    private final static DateFormat ISO8601_LOCAL_DATE_ONLY_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final static DateFormat ISO8601_LOCAL_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final static DateFormat ISO8601_LOCAL_DATE_FORMATTER_MS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private final static DateFormat ISO8601_UTC_DATE_FORMATTER_MS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    /**
     * Colon position in an offset with milliseconds: in 'yyyy-MM-ddTHH:mm:ss.SSS+hh:mm' the '+' is
     * at 23 and the colon at 26. Without milliseconds it is 4 earlier, at 22.
     */
    private final static int TZ_COLON_IDX = 26;

    static {
        // Only this formatter gets a fixed zone; the others use whatever zone was the default when
        // the class loaded.
        ISO8601_UTC_DATE_FORMATTER_MS.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns null for blank input; the Date is midnight in the default zone. Parsing is lenient
     * and ignores any text after the date.
     */
    public static synchronized Date parseDateOnly(final String dateString) {
        Date result;

        if (StringUtils.isBlank(dateString)) {
            result = null;
        } else {
            try {
                result = ISO8601_LOCAL_DATE_ONLY_FORMATTER.parse(dateString);
            } catch (StringIndexOutOfBoundsException e) {
                throw new InvalidDateFormatException(dateString, e);
            } catch (ParseException e) {
                throw new InvalidDateFormatException(dateString, e);
            }
        }

        return result;
    }
    
    /**
     * Returns null for blank input. Accepts 'Z' or an offset with a colon, with or without
     * milliseconds, by rewriting to the colon-free offset that pattern Z expects.
     */
    public static synchronized Date parseFull(final String iso8601DateString) {
        Date result;

        if (StringUtils.isBlank(iso8601DateString)) {
            result = null;
        } else {
            // Replace the Zulu time for this hack to properly parse, then try
            // to parse with the ms first, and then w/o
            String dateStr = null;
            
            try {
                // Replaces every 'Z'; a valid string has no other Z.
                dateStr = iso8601DateString.replace("Z", "+00:00");

                // The length check keeps charAt in range; shorter strings go straight to parse and
                // fail over.
                if (dateStr.length() >= (TZ_COLON_IDX + 1) && dateStr.charAt(TZ_COLON_IDX) == ':') {
                    // Weirdness to remove the ':' from the Timezone offset
                    dateStr = dateStr.substring(0, TZ_COLON_IDX) + dateStr.substring(TZ_COLON_IDX + 1);
                }

                result = ISO8601_LOCAL_DATE_FORMATTER_MS.parse(dateStr);
            } catch (Exception e) {
                // Any failure above lands here. dateStr still holds the Z-replaced text, so
                // 'ss+hh:mm' has its colon at 22 removed, giving 'ss+hhmm'.
                try {
                    // Failover parsing without milliseconds
                    if (dateStr != null && dateStr.length() >= (TZ_COLON_IDX - 4 + 1) && dateStr.charAt(TZ_COLON_IDX - 4) == ':') {
                        // Weirdness to remove the ':' from the Timezone offset
                        dateStr = dateStr.substring(0, TZ_COLON_IDX - 4) + dateStr.substring(TZ_COLON_IDX - 4 + 1);
                    }

                    result = ISO8601_LOCAL_DATE_FORMATTER.parse(dateStr);
                } catch (Exception ee) {
                    // The message quotes the caller's string, not the rewritten one.
                    throw new InvalidDateFormatException(iso8601DateString, ee);
                }
            }
        }

        return result;
    }

    /**
     * Generates an ISO 8601 date string in the local timezone with ms.
     * 
     * @param date The date to be formatted
     * @return The ISO 8601 date/time string with milliseconds in local timezone
     */
    public static synchronized String createLocalDateString(final Date date) {
        return (date == null ? null : ISO8601_LOCAL_DATE_FORMATTER_MS.format(date));
    }

    /**
     * Generates an ISO 8601 date string in UTC with ms.
     * 
     * @param date The date to be formatted
     * @return The ISO 8601 date/time string with milliseconds in UTC timezone
     */
    public static synchronized String createUTCDateString(final Date date) {
        // The UTC formatter writes '+0000', which is swapped for 'Z'.
        return (date == null ? null : ISO8601_UTC_DATE_FORMATTER_MS.format(date).replace("+0000", "Z"));
    }

    /**
     * Runtime exception wrapper for a bad date/time format supplied when parsing.
     */
    public static class InvalidDateFormatException extends RuntimeException {

        private static final long serialVersionUID = 1445943778923107682L;

        public InvalidDateFormatException(final String dateString, final Throwable e) {
            super(String.format("Date string %s is not in valid ISO 8601 format", dateString), e);
        }
    }

}
