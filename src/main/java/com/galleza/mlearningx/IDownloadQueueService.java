/*
 * Binder IPC contract, in the standard AIDL-generated shape, for registering and unregistering a
 * download-progress callback with the download queue service. On the service side, a Stub subclass
 * implements the two methods, and onTransact unpacks incoming calls by transaction code. On the
 * client side, asInterface returns the local object when the binder lives in the same process.
 * Otherwise it returns a Proxy that marshals each call into Parcels and sends it with transact.
 * Default returns false from both methods and null from asBinder.
 */
package com.galleza.mlearningx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadQueueService extends IInterface {
    /**
     * Proxy writes this as the interface token and onTransact checks it with enforceInterface, so
     * both sides must use the identical string.
     */
    String DESCRIPTOR = "com.galleza.mlearningx.IDownloadQueueService";

    boolean registerCallback(IDownloadQueueServiceCallback cb) throws RemoteException;

    boolean unregisterCallback(IDownloadQueueServiceCallback cb) throws RemoteException;

    class Default implements IDownloadQueueService {
        public boolean registerCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
            return false;
        }

        public boolean unregisterCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
            return false;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IDownloadQueueService {
        /**
         * FIRST_CALL_TRANSACTION is 1, so these are the first two user codes. Proxy and onTransact
         * must use the same numbers.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        public Stub() {
            // attachInterface lets queryLocalInterface return this object to callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadQueueService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A same-process caller gets the Stub itself and calls it directly with no
                // parceling. A remote binder is wrapped in a new Proxy.
                return (iin != null && iin instanceof IDownloadQueueService) ? (IDownloadQueueService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes are token-checked. System codes such as INTERFACE_TRANSACTION
            // skip the check, and enforceInterface throws SecurityException on a token mismatch.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // The incoming binder is wrapped as a callback interface. A null binder
                    // becomes a null callback.
                    boolean result1 = this.registerCallback(IDownloadQueueServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0. Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(result1 ? 1 : 0);
                    return true;
                case TRANSACTION_unregisterCallback:
                    boolean result2 = this.unregisterCallback(IDownloadQueueServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result2 ? 1 : 0);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDownloadQueueService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean registerCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    // Flags 0 makes this a blocking two-way call. readException then rethrows any
                    // exception the service wrote before the result is read.
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    // The finally block recycles both parcels even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public boolean unregisterCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface writes cb.asBinder(), or null when cb is null. This is
                    // the same marshalling as registerCallback, but with code 2.
                    _data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }
    }
}
