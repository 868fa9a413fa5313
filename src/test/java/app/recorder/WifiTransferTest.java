/*
 * Drives the Wi-Fi transfer screen's HTTP server on port 8800 with raw socket requests shaped like
 * a browser's. The first test reaches the screen through the drawer, reads the four-digit PIN from
 * its text, logs in, then lists, downloads and shuts the server down. The second test checks that
 * an idle open connection holds up no other client, and that five wrong PINs make even the shown
 * PIN fail. The helpers request, http and body send one request per connection, retry while the
 * server is not yet listening, and split off the response body.
 */
package app.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.consent.RecordManager;
import app.drawer.DrawerItem;

import com.sollatra.voicerecorder.AppStart;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.core.WavWriter;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.WifiTransferActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    @Test
    public void browserLogsInWithTheShownPinListsDownloadsAndShutsTheServerDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = Utils.getRecordingsFolder(app);
        folder.mkdirs();
        // The space and the plus sign in the name test how the download path is URL-decoded.
        File recording = new File(folder, "Talk a+b.wav");
        WavWriter writer = new WavWriter();
        writer.setFormat(8000, 0, (short) 1);
        writer.open(recording.getPath());
        byte[] pcm = new byte[16000];
        Arrays.fill(pcm, (byte) 7);
        writer.write(pcm, pcm.length);
        writer.finish(pcm.length);

        Activity main = AppStart.launch();
        // Waits at most 100 rounds of 50 ms, about five seconds. Each round idles the main looper
        // so that results the loader posts back are delivered.
        for (int i = 0; i < 100 && RecordManager.getInstance(app).getRecords().isEmpty(); i++) {
            Thread.sleep(50); // the category loader scans the folder on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView drawer = main.findViewById(R.id.drawer_view);
        // Skips rows that are not DrawerItems and stops at the first row whose title is the
        // wifi_transfer string.
        int row = 0;
        while (!(drawer.getItemAtPosition(row) instanceof DrawerItem)
                || !app.getString(R.string.wifi_transfer).equals(((DrawerItem) drawer.getItemAtPosition(row)).title)) {
            row++;
        }
        drawer.performItemClick(null, row, row);
        // follow brings up the activity that the drawer click started.
        Activity screen = AppStart.follow(main);
        assertEquals(WifiTransferActivity.class, screen.getClass());
        String shown = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The text must contain ":8800 ", later followed by "PIN " and four digits; group 1
        // captures the PIN.
        Matcher pin = Pattern.compile(":8800 .* PIN (\\d{4})").matcher(shown);
        assertTrue(shown, pin.find());

        // Always differs from the shown PIN: it is 0000 unless the shown PIN is 0000, then 1111.
        String wrongPin = pin.group(1).equals("0000") ? "1111" : "0000";
        // Content-Length 8 matches the body "pin=" plus four digits.
        assertTrue(http("POST /unlock.php HTTP/1.1\r\nContent-Length: 8\r\n\r\npin=" + wrongPin).endsWith("incorrect"));
        String login = http("POST /unlock.php HTTP/1.1\r\nContent-Length: 8\r\n\r\npin=" + pin.group(1));
        // The session id is 32 lowercase hex characters taken from the Set-Cookie header.
        Matcher cookie = Pattern.compile("Set-Cookie: sid=([0-9a-f]{32})").matcher(login);
        assertTrue(login, login.endsWith("success") && cookie.find());
        String sid = cookie.group(1);

        // A well-formed but unknown sid of 32 zeros gets a 307 redirect instead of the listing.
        assertTrue(http("GET /getdata.php?sid=" + "0".repeat(32) + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 307"));
        byte[] data = body(request("GET /getdata.php?sid=" + sid + " HTTP/1.1\r\n\r\n"));
        // The listing body is decoded as UTF-16 JSON, and each entry of its recordings array is
        // searched for the file's name.
        JSONArray rows = new JSONObject(new String(data, StandardCharsets.UTF_16)).getJSONArray("recordings");
        boolean listed = false;
        for (int i = 0; i < rows.length(); i++) {
            listed |= "Talk a+b.wav".equals(rows.getJSONObject(i).optString("name"));
        }
        assertTrue(rows.toString(), listed);

        // URLEncoder gives "Talk+a%2Bb.wav", so the server must decode "+" as a space and "%2B" as
        // a plus to find the file.
        String path = "/download/sid" + sid + "/" + URLEncoder.encode("Talk a+b.wav", "UTF-8");
        // The downloaded body must equal the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), body(request("GET " + path + " HTTP/1.1\r\n\r\n")));
        assertTrue(http("GET /download/sid" + "0".repeat(32) + "/x.wav HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 403"));

        // Shutdown takes the sid as its own path segment, /shutdown/sid/<sid>, unlike the
        // /download/sid<sid> form.
        assertTrue(http("GET /shutdown/sid/" + sid + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
        // Idling runs the work the shutdown posted to the main thread, which is what finishes the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The system then destroys the finished screen.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(screen), "controller").pause().stop().destroy();
        // Even after destroy, the screen's text still names the file that was downloaded.
        assertTrue(((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText()
                .toString().contains("Sending Talk a+b.wav"));
        // Only a refused connection passes; any successful connect fails the test.
        try (Socket socket = new Socket("127.0.0.1", 8800)) {
            fail("the server still accepts connections");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void aSilentClientHoldsUpNoOtherAndFiveWrongPinsLockTheShownOneOut() throws Exception {
        // setup runs the screen through create, start, resume and visible, which brings the server
        // up.
        ActivityController<WifiTransferActivity> screen = Robolectric.buildActivity(WifiTransferActivity.class).setup();
        try (Socket silent = new Socket()) {
            String shown = ((TextView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
            Matcher pin = Pattern.compile("PIN (\\d{4})").matcher(shown);
            assertTrue(shown, pin.find());
            // This first request waits until the server is listening, so the silent socket below
            // connects to a running server.
            request("GET /ping.html HTTP/1.1\r\n\r\n");
            // This connection sends nothing and stays open until the test ends; the next ping must
            // still get 200 OK.
            silent.connect(new InetSocketAddress("127.0.0.1", 8800));

            assertTrue(http("GET /ping.html HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            String wrongPin = pin.group(1).equals("0000") ? "1111" : "0000";
            for (int i = 0; i < 5; i++) {
                http("POST /unlock.php HTTP/1.1\r\nContent-Length: 8\r\n\r\npin=" + wrongPin);
            }
            // After five wrong attempts, the correct PIN is also answered "incorrect".
            assertTrue(http("POST /unlock.php HTTP/1.1\r\nContent-Length: 8\r\n\r\npin=" + pin.group(1)).endsWith("incorrect"));
        } finally {
            // Destroying in finally stops the server even when an assertion fails, so port 8800 is
            // free for other tests.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void bookmarkTimesListedForTheBrowserCountTheStoredMilliseconds() {
        // 1.5 s shows as 00:01 and 65.2 s as 01:05, so seconds are cut off rather than rounded.
        // The earlier time comes first although it was given second.
        assertEquals("00:01 01:05", Record.formatMarkerTimes(Utils.serializePins(
                Arrays.asList(new Pin(65.2f), new Pin(1.5f)))));
    }

    private static String http(String request) throws Exception {
        // Decodes the whole response, headers included, for status and short-text checks.
        return new String(request(request), StandardCharsets.UTF_8);
    }

    /**
     * Returns the bytes after the first blank line (CRLF CRLF), or an empty array if there is
     * none.
     */
    private static byte[] body(byte[] response) {
        for (int i = 0; i + 3 < response.length; i++) {
            if (response[i] == '\r' && response[i + 1] == '\n' && response[i + 2] == '\r' && response[i + 3] == '\n') {
                return Arrays.copyOfRange(response, i + 4, response.length);
            }
        }
        return new byte[0];
    }

    /** One request on one connection to the server on this machine, as a browser sends it; the server closes it. */
    private static byte[] request(String request) throws Exception {
        // Retries only a refused connection, every 100 ms; the 51st refusal is rethrown, and any
        // other exception propagates at once.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 8800)) {
                // A five-second read timeout makes a server that never closes fail the test
                // instead of hanging it.
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream, so the loop ends when the server closes
                // the connection.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (ConnectException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
