package com.sollatra.voicerecorder.ui;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.RecordManager;
import app.recorder.WebServer;

/**
 * Serves the recordings to a browser on the same Wi-Fi network while the screen is open. The
 * browser asks for the PIN shown here.
 */
public class WifiTransferActivity extends AppCompatActivity implements WebServer.WebServerListener {
    private WebServer server;
    private TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, true);
        setTitle(getString(R.string.wifi_transfer));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String pin = WebServer.generatePin();
        text = new TextView(this);
        int padding = Utils.dpToPx(16);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Open http://" + getWifiAddress() + ":8800 in a browser on the same Wi-Fi network and enter the PIN " + pin);
        setContentView(text);

        server = new WebServer(this, this, pin);
        server.startServer();
    }

    @Override
    public void onDestroy() {
        server.stopServer();
        super.onDestroy();
    }

    private String getWifiAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * The server's events come on its own thread; each is added as a line under the address and PIN.
     */
    private void showEvent(String event) {
        runOnUiThread(() -> text.append("\n" + event));
    }

    @Override
    public void onDownloadStarted(String fileName) {
        showEvent("Sending " + fileName);
    }

    @Override
    public void onShutdown() {
        // The server answers this request after the call; onDestroy stops it.
        showEvent("Stopped from the browser");
        runOnUiThread(this::finish);
    }

    /**
     * The browser gets the recordings as they are loaded now.
     */
    @Override
    public void onDataRequested() {
        server.setCategories(RecordManager.getInstance(this).getCategories());
        showEvent("Recordings listed in the browser");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
