// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): interfaces.IDownloadItemListener, in-process binder interface.
package kr.imgtech.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of one download, called on DownloadService3's download thread. downloadResult is 0 while
 * all is well and 1 on failure.
 */
public interface IDownloadItemListener extends IInterface {
    String DESCRIPTOR = "kr.imgtech.lib.zoneplayer.interfaces.IDownloadItemListener";

    /**
     * Bytes so far of total bytes.
     */
    void onUpdateProgress(int downloadId, long total, long progress) throws RemoteException;

    void onNotifyStatus(int downloadId, int downloadStatus, int downloadResult, String resultMessage) throws RemoteException;

    /**
     * Sent once the server has answered and the file is recorded, before the first byte. Times
     * are epoch milliseconds; endTime is 0 until the download ends.
     */
    void onGetFileInformation(int downloadId, int downloadStatus, int downloadResult, long totalSize,
                              long createTime, long startTime, long endTime) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadItemListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only in-process binders are served: the local object, or null.
         */
        public static IDownloadItemListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IDownloadItemListener) ? (IDownloadItemListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
