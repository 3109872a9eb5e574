/*
 * Drives the PorsiPrint Capacitor plugin under Robolectric the way the web page does: it posts
 * bridge messages into the WebView's "androidBridge" interface and reads back the JavaScript the
 * bridge evaluates for the matching callbackId. Each test gets a fully set-up MainActivity from
 * start(). Sending (post) and waiting (answer) are split so a test can act in between, for
 * instance by answering the permission request itself. Waiting works by idling the main looper and
 * sleeping until the answer shows up, or failing after about ten seconds. The tests cover station
 * storage, permissions, paired printers, and printing to a loopback TCP server and a shadow
 * Bluetooth socket, including the plugin's error texts.
 */
package id.porsi.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PorsiPrintPluginTest {

    /**
     * Permissions are granted on this application through its shadow, so a grant made here also
     * holds for activities made by later start() calls.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * This counter is never reset, not even by start(), so every call in a test has its own id and
     * answer() cannot match the answer to an earlier call.
     */
    private int callbackId;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the bridge and its plugins are loaded. Calling
        // start() again replaces activity and webView, which tests use to mimic a fresh start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Calls a PorsiPrint method as the web page does, and returns the answer that reaches it. */
    private String call(String method, String options) throws InterruptedException {
        return answer(post(method, options));
    }

    private String post(String method, String options) {
        // Pre-increment, so the first id is "1".
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Built by plain concatenation: options must already be valid JSON text, and the method
        // name goes in unescaped.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"PorsiPrint\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    private String answer(String id) throws InterruptedException {
        return await("an answer to call " + id, () -> {
            // Only the most recently evaluated script is checked, so an answer must be awaited
            // before a later call evaluates its own.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"") ? js : null;
        });
    }

    /** Runs the main looper until what the plugin does on its own threads shows up. */
    private static <T> T await(String what, Supplier<T> found) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, so the wait ends after roughly ten seconds
        // plus looper time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        // fail throws AssertionError, so the return below only satisfies the compiler.
        fail("no " + what);
        return null;
    }

    private String print(String address, String text) throws InterruptedException {
        // The text goes out as US-ASCII bytes, so "struk 1" becomes 7 bytes before Base64
        // encoding.
        return call("print", "{\"address\":\"" + address + "\",\"bytes\":\""
            + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII)) + "\"}");
    }

    @Test
    public void mainActivityStartsWithPorsiPrintOnItsBridge() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("PorsiPrint"));
        // Stations come back as a string holding JSON, and it is "{}" when nothing has been saved.
        assertTrue(call("getStations", "{}").contains("\"stations\":\"{}\""));
    }

    @Test
    public void checkPermissionsAnswersPromptUntilBluetoothConnectIsGranted() throws Exception {
        assertTrue(call("checkPermissions", "{}").contains("\"bluetooth\":\"prompt\""));
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(call("checkPermissions", "{}").contains("\"bluetooth\":\"granted\""));
    }

    @Test
    public void requestPermissionsAsksTheSystemAndReportsItsAnswer() throws Exception {
        // Posted without waiting, because the answer comes only after the permission result is
        // delivered.
        String denied = post("requestPermissions", "{}");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(answer(denied).contains("\"bluetooth\":\"denied\""));

        // An activity asks the system once while a request is open; the test answers directly.
        start();
        String granted = post("requestPermissions", "{}");
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(answer(granted).contains("\"bluetooth\":\"granted\""));

        // Once granted, the answer comes at once, without asking the system.
        assertTrue(call("requestPermissions", "{}").contains("\"bluetooth\":\"granted\""));
    }

    private void answerPermissionRequest(int result) throws InterruptedException {
        ShadowActivity.PermissionsRequest request =
            await("permission request to the system", () -> shadowOf(activity).getLastRequestedPermission());
        // Exactly one permission, BLUETOOTH_CONNECT, must be asked for.
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before the result is delivered, so any permission check the plugin
            // makes afterwards agrees with the result.
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // The result is handed to the activity directly, in place of a system dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
    }

    @Test
    public void listPrintersGivesPairedDevicesOnlyWithPermission() throws Exception {
        BluetoothDevice named = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(named).setName("Dapur");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        // LinkedHashSet keeps the two devices in insertion order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(named, unnamed)));
        // Without the permission the list is empty, even though two devices are bonded.
        assertTrue(call("listPrinters", "{}").contains("\"printers\":[]"));

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String printers = call("listPrinters", "{}");
        assertTrue(printers, printers.contains("{\"id\":\"bt:00:11:22:33:44:55\",\"name\":\"Dapur\"}"));
        // Ids get the "bt:" prefix, and a device with no name is listed as "Printer Bluetooth".
        assertTrue(printers, printers.contains("{\"id\":\"bt:66:77:88:99:AA:BB\",\"name\":\"Printer Bluetooth\"}"));

        // Once the device reports no Bluetooth support, the list is empty again even with the
        // permission granted.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(call("listPrinters", "{}").contains("\"printers\":[]"));
    }

    @Test
    public void printSendsBytesToALanPrinterOverOneConnection() throws Exception {
        // Port 0 picks a free port; the server listens on loopback only with a backlog of 1.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String address = "tcp:127.0.0.1:" + printer.getLocalPort();
            // Both prints succeed before accept(), since the connection waits in the backlog. With
            // a single accept, both texts can only arrive if they share one connection.
            assertTrue(print(address, "struk 1").contains("\"success\":true"));
            assertTrue(print(address, "struk 2").contains("\"success\":true"));
            printer.setSoTimeout(5000);
            try (Socket connection = printer.accept()) {
                connection.setSoTimeout(5000);
                // 14 bytes is 7 from each print.
                byte[] received = connection.getInputStream().readNBytes(14);
                assertEquals("struk 1struk 2", new String(received, StandardCharsets.US_ASCII));
                // The connection is closed when the activity goes.
                controller.destroy();
                // A read returning -1 means the plugin's side closed the socket.
                assertEquals(-1, connection.getInputStream().read());
            }
        }
    }

    @Test
    public void printRejectsBadInputAndUnreachablePrinters() throws Exception {
        int closedPort;
        // The port is bound and then released, so nothing listens on it and the connection attempt
        // fails.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        assertTrue(print("tcp:127.0.0.1:" + closedPort, "x").contains("Gagal mencetak: "));
        assertTrue(print("", "x").contains("Printer belum dipilih atau data cetak kosong."));
        // "Q" alone is not a complete Base64 group, so decoding fails.
        assertTrue(call("print", "{\"address\":\"tcp:127.0.0.1:9100\",\"bytes\":\"Q\"}")
            .contains("Data cetak tidak valid."));
        // Here the address has only two parts, with the port missing.
        assertTrue(print("tcp:127.0.0.1", "x").contains("Gagal mencetak: Format alamat tcp:ip:port tidak valid."));
        assertTrue(print("tcp:127.0.0.1:port", "x").contains("Gagal mencetak: Port tidak valid."));
        assertTrue(print("usb:1", "x").contains("Gagal mencetak: Alamat printer tidak dikenal: usb:1"));
    }

    @Test
    public void printSendsBytesToABluetoothPrinter() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A lower-case MAC is accepted.
        assertTrue(print("bt:aa:bb:cc:dd:ee:ff", "struk").contains("\"success\":true"));
        // The bytes the plugin wrote are read back through the sink of the socket that sppSocket
        // gets for the same device and UUID.
        byte[] received = shadowOf(sppSocket()).getOutputStreamSink().readNBytes(5);
        assertEquals("struk", new String(received, StandardCharsets.US_ASCII));
    }

    @Test
    public void printRejectsBluetoothOffUnpermittedOrBadMac() throws Exception {
        // The adapter is off and no permission has been granted, yet the "off" message is the one
        // reported, so that check happens first.
        assertTrue(print("bt:AA:BB:CC:DD:EE:FF", "x").contains("Gagal mencetak: Bluetooth tidak aktif."));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(print("bt:AA:BB:CC:DD:EE:FF", "x").contains("Gagal mencetak: Izin Bluetooth belum diberikan."));
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // "printer" is not a MAC address, so the print is refused before any connection is made.
        assertTrue(print("bt:printer", "x").contains("Gagal mencetak: Alamat MAC printer tidak valid."));
        // A printer whose link breaks fails the print, and its socket is not left open.
        BluetoothSocket socket = sppSocket();
        // Closing the sink makes the plugin's write on this socket fail.
        shadowOf(socket).getOutputStreamSink().close();
        assertTrue(print("bt:AA:BB:CC:DD:EE:FF", "x").contains("Gagal mencetak: "));
        assertFalse(socket.isConnected());
    }

    private static BluetoothSocket sppSocket() throws Exception {
        // This is the Serial Port Profile UUID, the service the plugin is expected to open.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void stationsSavedAreReturnedAlsoAfterANewStart() throws Exception {
        // The stations value is a JSON string that itself holds JSON. The Java escapes produce \"
        // inside the message.
        assertTrue(call("saveStations", "{\"stations\":\"{\\\"dapur\\\":1}\"}").contains("\"ok\":true"));
        // A new activity brings a new plugin instance, so the saved value must outlive the
        // previous one.
        start();
        assertTrue(call("getStations", "{}").contains("\"stations\":\"{\\\"dapur\\\":1}\""));
    }
}
