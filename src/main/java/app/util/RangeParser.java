package app.util;

// System properties read as numbers within a range, or as text with a default.
public final class RangeParser {
    private RangeParser() {
    }

    public static String joinStrings(String name, String defaultValue) {
        String value = PlatformParser.normalize(name);
        return value == null ? defaultValue : value;
    }

    public static int parseIntInRange(String name, int defaultValue, int min, int max) {
        return (int) parseLongInRange(name, defaultValue, min, max);
    }

    /** The default when unset; IllegalStateException when not a number or outside [min, max]. */
    public static long parseLongInRange(String name, long defaultValue, long min, long max) {
        String value = PlatformParser.normalize(name);
        if (value == null) {
            return defaultValue;
        }
        long parsed;
        try {
            parsed = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        if (parsed < min || parsed > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + parsed + "'");
        }
        return parsed;
    }

    // mask bit 4: min = 1; bit 8: max = Integer.MAX_VALUE
    public static int formatInt(String name, int defaultValue, int min, int max, int mask, Object unused) {
        if ((mask & 4) != 0) {
            min = 1;
        }
        if ((mask & 8) != 0) {
            max = Integer.MAX_VALUE;
        }
        return parseIntInRange(name, defaultValue, min, max);
    }

    // mask bit 4: min = 1; bit 8: max = Long.MAX_VALUE
    public static long formatLong(String name, long defaultValue, long min, long max, int mask, Object unused) {
        if ((mask & 4) != 0) {
            min = 1;
        }
        if ((mask & 8) != 0) {
            max = Long.MAX_VALUE;
        }
        return parseLongInRange(name, defaultValue, min, max);
    }
}
