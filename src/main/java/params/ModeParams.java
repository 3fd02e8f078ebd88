/*
 * Holds the device type number, in the public mode field.
 */
package params;

public class ModeParams {
    // 设备类型
    public int mode;
}
