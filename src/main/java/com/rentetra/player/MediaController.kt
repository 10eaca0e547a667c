/*
 * Wraps an AliPlayer so that playback and display calls can be made whether or not a player exists
 * yet. Playback methods forward to the bound player and do nothing while none is bound. Display
 * setters also record their value, and bindPlayer replays those values onto the player.
 */
package com.rentetra.player

import android.graphics.Bitmap
import com.aliyun.player.AliPlayer
import com.aliyun.player.IPlayer

/**
 * Settings made before a player is bound are kept and applied when it is bound.
 */
open class MediaController {
    private var player: AliPlayer? = null
    /**
     * A null field means the setting was never made, so bindPlayer skips it; once set, a value is
     * never cleared back to null.
     */
    private var isMute: Boolean? = null
    private var volume: Float? = null
    private var scaleType: ScaleType? = null
    private var enableHardwareDecoder: Boolean? = null

    internal fun bindPlayer(player: AliPlayer) {
        this.player = player
        // Replays recorded settings through the public setters, which store the same value again
        // and apply it to the new player; mute is applied last.
        volume?.let { this.setVolume(it) }
        scaleType?.let { this.setScaleType(it) }
        enableHardwareDecoder?.let { this.enableHardwareDecoder(it) }
        isMute?.let { this.setMute(it) }
    }

    open fun start() {
        player?.start()
    }

    open fun stop() {
        player?.stop()
    }

    open fun pause() {
        player?.pause()
    }

    open fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    open fun reset() {
        player?.reset()
    }

    open fun reload() {
        player?.reload()
    }

    /**
     * Takes a snapshot; without a player the callback gets a null bitmap and zero size.
     */
    fun snapShot(callback: ((bitmap: Bitmap?, outWidth: Int, outHeight: Int) -> Unit)? = null) {
        if (player == null) {
            callback?.invoke(null, 0, 0)
        } else {
            // The listener removes itself after the first result, so the callback is invoked for a
            // single snapshot result only.
            player?.setOnSnapShotListener { bitmap, outWidth, outHeight ->
                callback?.invoke(bitmap, outWidth, outHeight)
                player?.setOnSnapShotListener(null)
            }
            player?.snapshot()
        }
    }

    fun setMute(mute: Boolean) {
        isMute = mute
        player?.setMute(mute)
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        player?.volume = volume
    }

    fun setScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
        // Maps each ScaleType onto the IPlayer.ScaleMode of the same name; with no player the
        // value is only recorded.
        when (scaleType) {
            ScaleType.SCALE_ASPECT_FIT -> player?.scaleMode = IPlayer.ScaleMode.SCALE_ASPECT_FIT
            ScaleType.SCALE_ASPECT_FILL -> player?.scaleMode = IPlayer.ScaleMode.SCALE_ASPECT_FILL
            ScaleType.SCALE_TO_FILL -> player?.scaleMode = IPlayer.ScaleMode.SCALE_TO_FILL
        }
    }

    fun enableHardwareDecoder(enable: Boolean) {
        this.enableHardwareDecoder = enable
        player?.enableHardwareDecoder(enable)
    }

    enum class ScaleType {
        /**
         * 视频画面进行宽高缩放，保证视频全部显示，画面不变形，留黑边
         */
        SCALE_ASPECT_FIT,

        /**
         * 视频画面进行宽高缩放，铺满窗口，有可能裁剪, 但画面不变形
         */
        SCALE_ASPECT_FILL,

        /**
         * 视频画面拉伸全屏，画面变形
         */
        SCALE_TO_FILL
    }
}
