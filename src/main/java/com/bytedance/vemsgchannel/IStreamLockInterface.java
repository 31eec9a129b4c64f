/*
 * Carries two argument-free calls, waitRemoteStreamReady and readCompleted, across a Binder
 * boundary. On the serving side, a Stub subclass receives each transaction, checks the interface
 * token, runs the matching method and writes an empty success reply. On the calling side,
 * asInterface returns the local object when the binder lives in the same process, and otherwise
 * returns a Proxy. The Proxy packs the token into a Parcel and blocks in transact until the reply
 * arrives. When a transaction goes unhandled and a default implementation is registered, the Proxy
 * runs that implementation locally instead.
 */
package com.bytedance.vemsgchannel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStreamLockInterface extends IInterface {

    void waitRemoteStreamReady() throws RemoteException;

    void readCompleted() throws RemoteException;

    abstract class Stub extends Binder implements IStreamLockInterface {
        private static final String DESCRIPTOR = "com.bytedance.vemsgchannel.IStreamLockInterface";

        /**
         * Transaction codes shared by Proxy and onTransact; both sides must agree on them, or
         * calls land in the default branch.
         */
        static final int TRANSACTION_waitRemoteStreamReady = 0x01;
        static final int TRANSACTION_readCompleted = 0x02;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When queryLocalInterface finds an implementation in this
         * process with the same descriptor, it returns that object cast back; for a remote binder
         * it returns a new Proxy.
         */
        public static IStreamLockInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IStreamLockInterface) {
                return (IStreamLockInterface) iin;
            }
            return new IStreamLockInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers INTERFACE_TRANSACTION with the descriptor so the peer can tell which
                // interface this binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_waitRemoteStreamReady: {
                    // Throws a SecurityException when the caller wrote a different interface
                    // token, so the method never runs for a mismatched interface.
                    data.enforceInterface(DESCRIPTOR);
                    this.waitRemoteStreamReady();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.readCompleted();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which returns false for them; the Proxy reads
                    // that false as the cue to use the default implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IStreamLockInterface {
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

            public static IStreamLockInterface sDefaultImpl;
            @Override
            public void waitRemoteStreamReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_waitRemoteStreamReady, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. In that
                    // case a registered default implementation takes the call and the reply is not
                    // read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().waitRemoteStreamReady();
                        return;
                    }
                    // Rethrows in this process any exception the remote side recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void readCompleted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_readCompleted, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().readCompleted();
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
         * Registers the fallback once per process. Passing null leaves it unset and returns false,
         * but any call made after one has succeeded throws.
         */
        public static boolean setDefaultImpl(IStreamLockInterface impl) {
            // The default implementation may only be set once.
            if (IStreamLockInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IStreamLockInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IStreamLockInterface getDefaultImpl() {
            return IStreamLockInterface.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose calls return at once and whose binder is null; it can serve as
     * the fallback for setDefaultImpl.
     */
    class Default implements IStreamLockInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void waitRemoteStreamReady() throws RemoteException {

        }

        @Override
        public void readCompleted() throws RemoteException {

        }
    }
}
