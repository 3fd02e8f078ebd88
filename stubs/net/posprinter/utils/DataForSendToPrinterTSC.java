// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.utils;

import java.math.BigDecimal;

/** TSPL commands for label printers; XPrinter finds them by name and argument count. */
public class DataForSendToPrinterTSC {
    private static byte[] line(String command) {
        return StringUtils.strTobytes(command + "\r\n");
    }

    private static String mm(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + " mm";
    }

    /** SIZE: the label's width and height in mm. */
    public static byte[] size(double width, double height) {
        return line("SIZE " + mm(width) + "," + mm(height));
    }

    /** GAP: the gap between labels and its offset, in mm. */
    public static byte[] gap(double gap, double offset) {
        return line("GAP " + mm(gap) + "," + mm(offset));
    }

    /** DIRECTION: 0 or 1, the way the label leaves the printer. */
    public static byte[] direction(int n) {
        return line("DIRECTION " + n);
    }

    /** CLS: clears the image buffer. */
    public static byte[] cls() {
        return line("CLS");
    }

    /** TEXT at dots x, y in a font, rotated by 0/90/180/270, magnified. */
    public static byte[] text(int x, int y, String font, int rotation, int xMultiple, int yMultiple, String content) {
        return line("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiple + "," + yMultiple + ",\"" + content + "\"");
    }

    /** BITMAP at dots x, y: widthBytes * height bytes of dots (a 0 bit prints), mode 0 overwrite, 1 OR, 2 XOR. */
    public static byte[] bitmap(int x, int y, int widthBytes, int height, int mode, byte[] data) {
        byte[] head = StringUtils.strTobytes("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode + ",");
        byte[] out = new byte[head.length + data.length + 2];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        out[out.length - 2] = '\r';
        out[out.length - 1] = '\n';
        return out;
    }

    /** PRINT: prints the buffer as copies labels. */
    public static byte[] print(int copies) {
        return line("PRINT " + copies);
    }
}
