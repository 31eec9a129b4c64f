/*
 * Binder callback contract through which a message channel delivers traffic to a receiver.
 * onMessage carries text with from, to and body strings. onMemoryFileInputStream hands over a
 * shared-memory stream as a file descriptor, a length and a lock binder. onBinaryMessage carries a
 * parcelable payload next to a text packet. Stub runs in the receiving process and sends each
 * transaction code to the matching method; Proxy runs in the sender and marshals the same
 * arguments in the same order. Nullable parcelables travel behind an int flag, and a static
 * fallback answers calls the remote side does not handle.
 */
package com.bytedance.vemsgchannel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.api.VeBinaryMessage;

public interface IMsgChannelInterfaceV2 extends IInterface {

    void onMessage(String from, String to, String msg) throws RemoteException;

    void onMemoryFileInputStream(String streamId, int length, ParcelFileDescriptor fd, IStreamLockInterface sli) throws RemoteException;

    void onBinaryMessage(String fromRole, String toRole, String messagePacket, VeBinaryMessage binaryMessage) throws RemoteException;

    abstract class Stub extends Binder implements IMsgChannelInterfaceV2 {
        private static final String DESCRIPTOR = "com.bytedance.vemsgchannel.IMsgChannelInterfaceV2";

        /**
         * Shared with the sender as part of the wire format; the three methods use 1, 2 and 3 in
         * declaration order.
         */
        static final int TRANSACTION_onMessage = 0x01;
        static final int TRANSACTION_onMemoryFileInputStream = 0x02;
        static final int TRANSACTION_onBinaryMessage = 0x03;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process comes back as the Stub itself, with no parceling; any
         * other binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IMsgChannelInterfaceV2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMsgChannelInterfaceV2) {
                return (IMsgChannelInterfaceV2) iin;
            }
            return new IMsgChannelInterfaceV2.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    // Rejects a parcel whose interface token is not this descriptor before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.onMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMemoryFileInputStream: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    ParcelFileDescriptor _arg2 = null;
                    // A 0 flag means the sender had no descriptor, so _arg2 stays null; a nonzero
                    // flag is followed by the descriptor's own parcel form.
                    if ((0 != data.readInt())) {
                        _arg2 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    }
                    // The lock arrives as a raw binder and is turned into a typed
                    // IStreamLockInterface through that interface's own asInterface.
                    IStreamLockInterface _arg3 = IStreamLockInterface.Stub.asInterface(data.readStrongBinder());
                    this.onMemoryFileInputStream(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBinaryMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    VeBinaryMessage _arg3 = null;
                    // Uses the same flag convention as the descriptor: 0 leaves the binary message
                    // null; otherwise VeBinaryMessage.CREATOR reads its fields from the rest of
                    // the parcel.
                    if ((0 != data.readInt())) {
                        _arg3 = VeBinaryMessage.CREATOR.createFromParcel(data);
                    }
                    this.onBinaryMessage(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IMsgChannelInterfaceV2 {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Process-wide fallback shared by all proxies of this interface; it is set only
             * through setDefaultImpl.
             */
            public static IMsgChannelInterfaceV2 sDefaultImpl;
            @Override
            public void onMessage(String from, String to, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(from);
                    _data.writeString(to);
                    _data.writeString(msg);
                    // A false return means the remote side did not handle the code. Only then, and
                    // only with a fallback set, is the message delivered to the fallback instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMessage(from, to, msg);
                        return;
                    }
                    // Rethrows on the sender's side any exception the receiver wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMemoryFileInputStream(String streamId, int length, ParcelFileDescriptor fd, IStreamLockInterface sli) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(streamId);
                    _data.writeInt(length);
                    // Writes 1 and then the descriptor, or 0 alone for null, mirroring the flag
                    // the Stub reads. If the two sides fall out of step, every later argument is
                    // read from the wrong offset. Example: with fd null the parcel holds the
                    // token, streamId, length, 0 and then the lock binder.
                    if ((fd != null)) {
                        _data.writeInt(1);
                        fd.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Sends the lock's binder, or a null binder when no lock was given.
                    _data.writeStrongBinder((((sli != null)) ? (sli.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMemoryFileInputStream, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMemoryFileInputStream(streamId, length, fd, sli);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the parcels go back to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onBinaryMessage(String fromRole, String toRole, String messagePacket, VeBinaryMessage binaryMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fromRole);
                    _data.writeString(toRole);
                    _data.writeString(messagePacket);
                    // Same 1-or-0 flag as the descriptor; the payload follows only when the flag
                    // is 1, and the Stub at the other end builds it back with
                    // VeBinaryMessage.CREATOR.
                    if ((binaryMessage != null)) {
                        _data.writeInt(1);
                        binaryMessage.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onBinaryMessage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onBinaryMessage(fromRole, toRole, messagePacket, binaryMessage);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * For a null impl it returns false and leaves the fallback unset. Once a non-null impl has
         * been stored, any later call throws, even a call with null.
         */
        public static boolean setDefaultImpl(IMsgChannelInterfaceV2 impl) {
            // The default implementation may only be set once.
            if (IMsgChannelInterfaceV2.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IMsgChannelInterfaceV2.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMsgChannelInterfaceV2 getDefaultImpl() {
            return IMsgChannelInterfaceV2.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: asBinder returns null and each callback ignores its arguments.
     */
    class Default implements IMsgChannelInterfaceV2 {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onMessage(String from, String to, String msg) throws RemoteException {

        }

        @Override
        public void onMemoryFileInputStream(String streamId, int length, ParcelFileDescriptor fd, IStreamLockInterface sli) throws RemoteException {

        }

        @Override
        public void onBinaryMessage(String fromRole, String toRole, String messagePacket, VeBinaryMessage binaryMessage) throws RemoteException {

        }
    }
}
