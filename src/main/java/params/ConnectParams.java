/*
 * Holds a Bluetooth device address, in a field named uuid.
 */
package params;

public class ConnectParams {
    // 蓝牙设备地址
    public String uuid;
}
