package com.sollatra.voicerecorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.sollatra.voicerecorder.core.Mp3Encoder;
import com.sollatra.voicerecorder.jobs.HostMediaPlayer;
import com.sollatra.voicerecorder.ui.PlayerActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.consent.RecordingDatabase;

/**
 * The part of playback that Android itself does and Robolectric leaves out, and recordings made as the app makes them.
 * The three shadows are registered for all tests in robolectric.properties.
 */
public final class MediaHost {

    static final List<MediaPlayer> players = new ArrayList<>();

    private MediaHost() {
    }

    /**
     * The media session service: a session's controllers hand their commands to the session's callback, as the
     * system service does, and read back the metadata the session published.
     */
    @Implements(MediaSessionManager.class)
    public static class SessionService extends ShadowMediaSessionManager {
        @RealObject
        MediaSessionManager real;

        @Implementation
        @Override
        protected void __constructor__(Context context) {
            super.__constructor__(context);
            final ISessionManager stock = ReflectionHelpers.getField(real, "mService");
            ReflectionHelpers.setField(real, "mService", proxy(ISessionManager.class, (self, method, args) ->
                    method.getName().equals("createSession")
                            ? new Session((String) args[0], (ISessionCallback) args[1]).binder
                            : method.invoke(stock, args)));
        }
    }

    /** Controllers of a bridged session read its published metadata. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController real;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            Object binder = ReflectionHelpers.getField(real, "mSessionBinder");
            if (binder != null && Proxy.isProxyClass(binder.getClass())
                    && Proxy.getInvocationHandler(binder) instanceof Bridge) {
                return ((Session) ((Bridge) Proxy.getInvocationHandler(binder)).target).metadata;
            }
            return super.getMetadata();
        }
    }

    /** One media session: its ISession, and the ISessionController its controllers talk to. */
    static class Session implements InvocationHandler {
        final String packageName;
        final ISessionCallback callback;
        final ISession binder;
        final ISessionController controller;
        volatile MediaMetadata metadata;

        Session(String packageName, ISessionCallback callback) {
            this.packageName = packageName;
            this.callback = callback;
            binder = proxy(ISession.class, this);
            controller = proxy(ISessionController.class, this);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (self == binder) {
                if (name.equals("getController")) {
                    return controller;
                }
                if (name.equals("setMetadata")) {
                    metadata = (MediaMetadata) args[0];
                }
                return none(method);
            }
            switch (name) {
                case "getMetadata":
                    return metadata;
                case "getPackageName":
                    return packageName;
                case "sendMediaButton":
                    callback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                default:
                    break;
            }
            String action = name.startsWith("send") ? name.substring(4) : name;
            String target = "on" + Character.toUpperCase(action.charAt(0)) + action.substring(1);
            int count = args == null ? 0 : args.length;
            for (Method on : ISessionCallback.class.getMethods()) {
                if (on.getName().equals(target) && on.getParameterCount() == count + 2 && count > 0) {
                    Object[] forwarded = new Object[count + 2];
                    forwarded[0] = args[0];
                    forwarded[1] = Process.myPid();
                    forwarded[2] = Process.myUid();
                    System.arraycopy(args, 1, forwarded, 3, count - 1);
                    return on.invoke(callback, forwarded);
                }
            }
            return none(method);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Bridge(handler));
    }

    /** An in-process binder interface: its own Binder identity, the rest to the target. */
    static class Bridge implements InvocationHandler {
        final InvocationHandler target;
        final Binder binder = new Binder();

        Bridge(InvocationHandler target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "bridge";
                default:
                    return target.invoke(self, method, args);
            }
        }
    }

    private static Object none(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == long.class) {
            return 0L;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }

    /** Before each test: the players of this test are the ones the host lists. */
    public static void reset() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The player the playback service made last. */
    public static MediaPlayer player() {
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    public static HostMediaPlayer shadowPlayer() {
        return Shadow.extract(player());
    }

    /**
     * A recording the app made: a 16-bit mono 8 kHz WAV in the recordings folder whose 0.25 s blocks have the given
     * peak levels, and its database row. The host's player learns its length.
     */
    public static File wav(String name, int... blockPeaks) throws Exception {
        int blockSamples = 2000;
        short[] samples = new short[blockPeaks.length * blockSamples];
        for (int i = 0; i < samples.length; i++) {
            int peak = blockPeaks[i / blockSamples];
            samples[i] = (short) (i % 2 == 0 ? peak : -peak);
        }
        File file = new File(folder(), name);
        ByteBuffer data = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples) {
            data.putShort(sample);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        return row(file, blockPeaks.length * 250, null);
    }

    /** A recording of the given length at an even level. */
    public static File steady(String name, int seconds) throws Exception {
        int[] peaks = new int[seconds * 4];
        java.util.Arrays.fill(peaks, 3000);
        return wav(name, peaks);
    }

    /** A one-finger touch event at x, halfway down the view. */
    public static void touch(View view, int action, float x) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** A recording made through the app's own MP3 encoder: a 44.1 kHz mono tone of the given length. */
    public static File mp3(String name, int millis) throws Exception {
        File file = new File(folder(), name);
        Mp3Encoder encoder = new Mp3Encoder();
        encoder.setFormat(44100, 64, (short) 1);
        encoder.setAsync(false);
        encoder.open(file.getAbsolutePath());
        short[] block = new short[1152];
        for (int done = 0; done < millis * 441 / 10; done += block.length) {
            for (int i = 0; i < block.length; i++) {
                block[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (done + i) / 44100.0));
            }
            encoder.writeShorts(block, block.length);
        }
        encoder.finish(millis);
        return row(file, millis, null);
    }

    /** Its database row as the recorder saves it (duration in whole seconds), and its length for the host's player. */
    public static File row(File file, int millis, String bookmarks) {
        RecordingDatabase.getInstance(app()).insertRecording(file, millis / 1000, file.getName(), null, bookmarks,
                -1, false, null, null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 50));
        return file;
    }

    private static File folder() {
        File folder = Utils.getRecordingsFolder(app());
        folder.mkdirs();
        return folder;
    }

    /** The app from its launcher, then a tap on the recording's row in the list: the screen that opens. */
    public static <T> T openFromList(String name) throws Exception {
        return tapRow(AppStart.launch(), name);
    }

    /** A tap on the recording's row in the list of the main screen: the screen that opens. */
    public static <T> T tapRow(android.app.Activity main, String name) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle(10);
            RecyclerView list = main.findViewById(R.id.recycler_view);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int r = 0; r < list.getChildCount(); r++) {
                TextView text = list.getChildAt(r).findViewById(R.id.name);
                if (text != null && text.getText().toString().equals(name)) {
                    list.getChildAt(r).findViewById(R.id.main_layout).performClick();
                    idle(0);
                    @SuppressWarnings("unchecked")
                    T opened = (T) AppStart.follow(main);
                    return opened;
                }
            }
            Thread.sleep(10);
        }
        fail("no row " + name);
        return null;
    }

    /** The player opened with the intent a row of the list builds, once it has started playing. */
    public static PlayerActivity open(File file) throws Exception {
        Intent intent = new Intent(app(), PlayerActivity.class).putExtra(PlayerActivity.EXTRA_DATA, file.getAbsolutePath());
        PlayerActivity player = (PlayerActivity) AppStart.start(intent);
        idle(500);
        return player;
    }

    /** The user leaves the screen: it goes through pause, stop and destroy. */
    public static void leave(android.app.Activity activity) {
        activity.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        idle(100);
    }

    public static PlaybackStateCompat state(PlayerActivity player) {
        return MediaControllerCompat.getMediaController(player).getPlaybackState();
    }

    /** The running instance of one of the app's services. */
    public static <T extends Service> T running(Class<T> type) {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "realBoundServices");
        Map<ComponentName, ?> records = ReflectionHelpers.getField(bound, "records");
        Object record = records.get(new ComponentName(app(), type));
        return record == null ? null : type.cast(ReflectionHelpers.getField(record, "service"));
    }

    /** Hands the service starts the app asked for to the running service, as the system does. */
    public static void deliverStarts() {
        Intent intent;
        int id = 100;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Service service = running(serviceClass(intent));
            if (service != null) {
                service.onStartCommand(intent, 0, id++);
            }
        }
        idle(0);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
