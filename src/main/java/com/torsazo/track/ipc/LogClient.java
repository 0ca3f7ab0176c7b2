/*
 * Forwards tracked events from one process-wide client to a log service reached over Binder. The
 * first `send` builds a handler on its own background thread, and every `send` after that wraps
 * the event and its properties in a request and posts it without waiting. On that thread the
 * handler checks that the service exists, connects when the connector's state is not 3, and calls
 * `track` with the properties serialized to JSON. Each call to the binder provider makes a new
 * connector, so `isAvailable` never shares the handler's connector.
 */
package com.torsazo.track.ipc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.torsazo.android.common.service.ServiceConnector;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.track.EventSink;
import com.torsazo.track.JsonSerializer;
import com.torsazo.track.Properties;

import java.io.IOException;
import java.util.Objects;

/**
 * Event sink that hands each tracked event to a bound log service through a background handler, so
 * `send` never waits on binding or IPC.
 */
public class LogClient implements EventSink {

    /**
     * Set once, from getApplicationContext in getInstance, so the static instance holds the
     * application context rather than the caller's.
     */
    private final Context context;
    @SuppressLint("StaticFieldLeak")
    private static volatile LogClient instance;
    /**
     * Built on the first send and then reused for the life of the client; volatile so the
     * double-checked lock in send publishes a fully built handler to other threads.
     */
    private volatile Handler handler;
    /**
     * Each createBinder call builds a new connector: one for the handler, and one more on every
     * isAvailable call.
     */
    private BinderProvider binderProvider = new DefaultBinderProvider();

    private LogClient(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking: the volatile read skips the lock once the client exists, and the
     * second check inside the lock stops two threads from creating two clients. The context passed
     * on any later call is ignored.
     */
    public static LogClient getInstance(Context context) {
        Objects.requireNonNull(context, "Context must not be null.");
        if (instance == null) {
            synchronized (LogClient.class) {
                if (instance == null) {
                    instance = new LogClient(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void send(String event, Properties properties) {
        // Same double-checked pattern as getInstance, locking on this client, so only the first
        // send starts the handler thread and builds the connector.
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = new TrackHandler(binderProvider.createBinder(context));
                }
            }
        }

        TrackRequest request = new TrackRequest(event, properties);
        // Queued rather than run here: the handler thread handles requests one at a time, in
        // posting order.
        Message.obtain(handler, TrackHandler.WHAT_TRACK, request).sendToTarget();
    }

    /**
     * Asks only whether the service exists, using a connector of its own; it neither connects nor
     * touches the handler.
     */
    public boolean isAvailable() {
        ServiceConnector<LogService> connector = binderProvider.createBinder(context);
        return connector.serviceExists();
    }

    public interface BinderProvider {
        ServiceConnector<LogService> createBinder(Context context);
    }

    private static class DefaultBinderProvider implements BinderProvider {
        @Override
        public ServiceConnector<LogService> createBinder(Context context) {
            return new LogServiceConnector(context);
        }
    }

    private static class LogServiceConnector extends ServiceConnector {
        private LogServiceConnector(Context context) {
            super(context, "logsdk");
        }

        @Override
        protected Intent getBindIntent() {
            return new Intent("com.torsazo.android.log.BIND");
        }

        protected LogService asLogService(IBinder iBinder) {
            return LogService.Stub.asInterface(iBinder);
        }

        @Override
        protected Object toService(IBinder iBinder) {
            return asLogService(iBinder);
        }
    }

    /**
     * Serial worker on its own thread, holding one connector that every request uses.
     */
    private static class TrackHandler extends Handler {

        private final ServiceConnector<LogService> connector;
        private static final int WHAT_TRACK = 1;

        private TrackHandler(ServiceConnector<LogService> connector) {
            super(createLooper());
            this.connector = connector;
        }

        /**
         * Starts a new HandlerThread at background priority; getLooper blocks until that thread's
         * looper is ready.
         */
        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread("LogServiceBind", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return thread.getLooper();
        }

        /**
         * If the service is missing, the request is dropped with a warning. If the service is
         * still null after connecting, a copy of the same message goes to the back of this queue,
         * so it is retried after the requests already waiting.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_TRACK) {
                final TrackRequest request = (TrackRequest) msg.obj;
                if (!connector.serviceExists()) {
                    Logger.warn("LogSDK", "Log service not exist, skip message %s", request.eventName);
                    return;
                }
                if (connector.getState() != 3) {
                    connector.connect();
                }
                final LogService service = connector.getService();
                if (service == null) {
                    Logger.warn("LogSDK", "Log service still null after connect, may be disconnected?");
                    // re-post a copy of the message to try again
                    Message.obtain(msg).sendToTarget();
                } else {
                    sendTrack(service, request);
                }
            }
        }

        /**
         * Null properties are sent as an empty string rather than serialized. Every failure is
         * logged and swallowed so the handler thread keeps running: RemoteException for the IPC
         * call, IOException for serialization, and any other exception on its own.
         */
        private void sendTrack(LogService service, TrackRequest request) {
            final String event = request.eventName;
            final Properties properties = request.properties;

            try {
                service.track(event, properties == null ? "" : JsonSerializer.INSTANCE.serialize(properties));
            } catch (RemoteException e) {
                Logger.error("LogSDK", "Remote exception when track %s", e, event);
            } catch (IOException e) {
                Logger.error("LogSDK", "Properties format error. %s: %s", e, event, properties);
            } catch (Exception e) {
                Logger.error("LogSDK", "Old log sdk", e);
            }
        }
    }

    /**
     * Holder carried in Message.obj from send to handleMessage.
     */
    private static final class TrackRequest {
        public String eventName;
        public Properties properties;

        private TrackRequest(String eventName, Properties properties) {
            this.eventName = eventName;
            this.properties = properties;
        }
    }
}
