package com.zalvotor.core.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Shared date, time and hour formats. Local values use the system time zone.
 */
public final class TimeUtil {

    /**
     * Appended to export file names, so it holds no ':' or '/': "_20240131_174502".
     */
    public static final DateTimeFormatter DATE_TIME_FILE_SUFFIX = DateTimeFormatter.ofPattern("_yyyyMMdd_HHmmss");

    /**
     * 24-hour clock, e.g. 17:45.
     */
    public static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Day, month and year separated by dots, then the 24-hour time.
     */
    public static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /**
     * Hours with at most two decimals and a dot: 1.5, 15.5. Not thread-safe; used on the FX
     * thread.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    private TimeUtil() {
    }

    /**
     * The instant as local date and time, or "" for null.
     */
    public static String dateTime(final Instant instant) {
        // The system zone is read on every call, so a zone change applies from the next call.
        return instant != null ? instant.atZone(ZoneId.systemDefault()).format(LOCAL_DATE_TIME) : "";
    }

    /**
     * The month of the instant in the system zone, or null for null.
     */
    public static Month month(final Instant instant) {
        // The month depends on the zone: an instant near a month boundary can fall in different
        // months in different zones.
        return instant != null ? instant.atZone(ZoneId.systemDefault()).getMonth() : null;
    }
}
