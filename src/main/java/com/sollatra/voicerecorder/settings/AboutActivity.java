/*
 * Shows the privacy policy. onCreate applies the theme, reads the raw privacy resource into a
 * string, renders it as HTML in the about TextView and turns on the up arrow, which
 * onOptionsItemSelected treats as a back press.
 */
package com.sollatra.voicerecorder.settings;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.InputStream;

public class AboutActivity extends AppCompatActivity{


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Utils.applyTheme(this, true);


            String mode = getIntent().getAction();

            // the action is only evaluated; the privacy policy is always shown
            mode.equals("PRIVACY");

            setContentView(R.layout.activity_about);
            setTitle("Privacy Policy");
            final TextView textView = findViewById(R.id.about_text);
            String s = "Error";

            // The buffer is sized from available() and filled by one read, then decoded with the
            // platform default charset. Any exception leaves s as "Error", and that text is what
            // the view then shows.
            try (InputStream inputStream = getResources().openRawResource(R.raw.privacy)) {
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                s = new String(buffer);

            } catch (Exception e) {
            }
            textView.setText(Html.fromHtml(s));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like the back button instead of navigating to a parent screen.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
