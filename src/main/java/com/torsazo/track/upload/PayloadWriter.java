/*
 * Batch contract: beginBatch, then any number of writeLine calls, then endBatch; both batch
 * methods return the writer for chaining.
 */
package com.torsazo.track.upload;

import java.io.Closeable;
import java.io.IOException;

public abstract class PayloadWriter implements Closeable {

    public abstract PayloadWriter beginBatch() throws IOException;

    public abstract boolean writeLine(String line) throws IOException;

    public abstract PayloadWriter endBatch() throws IOException;

}
