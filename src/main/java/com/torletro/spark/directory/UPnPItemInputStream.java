/*
 * Wraps an input stream with a size given by the caller and counts the bytes used up by read and
 * skip, so current() gives the position within the stream.
 */
package com.torletro.spark.directory;

import java.io.IOException;
import java.io.InputStream;

public class UPnPItemInputStream {
    private InputStream	mInputStream = null;
    /**
     * Starts at -1, and the constructor stores the caller's value without checking it against the
     * stream.
     */
    private long 		mSize = -1;
    private long 		mCurrent = 0;

    public UPnPItemInputStream(InputStream inputStream, long size) {
        mInputStream = inputStream;
        mSize = size;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public long size() {
        return mSize;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int len = mInputStream.read(buffer, offset, length);
        // -1 marks the end of the stream and is not a byte count
        if (len > 0)
            mCurrent += len;
        return len;
    }

    public long skip(long byteCount) throws IOException {
        long cnt = mInputStream.skip(byteCount);
        // Adds the count the stream reports as skipped, which can be less than the count asked
        // for.
        mCurrent += cnt;
        return cnt;
    }

    public void close() throws IOException {
        mInputStream.close();
    }

    public long current() {
        return mCurrent;
    }
}
