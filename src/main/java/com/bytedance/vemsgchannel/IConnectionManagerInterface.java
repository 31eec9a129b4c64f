/*
 * Binder contract for a connection service. connect takes a user id, a package name, an access key
 * and the caller's own receiver binder, and returns a binder; disconnect takes a user id. Stub is
 * the service side: it decodes incoming transactions and calls the implementation. Proxy is the
 * client side: it writes the same arguments into a Parcel in the same order and sends them across.
 * Both sides must agree on the descriptor string and the transaction codes. A static fallback held
 * in Proxy answers only transactions the remote side does not handle.
 */
package com.bytedance.vemsgchannel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectionManagerInterface extends IInterface {

    IBinder connect(String userId, String packageName, String accessKey, IBinder receiver) throws RemoteException;

    void disconnect(String userId) throws RemoteException;

    abstract class Stub extends Binder implements IConnectionManagerInterface {
        /**
         * Written first into every request and checked by enforceInterface on receipt; a parcel
         * carrying a different token is rejected with a SecurityException before any argument is
         * read.
         */
        private static final String DESCRIPTOR = "com.bytedance.vemsgchannel.IConnectionManagerInterface";

        /**
         * Part of the wire format: Proxy sends these codes and onTransact switches on them, so
         * both sides must use the same numbers.
         */
        static final int TRANSACTION_connect = 0x01;
        static final int TRANSACTION_disconnect = 0x02;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub itself when the binder lives in this process, so calls skip
         * parceling. Otherwise it wraps the remote binder in a Proxy. A null binder gives null.
         */
        public static IConnectionManagerInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IConnectionManagerInterface) {
                return (IConnectionManagerInterface) iin;
            }
            return new IConnectionManagerInterface.Stub.Proxy(obj);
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
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    IBinder _arg3 = data.readStrongBinder();
                    IBinder _result = this.connect(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.disconnect(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IConnectionManagerInterface {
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
            public static IConnectionManagerInterface sDefaultImpl;
            @Override
            public IBinder connect(String userId, String packageName, String accessKey, IBinder receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    _data.writeString(packageName);
                    _data.writeString(accessKey);
                    _data.writeStrongBinder(receiver);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only with a fallback set, is the call answered locally. Otherwise
                    // readException rethrows any exception the service reported before the binder
                    // is read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().connect(userId, packageName, accessKey, receiver);
                    }
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void disconnect(String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().disconnect(userId);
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
        public static boolean setDefaultImpl(IConnectionManagerInterface impl) {
            // The default implementation may only be set once.
            if (IConnectionManagerInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IConnectionManagerInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IConnectionManagerInterface getDefaultImpl() {
            return IConnectionManagerInterface.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: every method, asBinder included, does nothing or returns null.
     */
    class Default implements IConnectionManagerInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public IBinder connect(String userId, String packageName, String accessKey, IBinder receiver) throws RemoteException {
            return null;
        }

        @Override
        public void disconnect(String userId) throws RemoteException {

        }
    }
}
