/*
 * Builds the ASCII device-type command, for example mode 5 gives "MODE5\r\n".
 */
package com.renmedex.netumsdk;

import java.nio.charset.StandardCharsets;

public class RenmedexUtil {
    /**
     * 告诉设备其类型的指令：文本 "MODE" + 类型号 + 回车换行
     */
    public static byte[] getCommandBtye(int mode) {
        return ("MODE" + mode + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }
}
