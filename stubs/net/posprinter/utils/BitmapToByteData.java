// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.utils;

import android.graphics.Bitmap;

/** Turns a bitmap into the black dots a printer prints. */
public class BitmapToByteData {
    /** How grey becomes black or white: error diffusion, an ordered (Bayer) pattern, or 50%. */
    public enum BmpType {
        Dithering, Grey, Threshold
    }

    public enum AlignType {
        Left, Center, Right
    }

    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /** ESC/POS GS v 0: the bitmap as one raster image, placed on a line pageWidth dots wide. */
    public static byte[] rasterBmp(Bitmap bitmap, BmpType type, AlignType align, int pageWidth) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int lineWidth = align == AlignType.Left ? w : Math.max(w, pageWidth);
        int left = align == AlignType.Center ? (lineWidth - w) / 2 : align == AlignType.Right ? lineWidth - w : 0;
        int rowBytes = (lineWidth + 7) / 8;
        byte[] out = new byte[8 + rowBytes * h];
        byte[] head = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)};
        System.arraycopy(head, 0, out, 0, 8);

        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] grey = new float[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            // transparent parts are paper
            grey[i] = 255 - (c >>> 24) * (255 - lum) / 255f;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float limit = type == BmpType.Grey ? (BAYER[(y & 3) * 4 + (x & 3)] + 0.5f) * 16 : 128;
                boolean black = grey[i] < limit;
                if (type == BmpType.Dithering) {
                    // Floyd-Steinberg: the error goes on to the pixels not yet done
                    float err = grey[i] - (black ? 0 : 255);
                    if (x + 1 < w) grey[i + 1] += err * 7 / 16;
                    if (y + 1 < h) {
                        if (x > 0) grey[i + w - 1] += err * 3 / 16;
                        grey[i + w] += err * 5 / 16;
                        if (x + 1 < w) grey[i + w + 1] += err / 16;
                    }
                }
                if (black) {
                    int dot = left + x;
                    out[8 + y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot & 7));
                }
            }
        }
        return out;
    }
}
