package com.renmedex.netumsdk.callback;

/**
 * sdk 与服务之间经 EventBus 传递的消息：101 收到数据，102 发送指令，103 断开 SPP，104 断开 BLE，
 * 105 USB 连接，106 连接成功，107 连接失败
 */
public class RenmedexSdkMessage {
    public String msg;
    public int type;
    // 数据
    public byte[] data;

    public static RenmedexSdkMessage getInstance(String msg, int type, byte[] data) {
        RenmedexSdkMessage message = new RenmedexSdkMessage();
        message.msg = msg;
        message.type = type;
        message.data = data;
        return message;
    }
}
