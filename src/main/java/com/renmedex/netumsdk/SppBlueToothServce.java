/*
 * Runs a classic Bluetooth serial link to the device passed in the start intent and relays its
 * traffic over the default EventBus. onStartCommand registers the service as a subscriber and
 * starts one thread that connects, posts type 106 on success or 107 on failure, sends a mode
 * command, then loops reading bytes and posting each chunk as type 101. Other code sends bytes by
 * posting type 102, which sendCommand writes on the main thread. Type 103 closes the socket,
 * unregisters, stops the read loop and stops the service. The socket, output stream and stop flag
 * are shared between the read thread and the main thread.
 */
package com.renmedex.netumsdk;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.renmedex.netumsdk.callback.RenmedexSdkMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SppBlueToothServce extends Service {
    // 通讯管道
    private BluetoothSocket bluetoothSocket;
    // 服务器端的BluetoothSocket
    private BluetoothServerSocket bluetoothServerSocket;
    // 获取配对设备
    private BluetoothDevice bluetoothDevice;
    // 读取状态
    private boolean stop_read;
    //指令发送的输出流
    private OutputStream outputStream;
    // 接受线程
    private Thread readThread;
    // 连接蓝牙spp的uuid
    private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 获取配对设备
        bluetoothDevice = intent.getParcelableExtra("bluetoothDevice");
        // EventBus throws if the same subscriber registers twice, so this check lets the service
        // be started again while it is still running.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // 连接到经典蓝牙设备服务
        connectBlueDevce();
        return START_NOT_STICKY;
    }

    // 连接SPP蓝牙
    private void connectBlueDevce() {

        // connect() blocks until the link is up or fails, so the whole connect-and-read sequence
        // runs on this thread rather than the main thread.
        readThread = new Thread() {
            @Override
            public void run() {
                try {
                      bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                    // 通过uuid连接到SPP蓝牙
                    bluetoothSocket.connect();
                    // 获取OutputStream
                    outputStream = bluetoothSocket.getOutputStream();
                } catch (IOException e) {
                    // On connect failure, closes the socket, posts type 107 and ends the thread
                    // without starting the read loop.
                    try {
                        if (bluetoothSocket != null) bluetoothSocket.close();
                    } catch (IOException ignored) {
                    }
                    EventBus.getDefault().post(RenmedexSdkMessage.getInstance(null, 107, null));
                    interrupt();
                    return;
                }
                EventBus.getDefault().post(RenmedexSdkMessage.getInstance(null, 106, null));
                // Tells the device its type once the link is up.
                try {
                    // A failed write here is ignored, and the read loop still starts.
                    outputStream.write(RenmedexUtil.getCommandBtye(SdkValue.MODE_STYLE));
                    outputStream.flush();
                } catch (IOException e) {
                }
                // Only the 103 handler in sendCommand sets this flag to true, and it does so on
                // the main thread.
                stop_read = false;
                byte[] buffer = new byte[1024];
                int    bytes;
                InputStream inputStream = null;
                try {
                    inputStream = bluetoothSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                while (!stop_read) {

                    try {

                        // read blocks until data arrives. When the 103 handler closes the socket,
                        // the blocked read throws, which ends this loop.
                        if ((bytes = inputStream.read(buffer)) > 0) {
                            // Only the bytes actually read are copied out, because the 1024-byte
                            // buffer is reused by the next read. For example, a 20-byte read posts
                            // a 20-byte array.
                            byte[] buf_data = new byte[bytes];
                            for (int i = 0; i < bytes; i++) {
                                buf_data[i] = buffer[i];
                            }
                            if(buf_data.length!=0) {
                                Log.d("tag1111",Arrays.toString(buf_data));
                                EventBus.getDefault().post(RenmedexSdkMessage.getInstance(null, 101, buf_data));
                            }
                        }

                    } catch (IOException e) {
                        // The link dropped while reading: type 103 tells the page and closes this service.
                        if (!stop_read)
                            EventBus.getDefault().post(RenmedexSdkMessage.getInstance(null, 103, null));
                        break;
                    }
                }

      }
    };
    readThread.start();
  }

  /**
   * 接收C端所发送的指令
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void sendCommand(RenmedexSdkMessage renmedexSdkMessage) {
    switch (renmedexSdkMessage.type) {
      case 102:
          // isConnected stays false until connect() returns on the read thread. So a 102 message
          // posted before 106 shows the disconnected toast and sends nothing.
          if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
            try {
              Log.d("tag", Arrays.toString(renmedexSdkMessage.data));
              outputStream.write(renmedexSdkMessage.data);
              outputStream.flush();
            } catch (IOException e) {
              Toast.makeText(SppBlueToothServce.this, "指令发送失败，msg:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(SppBlueToothServce.this,"指令发送失败，蓝牙已断开", Toast.LENGTH_SHORT).show();
          }
        break;
      case 103:
        try {
          // Closing the socket here is what unblocks the read thread's pending read.
          if (bluetoothSocket != null) bluetoothSocket.close();
          EventBus.getDefault().unregister(this);
        } catch (IOException e) {
          Toast.makeText(SppBlueToothServce.this, "关闭连接失败", Toast.LENGTH_SHORT).show();
        }
        stop_read = true;
        // onDestroy does not unregister, so this handler is the only place where the service
        // leaves EventBus.
        stopSelf();
        break;
    }
  }

}
