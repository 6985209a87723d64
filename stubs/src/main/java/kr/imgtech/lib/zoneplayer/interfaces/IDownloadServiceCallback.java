// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): interfaces.IDownloadServiceCallback, in-process binder interface.
package kr.imgtech.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The end of a download, called on DownloadService3's download thread after the active download
 * was cleared. status: 1 failed, 2 stopped, 3 success. errorCode: 0, or 1 on failure.
 */
public interface IDownloadServiceCallback extends IInterface {
    String DESCRIPTOR = "kr.imgtech.lib.zoneplayer.interfaces.IDownloadServiceCallback";

    void valueChanged(int errorCode, int status) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadServiceCallback {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only in-process binders are served: the local object, or null.
         */
        public static IDownloadServiceCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IDownloadServiceCallback) ? (IDownloadServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
