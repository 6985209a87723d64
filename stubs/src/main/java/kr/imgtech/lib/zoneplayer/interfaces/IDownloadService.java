// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): interfaces.IDownloadService, DownloadService3's in-process binder interface.
package kr.imgtech.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * One download at a time: set the active download, then start it. getActiveDownload is null again
 * once the download has ended, before the callbacks hear of it.
 */
public interface IDownloadService extends IInterface {
    String DESCRIPTOR = "kr.imgtech.lib.zoneplayer.interfaces.IDownloadService";

    boolean registerCallback(IDownloadServiceCallback callback) throws RemoteException;

    boolean unregisterCallback(IDownloadServiceCallback callback) throws RemoteException;

    ActiveDownload getActiveDownload() throws RemoteException;

    void setActiveDownload(ActiveDownload activeDownload) throws RemoteException;

    /**
     * Starts the active download on a background thread. Does nothing while one is running or
     * when none is set.
     */
    void startDownload() throws RemoteException;

    /**
     * Stops the running download and returns once its thread has ended (the callbacks then hear
     * status 2). Does nothing when none runs.
     */
    void stopDownload() throws RemoteException;

    /**
     * Stops the running download and drops the active one.
     */
    void cancelAllDownload() throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only in-process binders are served: the local object, or null.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IDownloadService) ? (IDownloadService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
