package scansupport;

import com.lt.plugin.R;

/** Resource ids the scan plug-in reads (not constants: R is generated with non-constant ids). */
public final class ScanResIds {
    /** Ask for the storage permission along with the camera. */
    public static final int requestStorage = R.bool.scan_request_storage;

    private ScanResIds() {
    }
}
