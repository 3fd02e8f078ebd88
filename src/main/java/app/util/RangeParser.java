package app.util;

import kotlinx.coroutines.internal.SystemPropsKt;

// The defaults of kotlinx.coroutines' systemProp(name, defaultValue, min, max): Kotlin compiles
// them into a synthetic systemProp$default, which Java can't call.
public final class RangeParser {
    private RangeParser() {
    }

    // mask bit 4: min = 1; bit 8: max = Integer.MAX_VALUE
    public static int formatInt(String name, int defaultValue, int min, int max, int mask, Object unused) {
        if ((mask & 4) != 0) {
            min = 1;
        }
        if ((mask & 8) != 0) {
            max = Integer.MAX_VALUE;
        }
        return SystemPropsKt.systemProp(name, defaultValue, min, max);
    }

    // mask bit 4: min = 1; bit 8: max = Long.MAX_VALUE
    public static long formatLong(String name, long defaultValue, long min, long max, int mask, Object unused) {
        if ((mask & 4) != 0) {
            min = 1;
        }
        if ((mask & 8) != 0) {
            max = Long.MAX_VALUE;
        }
        return SystemPropsKt.systemProp(name, defaultValue, min, max);
    }
}
