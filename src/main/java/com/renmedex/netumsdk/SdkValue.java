package com.renmedex.netumsdk;

public class SdkValue {
    // 设备类型，由 setModel 设置
    public static int MODE_STYLE;
}
