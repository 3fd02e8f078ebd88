/*
 * Offers system-property lookups with range limits, plus a processor-count default. Each method
 * forwards its arguments in one call and returns that result unchanged. The class keeps no state.
 */
package app.util;

import kotlinx.coroutines.internal.SystemPropsKt;

// Static entry points delegating to kotlinx.coroutines' SystemPropsKt and RangeParser.
public final class ParseUtils {
    public static final int defaultIntValue() {
        // Returns SystemPropsKt's AVAILABLE_PROCESSORS value, not a parsed number.
        return SystemPropsKt.getAVAILABLE_PROCESSORS();
    }

    /**
     * Arguments pass through unchanged and in the same order, so their meaning is whatever
     * SystemPropsKt defines.
     */
    public static final int parseIntInRange(String name, int defaultValue, int min, int max) {
        return SystemPropsKt.systemProp(name, defaultValue, min, max);
    }

    public static final long parseLongInRange(String name, long defaultValue, long min, long max) {
        return SystemPropsKt.systemProp(name, defaultValue, min, max);
    }

    public static final String normalize(String name) {
        // Despite the name, this only looks up the property called name and returns the result as
        // given.
        return SystemPropsKt.systemProp(name);
    }

    public static final String joinStrings(String name, String defaultValue) {
        // Looks up the property name with defaultValue as fallback; no strings are joined.
        return SystemPropsKt.systemProp(name, defaultValue);
    }

    public static int formatInt(String name, int defaultValue, int min, int max, int mask, Object unused) {
        // All six arguments, including mask and unused, are passed to RangeParser unchanged.
        return RangeParser.formatInt(name, defaultValue, min, max, mask, unused);
    }

    public static long formatLong(String name, long defaultValue, long min, long max, int mask, Object unused) {
        return RangeParser.formatLong(name, defaultValue, min, max, mask, unused);
    }
}
