package com.cyvoria.eReader.util.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte buffer joining an OutputStream to an InputStream: what is written can be read back in
 * order. A reader waits for data until the output is closed. With a size of -1 the buffer grows
 * as needed; otherwise a writer waits while the buffer is full.
 */
public class CircularByteBuffer {
    private byte[] buffer;
    private final boolean infinite;
    private int readPosition = 0;
    private int available = 0;
    private boolean outputClosed = false;
    private boolean inputClosed = false;

    public CircularByteBuffer(int size) {
        infinite = size == -1;
        buffer = new byte[infinite ? 1024 : size];
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                while (available == 0) {
                    if (outputClosed || inputClosed) return -1;
                    waitForChange();
                }
                int n = Math.min(len, available);
                for (int i = 0; i < n; i++) {
                    b[off + i] = buffer[(readPosition + i) % buffer.length];
                }
                readPosition = (readPosition + n) % buffer.length;
                available -= n;
                CircularByteBuffer.this.notifyAll();
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (CircularByteBuffer.this) {
                return available;
            }
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                inputClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                if (outputClosed) throw new IOException("output closed");
                while (len > 0) {
                    if (inputClosed) throw new IOException("input closed");
                    if (available == buffer.length) {
                        if (infinite) {
                            grow();
                        } else {
                            CircularByteBuffer.this.notifyAll();
                            waitForChange();
                            continue;
                        }
                    }
                    int writePosition = (readPosition + available) % buffer.length;
                    buffer[writePosition] = b[off++];
                    available++;
                    len--;
                }
                CircularByteBuffer.this.notifyAll();
            }
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                outputClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    };

    private void grow() {
        byte[] bigger = new byte[buffer.length * 2];
        for (int i = 0; i < available; i++) {
            bigger[i] = buffer[(readPosition + i) % buffer.length];
        }
        buffer = bigger;
        readPosition = 0;
    }

    private void waitForChange() throws IOException {
        try {
            wait();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
