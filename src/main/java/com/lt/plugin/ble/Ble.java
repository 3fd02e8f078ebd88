/*
 * Implements a Bluetooth Low Energy central on Android: scanning, connecting, GATT service
 * discovery, reads, writes, notifications and MTU requests. Most public operations parse their
 * JSON into BleParams and validate it, then either answer at once or store the PluginCallback in a
 * map keyed by device address or UUID and start an asynchronous GATT call. The
 * BluetoothGattCallback built in connectDevice later takes the callback from that map and replies.
 * connectedGatts is filled on a successful connect and discoveredServices on a successful
 * discovery; read, write, setNotify and the discover* lookups depend on both, so the order is
 * connect, then discoverServices, then characteristic or descriptor work. A scan ends through
 * stopScan or a 30-second timeout posted on the handler.
 */
package com.lt.plugin.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lt.plugin.IBle;

import core.PermissionCallback;
import core.PluginCallback;
import core.PluginContext;
import core.ResultUtil;
import core.JsonUtil;

import app.util.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ble implements IBle {
    /**
     * Caches the hardware check: -1 means not checked yet, 0 unsupported, 1 supported.
     * isBleSupported sets it on its first call and never computes it again.
     */
    private int leSupportState = -1;
    /**
     * Set true once startScanIfPermitted starts the scanner and false in stopLeScan. isScanning
     * reports it, and a new scan uses it to stop the running one first.
     */
    private boolean scanning = false;
    /**
     * Built without an explicit Looper, so it posts to the looper of the thread that constructs
     * this object. Its only job here is the scan timeout.
     */
    Handler handler = new Handler();
    /**
     * Kept in a field so that the Runnable handed to postDelayed is the same instance later handed
     * to removeCallbacks. A fresh method reference would not match, and the pending timeout would
     * survive.
     */
    private final Runnable scanTimeoutTask = this::onScanTimeout;
    /**
     * May be null on a device without Bluetooth. isBleSupported then reports no support.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The same instance serves every scan. Its listener is swapped for each scan, and the one
     * object is passed to both startScan and stopScan, because the scanner matches the scan to
     * stop by that callback.
     */
    private final BleScanCallback scanCallback = new BleScanCallback();
    /**
     * Key: the address from BluetoothDevice.getAddress(). An entry is added only when
     * onConnectionStateChange reports a successful connect. It is removed on disconnect, on a
     * connection failure, or when connect is called again for the same device.
     */
    private final Map<String, BluetoothGatt> connectedGatts = new ConcurrentHashMap<>();
    /**key: device address*/
    private final Map<String, List<BluetoothGattService>> discoveredServices = new ConcurrentHashMap<>();

    /**key: characteristic uuid*/
    private final Map<String, PluginCallback> characteristicChangedCallbacks = new ConcurrentHashMap<>();
    /**key: device address*/
    private final Map<String, PluginCallback> servicesDiscoveryCallbacks = new ConcurrentHashMap<>();
    /**key: device address*/
    private final Map<String, PluginCallback> mtuCallbacks = new ConcurrentHashMap<>();
    /**key: characteristic uuid*/
    private final Map<String, PluginCallback> characteristicReadCallbacks = new ConcurrentHashMap<>();
    /**key: descriptor uuid*/
    private final Map<String, PluginCallback> descriptorReadCallbacks = new ConcurrentHashMap<>();
    /**key: characteristic uuid*/
    private final Map<String, PluginCallback> characteristicWriteCallbacks = new ConcurrentHashMap<>();
    /**key: descriptor uuid*/
    private final Map<String, PluginCallback> descriptorWriteCallbacks = new ConcurrentHashMap<>();

    /**
     * UUID of the client characteristic configuration descriptor (CCCD), which setNotify writes to
     * switch notification or indication on at the peripheral.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Resolves the address held in ps.uuid, closes any GATT still held for it, then opens the new
     * connection on the UI thread. Success or failure is reported later by
     * onConnectionStateChange, not by this method.
     */
    public void connect(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkDeviceParams(ps, callback)) return;
        try {
            // The address text goes to getRemoteDevice; any exception it throws, such as one for a
            // malformed address, is caught below and answered as an error.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(ps.uuid);// ps.uuid is address
            if (device == null) {
                ResultUtil.error(1, ps.uuid + " device not found", callback);
                return;
            }
            // The key comes from device.getAddress() rather than the raw parameter, which is the
            // same form onConnectionStateChange stores under. Closing the old GATT first keeps two
            // live connections to one device from both driving callbacks.
            BluetoothGatt oldGatt = connectedGatts.remove(device.getAddress());
            if (oldGatt != null) {
                oldGatt.disconnect();
                oldGatt.close();
            }
            // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
            ctx.runOnUiThread(()->{connectDevice(device, ctx, callback);});
        } catch (Exception e) {
            e.printStackTrace();
            ResultUtil.error(1, e.getMessage(), callback);
        }
    }

    /**
     * Answers success even when no GATT was held for the address. ps.uuid is used as the key
     * unchanged, so it must match the getAddress() form exactly. Cached services are dropped only
     * when a GATT was found.
     */
    public void disconnect(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkDeviceParams(ps, callback)) return;
        BluetoothGatt oldGatt = connectedGatts.remove(ps.uuid);
        if (oldGatt != null) {
            oldGatt.disconnect();
            oldGatt.close();
            discoveredServices.remove(ps.uuid);
        }
        ResultUtil.success("", callback);
    }

    /**
     * Answers at once from the services cached by onServicesDiscovered, with no radio traffic.
     * Each entry is built by characteristicToJson and carries the characteristic's last cached
     * value.
     */
    public void discoverCharacteristics(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkServiceParams(ps, callback)) return;
        List<BluetoothGattService> services = getServices(ps.uuid);
        if (services == null) {
            ResultUtil.error(1, ps.uuid + " 's services not exist, call discoverServices first please.", callback);
            return;
        }
        // findCharacteristics returns null only when no cached service has this UUID, so the "call
        // discoverServices" message also covers a serviceUUID that is wrong or written in another
        // letter case.
        List<BluetoothGattCharacteristic> cs = findCharacteristics(services, ps.serviceUUID);
        if (cs == null) {
            ResultUtil.error(1, ps.serviceUUID + " 's characteristics not exist, call discoverServices first please.", callback);
            return;
        }
        JSONArray ary = new JSONArray();
        for (BluetoothGattCharacteristic ch : cs)
            ary.put(characteristicToJson(ps.uuid, ch));
        ResultUtil.success(ary.toString(), callback);
    }

    /**
     * Walks the same cache one level deeper than discoverCharacteristics: service, then
     * characteristic, then that characteristic's descriptor list. Each missing level sends its own
     * error.
     */
    public void discoverDescriptors(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkCharacteristicParams(ps,callback)) return;

        List<BluetoothGattService> services = getServices(ps.uuid);
        if (services == null) {
            ResultUtil.error(1, ps.uuid + " 's services not exist, call discoverServices first please.", callback);
            return;
        }
        List<BluetoothGattCharacteristic> cs = findCharacteristics(services, ps.serviceUUID);
        if (cs == null) {
            ResultUtil.error(1, ps.serviceUUID + " 's characteristics not exist, call discoverServices first please.", callback);
            return;
        }
        List<BluetoothGattDescriptor> ds = findDescriptors(cs, ps.characteristicUUID);
        if (ds == null) {
            ResultUtil.error(1, ps.characteristicUUID + " 's descriptors not exist, call discoverServices first please.", callback);
            return;
        }
        JSONArray ary = new JSONArray();
        for (BluetoothGattDescriptor d : ds)
            ary.put(descriptorToJson(ps.uuid, d));
        ResultUtil.success(ary.toString(), callback);
    }

    /**
     * Only starts discovery. The service list is cached and the reply is sent in
     * onServicesDiscovered, which needs the GATT stored by a successful connect.
     */
    public void discoverServices(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkDeviceParams(ps, callback)) return;

        BluetoothGatt gatt = connectedGatts.get(ps.uuid);
        if (gatt == null) {
            ResultUtil.error(1, ps.uuid + " device not connected", callback);
            return;
        }
        // The callback is stored before the call because the discovery result may arrive from
        // another thread before discoverServices returns. On an immediate false it is taken back,
        // so a later discovery result does not answer this failed request.
        servicesDiscoveryCallbacks.put(ps.uuid, callback);
        if (!gatt.discoverServices()) {
            servicesDiscoveryCallbacks.remove(ps.uuid);
            ResultUtil.error(1, ps.uuid + "failed to discoverServices", callback);
        }
    }

    /**
     * Lists paired devices from the adapter without scanning. rssi is fixed at 0 because no signal
     * reading exists for these entries, and a null name becomes "". An exception inside the loop
     * ends it, but the entries built so far are still returned.
     */
    public void getBondedDevices(JSONObject params, PluginContext ctx, PluginCallback callback) {
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        JSONArray ary = new JSONArray();
        if (devices != null && devices.size() > 0) {
            try {
                for (BluetoothDevice dev : devices) {
                    if (dev == null) continue;
                    JSONObject info = new JSONObject();
                    info.put("uuid", dev.getAddress());
                    String deviceName = dev.getName();
                    if (deviceName == null) deviceName = "";
                    info.put("name", deviceName);
                    info.put("rssi", 0);
                    ary.put(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ResultUtil.success(ary.toString(), callback);
    }

    public void getName(JSONObject params, PluginContext ctx, PluginCallback callback) {
        ResultUtil.success(bluetoothAdapter.getName(), callback);
    }

    /**
     * Answers with whatever the scan callback holds, so it also works after a scan has stopped.
     * startScanIfPermitted clears that list only when the next scan begins.
     */
    public void getPeripheral(JSONObject params, PluginContext ctx, PluginCallback callback) {
        ResultUtil.success(this.scanCallback.devicesToJson().toString(), callback);
    }

    /**
     * The checks run in order, and missing permissions win over missing hardware: a phone without
     * BLE and without grants reports 4, not 6. Only when both checks pass is the adapter state
     * mapped to a code.
     */
    public void getState(JSONObject params, PluginContext ctx, PluginCallback callback) {
        int state;
        if (!hasPermissions(ctx)) {
            state = 4;// unauthorized
        } else if (!isBleSupported(ctx)) {
            state = 6;// unsupported
        } else {
            switch (bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    state = 1;// poweredOn
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    state = 3;// resetting
                    break;
                case BluetoothAdapter.STATE_OFF:
                    state = 2;// poweredOff
                    break;
                default:
                    state = 5;// unknown
                    break;
            }
        }

        ResultUtil.successInt(state, callback);
    }

    /**
     * True from the successful connect callback until disconnect, a clean link drop or a failed
     * status removes the entry. The key must match the getAddress() form.
     */
    public void isConnected(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkDeviceParams(ps, callback)) return;
        ResultUtil.successBool(connectedGatts.containsKey(ps.uuid), callback);
    }

    public void isScanning(JSONObject params, PluginContext ctx, PluginCallback callback) {
        ResultUtil.successBool(scanning, callback);
    }

    /**
     * Reads a characteristic, or a descriptor when descriptorUUID is given. The value comes back
     * later in onCharacteristicRead or onDescriptorRead, which find the callback by UUID.
     */
    public void read(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkCharacteristicParams(ps,callback)) return;

        BluetoothGatt gatt = connectedGatts.get(ps.uuid);
        if (gatt == null) {
            ResultUtil.error(1, ps.uuid + " device not connected", callback);
            return;
        }
        // descriptorUUID comes from the raw JSON, not from BleParams. optString returns "" for an
        // absent key, so leaving it out selects the characteristic path.
        String descriptorUUID = params.optString("descriptorUUID");
        if (TextUtils.isEmpty(descriptorUUID)) {
            BluetoothGattCharacteristic ch = findCharacteristic(ps.uuid, ps.serviceUUID, ps.characteristicUUID);
            if (ch == null) {
                ResultUtil.error(1, ps.characteristicUUID + " characteristic not exist", callback);
                return;
            }
            // Registered under the characteristic UUID before readCharacteristic, so that
            // onCharacteristicRead can find it. On an immediate false the entry is removed and the
            // error is sent from here instead.
            characteristicReadCallbacks.put(ps.characteristicUUID, callback);
            if (!gatt.readCharacteristic(ch)) {
                characteristicReadCallbacks.remove(ps.characteristicUUID);
                ResultUtil.error(1, "failed to readCharacteristic", callback);
            }
        }
        else {
            BluetoothGattDescriptor descriptor = findDescriptor(
                    ps.uuid, ps.serviceUUID, ps.characteristicUUID, descriptorUUID);
            if (descriptor == null) {
                ResultUtil.error(1, descriptorUUID + " descriptor not exist", callback);
                return;
            }
            // Keyed only by descriptor UUID, so reads of descriptors that share a UUID under
            // different characteristics share one entry, and the later put replaces the earlier
            // one.
            descriptorReadCallbacks.put(descriptorUUID, callback);
            if (!gatt.readDescriptor(descriptor)) {
                descriptorReadCallbacks.remove(descriptorUUID);
                ResultUtil.error(1, "failed to readDescriptor", callback);
            }
        }
    }

    /**
     * Replies with whether Bluetooth was already on. When it was off, the system enable screen is
     * started and the reply is false, whatever the user then chooses.
     */
    public void requestEnable(JSONObject params, PluginContext ctx, PluginCallback callback) {
        ResultUtil.successBool(enableBluetooth(ctx), callback);
    }

    /**
     * ps.mtu is passed to the GATT unchanged, and the answer comes from onMtuChanged.
     */
    public void requestMtu(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkDeviceParams(ps, callback)) return;

        BluetoothGatt gatt = connectedGatts.get(ps.uuid);
        if (gatt == null) {
            ResultUtil.error(1, ps.uuid + " device not connected", callback);
            return;
        }
        // Keyed by address. A second request made before the first completes replaces the stored
        // callback, so only the latest caller hears the result.
        mtuCallbacks.put(ps.uuid, callback);
        if (!gatt.requestMtu(ps.mtu)) {
            mtuCallbacks.remove(ps.uuid);
            ResultUtil.error(1, ps.uuid + " failed to requestMtu", callback);
        }
    }

    /**
     * Asks for the same permission set that scan asks for, and replies only with whether all of
     * them were granted.
     */
    public void requestPermission(JSONObject params, PluginContext ctx, PluginCallback callback) {
        requestPermissions(ctx, (grantResultsOK, needShowDialog) ->
                replyPermissionResult(callback, grantResultsOK, needShowDialog));
    }

    @Override
    public void scan(JSONObject params, PluginContext ctx, PluginCallback callback) {
        // Clears the previous listener at once, so results still arriving from an earlier scan
        // reach no caller while permissions are asked. startScanIfPermitted installs the new one.
        scanCallback.setListener(null);
        // A scan requires BLE hardware and an adapter in STATE_ON. Permissions are asked only
        // after that check passes.
        if (isBleAvailable(ctx)) {
            ctx.askPermissions((grantResultsOK, needShowDialog) ->
                    startScanIfPermitted(callback, grantResultsOK, needShowDialog), requiredPermissions());
        }
        else
            ResultUtil.error(1, "device is not available", callback);
    }

    /**
     * Turning on updates takes two steps. setCharacteristicNotification enables delivery on the
     * phone, and the CCCD write asks the peripheral to send. Values then arrive in
     * onCharacteristicChanged and go to the callback stored here.
     */
    public void setNotify(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkCharacteristicParams(ps,callback)) return;

        BluetoothGatt gatt = connectedGatts.get(ps.uuid);
        if (gatt == null) {
            ResultUtil.error(1, ps.uuid + " device not connected", callback);
            return;
        }
        BluetoothGattCharacteristic ch = findCharacteristic(ps.uuid, ps.serviceUUID, ps.characteristicUUID);
        if (ch == null) {
            ResultUtil.error(1, ps.characteristicUUID + " characteristic not exist", callback);
            return;
        }
        byte[] cccdValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // With Android's constants NOTIFY 0x10 and INDICATE 0x20: properties of 0x20 mask to 0x20
        // and select indication. Properties of 0x30, 0x10 or neither bit do not equal INDICATE, so
        // they keep notification, which wins when both are offered.
        if((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY))
                == BluetoothGattCharacteristic.PROPERTY_INDICATE)// indicate without notify
            cccdValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

        // Fails before any callback is stored, so an error here leaves no entry behind.
        boolean retVal = gatt.setCharacteristicNotification(ch, true);
        if (!retVal) {
            ResultUtil.error(1, "setCharacteristicNotification failed", callback);
            return;
        }
        // 必须对ClientConfigDescriptor写入ENABLE_NOTIFICATION_VALUE/ENABLE_INDICATION_VALUE才有效
        BluetoothGattDescriptor clientConfig = ch.getDescriptor(clientConfigUuid);
        if (clientConfig == null) {
            ResultUtil.error(1, clientConfigUuid + " CCCD client config descriptor not exist", callback);
            return;
        }
        // Stored before the descriptor write, so the first update sent after the peripheral starts
        // is delivered. The key is only the characteristic UUID, so the same UUID on two connected
        // devices shares one callback.
        characteristicChangedCallbacks.put(ps.characteristicUUID, callback);
        retVal = clientConfig.setValue(cccdValue);
        if (!retVal)
            return;// 正常不应发生
        // No reply is sent from setNotify on this path. Its callback next hears from
        // onCharacteristicChanged, and onDescriptorWrite answers this write only if
        // descriptorWriteCallbacks holds an entry for the CCCD UUID.
        gatt.writeDescriptor(clientConfig);// 必须写入后characteristicChanged才生效
    }

    /**
     * Replies true whether or not a scan was running. Passing true also cancels the pending
     * 30-second timeout.
     */
    public void stopScan(JSONObject params, PluginContext ctx, PluginCallback callback) {
        stopLeScan(true);
        ResultUtil.successBool(true, callback);
    }

    /**
     * Writes hex-encoded bytes to a characteristic, or to a descriptor when descriptorUUID is
     * given. The outcome arrives later in onCharacteristicWrite or onDescriptorWrite.
     */
    public void write(JSONObject params, PluginContext ctx, PluginCallback callback) {
        BleParams ps = JsonUtil.fromJson(params.toString(), BleParams.class);
        if (checkCharacteristicParams(ps,callback)) return;

        String hexValue = params.optString("value");
        if(TextUtils.isEmpty(hexValue)) {
            ResultUtil.error(1, "missing value", callback);
            return;
        }
        // HexUtil.fromHex decides how the text is parsed. A null or empty result is rejected
        // before the connection is checked, so a bad value sent to a disconnected device reports
        // the parse error.
        byte[] value = HexUtil.fromHex(hexValue);
        if(value == null || value.length == 0) {
            ResultUtil.error(1, "failed to parse hex value string to byte array", callback);
            return;
        }

        BluetoothGatt gatt = connectedGatts.get(ps.uuid);
        if (gatt == null) {
            ResultUtil.error(1, ps.uuid + " device not connected", callback);
            return;
        }

        String descriptorUUID = params.optString("descriptorUUID");
        if(TextUtils.isEmpty(descriptorUUID)) {
            BluetoothGattCharacteristic ch = findCharacteristic(ps.uuid, ps.serviceUUID, ps.characteristicUUID);
            if (ch == null) {
                ResultUtil.error(1, ps.characteristicUUID + " characteristic not exist", callback);
                return;
            }
            // The callback is stored first so onCharacteristicWrite can answer. The value is then
            // set on the characteristic object, because writeCharacteristic sends the object's
            // current value.
            characteristicWriteCallbacks.put(ps.characteristicUUID, callback);
            ch.setValue(value);
            if (!gatt.writeCharacteristic(ch)) {
                characteristicWriteCallbacks.remove(ps.characteristicUUID);
                ResultUtil.error(1, "failed to writeCharacteristic", callback);
            }
        }
        else
        {
            BluetoothGattDescriptor descriptor = findDescriptor(
                    ps.uuid, ps.serviceUUID, ps.characteristicUUID, descriptorUUID);
            if (descriptor == null) {
                ResultUtil.error(1, descriptorUUID + " descriptor not exist", callback);
                return;
            }
            // Same order for descriptors: store the callback, set the value, then write. An
            // immediate false removes the callback and answers from here.
            descriptorWriteCallbacks.put(descriptorUUID, callback);
            descriptor.setValue(value);
            if (!gatt.writeDescriptor(descriptor)) {
                descriptorWriteCallbacks.remove(descriptorUUID);
                ResultUtil.error(1, "failed to writeDescriptor", callback);
            }
        }
    }

    /** 开启本机蓝牙 */
    public boolean enableBluetooth(PluginContext ctx) {
        // The value captured here is returned even when the enable screen is then shown, so the
        // caller learns the state from before the request.
        boolean enabled = bluetoothAdapter.isEnabled();
        if (!enabled) {
            try {
                ctx.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return enabled;
    }

    /**
     * Hands the caller's callback straight to ctx.askPermissions, together with the
     * platform-dependent list from requiredPermissions.
     */
    public void requestPermissions(PluginContext ctx, PermissionCallback<Boolean, Boolean> callback) {
        ctx.askPermissions(callback, requiredPermissions());
    }

    /**
     * 停止扫描
     */
    public void stopLeScan(boolean removeCallback) {
        // Called with true from stopScan and from a restarted scan, both of which must cancel the
        // pending timeout. The timeout passes false because its own task is the one running.
        if(removeCallback)
            handler.removeCallbacks(scanTimeoutTask);
        scanCallback.setListener(null);
        // The listener is cleared before stopScan so no result arriving during the stop reaches
        // the caller. With Bluetooth off there is no scanner, and no scan left to stop.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
        scanning = false;
    }

    /**
     * Only grantResultsOK reaches the caller; needShowDialog is not passed on.
     */
    private static void replyPermissionResult(PluginCallback callback, Boolean grantResultsOK, Boolean needShowDialog) {
        ResultUtil.successBool(grantResultsOK, callback);
    }

    /**
     * Runs after the permission prompt. On a grant it starts a fresh scan: stop any running one,
     * empty the collected devices, attach this caller's callback, start scanning, then arm the
     * timeout.
     */
    private void startScanIfPermitted(PluginCallback callback, Boolean grantResultsOK, Boolean needShowDialog) {
        if(grantResultsOK) {
            // A scan still running is stopped first, with its timeout.
            if (scanning)
                stopLeScan(true);
            scanCallback.clear();
            scanCallback.setListener(callback);
            bluetoothAdapter.getBluetoothLeScanner().startScan(this.scanCallback);
            scanning = true;
            // 1000*30 is 30000 ms. When it fires, onScanTimeout stops the scan and clears the
            // listener, and the scan caller gets no further results.
            handler.postDelayed(scanTimeoutTask, 1000*30);// 30秒后结束扫描
        }
        else {
            ResultUtil.error(1, "no permission", callback);
        }
    }

    /**
     * Turns the property bit mask into "mask:names". For example, PROPERTY_READ 0x02 plus
     * PROPERTY_NOTIFY 0x10 is 18, which gives "18:read,notify". A mask of 0 gives "0:" because
     * joining an empty list yields "".
     */
    private String describeProperties(int iProps) {
        List<String> ary = new ArrayList<>();
        if((iProps & BluetoothGattCharacteristic.PROPERTY_READ) != 0) ary.add("read");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) ary.add("write");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) ary.add("broadcast");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) ary.add("extendedProperties");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) ary.add("indicate");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) ary.add("notify");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) ary.add("signedWrite");
        if((iProps & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) ary.add("writeNoResponse");
        return iProps+":"+String.join(",", ary);
    }

    /**
     * Uses the same form for permission bits. For example, PERMISSION_READ 0x01 plus
     * PERMISSION_WRITE 0x10 is 17, which gives "17:read,write". A mask of 0 gives "0:".
     */
    private String describePermissions(int permissions) {
        List<String> ary = new ArrayList<>();
        if((permissions & BluetoothGattCharacteristic.PERMISSION_READ) != 0)
            ary.add("read");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0)
            ary.add("readEncrypted");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0)
            ary.add("readEncryptedMITM");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0)
            ary.add("write");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0)
            ary.add("writeEncrypted");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0)
            ary.add("writeEncryptedMITM");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0)
            ary.add("writeSigned");
        if((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0)
            ary.add("writeSignedMITM");
        return permissions+":"+String.join(",", ary);
    }

    /**
     * From API 31 the Bluetooth runtime permissions are listed beside the location ones; below
     * that, only the two location permissions are asked. hasPermissions checks the same list, so
     * getState depends on it as well.
     */
    private String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {/*api==31*/
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_SCAN};
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
    }

    /**
     * Requires both BLE hardware support and an adapter that is fully on; a turning-on or
     * turning-off adapter counts as unavailable.
     */
    private boolean isBleAvailable(Context ctx) {
        return isBleSupported(ctx) && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /** 设备是否硬件支持蓝牙功能 */
    private boolean isBleSupported(Context ctx) {
        // Evaluated once per instance. Later calls return the cached answer, whichever context
        // they pass.
        if (leSupportState < 0) {
            this.leSupportState = 0;
            if (this.bluetoothAdapter!=null && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                this.leSupportState = 1;
            }
        }
        return this.leSupportState == 1;
    }

    /**
     * Every listed permission must be granted, and the first one that is not ends the loop with
     * false.
     */
    private boolean hasPermissions(Context ctx)
    {
        String[] ps = requiredPermissions();
        for (String p : ps) {
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Returns null until onServicesDiscovered has succeeded for this address. Callers treat null
     * as "discover first".
     */
    private List<BluetoothGattService> getServices(String deviceAddress) {
        return discoveredServices.get(deviceAddress);
    }

    /**
     * Matching is exact string equality against UUID.toString(), which is lowercase with dashes,
     * so callers must send UUIDs in that form. The first matching service wins, and null means
     * none matched.
     */
    private List<BluetoothGattCharacteristic> findCharacteristics(List<BluetoothGattService> services, String serviceUUID) {
        for (BluetoothGattService service : services) {
            if(service.getUuid().toString().equals(serviceUUID))
                return service.getCharacteristics();
        }
        return null;
    }

    /**
     * Returns the descriptor list of the first characteristic whose UUID string equals the given
     * one, or null when none does.
     */
    private List<BluetoothGattDescriptor> findDescriptors(List<BluetoothGattCharacteristic> characteristics, String uuid) {
        for (BluetoothGattCharacteristic cs : characteristics) {
            if(cs.getUuid().toString().equals(uuid))
                return cs.getDescriptors();
        }
        return null;
    }

    /**
     * Walks from device to service to characteristic to descriptor through the cache. Any missing
     * level yields null, which read and write report as "not exist".
     */
    private BluetoothGattDescriptor findDescriptor(String deviceAddress, String serviceUUID, String characteristicUUID, String descriptorUUID) {
        BluetoothGattCharacteristic ch = findCharacteristic(deviceAddress, serviceUUID, characteristicUUID);
        if (ch == null) return null;
        List<BluetoothGattDescriptor> descriptors = ch.getDescriptors();
        if (descriptors == null) return null;
        for (BluetoothGattDescriptor d : descriptors) {
            if (d.getUuid().toString().equals(descriptorUUID))
                return d;
        }
        return null;
    }

    /**
     * Combines the cache lookup and the service match with a scan over that service's
     * characteristics, using the same lowercase string comparison. It returns null when the
     * device, the service or the characteristic is missing.
     */
    private BluetoothGattCharacteristic findCharacteristic(String deviceAddress, String serviceUUID, String uuid) {
        List<BluetoothGattService> services = getServices(deviceAddress);
        if (services == null) return null;
        List<BluetoothGattCharacteristic> cs = findCharacteristics(services, serviceUUID);
        if (cs == null) return null;
        for (BluetoothGattCharacteristic ch : cs) {
            if (ch.getUuid().toString().equals(uuid))
                return ch;
        }
        return null;
    }

    /**
     * Returns true once it has already sent an error with code 1, which tells the caller to stop.
     * False means ps and its address are present.
     */
    private boolean checkDeviceParams(BleParams ps,PluginCallback callback) {
        if (ps == null || TextUtils.isEmpty(ps.uuid)) {
            ResultUtil.error(1, "missing device uuid (mac) address", callback);
            return true;
        }
        return false;
    }

    /**
     * Builds on checkDeviceParams, so the caller receives exactly one error, naming the first
     * missing field.
     */
    private boolean checkServiceParams(BleParams ps,PluginCallback callback) {
        if (checkDeviceParams(ps, callback)) return true;
        if (TextUtils.isEmpty(ps.serviceUUID)) {
            ResultUtil.error(1, "missing serviceUUID", callback);
            return true;
        }
        return false;
    }

    /**
     * Adds the characteristicUUID check on top of the device and service checks, again stopping at
     * the first failure.
     */
    private boolean checkCharacteristicParams(BleParams ps,PluginCallback callback) {
        if (checkServiceParams(ps, callback)) return true;
        if (TextUtils.isEmpty(ps.characteristicUUID)) {
            ResultUtil.error(1, "missing characteristicUUID", callback);
            return true;
        }
        return false;
    }

    /**
     * Runs from the handler 30 seconds after a scan starts. It passes false because this task is
     * the one that fired, so nothing is left to remove.
     */
    private void onScanTimeout() {
        stopLeScan(false);
    }

    /**
     * The callback object created here serves every later GATT operation on this connection, and
     * each of its methods routes events to the matching callback map. The connect caller's
     * callback may be answered more than once.
     */
    private void connectDevice(BluetoothDevice dev, PluginContext ctx, PluginCallback callback) {
        BluetoothGatt gatt = dev.connectGatt(ctx, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String address = gatt.getDevice().getAddress();
                // A success status is split by newState. A non-success status goes to the else
                // branch whatever newState is.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // 只报告创建好连接，不表示可以通信了，必须待discoverServices后才能读写。
                        connectedGatts.put(address, gatt);
                        // Answered with success here, and the same callback hears an error later
                        // if the link drops or fails.
                        ResultUtil.result(0, "", callback, true);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A clean disconnect closes the GATT and removes it from the map. newState
                        // in the message is BluetoothProfile.STATE_DISCONNECTED, which is 0.
                        gatt.close();
                        connectedGatts.remove(address);
                        ResultUtil.error(1, address + " connect new state:" + newState, callback);
                    }
                } else {
                    // A failed status (a link loss among them) closes the GATT and drops it, as above.
                    gatt.close();
                    // The GATT is closed before its entry is removed and the error is sent.
                    connectedGatts.remove(address);
                    ResultUtil.error(1, address + " connect status:" + status, callback);
                }
            }

            /** 经由BluetoothGatt.discoverServices()后回调 */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                String address = gatt.getDevice().getAddress();
                // Removed rather than read, so each discoverServices request is answered once.
                PluginCallback cb = servicesDiscoveryCallbacks.remove(address);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = gatt.getServices();
                    // Services are cached before the reply, so the caller can use them for lookups
                    // as soon as it hears back. The reply is a JSON array of service UUID strings.
                    discoveredServices.put(address, services);
                    JSONArray ary = new JSONArray();
                    try {
                        if (services != null) {
                            for (BluetoothGattService service : services)
                                ary.put(service.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ResultUtil.success(ary.toString(), cb);
                } else {
                    ResultUtil.error(1, address + " discover services status:" + status, cb);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                String address = gatt.getDevice().getAddress();
                // Removed on use. The request for 512 made in connectDevice has no entry of its
                // own, so its result goes only to a caller whose requestMtu is pending. The reply
                // code is 0 on success and 1 otherwise, and the message is JSON with mtu and
                // status.
                PluginCallback cb = mtuCallbacks.remove(address);
                if(cb != null) {
                    ResultUtil.error(status==BluetoothGatt.GATT_SUCCESS?0:1
                            , JsonUtil.toJson(JsonUtil.mapBuilder(2).put("mtu",mtu).put("status",status).build())
                            , cb);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String uuid = characteristic.getUuid().toString();
                // Looked up with get, not removed, so the entry stays after the reply and also
                // answers later read results for the same characteristic UUID until it is
                // replaced.
                PluginCallback cb = characteristicReadCallbacks.get(uuid);
                if(cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ResultUtil.result(0, characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(), cb, true);
                } else {
                    ResultUtil.result(1, "read characteristic status:" + status, cb, true);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String uuid = characteristic.getUuid().toString();
                // Also read with get, so the stored write callback remains and answers later write
                // results for this UUID too.
                PluginCallback cb = characteristicWriteCallbacks.get(uuid);
                if(cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ResultUtil.result(0, characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(), cb, true);
                } else {
                    ResultUtil.result(1, "write characteristic status:" + status, cb, true);
                }
            }

            /** 手机接收Notify时执行本回调 */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                String uuid = characteristic.getUuid().toString();
                // Each update for this UUID goes to the callback stored by setNotify, with the new
                // value hex-encoded by characteristicToJson.
                PluginCallback cb = characteristicChangedCallbacks.get(uuid);
                if(cb == null) return;
                ResultUtil.result(0, characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(), cb, true);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                String uuid = descriptor.getUuid().toString();
                // Matched by descriptor UUID alone, and kept after the reply like the
                // characteristic callbacks.
                PluginCallback cb = descriptorReadCallbacks.get(uuid);
                if(cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ResultUtil.result(0, descriptorToJson(gatt.getDevice().getAddress(), descriptor).toString(), cb, true);
                } else {
                    ResultUtil.result(1, "read descriptor status:" + status, cb, true);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                String uuid = descriptor.getUuid().toString();
                // The CCCD write issued by setNotify also arrives here, and it is answered only if
                // an entry exists under the CCCD UUID.
                PluginCallback cb = descriptorWriteCallbacks.get(uuid);
                if(cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ResultUtil.result(0, descriptorToJson(gatt.getDevice().getAddress(), descriptor).toString(), cb, true);
                } else {
                    ResultUtil.result(1, "write descriptor status:" + status, cb, true);
                }
            }
        });
        // A null GATT means no connection attempt was started. Otherwise the outcome arrives in
        // onConnectionStateChange.
        if (gatt == null) {
            ResultUtil.result(1, "failed to connectGatt", callback, true);
            return;
        }
        // 连接后立即请求512字节MTU
        gatt.requestMtu(512);

        Log.d("YM_BLE", "Trying to create a new connection.");
    }

    /**
     * "uuid" holds the device address, matching the key callers send. value is the
     * characteristic's cached value hex-encoded by HexUtil. If a put throws, filling stops and the
     * partial object is still returned.
     */
    private JSONObject characteristicToJson(String deviceAddress, BluetoothGattCharacteristic characteristic) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", deviceAddress);
            obj.put("serviceUUID", characteristic.getService().getUuid());
            obj.put("characteristicUUID", characteristic.getUuid());
            obj.put("permissions", describePermissions(characteristic.getPermissions()));
            obj.put("properties", describeProperties(characteristic.getProperties()));
            obj.put("value", HexUtil.toHex(characteristic.getValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Same layout as characteristicToJson, with descriptorUUID added. It reaches the service
     * through the descriptor's characteristic and omits permissions and properties.
     */
    private JSONObject descriptorToJson(String deviceAddress, BluetoothGattDescriptor descriptor) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", deviceAddress);
            obj.put("serviceUUID", descriptor.getCharacteristic().getService().getUuid());
            obj.put("characteristicUUID", descriptor.getCharacteristic().getUuid());
            obj.put("descriptorUUID", descriptor.getUuid());
            obj.put("value", HexUtil.toHex(descriptor.getValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
