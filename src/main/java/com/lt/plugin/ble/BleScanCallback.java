/*
 * Collects Bluetooth LE scan results keyed by device address and pushes the whole accumulated list
 * to a listener each time a new address appears. onScanResult records a device only the first time
 * its address is seen and fills in its advertised name from the scan record. It then has
 * devicesToJson serialize every stored device and sends that array with sendResultKeep. clear
 * empties the map so later sightings count as new again, and setListener chooses the receiver,
 * which stays null until it is set.
 */
package com.lt.plugin.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import core.PluginCallback;
import core.ResultUtil;

import bluetooth.BleDevice;
import bluetooth.ScanRecordParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleScanCallback extends ScanCallback {
    private PluginCallback listener = null;

    // 保存搜索到的蓝牙设备
    private final Map<String, BleDevice> devices = new HashMap<>();

    // 清除蓝牙列表
    void clear() {
        devices.clear();
    }

    // 将搜索到的蓝牙设备转换为 json 字符串
    JSONArray devicesToJson() {
        JSONArray deviceArr = new JSONArray();

        try {
            // Entry order follows HashMap iteration, so callers should not rely on the array order
            // matching discovery order.
            for (Map.Entry<String, BleDevice> item : devices.entrySet()) {
                final JSONObject itemObj = new JSONObject();
                final BleDevice device = item.getValue();

                itemObj.put("uuid", device.getDevice().getAddress());
                String name = device.getDevice().getName();
                // The system name is preferred; if it is null or empty the name parsed from the
                // advertisement is used, and a still-null value becomes "" so every entry has a
                // string name.
                if (TextUtils.isEmpty(name)) {
                    name = device.advertisedName;
                }
                if (name == null) {
                    name = "";
                }
                itemObj.put("name", name);
                itemObj.put("rssi", device.getRssi());

                deviceArr.put(itemObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceArr;
    }

    // 设置蓝牙扫描监听器
    void setListener(PluginCallback listener) {
        this.listener = listener;
    }

    BleScanCallback() {
        super();

    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Repeat sightings of a known address are ignored entirely, so the stored RSSI is the one
        // from the first result.
        if (!devices.containsKey(result.getDevice().getAddress())) {
            //写入数据
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), "");

            if (result.getScanRecord() != null) {
                // Without a scan record the advertised name is set to "" rather than left to the
                // constructor's value.
                device.advertisedName = ScanRecordParser.parse(result.getScanRecord().getBytes()).getName();
            } else {
                device.advertisedName = "";
            }

            devices.put(result.getDevice().getAddress(), device);

            // Sends the full list, not just the new device, so the receiver can replace its list
            // on each update.
            ResultUtil.sendResultKeep(0, devicesToJson().toString(), listener, true);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }
}
