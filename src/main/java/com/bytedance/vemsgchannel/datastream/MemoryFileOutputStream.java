/*
 * Writes byte chunks into a shared memory file for a reader on another thread or process, one
 * chunk at a time. send copies each chunk into a pooled StreamBean and queues it.
 * StreamSenderThread takes each chunk, writes a 4-byte big-endian length header at offset 0 and
 * the payload at offset 4, then signals the reader. The reader is paced through the
 * IStreamLockInterface from getStreamLockInterface: waitRemoteStreamReady blocks until
 * mWriteCompleted is set, and readCompleted clears it and wakes the sender for the next chunk. On
 * close the sender drains the queue, writes an EOF header, waits for it to be read, then releases
 * the memory file.
 */
package com.bytedance.vemsgchannel.datastream;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryFileOutputStream {

    private final Object mWriteLock = new Object();

    private final Object mRemoteReadLock = new Object();

    private String mStreamId;

    private MemoryFile mMemoryFile;

    private ParcelFileDescriptor mDescriptor;

    private StreamSenderThread mSenderThread;

    /**
     * A setup failure closes the memory file made so far and throws IllegalStateException: a stream
     * without its file, descriptor or sender could carry nothing.
     */
    public MemoryFileOutputStream(int capacity) {
        try {
            mStreamId = FileDescriptorUtils.generateId();
            // Room for the header plus the largest payload; for example, capacity 1024 gives a
            // 1028-byte file.
            mMemoryFile = new MemoryFile(mStreamId, capacity + CONTROL_BYTE_LENGTH);
            // Handed to the reader through getDescriptor.
            mDescriptor = FileDescriptorUtils.getParcelFileDesc(mMemoryFile);
            if (mDescriptor == null) {
                throw new IOException("no descriptor for " + mStreamId);
            }
            mSenderThread = new StreamSenderThread();
            mSenderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mMemoryFile != null) {
                mMemoryFile.close();
            }
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the memory file and wakes a reader blocked in waitRemoteStreamReady, which otherwise
     * waits on a stream that gets no more data.
     */
    private void release() {
        if (mMemoryFile != null) {
            mMemoryFile.close();
        }
        synchronized (mRemoteReadLock) {
            mRemoteReadLock.notify();
        }
    }

    /**
     * With force EOF goes into the header and the memory file is released at once, so the woken
     * reader stops instead of reading the last chunk again. Otherwise the sender thread writes EOF
     * and releases the file itself once the reader has confirmed it.
     */
    public void close(boolean force) {
        if (force) {
            try {
                mMemoryFile.writeBytes(ByteBuffer.allocate(CONTROL_BYTE_LENGTH).putInt(EOF).array(), 0, 0,
                        CONTROL_BYTE_LENGTH);
            } catch (IOException e) {
                e.printStackTrace();
            }
            release();
        }
        if (mSenderThread != null) {
            mSenderThread.close();
        }
    }

    public ParcelFileDescriptor getDescriptor() {
        return mDescriptor;
    }

    public String getStreamId() {
        return mStreamId;
    }

    /**
     * True while a chunk or EOF sits in the memory file unconfirmed by readCompleted; the sender
     * waits while it is set and the reader waits while it is clear.
     */
    private final AtomicBoolean mWriteCompleted = new AtomicBoolean();

    private final IStreamLockInterface mStreamLockInterface = new IStreamLockInterface.Stub() {
        @Override
        public void readCompleted() throws RemoteException {
            synchronized (mWriteLock) {
                mWriteCompleted.set(false);
                mWriteLock.notify();
            }
        }

        @Override
        public void waitRemoteStreamReady() throws RemoteException {
            // Returns at once when a chunk is already pending, so a notify sent before the reader
            // arrived is not needed.
            synchronized (mRemoteReadLock) {
                if (!mWriteCompleted.get()) {
                    try {
                        mRemoteReadLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public IStreamLockInterface getStreamLockInterface() {
        return mStreamLockInterface;
    }

    /**
     * Pool of chunk holders. recycle drops the data reference and keeps at most BUFFER_SIZE spare
     * beans, discarding the rest.
     */
    private static class StreamBean {
        private static LinkedList<StreamBean> buffer = new LinkedList<>();

        static synchronized StreamBean obtain() {
            if (buffer.size() > 0) {
                return buffer.poll();
            }
            return new StreamBean();
        }

        static synchronized void recycle(StreamBean bean) {
            bean.data = null;
            bean.size = 0;
            bean.offset = 0;
            if (buffer.size() < BUFFER_SIZE) {
                buffer.offer(bean);
            }
        }

        static StreamBean obtain(String from, String to) {
            StreamBean bean = obtain();
            bean.from = from;
            bean.to = to;
            return bean;
        }

        private String from;
        private String to;
        private byte[] data;
        private int offset;
        private int size;
    }

    private static final int BUFFER_SIZE = 2;

    /**
     * Holds at most two chunks, so send blocks once two are waiting for the sender thread.
     */
    private final BlockingQueue<StreamBean> mStreamBeanQueue = new ArrayBlockingQueue<>(BUFFER_SIZE);

    public int send(byte[] bytes, int offset, int size) {
        StreamBean bean = StreamBean.obtain();
        try {
            // The copy keeps the first offset+size bytes so the slice stays addressable by offset;
            // for example, offset 3 and size 5 copy 8 bytes and the sender writes bytes 3 to 7.
            bean.data = Arrays.copyOf(bytes, offset + size);
            bean.offset = offset;
            bean.size = size;
            mStreamBeanQueue.put(bean);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return -1;
        }
        // Returns the requested size once the chunk is queued, -1 when interrupted before that.
        return size;
    }

    public static final int CONTROL_BYTE_LENGTH = 4;

    public static final int EOF = -1;

    static final boolean DEBUG = false;

    /**
     * Shared header buffer, written only by the sender thread.
     */
    private final ByteBuffer mControlBuffer = ByteBuffer.allocate(CONTROL_BYTE_LENGTH);

    private class StreamSenderThread extends Thread {

        public StreamSenderThread() {
            super("StreamSender_" + mStreamId);
        }

        private AtomicBoolean mClose = new AtomicBoolean();

        public void close() {
            mClose.set(true);
        }

        private void writeControlInfo(int value) throws IOException {
            // clear resets the position so putInt fills bytes 0 to 3; for example, 10 becomes 00
            // 00 00 0A at the start of the file.
            mControlBuffer.clear();
            mControlBuffer.putInt(value);
            mMemoryFile.writeBytes(mControlBuffer.array(), 0, 0, CONTROL_BYTE_LENGTH);
        }

        @Override
        public void run() {
            // After close() the loop keeps running until the queue is empty, so chunks queued
            // before close are still sent.
            while (!mClose.get() || mStreamBeanQueue.size() > 0) {
                try {
                    synchronized (mWriteLock) {
                        // Waits for readCompleted rather than overwrite a chunk the reader has not
                        // taken yet.
                        if (mWriteCompleted.get()) {
                            try {
                                mWriteLock.wait();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Polls, since a take() on an empty queue would never see close().
                    StreamBean bean = mStreamBeanQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (bean == null) {
                        continue;
                    }
                    writeControlInfo(bean.size);
                    mMemoryFile.writeBytes(bean.data, bean.offset, CONTROL_BYTE_LENGTH, bean.size);
                    StreamBean.recycle(bean);
                    // The flag is set and notified under the monitor the reader waits on, so the
                    // reader either sees the flag or is woken.
                    synchronized (mRemoteReadLock) {
                        mWriteCompleted.set(true);
                        mRemoteReadLock.notify();
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                    close();
                }
            }
            // wait until the reader has consumed the last chunk
            synchronized (mWriteLock) {
                try {
                    if (mWriteCompleted.get()) {
                        mWriteLock.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean eofWritten = true;
            try {
                // The reader ends its loop when it sees EOF in the header.
                writeControlInfo(EOF);
            } catch (IOException e) {
                e.printStackTrace();
                eofWritten = false;
            }
            synchronized (mRemoteReadLock) {
                mWriteCompleted.set(true);
                mRemoteReadLock.notify();
            }
            // This second wait matches the readCompleted the reader sends after handling EOF; only
            // then is the file released. A forced close already released it with its own EOF.
            synchronized (mWriteLock) {
                try {
                    if (eofWritten && mWriteCompleted.get()) {
                        mWriteLock.wait();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            release();
        }
    }
}
