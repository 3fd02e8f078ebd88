// Stand-in for the phone maker's scan kit (see README): which code types to look for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** One bit per code type (see ScanUtil); 0 looks for every type. */
    public final int scanTypes;

    private HmsScanAnalyzerOptions(int scanTypes) {
        this.scanTypes = scanTypes;
    }

    public static class Creator {
        private int scanTypes;

        public Creator setHmsScanTypes(int scanTypes) {
            this.scanTypes = scanTypes;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes);
        }
    }
}
