// Stand-in for the phone maker's scan kit (see README): the full-screen scan, and codes read by ZXing.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.Map;

public final class ScanUtil {
    /** The extra of the full-screen scan's answer: the HmsScan found. */
    public static final String RESULT = "SCAN_RESULT";
    static final String SCAN_TYPES = "scanTypes";
    /** The code types, one bit each from the lowest: 8191 is all of them. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    private ScanUtil() {
    }

    /** Opens the full-screen scan; the activity's onActivityResult gets the code as extra RESULT. */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        activity.startActivityForResult(new Intent(activity, ScanActivity.class)
                .putExtra(SCAN_TYPES, options.scanTypes), requestCode);
    }

    /** The codes in the bitmap, none when there is no code of those types. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels), options.scanTypes);
    }

    static HmsScan[] decode(LuminanceSource source, int scanTypes) {
        var formats = new ArrayList<BarcodeFormat>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((scanTypes & 1 << i) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.POSSIBLE_FORMATS, formats));
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
        var scans = new HmsScan[results.length];
        for (int i = 0; i < results.length; i++) {
            scans[i] = new HmsScan(results[i].getText(), null);
        }
        return scans;
    }
}
