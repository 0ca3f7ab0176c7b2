package com.torsazo.track.upload;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torsazo.android.common.utils.LogUtil;

import d.aa;
import d.u;
import d.v;
import d.y;
import d.z;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public abstract class HttpPayloadWriter extends PayloadWriter {

    private final v client;

    /**
     * Null until `beginBatch` and again after a successful `endBatch`. Calling `writeLine` outside
     * a batch throws.
     */
    private StringBuilder buffer;

    public HttpPayloadWriter(int retryTimes) {
        LogUtil.debug("LogSDK", "Create TorsazoPayloadWriter for %dth retry", retryTimes);
        client = new v.a_2()
                .a(15L, TimeUnit.SECONDS)
                .c(60L, TimeUnit.SECONDS)
                .b(30L, TimeUnit.SECONDS)
                .a();
    }

    protected abstract String getUploadUrl();

    /**
     * UTF-8 is always present in Java. The platform-default fallback only keeps the checked
     * exception out of callers.
     */
    protected byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    @Override
    public PayloadWriter beginBatch() throws IOException {
        LogUtil.debug("LogSDK", "beginBatchArray()");
        buffer = new StringBuilder(4096);
        return this;
    }

    /**
     * Empty or null lines are skipped. Every other line is ended with '\n'. Always returns true.
     */
    @Override
    public boolean writeLine(String line) throws IOException {
        if (!TextUtils.isEmpty(line)) {
            buffer.append(line).append('\n');
        }
        return true;
    }

    @Override
    public PayloadWriter endBatch() throws IOException {
        LogUtil.debug("LogSDK", "endBatchArray()");
        final byte[] uncompressed = toBytes(buffer.toString());
        LogUtil.debug("LogSDK", "size before compression %d", uncompressed.length);

        // The whole batch is compressed at once. The gzip header below tells the server how to
        // decode the body.
        final byte[] bytes = gzip(uncompressed);
        LogUtil.debug("LogSDK", "size after compression %d", bytes.length);

        String uploadUrl = getUploadUrl();
        LogUtil.debug("LogSDK", "Send request to %s with %d bytes", uploadUrl, bytes.length);

        final long startTime = SystemClock.elapsedRealtime();
        final y request = new y.a_2()
                .a(uploadUrl)
                .b("Content-Encoding", "gzip")
                .a(z.a(u.a("text/plain;charset=UTF-8"), bytes))
                .a();
        try (aa response = client.a(request).a()) {
            final float tookSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
            // Example: 2048 bytes in 0.50 s logs 4.00 kB/s. A zero elapsed time gives an infinite
            // rate.
            LogUtil.debug("LogSDK", "upload log response (took %.2fs, %.2fkB/s): " + response,
                    tookSeconds,
                    (bytes.length / 1024f) / tookSeconds);
        }
        buffer = null;
        return this;
    }

    @Override
    public void close() throws IOException {
        LogUtil.debug("LogSDK", "close()");
    }

    public static byte[] gzip(byte[] data) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        final GZIPOutputStream gzipOs = new GZIPOutputStream(os);
        gzipOs.write(data);
        // Closing writes the gzip trailer. Reading the bytes before this would give a truncated
        // stream.
        gzipOs.close();

        final byte[] result = os.toByteArray();
        os.close();
        return result;
    }

}
