/*
 * Parses ISO-8601 timestamps into Value, an epoch second plus nanosecond pair, and converts
 * between that pair and epoch milliseconds. parse checks the text with one pattern, range-checks
 * the calendar and offset fields, and computes days since 1970 by plain arithmetic. Overflow
 * during millisecond conversion throws the same iso_timestamp_invalid error as bad input.
 */
package com.dorronex.sdk.bridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StrictIsoClock {
    /**
     * Groups: year, month, day, hour, minute, second, an optional 1 to 9 digit fraction, and Z or
     * a signed hh:mm offset.
     */
    private static final Pattern ISO = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]{1,9}))?(Z|[+-][0-9]{2}:[0-9]{2})");

    public static final class Value implements Comparable<Value> {
        public final long epochSecond;
        /**
         * Stays within 0 to 999999999 for every Value built by the factories here.
         */
        public final int nano;

        private Value(long epochSecond, int nano) { this.epochSecond = epochSecond; this.nano = nano; }

        @Override
        public int compareTo(Value other) {
            // Ordering is by second, then by nano; comparing with null throws instead of returning
            // a result.
            if (other == null) throw invalid();
            if (epochSecond != other.epochSecond) return epochSecond < other.epochSecond ? -1 : 1;
            return nano < other.nano ? -1 : nano == other.nano ? 0 : 1;
        }

        public boolean isAfter(Value other) { return compareTo(other) > 0; }

        // Negative seconds with a positive nano part round toward -infinity.
        public long toEpochMilli() {
            // For example, epochSecond -1 with nano 500000000 gives 0 * 1000 + (500 - 1000) =
            // -500.
            if (epochSecond < 0L && nano > 0) return add(multiply(epochSecond + 1L, 1000L), nano / 1000000L - 1000L);
            return add(multiply(epochSecond, 1000L), nano / 1000000L);
        }
    }

    private StrictIsoClock() {}
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("iso_timestamp_invalid"); }

    /**
     * Checked addition that throws instead of wrapping on overflow.
     */
    private static long add(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right || right < 0L && left < Long.MIN_VALUE - right) throw invalid();
        return left + right;
    }

    /**
     * Checked multiplication; every call here passes 1000 as right, so the division bounds are
     * positive-divisor checks.
     */
    private static long multiply(long left, long right) {
        if (left > Long.MAX_VALUE / right || left < Long.MIN_VALUE / right) throw invalid();
        return left * right;
    }

    public static Value ofEpochSecond(long seconds, int nanoOfSecond) {
        if (nanoOfSecond < 0 || nanoOfSecond > 999999999) throw invalid();
        return new Value(seconds, nanoOfSecond);
    }

    public static Value ofEpochMilli(long milliseconds) {
        long seconds = milliseconds / 1000L;
        long millis = milliseconds % 1000L;
        // Floors negative input: -1 becomes seconds -1 and millis 999, so nano is 999000000.
        if (millis < 0L) { seconds--; millis += 1000L; }
        return new Value(seconds, (int) millis * 1000000);
    }

    public static Value now() { return ofEpochMilli(System.currentTimeMillis()); }

    public static Value parse(String value) {
        // A matching string is 20 to 35 characters long, so anything outside that range is
        // rejected before the regex runs.
        if (value == null || value.length() < 20 || value.length() > 35) throw invalid();
        Matcher match = ISO.matcher(value);
        if (!match.matches()) throw invalid();
        int year = Integer.parseInt(match.group(1));
        int month = Integer.parseInt(match.group(2));
        int day = Integer.parseInt(match.group(3));
        int hour = Integer.parseInt(match.group(4));
        int minute = Integer.parseInt(match.group(5));
        int second = Integer.parseInt(match.group(6));
        // Seconds above 59 are rejected, so leap seconds do not parse; the day is checked against
        // the real month length, including leap years.
        if (month < 1 || month > 12 || day < 1 || day > daysInMonth(year, month) || hour > 23 || minute > 59 || second > 59) throw invalid();
        String fraction = match.group(7);
        String zone = match.group(8);
        int nano = 0;
        // Pads the fraction to nine digits, so .5 becomes 500000000 nanoseconds.
        if (fraction != null) { nano = Integer.parseInt(fraction); for (int i = fraction.length(); i < 9; i++) nano *= 10; }
        int offset = 0;
        if (!"Z".equals(zone)) {
            int offsetHour = Integer.parseInt(zone.substring(1, 3));
            int offsetMinute = Integer.parseInt(zone.substring(4, 6));
            // Offsets are limited to plus or minus 18:00.
            if (offsetHour > 18 || offsetMinute > 59 || offsetHour == 18 && offsetMinute != 0) throw invalid();
            offset = (offsetHour * 3600 + offsetMinute * 60) * (zone.charAt(0) == '-' ? -1 : 1);
        }
        // Days since 1970-01-01 from the civil date, with years starting in March.
        int adjustedYear = year - (month <= 2 ? 1 : 0);
        // Floor division for negative adjusted years; only year 0 in January or February gives -1
        // here, which falls in era -1.
        long era = (adjustedYear >= 0 ? adjustedYear : adjustedYear - 399L) / 400L;
        long yearOfEra = adjustedYear - era * 400L;
        // March 1 is day 0, so February and any leap day fall at the end of the shifted year.
        long dayOfYear = (153L * (month + (month > 2 ? -3 : 9)) + 2L) / 5 + day - 1L;
        long dayOfEra = yearOfEra * 365L + yearOfEra / 4L - yearOfEra / 100L + dayOfYear;
        // 1970-01-01 gives adjustedYear 1969, era 4, yearOfEra 369, dayOfYear 306 and dayOfEra
        // 135080, so 4 * 146097 + 135080 - 719468 = 0.
        long epochDay = era * 146097L + dayOfEra - 719468L;
        // The offset is subtracted to reach UTC, so +02:00 moves the instant two hours earlier
        // than the same wall time in Z.
        return new Value(epochDay * 86400L + hour * 3600L + minute * 60L + second - offset, nano);
    }

    private static int daysInMonth(int year, int month) {
        // Gregorian leap rule: divisible by 4, except centuries not divisible by 400.
        if (month == 2) return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
        return month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
    }
}
