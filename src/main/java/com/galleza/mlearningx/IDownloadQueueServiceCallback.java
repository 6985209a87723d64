/*
 * Binder IPC contract through which the download queue service reports events back to a registered
 * client: a start, a status change for a file, and progress. It has the same Default, Stub and
 * Proxy structure as the service interface. Each event carries one String followed by ints. Proxy
 * writes them in parameter order after the interface token, and onTransact reads them back in that
 * same order. All three methods return nothing, so the reply carries only the exception header.
 */
package com.galleza.mlearningx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 비디오 다운로드 큐 서비스 콜백 AIDL 인터페이스
 */

public interface IDownloadQueueServiceCallback extends IInterface {
    /**
     * Must match on both ends: Proxy writes it as the token and onTransact enforces it.
     */
    String DESCRIPTOR = "com.galleza.mlearningx.IDownloadQueueServiceCallback";

    /**
     * The String comes first on the wire, then the int, in both Proxy and Stub.
     */
    void onStarted(String crsCode, int secNo) throws RemoteException;

    void onChange(String crsCode, int secNo, int fileId, int status) throws RemoteException;

    void onProgress(String crsCode, int secNo, int progressMax, int progress) throws RemoteException;

    class Default implements IDownloadQueueServiceCallback {
        public void onStarted(String crsCode, int secNo) throws RemoteException {
        }

        public void onChange(String crsCode, int secNo, int fileId, int status) throws RemoteException {
        }

        public void onProgress(String crsCode, int secNo, int progressMax, int progress) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IDownloadQueueServiceCallback {
        /**
         * This numbering belongs to this binder alone, so codes 1 to 3 do not clash with
         * IDownloadQueueService's codes 1 and 2.
         */
        static final int TRANSACTION_onStarted = 1;
        static final int TRANSACTION_onChange = 2;
        static final int TRANSACTION_onProgress = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service reaches this through registerCallback. A client in the same process gets its
         * own Stub object back, and a remote client gets a Proxy.
         */
        public static IDownloadQueueServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IDownloadQueueServiceCallback) ? (IDownloadQueueServiceCallback) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user codes are token-checked, so INTERFACE_TRANSACTION can answer without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStarted:
                    // Java evaluates arguments left to right, so the String is read before the
                    // int, matching the write order in Proxy.
                    onStarted(data.readString(), data.readInt());
                    // For void methods, writeNoException is the whole reply. Proxy's readException
                    // consumes it and rethrows any remote exception.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onChange:
                    // Wire order: crsCode, secNo, fileId, status.
                    onChange(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress:
                    // Wire order: crsCode, secNo, progressMax, progress. Here the third
                    // int means something different than in onChange, so Proxy and Stub must
                    // change together.
                    onProgress(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than 1 to 3 go to Binder's default handler.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDownloadQueueServiceCallback {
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

            public void onStarted(String crsCode, int secNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(crsCode);
                    _data.writeInt(secNo);
                    // Flags 0 makes the call two-way, so the service thread blocks until the
                    // client's onStarted returns or the transaction fails.
                    mRemote.transact(TRANSACTION_onStarted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact throws
                    // RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onChange(String crsCode, int secNo, int fileId, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(crsCode);
                    _data.writeInt(secNo);
                    _data.writeInt(fileId);
                    _data.writeInt(status);
                    // Writes crsCode, secNo, fileId and status in that order. Reordering these
                    // writes without changing onTransact would silently swap the ints.
                    mRemote.transact(TRANSACTION_onChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Uses the same layout as onChange, but the third and fourth ints mean progressMax and
             * progress, sent with code 3.
             */
            public void onProgress(String crsCode, int secNo, int progressMax, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(crsCode);
                    _data.writeInt(secNo);
                    _data.writeInt(progressMax);
                    _data.writeInt(progress);
                    mRemote.transact(TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
