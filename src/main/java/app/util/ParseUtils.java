package app.util;

// Static entry points delegating to PlatformParser and RangeParser.
public final class ParseUtils {
    /**
     * Holds no logic of its own; every result comes from the delegate.
     */
    public static final int defaultIntValue() {
        return PlatformParser.defaultIntValue();
    }

    /**
     * Arguments pass through unchanged and in the same order, so their meaning is whatever
     * RangeParser defines.
     */
    public static final int parseIntInRange(String str, int i, int i2, int i3) {
        return RangeParser.parseIntInRange(str, i, i2, i3);
    }

    public static final long parseLongInRange(String str, long j, long j2, long j3) {
        return RangeParser.parseLongInRange(str, j, j2, j3);
    }

    public static final String normalize(String value) {
        return PlatformParser.normalize(value);
    }

    public static final String joinStrings(String str, String str2) {
        return RangeParser.joinStrings(str, str2);
    }

    public static int formatInt(String str, int i, int i2, int i3, int i4, Object obj) {
        return RangeParser.formatInt(str, i, i2, i3, i4, obj);
    }

    public static long formatLong(String str, long j, long j2, long j3, int i, Object obj) {
        return RangeParser.formatLong(str, j, j2, j3, i, obj);
    }
}
