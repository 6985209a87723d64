// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): IMGApplication, the player library's Application base class.
package kr.imgtech.lib.zoneplayer;

import android.app.Application;

import java.io.IOException;

import kr.imgtech.lib.zoneplayer.gui.download.ContentFileManager;

import timber.log.Timber;

/**
 * Starts the local HTTP server that serves the downloaded files to the player at
 * http://localhost:<mZoneHttpDPort><absolute file path>.
 */
public class IMGApplication extends Application {
    /**
     * The loopback port of the local file server; 0 until onCreate has started it.
     */
    public static int mZoneHttpDPort;

    /**
     * Decoder option labels, indexed by the decoder mode (0 to 4).
     */
    public static final String[] decoderModeName = {
            "소프트웨어 디코더",
            "하드웨어 디코더",
            "하드웨어 디코더 (호환 모드)",
            "시스템 플레이어",
            "자동 선택",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mZoneHttpDPort = ZoneHttpD.start(ContentFileManager.getInstance(this).getRootDirectory());
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
