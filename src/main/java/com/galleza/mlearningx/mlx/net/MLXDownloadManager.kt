/*
 * Relays download events to a web page through AndroidBridge. Video section downloads arrive from
 * a bound DownloadQueueService over an AIDL callback, and document downloads arrive from the
 * system DownloadManager's completion broadcast. bindServices starts an asynchronous bind, and
 * onServiceConnected stores the interface and registers the callback if listening is on.
 * setListening toggles idle and registers or unregisters both the callback and the broadcast
 * receiver, while unbindServices releases the binding and the listeners. Change, progress and
 * completion events become JSON carrying course code, section number, status or progress and the
 * video queue position, then go to the bridge.
 */
package com.galleza.mlearningx.mlx.net

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import com.galleza.mlearningx.App
import com.galleza.mlearningx.IDownloadQueueService
import com.galleza.mlearningx.IDownloadQueueServiceCallback
import com.galleza.mlearningx.mlx.browser.AndroidBridge
import com.galleza.mlearningx.mlx.data.JSDownloadStatus
import com.galleza.mlearningx.services.DocumentDownloadService
import com.galleza.mlearningx.services.DownloadQueueService
import com.galleza.mlearningx.services.DownloadQueueStatus
import org.json.JSONObject
import timber.log.Timber

class MLXDownloadManager(bridge: AndroidBridge) {
    /**
     * True while not listening; progress events are dropped while idle, and only setListening
     * flips it.
     */
    private var idle = true

    private var isStopping = false
    private var isBound = false
    private var downloadQueueService: IDownloadQueueService? = null

    /**
     * Callback passed to the download service; onStarted is reported as a change to PROCESSING
     * with file id -1.
     */
    private val downloadQueueServiceCallback = object : IDownloadQueueServiceCallback.Stub() {
        // Milliseconds; lastUpdate starts at creation time, so no progress is sent in the first
        // three seconds after this object is built.
        private val UPDATE_INTERVAL = 3000
        private var lastUpdate = System.currentTimeMillis()
        override fun onStarted(crsCode: String, secNo: Int) {
            this.onChange(crsCode, secNo, -1, DownloadQueueStatus.PROCESSING)
        }
        override fun onChange(crsCode: String, secNo: Int, fileId: Int, queueStatus: Int) {
            val obj = JSONObject()
            obj.put("cCode",  crsCode)
            obj.put("sNo",    secNo)
            obj.put("dsCode", JSDownloadStatus.toJS(queueStatus))
            val maxIndex = App.videoQueue().size()
            val index = App.videoQueue().current()
            val lastOne = !App.videoQueue().hasItem()
            // qNow is capped at the queue size, so the page never sees an index beyond the total.
            obj.put("qNow",   index.coerceAtMost(maxIndex))
            obj.put("qSize",  maxIndex)
            obj.put("isLast", lastOne)
            bridge.onDownVChange(obj.toString())
        }
        override fun onProgress(crsCode: String, secNo: Int, max: Int, progress: Int) {
            when {
                idle    -> return Timber.v("onProgress(skipped)")
                // A max of 0 would turn the division below into Infinity or NaN, so the event is
                // skipped.
                max < 1 -> return
            }
            val currentTime = System.currentTimeMillis()
            // Throttle progress updates to one per UPDATE_INTERVAL
            when {
                ((currentTime - lastUpdate) > UPDATE_INTERVAL) -> {
                    // Example: progress 512 of max 2048 sends 0.25; a negative progress gives a
                    // negative fraction and is dropped.
                    val fraction = progress.toFloat() / max
                    when {
                        (fraction < 0) -> return
                    }
                    val obj = JSONObject()
                    obj.put("cCode",    crsCode)
                    obj.put("sNo",      secNo)
                    obj.put("progress", fraction)
                    val maxIndex = App.videoQueue().size()
                    val index = App.videoQueue().current()
                    obj.put("qNow",  index)
                    obj.put("qSize", maxIndex)
                    bridge.onDownVProgress(obj.toString())
                    // lastUpdate moves only when an update is sent, so skipped events do not push
                    // the next one back.
                    lastUpdate = currentTime
                }
            }
        }
    }

    fun setListening(listening: Boolean) {
        // Acts only on a real change, since idle equal to listening means the state differs from
        // the request. Example: idle true and listening true sets idle false and registers; a
        // repeated true call does nothing, so listeners are not registered twice.
        when {
            (idle == listening) -> {
                idle = (listening == false)
                Timber.e("idle changed to: %b", idle)
                when {
                    idle -> unRegisterListeners()
                    else -> registerListeners()
                }
            }
        }
    }

    private fun registerListeners() {
        try {
            downloadQueueService?.registerCallback(downloadQueueServiceCallback)
        } catch (e: Exception) {
            Timber.e(e)
        }
        try {
            // Each registration has its own try, so a failure in one does not skip the other.
            App.i().registerReceiver(documentDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun unRegisterListeners() {
        try {
            downloadQueueService?.unregisterCallback(downloadQueueServiceCallback)
        } catch (e: Exception) {
            Timber.e(e)
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, such as after setListening(false) followed by unbindServices; that is
            // caught and logged here.
            App.i().unregisterReceiver(documentDownloadComplete)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun bindServices() {
        App.i().bindService(Intent(App.i(), DownloadQueueService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        // Binding is asynchronous, so the callback is registered once the service connects, and the
        // listeners only while listening (setListening).
        isBound = true
    }

    fun unbindServices() {
        when {
            isBound -> {
                App.i().unbindService(serviceConnection)
                isBound = false
                downloadQueueService = null
            }
        }
        // idle is not changed here, so after a later bind the callback is registered again in
        // onServiceConnected only if idle is still false.
        unRegisterListeners()
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder?) {
            when {
                isStopping -> return unbindServices()
            }
            service?.let {
                downloadQueueService = IDownloadQueueService.Stub.asInterface(it)
                // Listening may have been asked for before the connection completed.
                try {
                    if (!idle) downloadQueueService?.registerCallback(downloadQueueServiceCallback)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
        // Called when the connection to the service is lost; dropping the reference turns the ?.
        // calls into no-ops until it reconnects, and idle keeps its value.
        override fun onServiceDisconnected(className: ComponentName) {
            unRegisterListeners()
            downloadQueueService = null
        }
    }

    private val documentDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) -> {
                    // The default 0 is used when the extra is missing; if peek returns null, no
                    // event is sent to the page.
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                    val doc = App.documentQueue().peek(id)
                    doc?.let {
                        // DocumentDownloadService, which gets the same broadcast, may have stored the result and removed the download already.
                        val done = it.downloadStatus == DownloadQueueStatus.COMPLETE || DocumentDownloadService.checkDownloadStatus(context, id)
                        val dsCode = if (done) JSDownloadStatus.COMPLETE else JSDownloadStatus.FAILED
                        val obj = SectionFileDownloader.responseChange(it.crsCode, it.secNo, it.downloadUrl!!, dsCode)
                        bridge.onDownFChange(obj.toString())
                    }
                }
            }
        }
    }
}
