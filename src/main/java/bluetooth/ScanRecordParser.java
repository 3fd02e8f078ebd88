package bluetooth;

import java.nio.charset.StandardCharsets;

/** Reads the advertising data's AD structures (length, type, data). */
public class ScanRecordParser {
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;

    private String name;

    private ScanRecordParser() {
    }

    public static ScanRecordParser parse(byte[] bytes) {
        ScanRecordParser record = new ScanRecordParser();
        if (bytes == null) return record;
        int i = 0;
        // A zero length ends the significant part; a structure running past the end is dropped.
        while (i < bytes.length) {
            int length = bytes[i] & 0xFF;
            if (length == 0 || i + 1 + length > bytes.length) break;
            int type = bytes[i + 1] & 0xFF;
            if (type == TYPE_COMPLETE_NAME || (type == TYPE_SHORT_NAME && record.name == null))
                record.name = new String(bytes, i + 2, length - 1, StandardCharsets.UTF_8);
            i += 1 + length;
        }
        return record;
    }

    /** The complete local name, else the shortened one; null when neither is advertised. */
    public String getName() {
        return name;
    }
}
