/*
 * Binds callers to the recording service and keeps the one remote interface in a static field
 * shared by all of them. bindRecordService wraps the caller's connection in a proxy that sets
 * ServiceBinder.service on connect and clears it on disconnect, forwarding each event to the
 * caller's own connection. The service is also started, so it outlives the binding.
 */
package app.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.ipc.IRecordService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.service.RecordService;

import java.util.HashMap;

public class ServiceBinder {

    /**
     * Null until the first connection and again after any disconnect, so every reader must check
     * for null.
     */
    public static IRecordService service;

    private static HashMap<Context, ConnectionProxy> connections  = new HashMap<>();

    public static boolean bindRecordService(Context context, ServiceConnection connection) {
        Intent intent=new Intent(context, RecordService.class);
        intent.setAction(RecordService.class.getName()+".BIND");
        intent.setClass(context, RecordService.class);
        ConnectionProxy proxy = new ConnectionProxy(connection);
        // BIND_AUTO_CREATE creates the service if it is not running; the other two flags rank the
        // service's process at least as high as the client's.
        if(context.bindService(intent, proxy, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT)) {
            try {
                // Starting as well as binding keeps the service running after the last client
                // unbinds; Android can throw IllegalStateException here while the app is in the
                // background, which is reported and ignored, so the bind still counts as success.
                context.startService(new Intent(context, RecordService.class));
            }catch(IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }
        else {
            return false;
        }
    }

    private static class ConnectionProxy implements ServiceConnection {

        ServiceConnection delegate;

        ConnectionProxy(ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Set before the delegate runs, so the caller's callback can already use the shared
            // service.
            ServiceBinder.service = IRecordService.Stub.asInterface(iBinder);

            if(delegate!=null) {
                delegate.onServiceConnected(componentName, iBinder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            if(delegate!=null) {
                delegate.onServiceDisconnected(componentName);
            }

            // Cleared only after the delegate returns, so the caller's disconnect callback still
            // sees the old reference.
            service = null;
        }
    }

    public static class EmptyHolder {}
}
