// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.utils;

import android.graphics.Bitmap;

/**
 * ESC/POS commands for 80 mm printers: those of 58 mm ones with a wider raster, and a paper cut.
 * XPrinter finds them by name and argument count.
 */
public class DataForSendToPrinterPos80 {
    /** ESC @ */
    public static byte[] initializePrinter() {
        return DataForSendToPrinterPos58.initializePrinter();
    }

    /** LF */
    public static byte[] printAndFeedLine() {
        return DataForSendToPrinterPos58.printAndFeedLine();
    }

    /** ESC d n: prints and feeds n lines. */
    public static byte[] printAndFeedForward(int n) {
        return DataForSendToPrinterPos58.printAndFeedForward(n);
    }

    /** ESC a n: 0 left, 1 center, 2 right. */
    public static byte[] selectAlignment(int n) {
        return DataForSendToPrinterPos58.selectAlignment(n);
    }

    /** GS ! n: width multiple in the high nibble, height multiple in the low one (from 0). */
    public static byte[] selectCharacterSize(int n) {
        return DataForSendToPrinterPos58.selectCharacterSize(n);
    }

    /** GS v 0 on a line 576 dots wide. */
    public static byte[] printRasterBmp(Bitmap bitmap, BitmapToByteData.BmpType type, BitmapToByteData.AlignType align) {
        return BitmapToByteData.rasterBmp(bitmap, type, align, 576);
    }

    /** GS V m: cuts the paper, 0 full, 1 partial. */
    public static byte[] cutPaper(int m) {
        return new byte[]{0x1D, 0x56, (byte) m};
    }
}
