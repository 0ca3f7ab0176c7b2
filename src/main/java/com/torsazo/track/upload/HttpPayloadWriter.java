/*
 * Collects log lines in a text buffer between beginBatch and endBatch, then gzips the whole batch
 * and posts it in one HTTP request to the URL a subclass supplies. Calls must come in order:
 * beginBatch creates the buffer, writeLine appends to it, and endBatch uploads it and then drops
 * it. A response that is not successful becomes an IOException, and the buffer is left as it was.
 */
package com.torsazo.track.upload;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torsazo.android.common.utils.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public abstract class HttpPayloadWriter extends PayloadWriter {

    private final OkHttpClient client;

    /**
     * Null before the first beginBatch and after each successful endBatch.
     */
    private StringBuilder buffer;

    public HttpPayloadWriter(int retryTimes) {
        Logger.debug("LogSDK", "Create TorsazoPayloadWriter for %dth retry", retryTimes);
        client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    protected abstract String getUploadUrl();

    protected byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    @Override
    public PayloadWriter beginBatch() throws IOException {
        Logger.debug("LogSDK", "beginBatchArray()");
        buffer = new StringBuilder(4096);
        return this;
    }

    @Override
    public boolean writeLine(String line) throws IOException {
        // Null and empty lines are dropped, and each line that is kept ends with a newline, so the
        // body is newline-delimited text. The result is always true.
        if (!TextUtils.isEmpty(line)) {
            buffer.append(line).append('\n');
        }
        return true;
    }

    @Override
    public PayloadWriter endBatch() throws IOException {
        Logger.debug("LogSDK", "endBatchArray()");
        final byte[] uncompressed = toBytes(buffer.toString());
        Logger.debug("LogSDK", "size before compression %d", uncompressed.length);

        final byte[] bytes = gzip(uncompressed);
        Logger.debug("LogSDK", "size after compression %d", bytes.length);

        String uploadUrl = getUploadUrl();
        Logger.debug("LogSDK", "Send request to %s with %d bytes", uploadUrl, bytes.length);

        final long startTime = SystemClock.elapsedRealtime();
        final Request request = new Request.Builder()
                .url(uploadUrl)
                .header("Content-Encoding", "gzip")
                .post(RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), bytes))
                .build();
        try (Response response = client.newCall(request).execute()) {
            // The rate is compressed kilobytes over elapsed seconds; for example, 51200 bytes in
            // 2.0 s logs 25.00 kB/s.
            final float tookSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
            Logger.debug("LogSDK", "upload log response (took %.2fs, %.2fkB/s): " + response,
                    tookSeconds,
                    (bytes.length / 1024f) / tookSeconds);
            // Thrown after try-with-resources closes the response; because buffer is cleared only
            // on success, a failed batch keeps its lines.
            if (!response.isSuccessful()) {
                throw new IOException("upload log failed: " + response);
            }
        }
        buffer = null;
        return this;
    }

    @Override
    public void close() throws IOException {
        Logger.debug("LogSDK", "close()");
    }

    /**
     * close on the GZIP stream finishes the stream and writes its trailer, so it must run before
     * toByteArray, or the output would be cut short.
     */
    public static byte[] gzip(byte[] data) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        final GZIPOutputStream gzipOs = new GZIPOutputStream(os);
        gzipOs.write(data);
        gzipOs.close();

        final byte[] result = os.toByteArray();
        os.close();
        return result;
    }

}
