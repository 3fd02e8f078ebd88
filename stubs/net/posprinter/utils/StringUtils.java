// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.utils;

import java.nio.charset.Charset;

public class StringUtils {
    /** The text in GBK, the printers' Chinese code page. */
    public static byte[] strTobytes(String text) {
        return text.getBytes(Charset.forName("GBK"));
    }
}
