/*
 * Tests how ParseUtils reads the system property "p.u.t": its defaults, range checks, the mask
 * that fills in min and max, and a read the security manager refuses. Every test sets the property
 * itself, and clear removes it afterwards, so no value carries over from one test to the next.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;

public class ParseUtilsTest {
    private static final String P = "p.u.t";
    private static final Class<IllegalStateException> ISE = IllegalStateException.class;

    private static void set(String value) {
        System.setProperty(P, value);
    }

    @After
    public void clear() {
        System.clearProperty(P);
    }

    @Test
    public void defaultIntValue() {
        // The default int value equals the runtime's processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), ParseUtils.defaultIntValue());
    }

    @Test
    public void normalizeAndJoinStrings() {
        // With the property unset, normalize gives null and joinStrings falls back to the given
        // default "d".
        assertNull(ParseUtils.normalize(P));
        assertEquals("d", ParseUtils.joinStrings(P, "d"));
        set("x");
        assertEquals("x", ParseUtils.normalize(P));
        assertEquals("x", ParseUtils.joinStrings(P, "d"));
    }

    @Test
    public void parseIntInRange() {
        // An unset property gives the default 7. "10" equals max, so the upper bound is inclusive.
        assertEquals(7, ParseUtils.parseIntInRange(P, 7, 1, 10));
        set("10");
        assertEquals(10, ParseUtils.parseIntInRange(P, 7, 1, 10));
    }

    @Test
    public void parseLongInRange() {
        set("5000000000");
        assertEquals(5000000000L, ParseUtils.parseLongInRange(P, 7, 1, Long.MAX_VALUE));
    }

    @Test
    public void formatInt() {
        set("9");
        // Mask 12 holds both bit 4 and bit 8, so min becomes 1 and max becomes Integer.MAX_VALUE.
        // That lets 9 pass even though the max passed in is 5.
        assertEquals(9, ParseUtils.formatInt(P, 7, 0, 5, 12, null));
    }

    @Test
    public void formatLong() {
        // The property is unset, so the default 7 comes back even though the range passed in is 0
        // to 0.
        assertEquals(7L, ParseUtils.formatLong(P, 7, 0, 0, 12, null));
    }

    @Test
    public void notANumberOrOutOfRangeIsRefused() {
        // Each value must throw IllegalStateException: 0 is below min, 11 above max, "x", "2.5"
        // and "" are not integers, and 5000000000 does not fit an int.
        for (String v : new String[] {"0", "11", "x", "2.5", "", "5000000000"}) {
            set(v);
            assertThrows(v, ISE, () -> ParseUtils.parseIntInRange(P, 7, 1, 10));
        }
    }

    @Test
    public void maskFillsMinAndMax() {
        set("0");
        // Mask 4 raises min from 0 to 1, so "0" is refused by both the int and the long reader.
        assertThrows(ISE, () -> ParseUtils.formatInt(P, 7, 0, 5, 4, null));
        assertThrows(ISE, () -> ParseUtils.formatLong(P, 7, 0, 5, 4, null));
        set("" + Long.MAX_VALUE);
        // Mask 8 lifts the long max to Long.MAX_VALUE, so that value is accepted. The int reader
        // refuses the same text because it is out of int range.
        assertEquals(Long.MAX_VALUE, ParseUtils.formatLong(P, 7, 0, 5, 8, null));
        assertThrows(ISE, () -> ParseUtils.formatInt(P, 7, 0, 5, 8, null));
    }

    @Test
    public void refusedReadCountsAsUnset() {
        set("x");
        // The security manager throws only for this property's permission, which makes the
        // property read fail.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (P.equals(perm.getName())) throw new SecurityException();
            }
        });
        try {
            // A refused read counts as unset: normalize gives null and joinStrings gives the
            // default.
            assertNull(ParseUtils.normalize(P));
            assertEquals("d", ParseUtils.joinStrings(P, "d"));
        } finally {
            // The security manager is removed in finally so later tests run without it even if an
            // assert fails.
            System.setSecurityManager(null);
        }
    }
}
