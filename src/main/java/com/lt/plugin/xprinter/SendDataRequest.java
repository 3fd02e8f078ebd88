package com.lt.plugin.xprinter;

import app.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

/** The JSON params of XPrinter.writeSendData and writeDataByUSB (read by Gson). */
public class SendDataRequest {
    /** The blocks to send in order, each as hex text. */
    public List<String> data;

    public List<byte[]> getDataList() {
        List<byte[]> list = new ArrayList<>();
        if (data != null) {
            for (String hex : data) {
                list.add(HexUtil.fromHex(hex));
            }
        }
        return list;
    }
}
