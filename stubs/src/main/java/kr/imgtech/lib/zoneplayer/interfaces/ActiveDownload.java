// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): interfaces.ActiveDownload, the request DownloadService3 works on and its listener.
package kr.imgtech.lib.zoneplayer.interfaces;

/**
 * Passed in-process, so DOWNLOAD_REQ_DATA is the caller's own request object: the fields
 * DownloadService3 fills (fileId, filePath, ...) are seen by the caller. DOWNLOAD_LISTENER may be
 * replaced while the download runs; each event goes to the listener set at that moment.
 */
public class ActiveDownload {
    public ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData reqData, IDownloadItemListener listener) {
        DOWNLOAD_REQ_DATA = reqData;
        DOWNLOAD_LISTENER = listener;
    }
}
