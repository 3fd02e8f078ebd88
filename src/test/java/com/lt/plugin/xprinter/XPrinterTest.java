/*
 * Robolectric tests of the XPrinter plug-in, which answers each public method with a code through
 * a callback. Per the assertions, 0 means success, 1 a rejected command batch, and 2 either no
 * init or no connected port. Methods are invoked by name through reflection, and the main looper
 * is pumped until the expected number of answers has arrived. Written bytes are read back as hex
 * from the far end of each port: a loopback server socket for the network port, a shadow RFCOMM
 * socket sink for Bluetooth, or the shadow USB connection's outgoing stream. init comes before any
 * connect, and each write is checked by reading exactly the bytes it should send.
 */
package com.lt.plugin.xprinter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;

import core.Answers;
import core.PluginCallback;
import core.PluginContext;
import app.util.HexUtil;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;
import net.posprinter.service.PosprinterService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPrinterTest {
    private final XPrinter p = new XPrinter();
    private PluginContext ctx;
    private InputStream printer;

    @Before
    public void setUp() {
        // Makes Robolectric run the real service when the plug-in binds to it; cleared in tearDown
        // so other tests keep the default.
        System.setProperty("robolectric.bindRealServices", "true");
        ctx = Robolectric.buildActivity(PluginContext.class).setup().get();
        // Registers PosprinterService with the package manager so binding to it can resolve.
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(new ComponentName(ctx, PosprinterService.class));
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private Answers call(String m, String json, int n) throws Exception {
        Answers a = new Answers();
        // Looks the method up by name with the three-parameter plug-in signature; a misspelled
        // name fails with NoSuchMethodException.
        XPrinter.class.getMethod(m, JSONObject.class, PluginContext.class, PluginCallback.class)
                .invoke(p, new JSONObject(json), ctx, a);
        // Pumps the looper until n answers are recorded or 500 rounds of 10 ms (about 5 s) pass;
        // with n 0 it returns at once without pumping.
        for (int i = 0; a.codes.size() < n && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private int code(String m, String json) throws Exception {
        // If no answer arrived in time, lastCode calls codes.get(-1) and the test fails with an
        // index error.
        return call(m, json, 1).lastCode();
    }

    private String read(int n) throws Exception {
        byte[] b = new byte[n];
        // readFully blocks until exactly n bytes arrive, or throws EOFException if the stream ends
        // first; connectNet's 5000 ms socket timeout bounds the wait.
        new DataInputStream(printer).readFully(b);
        return HexUtil.toHex(b);
    }

    private void connectNet() throws Exception {
        // Port 0 picks any free loopback port; a backlog of 1 is enough for the plug-in's single
        // connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        assertEquals(0, code("init", "{}"));
        assertEquals(0, code("connectNetPort", "{address:'127.0.0.1',port:" + server.getLocalPort() + "}"));
        // accept runs after the plug-in has answered, taking the connection it queued.
        Socket s = server.accept();
        s.setSoTimeout(5000);
        printer = s.getInputStream();
    }

    @Test
    public void initAndStateChecks() throws Exception {
        String writes = "write writeSendData writePos58 writePos76 writePos80 writeTSC";
        for (String m : (writes + " checkLinkedState connectBtPort connectNetPort connectUsbPort disconnectCurrentPort"
                + " disconnectNetPort getBtAvailableDevice onDiscovery writeDataByUSB").split(" ")) {
            // Before init, every method, writes included, answers 2.
            assertEquals(m, 2, code(m, "{}"));
        }
        assertEquals(0, code("init", "{}"));
        // With n 0 there is no pumping, so the single recorded 0 shows that a repeated init
        // answers at once.
        assertEquals("[0]", call("init", "{}", 0).codes.toString());
        for (String m : writes.split(" ")) {
            // After init but with no port connected, each write still answers 2, even with a valid
            // command.
            assertEquals(m, 2, code(m, "{cmds:[{cmd:'cls'}]}"));
        }
    }

    @Test
    public void netPortWrites() throws Exception {
        connectNet();
        assertEquals(0, code("checkLinkedState", "{}"));
        assertEquals(0, code("write", "{data:'1b40'}"));
        // writeSendData takes a list of hex strings in either case; bytes arrive in call order, 2
        // + 1 + 3 = 6.
        assertEquals(0, code("writeSendData", "{data:['0a','1B6401']}"));
        assertEquals("1B400A1B6401", read(6));
        assertEquals(0, code("disconnectNetPort", "{}"));
        // -1 is end of stream: the plug-in closed its end of the socket.
        assertEquals(-1, printer.read());
        assertEquals(2, code("checkLinkedState", "{}"));
    }

    @Test
    public void commandSets() throws Exception {
        connectNet();
        assertEquals(0, code("writePos58", "{cmds:[{cmd:'initializePrinter'},{cmd:'text',arg:['打印\\n']}]}"));
        // Seven bytes: 1B40 for initializePrinter, four bytes for the two characters, then 0A for
        // the newline.
        assertEquals("1B40B4F2D3A10A", read(7));
        assertEquals(0, code("writePos76", "{cmds:[{cmd:'selectAlignment',arg:[1]}]}"));
        assertEquals(0, code("writePos80", "{cmds:[{cmd:'cutPaper',arg:['1']}]}"));
        // The two commands' bytes arrive back to back; cutPaper accepted the string '1' as its
        // number.
        assertEquals("1B61011D5601", read(6));
        // Each TSC line ends in CR LF; size accepts both the number 40 and the string '30.5'.
        String tsc = "SIZE 40 mm,30.5 mm\r\nTEXT 10,20,\"3\",0,1,1,\"Hi\"\r\nPRINT 1\r\n";
        assertEquals(0, code("writeTSC", "{cmds:[{cmd:'size',arg:[40,'30.5']},"
                + "{cmd:'text',arg:[10,20,'3',0,1,1,'Hi']},{cmd:'print',arg:[1]}]}"));
        // The text is ASCII, so tsc.length() equals its byte count.
        assertEquals(HexUtil.toHex(tsc.getBytes()), read(tsc.length()));
    }

    @Test
    public void invokeCommandsRules() throws Exception {
        connectNet();
        // ints truncate; a bitmap from Base64 PNG with type and alignment names; hex bytes
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR42mNgAAAAAgAB5Sfe/AAAAABJRU5ErkJggg==";
        assertEquals(0, code("writePos58", "{cmds:[{cmd:'printAndFeedForward',arg:[3.7]},"
                + "{cmd:'printRasterBmp',arg:['" + png + "','Grey','Right']}]}"));
        // 59 = 3 bytes for the feed (3.7 truncated to 3) + 8 header bytes + 47 zero bytes + a
        // final 01 for the image.
        assertEquals("1B64031D76300030000100" + "00".repeat(47) + "01", read(59));
        assertEquals(0, code("writeTSC", "{cmds:[{cmd:'bitmap',arg:[0,0,1,1,0,'0f']}]}"));
        // BITMAP 0,0,1,1,0, is 17 bytes; then the hex argument becomes the raw byte 0F, and CR LF
        // follows: 20 bytes.
        assertEquals(HexUtil.toHex("BITMAP 0,0,1,1,0,".getBytes()) + "0F0D0A", read(20));
        // bad items, unknown names or counts, bad conversions: 1 and nothing sent
        for (String c : new String[]{"null", "{cmd:''}", "{cmd:'nope'}", "{cmd:'initializePrinter',arg:[1]}",
                "{cmd:'selectAlignment',arg:['1.5']}"}) {
            // Each batch starts with a valid printAndFeedLine, which must also be held back.
            // initializePrinter with an argument is a count mismatch. The string '1.5' is refused
            // as an integer, though the number 3.7 was truncated.
            assertEquals(c, 1, code("writePos80", "{cmds:[{cmd:'printAndFeedLine'}," + c + "]}"));
        }
        // "text" is a shortcut only for POS
        assertEquals(1, code("writeTSC", "{cmds:[{cmd:'text',arg:['x']}]}"));
        // a command that fails is reported once, and nothing of the batch is sent
        Answers a = call("writeTSC", "{cmds:[{cmd:'cls'},{cmd:'bitmap',arg:[0,0,1,1,0,'zz']},{cmd:'cls'}]}", 1);
        assertEquals("[1]", a.codes.toString());
        assertEquals(0, code("write", "{data:'0a'}"));
        // The next byte on the socket being 0A shows that none of the rejected batches above wrote
        // anything.
        assertEquals("0A", read(1));
    }

    @Test
    public void bluetooth() throws Exception {
        BluetoothAdapter ad = ctx.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is on with one bonded device named P58, which both the device list and
        // Bluetooth discovery return.
        shadowOf(ad).setEnabled(true);
        BluetoothDevice d = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setName("P58");
        shadowOf(ad).setBondedDevices(Set.of(d));
        assertEquals(0, code("init", "{}"));
        assertEquals("[{\"name\":\"P58\",\"address\":\"00:11:22:33:44:55\"}]", call("getBtAvailableDevice", "{}", 1).last());
        assertEquals("[\"00:11:22:33:44:55\"]", call("onDiscovery", "{portType:'Bluetooth'}", 1).last());
        // Ethernet discovery finds nothing in this setup and answers an empty list.
        assertEquals("[]", call("onDiscovery", "{portType:'Ethernet'}", 1).last());
        assertEquals(0, code("connectBtPort", "{address:'00:11:22:33:44:55'}"));
        assertEquals(0, code("write", "{data:'1b40'}"));
        // The written bytes are read from the shadow output sink of an RFCOMM socket for the same
        // device.
        printer = shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        assertEquals("1B40", read(2));
        assertEquals(0, code("disconnectCurrentPort", "{}"));
        // A second disconnect finds no port left and answers 2.
        assertEquals(2, code("disconnectCurrentPort", "{}"));
    }

    @Test
    public void usb() throws Exception {
        UsbInterface intf = new UsbInterface(0, 0, null, 7, 1, 2);
        // One bulk endpoint at address 1; its direction bit is clear, so it is an OUT endpoint the
        // bytes can be written to.
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, null, 0, 0);
        cfg.setInterfaces(new Parcelable[]{intf});
        String name = "/dev/bus/usb/001/002";
        shadowOf(ctx.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(new UsbDevice.Builder(name, 1, 2, 7, 0, 0,
                null, null, "1", new UsbConfiguration[]{cfg}, null, false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
        assertEquals(0, code("init", "{}"));
        // Before connectUsbPort the USB write answers 2.
        assertEquals(2, code("writeDataByUSB", "{data:['0a']}"));
        // Discovery answers the device name as its address; replace undoes slashes escaped in the
        // JSON text.
        assertEquals("[\"" + name + "\"]", call("onDiscovery", "{portType:'USB'}", 1).last().replace("\\/", "/"));
        assertEquals(0, code("connectUsbPort", "{address:'" + name + "'}"));
        assertEquals(0, code("writeDataByUSB", "{data:['1b40','0a']}"));
        // Reaches the live UsbDeviceConnection through private fields: the service binder, its
        // enclosing instance (this$0), its port, then that port's connection.
        UsbDeviceConnection c = getField(getField(getField(getField(p, "binder"), "this$0"), "port"), "connection");
        printer = shadowOf(c).getOutgoingDataStream();
        assertEquals("1B400A", read(3));
    }

    @Test
    public void listeners() throws Exception {
        Answers a = call("setListener", "{}", 1);
        // setListener answers with keep true, so the callback stays registered for later events,
        // and code 0.
        assertEquals(true, a.keeps.get(0));
        assertEquals(0, a.lastCode());
        assertEquals(0, code("removeListener", "{}"));
    }
}
