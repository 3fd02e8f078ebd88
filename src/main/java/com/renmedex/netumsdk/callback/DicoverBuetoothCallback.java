/*
 * Callback that receives the list of found Bluetooth devices each time it grows.
 */
package com.renmedex.netumsdk.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 蓝牙设备列表回调：列表每次变大都会再次回调
 */
public interface DicoverBuetoothCallback {
    void findCallback(List<BluetoothDevice> list);
}
