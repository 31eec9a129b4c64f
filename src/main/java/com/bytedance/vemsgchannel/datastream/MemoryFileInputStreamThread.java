/*
 * Receives a stream of chunks that another side writes into a shared memory file and hands each
 * chunk to an IRemoteStreamChannelListener. The run loop repeats a handshake through the
 * IStreamLockInterface. It blocks in waitRemoteStreamReady until a chunk is present, reads a
 * 4-byte length header and then that many payload bytes from the start of the file, delivers them,
 * and calls readCompleted so the writer may overwrite the file. An EOF header, or any read or
 * remote failure, ends the loop through close(). The data listener is set from other threads and
 * is read and cleared only while holding this object's monitor.
 */
package com.bytedance.vemsgchannel.datastream;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads data chunks from a shared memory file descriptor and forwards them to the stream listener.
 */
public class MemoryFileInputStreamThread extends Thread {

    /**
     * Notified from every close() call with the stream id, on whichever thread called close().
     */
    public interface OnCloseListener {
        void onThreadClose(String streamId);
    }

    private final String mStreamId;

    /**
     * Largest payload length accepted from a header; any larger header is rejected as invalid.
     */
    private final int mCapacity;

    private final ParcelFileDescriptor mDescriptor;

    private final FileInputStream mFileInputStream;

    private OnCloseListener mListener;

    public MemoryFileInputStreamThread(String streamId, int capacity, ParcelFileDescriptor descriptor, IStreamLockInterface readLock) {
        super("DataStream_" + streamId);
        mStreamId = streamId;
        mCapacity = capacity;
        mDescriptor = descriptor;
        mFileInputStream = new FileInputStream(descriptor.getFileDescriptor());
        mRemoteLock = readLock;
    }

    /**
     * Checked only at the top of each loop pass, so setting it lets the current pass finish before
     * run returns.
     */
    private AtomicBoolean mClose = new AtomicBoolean();

    private IRemoteStreamChannelListener mDataStreamListener;

    private IStreamLockInterface mRemoteLock;

    /**
     * Stops the loop and reports the id to the close listener. It then calls onClosed on the data
     * listener and drops it, so a second close() or a later chunk or failure reaches no data
     * listener.
     */
    public void close() {
        mClose.set(true);
        if (mListener != null) {
            mListener.onThreadClose(mStreamId);
        }
        synchronized (this) {
            if (mDataStreamListener != null) {
                mDataStreamListener.onClosed();
            }
            mDataStreamListener = null;
        }
    }

    /**
     * Reused for every 4-byte header; ByteBuffer reads it big-endian, the same order
     * MemoryFileOutputStream writes it in.
     */
    private byte[] mControlBuffer = new byte[MemoryFileOutputStream.CONTROL_BYTE_LENGTH];

    @Override
    public void run() {
        while (!mClose.get()) {
            try {
                mRemoteLock.waitRemoteStreamReady();
                // Every chunk is written from offset 0 of the shared file, so the position is
                // reset before each header read.
                mFileInputStream.getChannel().position(0);
                mFileInputStream.read(mControlBuffer, 0, MemoryFileOutputStream.CONTROL_BYTE_LENGTH);
                final int readLength = ByteBuffer.wrap(mControlBuffer).getInt();
                if (readLength == MemoryFileOutputStream.EOF) {
                    close();
                } else if (readLength < 0 || readLength > mCapacity) {
                    throw new IOException("invalid chunk length: " + readLength);
                } else {
                    byte[] bytes = new byte[readLength];
                    // Only an end-of-stream result skips delivery; any other read result passes
                    // the whole array on.
                    if (mFileInputStream.read(bytes) != MemoryFileOutputStream.EOF) {
                        synchronized (this) {
                            if (mDataStreamListener != null) {
                                mDataStreamListener.onReceiveStream(mStreamId, bytes);
                            }
                        }
                    }

                }
                // Also runs after an EOF header, which releases the writer's wait for the EOF to
                // be consumed.
                mRemoteLock.readCompleted();
            } catch (RemoteException | IOException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (mDataStreamListener != null) {
                        mDataStreamListener.onFailed(Constant.ERROR_CODE_STREAM_INTERRUPTED, "remote exception close:" + e.getMessage());
                    }
                }
                close();
            }
        }
    }

    public void setDataStreamListener(IRemoteStreamChannelListener listener) {
        synchronized (this) {
            mDataStreamListener = listener;
        }
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mListener = listener;
    }
}
