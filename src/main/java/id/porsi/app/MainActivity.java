package id.porsi.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Daftarkan plugin cetak kustom PorsiPrint SEBELUM super.onCreate.
        registerPlugin(PorsiPrintPlugin.class);
        // The bridge is built inside super.onCreate and only loads plugins registered before it.
        super.onCreate(savedInstanceState);
    }
}
