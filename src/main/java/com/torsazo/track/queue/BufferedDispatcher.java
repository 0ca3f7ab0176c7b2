/*
 * Persists JSON payloads in a file-backed queue and uploads them in batches. enqueue drops empty
 * or oversized payloads and posts the rest to a dedicated handler thread, which appends them to
 * the QueueFile and evicts the oldest element once the queue holds 5000. When the element count
 * reaches the flush threshold, or when the fixed-rate scheduler calls flush, an upload task is
 * submitted to the network executor. Eviction and upload hold the same lock, so neither removes
 * from the head of the queue while the other is working there.
 */
package com.torsazo.track.queue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.torsazo.android.common.utils.IoUtils;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.track.JsonSerializer;
import com.torsazo.track.upload.PayloadWriter;
import com.torsazo.track.upload.PayloadWriterFactory;
import com.torsazo.track.util.Utils;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BufferedDispatcher implements PayloadDispatcher {
    // Maximum number of payload bytes read from the queue per upload
    private static final int MAX_BATCH_SIZE = 2621440;
    /**
     * Counts queue elements, not bytes.
     */
    private static final int MAX_QUEUE_SIZE = 5000;
    /**
     * Measured in chars via String.length, not in encoded UTF-8 bytes.
     */
    private static final int MAX_PAYLOAD_SIZE = 15360;
    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Guards head removal, both by eviction and by a completed upload.
     */
    private final Object lock = new Object();
    private final JsonSerializer serializer = JsonSerializer.INSTANCE;

    private ExecutorService executor;
    private final HandlerThread handlerThread;
    private final Handler handler;
    private final ScheduledExecutorService scheduler;

    private final PayloadWriterFactory uploaderFactory;
    private QueueFile queueFile;

    /**
     * Queue element count at which adding a payload triggers an upload.
     */
    private int flushThreshold;

    /**
     * Starts the handler thread and schedules flush at a fixed rate, first running after one full
     * interval. The interval must be positive, or scheduleAtFixedRate throws
     * IllegalArgumentException.
     */
    private BufferedDispatcher(Context context, QueueFile queueFile,
                               ExecutorService networkExecutor, PayloadWriterFactory uploaderFactory,
                               long flushIntervalInMillis, int flushQueueSize) {
        this.uploaderFactory = uploaderFactory;
        this.executor = networkExecutor;
        this.flushThreshold = flushQueueSize;
        this.queueFile = queueFile;

        handlerThread = new HandlerThread("BufferedDispatcher",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        scheduler = Executors.newScheduledThreadPool(1,
                new Utils.BackgroundThreadFactory());
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, flushIntervalInMillis, flushIntervalInMillis,
                TimeUnit.MILLISECONDS);
    }

    /**
     * If an existing file cannot be opened, it is deleted and recreated empty, losing its
     * payloads. If the delete fails, an IOException is thrown.
     */
    private static QueueFile openQueueFile(File queueDir, String queueFileName)
            throws IOException {
        ensureDirectory(queueDir);
        File file = new File(queueDir, queueFileName);
        try {
            return new QueueFile(file);
        } catch (IOException e) {
            if (!file.delete()) {
                throw new IOException("Could not create queue file (" + queueFileName + ""
                        + queueDir + ".");
            }
            return new QueueFile(file);
        }
    }

    private static void ensureDirectory(File dir) throws IOException {
        // The final isDirectory check covers a directory that appeared between the exists and
        // mkdirs calls.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory at " + dir);
        }
    }

    /**
     * Places the queue in the app-private "log_queue" directory. Any IOException becomes an
     * unchecked IOError, so a queue that cannot be opened fails creation outright.
     */
    public static synchronized BufferedDispatcher create(Context context,
                                                         ExecutorService networkExecutor,
                                                         String fileName, PayloadWriterFactory uploaderFactory,
                                                         long flushInterval, int flushQueueSize) {
        QueueFile queueFile;
        try {
            File parentDir = context.getDir("log_queue", Context.MODE_PRIVATE);
            queueFile = openQueueFile(parentDir, fileName);
        } catch (IOException e) {
            throw new IOError(e);
        }

        return new BufferedDispatcher(context, queueFile, networkExecutor,
                uploaderFactory, flushInterval, flushQueueSize);
    }

    /**
     * Rejects null, empty or overlong payloads with a warning; a 15361-char payload is dropped.
     * Accepted payloads are stored asynchronously on the handler thread, in call order.
     */
    @Override
    public void enqueue(String payload) {
        if (Utils.isNullOrEmpty(payload)
                || payload.length() > MAX_PAYLOAD_SIZE) {
            Logger.warn("LogSDK", "Dispatcher Could not serialize payload %s",
                    payload);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                storePayload(payload);
            }
        });
    }

    private void storePayload(String payload) {
        addPayload(payload);
    }

    private void addPayload(String payload) {
        // Checked without the lock first, then again inside it, because an upload holding the lock
        // may have drained the queue in the meantime. A failed removal counts as corruption and
        // clears the whole queue.
        if (queueFile.size() >= MAX_QUEUE_SIZE) {
            synchronized (lock) {
                if (queueFile.size() >= MAX_QUEUE_SIZE) {
                    Utils.debug(
                            "Queue is at max capacity (%s), removing oldest payload.",
                            queueFile.size());
                    try {
                        queueFile.remove();
                    } catch (Exception e) {
                        handleCorruptQueue(e);
                    }
                }
            }
        }

        try {
            if (Utils.isNullOrEmpty(payload)
                    || payload.length() > MAX_PAYLOAD_SIZE) {
                throw new IOException("Could not serialize payload " + payload);
            }
            queueFile.add(payload.getBytes(utf8));
        } catch (IllegalArgumentException e) {
            handleCorruptQueue(e);
        } catch (IOException e) {
            Utils.error(e, "Could not add payload %s to queue: %s.", payload, queueFile);
        }

        Utils.debug("Enqueued %s payload. Queue size is now : %s.", payload, queueFile.size());
        // Runs even when the add failed, so an existing backlog can still trigger an upload.
        if (queueFile.size() >= flushThreshold) {
            scheduleUpload();
        }
    }

    /**
     * Does nothing when the queue is empty or the network is unavailable. The submitted task takes
     * the lock, so uploads run one at a time.
     */
    private void scheduleUpload() {
        if (!isUploadReady()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    uploadPayloads();
                }
            }
        });
    }

    /**
     * Readiness is checked again because the queue or network may have changed between submission
     * and execution.
     */
    private void uploadPayloads() {
        if (!isUploadReady()) {
            return;
        }

        Utils.debug("Uploading payloads in queue to Segment.");

        int totalWritten = 0;
        PayloadWriter payloadWriter = null;
        try {
            // Tags this thread's socket traffic for network usage statistics; the tag is cleared
            // in finally.
            TrafficStats.setThreadStatsTag(305397761);
            HashMap<String, String> flags = new HashMap<>();
            // totallines holds the element count at the start, which can exceed the number
            // actually sent in this batch.
            flags.put("totallines", String.valueOf(queueFile.size()));
            payloadWriter = uploaderFactory.create(flags);
            payloadWriter.beginBatch();
            final PayloadWriter writer = payloadWriter;
            // batch[0] holds bytes sent and batch[1] holds elements sent. An array is used because
            // the anonymous reader cannot assign captured locals.
            final int[] batch = new int[2];
            queueFile.forEach(new QueueFile.ElementReader() {
                @Override
                public void read(InputStream in, int length) throws IOException {
                    // The limit is checked before reading, so a batch can overshoot. At 2,620,000
                    // bytes, a 15,000-byte element is still added, giving 2,635,000. After the
                    // limit, forEach still visits the remaining elements but skips them.
                    if (batch[0] >= MAX_BATCH_SIZE) {
                        return;
                    }
                    byte[] payload = new byte[length];
                    if (in.read(payload) == length && writer.writeLine(new String(payload, utf8))) {
                        batch[0] += length;
                        batch[1]++;
                    } else {
                        // A short read or a rejected line ends the batch without counting that
                        // element, so it and every later element stay queued.
                        batch[0] = MAX_BATCH_SIZE;
                    }
                }
            });
            // Removal happens only after endBatch succeeds. It takes exactly batch[1] elements
            // from the head, matching the oldest-first order in which forEach supplied them.
            payloadWriter.endBatch();
            for (totalWritten = 0; totalWritten < batch[1]; totalWritten++) {
                queueFile.remove();
            }
        } catch (IOException e) {
            Utils.error(e, "Error while uploading payloads");
            return;
        } catch (NoSuchElementException e) {
            Utils.error(e, "Unable to remove payload from queueFile: %s",
                    queueFile);
            throw e;
        } catch (OutOfMemoryError e) {
            Logger.error("LogSDK", "queue file peek oom:" + e);
            handleCorruptQueue(e);
            return;
        } finally {
            IoUtils.closeQuietly(payloadWriter);
            TrafficStats.clearThreadStatsTag();
        }

        Utils.debug("Uploaded %s payloads. Queue size is now %s.",
                totalWritten, queueFile.size());
    }

    /**
     * Drops every pending payload, not just the bad one. A failure to clear is only logged.
     */
    private void handleCorruptQueue(Throwable e) {
        Utils.error(e, "Queue File corrupted");
        try {
            queueFile.clear();
        } catch (IOException ignored) {
            Utils.error(e, "Could not clear queue: %s.", queueFile);
        }
    }

    @SuppressLint("MissingPermission")
    private boolean isUploadReady() {
        return queueFile.size() > 0 && uploaderFactory.isNetworkAvailable();
    }

    /**
     * Posts to the handler, so the upload check runs after any store already posted and sees those
     * payloads.
     */
    public void flush() {
        post(new Runnable() {
            @Override
            public void run() {
                scheduleUpload();
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
