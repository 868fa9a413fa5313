/*
 * Serves a small HTTP/1.1 web interface on port 8800 where a browser unlocks access with a
 * four-digit PIN, lists recordings and downloads files. ServerThread accepts sockets and gives
 * each to its own ClientHandler thread, which reads one request, routes it through handleRequest,
 * writes the reply and closes the socket. A correct PIN posted to /unlock.php returns a cookie
 * holding the random per-instance sessionId, which the home page and the getdata, download and
 * shutdown paths then compare. The category list is read by all handler threads and can be
 * replaced through setCategories, and listener callbacks run on those handler threads.
 */
package app.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import androidx.annotation.RawRes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;

import loader.CategoryLoader;
import app.consent.RecordManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer implements CategoryLoader.CategoriesListener {
    private Context context;
    private WebServerListener listener;
    private String origin;
    /**
     * Index 0 is the only category searched for downloads, while indexes 1 onward are the sections
     * listed to the browser.
     */
    private List<Category> categories;
    /**
     * Always 32 lowercase hex characters, fixed for this object's life; extractSessionId relies on
     * that length.
     */
    private final String sessionId;
    private final String pin;
    /**
     * Replaced by each startServer call; stopServer reaches only the thread stored here.
     */
    private ServerThread serverThread;
    private ServerSocket serverSocket;
    /**
     * Wrong PINs so far. After MAX_PIN_ATTEMPTS of them no PIN unlocks, and the screen must be
     * opened again for a new one.
     */
    private final AtomicInteger failedPinAttempts = new AtomicInteger();
    private static final int MAX_PIN_ATTEMPTS = 5;

    public static String generatePin() {

        SecureRandom r = new SecureRandom();
        // nextInt(10000) yields 0 to 9999 and %04d pads it, e.g. 42 becomes "0042", so each PIN
        // has exactly four digits.
        int pin = r.nextInt(10000);
        return String.format("%04d", pin);
    }

    public WebServer(Context context, WebServerListener listener, String pin) {
        this.context = context;
        this.listener = listener;
        this.pin = pin;
        this.sessionId = newSessionId();
        // Starts from the manager's current list; later changes arrive through setCategories.
        categories = RecordManager.getInstance(context).getCategories();
    }

    private static String newSessionId() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive, so (byte) -1 prints as "ff" rather
            // than "ffffffff"; 16 bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(message.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits and substring(1,3) keeps the last two,
                // so byte 0x0a yields "0a" with its leading zero.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100) .substring(1,3));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public void startServer() {
        serverThread = new ServerThread();

        // Listening starts on the new thread, so this returns before the socket is open.
        serverThread.start();
    }

    public void stopServer() {
        if(serverThread!=null) {
            // Closing the server socket makes the blocked accept() throw, which ends run().
            serverThread.shutdown();
        }
    }

    @Override
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    private class ServerThread extends Thread {

        /**
         * Holds only the latest client; shutdown closes that one, and earlier handlers end on
         * their own.
         */
        private ClientHandler clientHandler;
        private volatile boolean stopped;

        public void shutdown() {
            // A stop can come before run() has opened the socket; run() then stops at once.
            stopped = true;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
            catch (IOException e) {
            }

            if(clientHandler!=null) {
                clientHandler.close();
            }
        }

        @Override
        public void run() {
            Socket s;
            try {
                // Fixed port; if it is already in use the constructor throws and run() ends after
                // printing the trace.
                serverSocket = new ServerSocket(8800);
                while (!stopped && !serverSocket.isClosed()) {
                    s = serverSocket.accept();
                    // Each client gets its own thread, and one that sends nothing is dropped after
                    // 30 s, so no client holds up the others.
                    s.setSoTimeout(30000);

                    // Overwritten for every client, so only the newest handler is tracked for
                    // shutdown.
                    clientHandler = new ClientHandler(s);
                    clientHandler.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Callbacks are invoked on client handler threads, not the main thread.
     */
    public interface WebServerListener {

        void onDownloadStarted(String fileName);

        void onShutdown();
        void onDataRequested();
    }

    private class ClientHandler extends Thread {
        private Socket socket;

        ClientHandler(Socket socket){
            this.socket = socket;
        }

        private byte[] concat(byte[]A,byte[]B) {
            // Joins header and body into one array so run() can write the reply in one call.
            byte[]C= new byte[A.length+B.length];
            System.arraycopy(A, 0, C, 0, A.length);
            System.arraycopy(B, 0, C, A.length, B.length);

            return C;
        }

        /**
         * contentLength must be the body's byte count in the encoding actually written, not its
         * char count.
         */
        private String buildOkHeader(long contentLength, String contentType) {
            String msg = "HTTP/1.1 200 OK\r\n";
            msg += String.format("Date: %s\r\n", httpDate());
            msg += String.format("Content-Length: %d\r\n", contentLength);
            msg += String.format("Content-Type: %s\r\n", contentType);
            msg += "Transfer-Encoding: identity\r\n";
            msg += "Proxy-Connection: Keep-alive\r\n\r\n";

            return msg;
        }

        /**
         * Sends the browser to /login when no matching session is shown; the reply has no body.
         */
        private String buildRedirectResponse() {
            String msg = "HTTP/1.1 307 Temporary Redirect\r\n";
            msg += "Location: /login\r\n";
            msg += String.format("Date: %s\r\n", httpDate());
            msg += "Transfer-Encoding: identity\r\n";
            msg += "Proxy-Connection: Keep-alive\r\n\r\n";

            return msg;
        }

        private String buildForbiddenResponse() {
            String msg = "HTTP/1.1 403 Forbidden\r\n";
            msg += String.format("Date: %s\r\n", httpDate());
            msg += "Transfer-Encoding: identity\r\n";
            msg += "Proxy-Connection: Keep-alive\r\n\r\n";

            return msg;
        }

        private String buildNotFoundResponse() {
            String msg = "HTTP/1.1 404 Not Found\r\n";
            msg += String.format("Date: %s\r\n", httpDate());
            msg += String.format("Content-Length: %d\r\n", 0);
            msg += "Transfer-Encoding: identity\r\n";
            msg += "Proxy-Connection: Keep-alive\r\n\r\n";

            return msg;
        }

        private byte[] buildIconResponse(int id) {

            // The cast requires a bitmap drawable; decoding and PNG re-encoding happen again on
            // every request.
            Bitmap bm = ((BitmapDrawable)context.getResources().getDrawable(id)).getBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);

            byte[] bytes = stream.toByteArray();

            int contentLen = bytes.length;
            String msg = buildOkHeader(contentLen, "image/x-icon");

            byte[] data = msg.getBytes(Charset.forName("UTF-8"));

            return concat(data, bytes);
        }

        /**
         * Streams the file straight to the socket and returns an empty array so run() writes
         * nothing more; an unknown name also returns empty, and the client then gets only a closed
         * connection.
         */
        private byte[] sendFile(String src) {

            // The request path was URL-decoded once already; a second decode would turn '+' into ' '.
            src = FileNameUtils.normalizeName(src);

            String path = null;

            // Only records of the first category can be fetched, and the first record with an
            // equal name wins.
            for (Record record : categories.get(0).getRecords()) {
                if (record.getFileName().equals(src)) {
                    path = record.getPath();
                    break;
                }
            }

            if (path == null) {
                Log.d(getClass().getName(), "File not found: "+src);
                return new byte[0];
            }

            // The listener hears of the download before the file is opened, so it fires even if
            // reading then fails.
            listener.onDownloadStarted(src);
            File file = new File(path);

            try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
                // The header's length comes from file.length() before streaming, so the body must
                // match the file size at that moment.
                long sz = file.length();
                String msg = buildOkHeader(sz, "application/download");

                socket.getOutputStream().write(msg.getBytes(Charset.forName("UTF-8")));

                // Copies 16 KiB at a time so a large recording is never held in memory whole.
                byte[] buf = new byte[16384];

                int len;
                while ((len = dis.read(buf)) > 0) {
                    socket.getOutputStream().write(buf, 0, len);
                }

                socket.getOutputStream().flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return new byte[0];
        }

        private byte[] sendRecordingsList() {
            // Produces one flat array, e.g.
            // {"recordings":[{"section":"Work"},{record},{record},{"section":...}]}, where each
            // section marker is followed by its records.
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            try {
                //Adding records to the JSON OBJECT
                for (int i = 1; i < categories.size(); i++) {
                    Category category = categories.get(i);
                    if (category.getRecords().size() == 0) {
                        // skip empty categories
                        continue;
                    }

                    JSONObject o = new JSONObject();

                    o.put("section", category.getName());
                    array.put(o);

                    for (Record record : category.getRecords()) {
                        o = new JSONObject();
                        o.put("name", FileNameUtils.normalizeName(record.getFileName()));
                        o.put("path", FileNameUtils.normalizePath(record.getPath()));
                        o.put("date", formatDate(record.getDate()));
                        o.put("bookmarks", Record.formatMarkerTimes(record.bookmarks));
                        // The time text is parsed as milliseconds, e.g. "125000" gives 125 s,
                        // printed as "02:05"; minutes pass 59 without rolling into hours, and a
                        // non-numeric value throws NumberFormatException, which the JSONException
                        // catch does not take, so it reaches run()'s catch.
                        long time = Long.valueOf(record.getTimeText()) / 1000;
                        o.put("duration", String.format("%02d:%02d", time / 60, time % 60));
                        // Two divisions by 1024 turn bytes into megabytes, e.g. 3145728 bytes
                        // prints as "3.00 MB".
                        o.put("size", String.format("%.2f MB", record.getSize() / 1024 / 1024.0f));
                        array.put(o);
                    }
                }
                object.put("recordings", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Java's UTF-16 encoder writes a byte-order mark first, and data.length counts it, so
            // Content-Length matches the bytes sent.
            byte[] data = object.toString().getBytes(Charset.forName("UTF-16"));
            String msg = buildOkHeader(data.length, "text; charset=UTF-16");

            try {
                //sending the header
                socket.getOutputStream().write(msg.getBytes(Charset.forName("UTF-8")));

                //sending the BODY DATA
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return new byte[0];
        }


        private String extractSessionId(String header) {
            // Header lines were joined with '\n' by run(), so they carry no '\r'.
            String[] lines = header.split("\n");

            for (String line : lines) {
                if (line.contains("Cookie:")) {
                    // Removes the literal "Cookie: sid=" and accepts the rest only when it is
                    // exactly 32 characters; a line with other cookies or other spacing keeps
                    // extra text, fails the length test, and "" is returned.
                    String sessionIdFromCookie = line.replace("Cookie: sid=", "");
                    if (sessionIdFromCookie.length() == 32) {
                        return sessionIdFromCookie;
                    }
                }
            }

            return "";
        }

        private String httpDate() {
            Calendar c = Calendar.getInstance();
            // HTTP dates need English day and month names and GMT, hence Locale.US and the
            // explicit time zone; a new formatter per call avoids sharing one across handler
            // threads.
            DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter.format(c.getTime());
        }


        /**
         * Returns the whole reply as bytes for run() to write; an empty array means the reply was
         * already streamed to the socket.
         */
        private byte[] handleRequest(boolean isPost, String header, String body) {
            String[] lines = header.split("\n");

            if(isPost) {
                Log.d(getClass().getName(), "First: " + lines[0]);

                // Any POST not matched below gets this empty 200 reply.
                String msg = buildOkHeader(0, "text");
                String[] start = lines[0].split(" ");
                if (start.length > 1) {
                    if (start[1].equals("/unlock.php")) {

                        // A body shorter than four characters keeps the empty reply and is not
                        // counted as a failed attempt.
                        if (body.length() >= 4) {
                            // Strips "pin=" from the form body, e.g. "pin=0042" becomes "0042",
                            // which must equal the PIN exactly.
                            String enteredPin = body.replace("pin=", "");

                            // The attempt count is checked before the PIN, so once the limit is
                            // reached even the right PIN takes the else branch.
                            if (failedPinAttempts.get() < MAX_PIN_ATTEMPTS && enteredPin.equals(pin)) {

                                String dateStr = String.format("Date: %s\r\n", httpDate());
                                String contentLength = String.format("Content-Length: %d\r\n",
                                        "success".length());
                                String contentType = String.format("Content-Type: %s\r\n", "text");
                                // The cookie hands out sessionId, which the browser sends back
                                // when asking for / or /home/.
                                String setCookie = "Set-Cookie: sid=" + sessionId + ";\r\n";
                                // Content-Length is 7, the length of the "success" body appended
                                // at the end.
                                msg = "HTTP/1.1 200 OK\r\n" + dateStr + contentLength
                                        + contentType + setCookie + "Transfer-Encoding: identity\r\n" +
                                        "Proxy-Connection: Keep-alive\r\n\r\nsuccess";
                            } else {
                                failedPinAttempts.incrementAndGet();
                                // A wrong PIN still gets 200, with the body "incorrect" telling
                                // the page what happened.
                                msg = buildOkHeader("incorrect".length(), "text");

                                msg += "incorrect";
                            }
                        }
                    }
                }
                return msg.getBytes(Charset.forName("UTF-8"));
            }
            else {
                String msg = "";
                String[] requestLine = lines[0].split(" ");
                String location = "";

                if (requestLine.length > 1) {
                    location = requestLine[1];
                    Log.d(getClass().getName(), "Accessing location: " + location);
                } else {
                    // A request line with no path gets 404.
                    return buildNotFoundResponse().getBytes(Charset.forName("UTF-8"));
                }

                switch (location) {
                    case "/jquery_min.js": {
                        String data = readRawResource(R.raw.jquery_min);
                        // Length is taken from the UTF-8 bytes, since characters of more than one
                        // byte make the char count too small; an unreadable resource gives "" and
                        // length 0.
                        int contentLen = data.getBytes(Charset.forName("UTF-8")).length;
                        msg = buildOkHeader(contentLen, "text/javascript; charset=UTF-8");
                        msg += data;

                        return msg.getBytes(Charset.forName("UTF-8"));
                    }
                    case "/bootstrap/css/bootstrap_min_css.css": {
                        String data = readRawResource(R.raw.bootstrap_min_css);
                        int contentLen = data.getBytes(Charset.forName("UTF-8")).length;
                        msg = buildOkHeader(contentLen, "text/css; charset=UTF-8");
                        msg += data;

                        return msg.getBytes(Charset.forName("UTF-8"));
                    }
                    case "/ping.html":

                        msg = buildOkHeader(0, "text");

                        return msg.getBytes(Charset.forName("UTF-8"));
                    case "/bootstrap/js/bootstrap_min.js": {
                        String data = readRawResource(R.raw.bootstrap_min);
                        int contentLen = data.getBytes(Charset.forName("UTF-8")).length;
                        msg = buildOkHeader(contentLen, "text/javascript; charset=UTF-8");
                        msg += data;

                        return msg.getBytes(Charset.forName("UTF-8"));
                    }
                    case "/favicon.ico":
                    case "/favicon.png":
                        return buildIconResponse(R.drawable.favicon);
                    case "/ic_launcher.png":
                        return buildIconResponse(R.drawable.icon_raw);
                    // The login page is served to anyone, without a session.
                    case "/login": {
                        String data = readRawResource(R.raw.index);
                        int contentLen = data.getBytes(Charset.forName("UTF-8")).length;
                        msg = buildOkHeader(contentLen, "text/html; charset=UTF-8");
                        msg += data;

                        return msg.getBytes(Charset.forName("UTF-8"));
                    }
                    case "/":
                    case "/home/": {
                        String sessionIdFromCookie = extractSessionId(header);

                        // Both an absent cookie and a different value send the browser back to
                        // /login.
                        if (sessionIdFromCookie.isEmpty() || !sessionIdFromCookie.equals(sessionId)) {
                            Log.d(getClass().getName(), "Invalid hash, Redirecting to login screen");

                            return buildRedirectResponse().getBytes(Charset.forName("UTF-8"));
                        }

                        String data = readRawResource(R.raw.home);
                        int contentLen = data.getBytes(Charset.forName("UTF-8")).length;
                        msg = buildOkHeader(contentLen, "text/html; charset=UTF-8");
                        msg += data;

                        return msg.getBytes(Charset.forName("UTF-8"));
                    }
                    default:
                        break;
                }

                if (location.startsWith("/getdata.php?sid=")) {

                    // Everything after "sid=" must equal sessionId, so any extra query parameter
                    // makes the comparison fail.
                    String sessionIdFromUrl = location.replace("/getdata.php?sid=", "");

                    if (sessionIdFromUrl.isEmpty() || !sessionIdFromUrl.equals(sessionId)) {
                        Log.d(getClass().getName(), "Invalid hash, Redirecting to login screen");
                        msg = buildRedirectResponse();
                        Log.d(getClass().getName(), msg);

                        return msg.getBytes(Charset.forName("UTF-8"));
                    }
                    // The listener is told before the list is built and sent.
                    listener.onDataRequested();
                    return sendRecordingsList();
                }
                else if (location.startsWith("/download/sid")) {
                    String path = "";

                    try {
                        // Decodes %xx escapes and '+' once, e.g. "%20" becomes a space, before the
                        // path is split.
                        path = URLDecoder.decode(location,
                                "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    // Expects "/download/sid<sessionId>/<name>": removing the prefix leaves
                    // "<sessionId>/<name>", so tokens[0] is the session and tokens[1] the file
                    // name, and any further segments are ignored.
                    String[] tokens = path.replace("/download/sid", "").split("/");

                    if (tokens.length < 2 || !tokens[0].equals(sessionId)) {
                        return buildForbiddenResponse().getBytes(Charset.forName("UTF-8"));
                    }

                    String src = tokens[1];
                    Log.d(getClass().getName(), "Downloading >>> "+src);
                    return sendFile(src);
                } else if (location.startsWith("/shutdown/sid/")) {

                    // Only a matching id triggers onShutdown, but every caller gets an empty 200
                    // reply.
                    String sessionIdFromUrl = location.replace("/shutdown/sid/", "");
                    if (!sessionIdFromUrl.isEmpty() && sessionIdFromUrl.equals(sessionId)) {
                        listener.onShutdown();
                    }

                    msg = buildOkHeader(0, "text");

                    return msg.getBytes(Charset.forName("UTF-8"));
                }

                return buildNotFoundResponse().getBytes(Charset.forName("UTF-8"));
            }
        }

        private String formatDate(long time) {
            Date date = new Date(time);

            String format = "dd-MM-yyyy";
            // Pattern uses the default locale; a fresh formatter per call keeps handler threads
            // from sharing one.
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            return sdf.format(date);
        }

        /**
         * Reads line by line and rejoins with "\r\n", so the served text has CRLF endings and
         * always ends with one; on any failure it returns "".
         */
        private String readRawResource(@RawRes int res) {
            try (InputStream inputStream = context.getResources().openRawResource(res);
                 BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {

                String line;
                StringBuilder buffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    buffer.append(line).append("\r\n");
                }
                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }


        @Override
        public void run() {

            // Each pass either returns after one request or closes the socket in the catch, which
            // ends the loop, so a connection serves at most one request.
            while(socket.isConnected() && !socket.isClosed()) {
                try {
                    BufferedReader buffRead = new BufferedReader(new InputStreamReader(
                            socket.getInputStream()));

                    StringBuilder header = new StringBuilder();
                    StringBuilder body = new StringBuilder();

                    String msg;
                    // A closed stream gives null here and the 30 s read timeout throws; both end
                    // in the catch below, which closes the socket.
                    msg = buffRead.readLine();


                    boolean isPost = msg.startsWith("POST");

                    header.append(msg).append('\n');
                    char ch;

                    int bodyLen = 0, bodyRead = 0;

                    while ((msg = buffRead.readLine()) != null) {
                        if (msg.length() <= 0) {
                            break; //Stop Reading Headers at this point
                        }

                        if (msg.startsWith("Content-Length: ")) {
                            // substring(16) skips "Content-Length: "; a value that is not a number
                            // throws and ends the request.
                            bodyLen = Integer.parseInt(msg.substring(16));
                        }
                        if (msg.startsWith("Origin:")) {
                            // substring(8) skips "Origin: " with its space.
                            origin = msg.substring(8);
                        }

                        header.append(msg).append('\n');
                    }

                    if (isPost) {
                        // Counts chars rather than bytes, which agree for ASCII form bodies such
                        // as "pin=0042".
                        while (bodyRead < bodyLen) {
                            ch = (char) buffRead.read();
                            body.append(ch);
                            bodyRead++;
                        }
                    }

                    byte[] result = handleRequest(isPost, header.toString(), body.toString());

                    if (result.length > 0) {
                        socket.getOutputStream().write(result);
                        socket.getOutputStream().flush();
                    }

                    // Closing the reader also closes the socket's input stream; the explicit close
                    // and return end this connection.
                    buffRead.close();
                    socket.close();
                    return;
                }
                catch(Exception e) {
                    // The failure is reported, then the socket is closed so the loop condition
                    // fails.
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if(socket!=null && !socket.isClosed()) {
                        try {
                            socket.close();
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }

        }

        /**
         * Called by shutdown from another thread; closing the socket makes a blocked read or write
         * on this handler throw.
         */
        void close() {
            try {
                socket.close();
            }
            catch (Exception e) {
            }
        }
    }
}
