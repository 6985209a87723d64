/*
 * Listens for the player's study-history broadcast. Once the state it carries says playback has
 * stopped, it reports the course, section, current time in milliseconds and play position to the
 * bridge. registerReceiver creates and registers an instance, and the caller keeps that instance
 * for unRegister.
 */
package com.galleza.mlearningx.mlx.browser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.galleza.mlearningx.data.StudyTime
import java.lang.ref.WeakReference

/**
 * The bridge is held weakly, so a registered receiver does not keep it alive.
 */
class PlayerStateReceiver(private val refBridge: WeakReference<AndroidBridge>) :
    BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (action.isNullOrBlank()) return
        when (action) {
            "action_study_history" -> {
                // 플레이 상태 반환
                val json = intent?.getStringExtra("key_study_history")
                val history = StudyTime(json)
                // Broadcasts sent while playback is still running are ignored, so only a stopped
                // state is reported.
                if (history.isPlaying) return
                val bridge = refBridge.get() ?: return
                bridge.onPlayFinished(
                    history.crsCode,
                    history.secNo,
                    System.currentTimeMillis(),
                    history.playCurTime
                )
            }
        }
    }

    companion object {
        fun registerReceiver(context: Context, bridge: AndroidBridge): PlayerStateReceiver {
            val intentFilter = IntentFilter()
            intentFilter.addAction("action_study_history")
            val receiver = PlayerStateReceiver(WeakReference(bridge))
            // Not exported where Android takes the flag, so only the player's broadcasts from this app arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, intentFilter)
            }
            return receiver
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, so a repeated call is
     * silently ignored.
     */
    fun unRegister(context: Context) {
        try {
            context.unregisterReceiver(this)
        } catch (e: Exception) {
        }
    }
}
