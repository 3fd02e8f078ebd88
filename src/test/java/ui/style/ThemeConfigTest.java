/*
 * Checks that getInstance(false) is null until getDefault creates the shared instance, after which
 * getDefault and getInstance(false) both return it, with START and END corners.
 */
package ui.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import widget.Alignment;

public class ThemeConfigTest {
    @Test
    public void getDefaultIsOneSharedInstance() {
        assertNull(ThemeConfig.getInstance(false));
        ThemeConfig c = ThemeConfig.getDefault();
        assertSame(c, ThemeConfig.getDefault());
        assertSame(c, ThemeConfig.getInstance(false));
        assertEquals(Alignment.START, c.topLeftCorner);
        assertEquals(Alignment.END, c.bottomRightCorner);
    }
}
