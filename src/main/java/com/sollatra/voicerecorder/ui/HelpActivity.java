/*
 * Shows the help page. onCreate reads the raw help resource into a string and loads it as HTML
 * into a WebView, and the up arrow acts as a back press.
 */
package com.sollatra.voicerecorder.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollatra.voicerecorder.R;

import java.io.InputStream;

public class HelpActivity extends AppCompatActivity{


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_help);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.action_help));
            final WebView webView = findViewById(R.id.about_text);
            String s = "Error";

            // If opening or reading the resource throws, s stays "Error" and that text is loaded
            // instead.
            try {
                InputStream inputStream = getResources().openRawResource(R.raw.help);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                s = new String(buffer);

            } catch (Exception e) {
            }

            // The asset base URL lets relative links and images in the HTML resolve against the
            // app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "utf-16", null);

        }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
