/*
 * Exposes a Capacitor plugin that reports and requests the Bluetooth connect permission, lists
 * bonded Bluetooth devices, sends Base64-decoded bytes to a printer over Bluetooth SPP or TCP, and
 * keeps station settings as a JSON string in SharedPreferences. print decodes the bytes on the
 * calling thread, then hands the send to a single worker thread, which goes through writeBytes to
 * writeToBt or writeToTcp. Those methods reuse sockets cached per address in two maps, and they
 * cache a new socket only after a write on it succeeds. If the first send fails, print clears the
 * address's cached sockets through closeAll and tries exactly once more before it rejects.
 * handleOnDestroy stops the worker and closes every cached socket.
 */
package id.porsi.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plugin cetak kustom Porsi.
 *
 * Di sini perizinan BLUETOOTH_CONNECT, kontrol percobaan ulang (sekali bersih +
 * sambung ulang, lalu gagal -> lapor ke UI), dan pengaturan stasiun disimpan ke
 * SharedPreferences.
 *
 * Alamat "bt:<MAC>" untuk Bluetooth SPP, "tcp:<ip>:<port>" untuk printer LAN.
 */
@CapacitorPlugin(
    name = "PorsiPrint",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class PorsiPrintPlugin extends Plugin {

    // The preferences file name and key are shared by getStations and saveStations, so both
    // methods read and write the same single string entry.
    private static final String PREFS = "porsi_print";
    private static final String KEY_STATIONS = "stations";
    // UUID Serial Port Profile (SPP) - standar untuk printer thermal Bluetooth.
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The executor has one thread, so print jobs run one at a time in submission order. Sockets
    // are written only from this thread.
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
    // Keys are upper-case MAC addresses without the "bt:" prefix, because writeBytes strips and
    // upper-cases them before calling writeToBt.
    private final ConcurrentHashMap<String, BluetoothSocket> btSockets = new ConcurrentHashMap<>();
    // Keys are the full "tcp:host:port" address string, unchanged.
    private final ConcurrentHashMap<String, Socket> tcpSockets = new ConcurrentHashMap<>();

    private boolean hasBluetoothPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S), so it counts as
        // granted on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(
            getContext(), Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED;
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        // This returns "prompt" rather than "denied" because a plain check cannot tell whether the
        // user has already refused.
        ret.put("bluetooth", hasBluetoothPermission() ? "granted" : "prompt");
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (hasBluetoothPermission()) {
            JSObject ret = new JSObject();
            ret.put("bluetooth", "granted");
            call.resolve(ret);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Capacitor shows the system dialog and then calls permCallback with this same call.
            requestPermissionForAlias("bluetooth", call, "permCallback");
        } else {
            JSObject ret = new JSObject();
            ret.put("bluetooth", "granted");
            call.resolve(ret);
        }
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // This runs after the dialog closes and reports "denied" if the permission is still
        // missing.
        ret.put("bluetooth", hasBluetoothPermission() ? "granted" : "denied");
        call.resolve(ret);
    }

    /** Daftar printer Bluetooth yang SUDAH berpasangan (bonded). */
    @PluginMethod
    public void listPrinters(PluginCall call) {
        JSArray list = new JSArray();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or no permission, the call still resolves, with an empty printers array
        // instead of an error.
        if (adapter != null && hasBluetoothPermission()) {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSObject o = new JSObject();
                    // The "bt:" prefix lets the UI pass this id straight to print as its address.
                    o.put("id", "bt:" + d.getAddress());
                    String nm;
                    try {
                        // getName can throw SecurityException, so both a null name and that
                        // exception fall back to a generic label.
                        nm = d.getName() != null ? d.getName() : "Printer Bluetooth";
                    } catch (SecurityException e) {
                        nm = "Printer Bluetooth";
                    }
                    o.put("name", nm);
                    list.put(o);
                }
            }
        }
        JSObject ret = new JSObject();
        ret.put("printers", list);
        call.resolve(ret);
    }

    /**
     * Cetak bytes (Base64) ke address. Pengiriman berjalan di thread background;
     * resolve/reject dipanggil dari thread tersebut.
     */
    @PluginMethod
    public void print(PluginCall call) {
        String address = call.getString("address", "");
        String bytesB64 = call.getString("bytes", "");
        // Missing parameters default to "", so an absent value and an empty value are rejected the
        // same way.
        if (address.isEmpty() || bytesB64.isEmpty()) {
            call.reject("Printer belum dipilih atau data cetak kosong.");
            return;
        }
        final byte[] data;
        try {
            // Malformed Base64 throws IllegalArgumentException, which becomes a rejection before
            // any printer work starts.
            data = Base64.decode(bytesB64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            call.reject("Data cetak tidak valid.");
            return;
        }
        // The promise is settled from the worker thread, after the socket write finishes or fails.
        printExecutor.execute(() -> {
            // Percobaan 1: pakai/sambung sambungan yang ada.
            try {
                writeBytes(address, data);
                call.resolve(new JSObject());
                return;
            } catch (Exception first) {
                // Percobaan 2 (otomatis, SEKALI): tutup sambungan basi, sambung ulang, cetak.
            }
            try {
                // Example: a cached Bluetooth socket has gone stale. Attempt one fails on both the
                // cached write and the fresh connect. closeAll then drops whatever is left, and
                // attempt two connects from scratch.
                closeAll(address);
                writeBytes(address, data);
                call.resolve(new JSObject());
            } catch (Exception second) {
                // Sudah bersih + sambung ulang, tetap gagal -> baru lapor.
                call.reject(gagalMsg(address, second));
            }
        });
    }

    private String gagalMsg(String address, Exception e) {
        // When the exception has no message, the class name is used instead, for example "Gagal
        // mencetak: IOException".
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        return "Gagal mencetak: " + m;
    }

    private void writeBytes(String address, byte[] data) throws IOException {
        if (address.startsWith("tcp:")) {
            writeToTcp(address, data);
        } else if (address.startsWith("bt:")) {
            // "bt:aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF". Android's getRemoteDevice
            // accepts only upper-case MAC strings.
            writeToBt(address.substring(3).toUpperCase(), data);
        } else {
            throw new IOException("Alamat printer tidak dikenal: " + address);
        }
    }

    private void writeToBt(String mac, byte[] data) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth tidak aktif.");
        }
        if (!hasBluetoothPermission()) {
            throw new IOException("Izin Bluetooth belum diberikan. Buka Pengaturan Printer lagi.");
        }
        BluetoothSocket sock = btSockets.get(mac);
        // isConnected reflects only local state. A dead link shows up as a write failure, which
        // drops the cached socket and falls through to a fresh connection.
        if (sock != null && sock.isConnected()) {
            try {
                OutputStream os = sock.getOutputStream();
                os.write(data);
                os.flush();
                return;
            } catch (IOException e) {
                closeQuietly(sock);
                btSockets.remove(mac);
            }
        }
        BluetoothSocket s;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            // Android advises cancelling discovery before an RFCOMM connect because discovery
            // slows connections. A SecurityException here is ignored so the connect can still be
            // tried.
            try { adapter.cancelDiscovery(); } catch (SecurityException ignored) { }
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (SecurityException e) {
            throw new IOException("Izin Bluetooth belum diberikan.");
        } catch (IllegalArgumentException e) {
            throw new IOException("Alamat MAC printer tidak valid.");
        }
        try {
            // connect blocks with no explicit timeout. It runs on the worker thread, so the plugin
            // call stays pending until it returns or throws.
            s.connect();
            OutputStream os = s.getOutputStream();
            os.write(data);
            os.flush();
        } catch (IOException e) {
            // A socket that is not cached is closed here.
            closeQuietly(s);
            throw e;
        }
        // The socket is cached only after the first write succeeds, so a failed connection never
        // enters the map.
        btSockets.put(mac, s);
    }

    private void writeToTcp(String address, byte[] data) throws IOException {
        String[] parts = address.split(":");
        if (parts.length < 3) throw new IOException("Format alamat tcp:ip:port tidak valid.");
        String host = parts[1];
        int port;
        try { port = Integer.parseInt(parts[2]); } catch (NumberFormatException e) {
            throw new IOException("Port tidak valid."); }
        Socket sock = tcpSockets.get(address);
        // A socket counts as usable only if it has connected and has not been closed since.
        if (sock != null && sock.isConnected() && !sock.isClosed()) {
            try {
                OutputStream os = sock.getOutputStream();
                os.write(data);
                os.flush();
                return;
            } catch (IOException e) {
                closeQuietly(sock);
                tcpSockets.remove(address);
            }
        }
        Socket s = new Socket();
        try {
            // The connect gives up after 5000 ms. setSoTimeout sets a 5000 ms limit that applies
            // to reads only, not to writes.
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(5000);
            OutputStream os = s.getOutputStream();
            os.write(data);
            os.flush();
        } catch (IOException e) {
            // A socket that is not cached is closed here.
            closeQuietly(s);
            throw e;
        }
        // The cache key is the whole address string, matching the lookup above and the removal in
        // closeAll.
        tcpSockets.put(address, s);
    }

    private void closeAll(String address) {
        // Kunci btSockets adalah MAC huruf besar (lihat writeBytes).
        BluetoothSocket bs = btSockets.remove(address.startsWith("bt:") ? address.substring(3).toUpperCase() : address);
        if (bs != null) closeQuietly(bs);
        // For a "bt:" address this lookup finds nothing, so only the map matching the address type
        // is actually cleared.
        Socket ts = tcpSockets.remove(address);
        if (ts != null) closeQuietly(ts);
    }

    // Both overloads accept null and swallow close errors, so cleanup never hides the exception
    // that triggered it.
    private void closeQuietly(BluetoothSocket s) { if (s != null) try { s.close(); } catch (IOException ignored) { } }
    private void closeQuietly(Socket s) { if (s != null) try { s.close(); } catch (IOException ignored) { } }

    @Override
    protected void handleOnDestroy() {
        // The plugin goes with its activity, so its worker thread and printer connections go too.
        printExecutor.shutdown();
        // Removing entries while iterating is allowed on a ConcurrentHashMap key set. If a key has
        // already gone, remove returns null, which closeQuietly accepts.
        for (String mac : btSockets.keySet()) closeQuietly(btSockets.remove(mac));
        for (String address : tcpSockets.keySet()) closeQuietly(tcpSockets.remove(address));
    }

    /** Pengaturan printer stasiun (disimpan persist di SharedPreferences). */
    @PluginMethod
    public void getStations(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If nothing has been saved yet, this returns "{}". The JSON is passed back as a raw
        // string, not parsed.
        String json = prefs.getString(KEY_STATIONS, "{}");
        JSObject ret = new JSObject();
        ret.put("stations", json);
        call.resolve(ret);
    }

    @PluginMethod
    public void saveStations(PluginCall call) {
        // The string is stored as given, without parsing. apply writes to disk in the background,
        // and the call resolves without waiting for that write.
        String json = call.getString("stations", "{}");
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_STATIONS, json).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }
}
