/*
 * Collects an email address and a message, checks them, and posts them as a form to a remote
 * endpoint on a background task. onSendClick validates the fields, disables the clicked button and
 * stores it in sendButton, then starts ContactSendTask. The task runs postContact off the main
 * thread and treats any response text containing "success" as sent. onPostExecute then either
 * closes the screen or restores the button for another try, so sendButton must be assigned before
 * the task starts.
 */
package com.sollatra.voicerecorder.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class ContactActivity extends AppCompatActivity {
    private EditText emailInput;
    private EditText messageInput;
    /**
     * Stays null until the first valid click, because onSendClick assigns it just before starting
     * the task that later reads it.
     */
    private Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, true);
        setContentView(R.layout.activity_contact);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.action_contact));

        emailInput = findViewById(R.id.email);
        messageInput = findViewById(R.id.message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow reports android.R.id.home and is handled as a back press.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner class, so that onPostExecute can reach the activity and its button.
     */
    public class ContactSendTask extends AsyncTask<Void, Void, Boolean> {

        private final String email;
        private final String message;

        public ContactSendTask(String email, String message) {
            this.email = email;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;
            try {
                // An empty string from postContact counts as failure, because it cannot contain
                // "success".
                success = postContact(this.email, this.message).contains("success");
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                Toast.makeText(ContactActivity.this, "Message Sent - We will respond as soon as possible. You will receive an email confirmation.", Toast.LENGTH_LONG).show();
                if (!ContactActivity.this.isFinishing()) {
                    ContactActivity.this.finish();
                }
            } else {
                Toast.makeText(ContactActivity.this, "An unexpected error occurred while trying to handle your request.", Toast.LENGTH_SHORT).show();
                // The send button comes back, so the user can try again.
                sendButton.setText("Send");
                sendButton.setEnabled(true);
            }
        }

        /**
         * Each value is URL-encoded as UTF-8, so an & or = in the message cannot break the form.
         * Response lines are joined with no separator, so "ok" and "success" become "oksuccess". A
         * non-200 status or any exception leaves the result as "".
         */
        public String postContact(String email, String message) {
            String result = "";

            try {
                URL url = new URL("https://vendor.example/contact/submit.php");
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("POST");
                client.setDoInput(true);
                client.setDoOutput(true);

                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String params = String.format("email=%s&message=%s&app=%s",
                        URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(message, "UTF-8"),
                        "Android Audio-Recorder Contact");

                byte[] data = params.getBytes("UTF-8");

                OutputStream os = client.getOutputStream();
                os.write(data);

                if(client.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        result += responseLine;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(regex);
        java.util.regex.Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void submitMessage(String email, String message) {
        new ContactSendTask(email, message).execute();
    }

    public void onSendClick(View view) {
        String message = messageInput.getText().toString();
        String email = emailInput.getText().toString();

        // Emptiness is checked first, so a blank form gets the "fill out" message rather than the
        // address error.
        if (message.isEmpty() || email.isEmpty()) {
            Toast.makeText(this, "Please fill out all required fields", Toast.LENGTH_LONG).show();
            return;
        }

        if (!isValidEmail(email)) {
            Toast.makeText(this, "Please enter valid email address", Toast.LENGTH_LONG).show();
            return;
        }

        sendButton = (Button) view;
        // Disabling stops repeated submits until onPostExecute re-enables the button or the screen
        // closes.
        sendButton.setText("Sending...");
        sendButton.setEnabled(false);

        submitMessage(email, message);
    }
}
