/*
 * Stand-in for the player engine com.aliyun.player, which no registry serves here; a real app
 * uses the real engine instead. It decodes nothing and opens no network: it keeps what it is
 * given and reports through its listeners what a player reports, posted on the main looper and
 * never inside the call. Every clip is nominally VIDEO_WIDTH x VIDEO_HEIGHT and DURATION ms long.
 */
package com.aliyun.player

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.aliyun.player.source.UrlSource

object AliPlayerFactory {
    /**
     * The context is ignored, and each call returns a new stub. The real factory builds a native
     * player for that context.
     */
    @JvmStatic
    fun createAliPlayer(context: Context): AliPlayer = AliPlayer()
}

interface IPlayer {
    companion object {
        const val IDLE = 0
        const val PREPARED = 2
        const val STARTED = 3
        const val PAUSED = 4
        const val STOPPED = 5
        const val COMPLETION = 6
    }

    enum class ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_TO_FILL }

    fun interface OnErrorListener { fun onError(errorInfo: ErrorInfo) }
    fun interface OnPreparedListener { fun onPrepared() }
    fun interface OnCompletionListener { fun onCompletion() }
    fun interface OnInfoListener { fun onInfo(infoBean: InfoBean) }
    fun interface OnRenderingStartListener { fun onRenderingStart() }
    fun interface OnVideoSizeChangedListener { fun onVideoSizeChanged(width: Int, height: Int) }
    fun interface OnStateChangedListener { fun onStateChanged(newState: Int) }
    fun interface OnSnapShotListener { fun onSnapShot(bitmap: Bitmap?, width: Int, height: Int) }

    interface OnLoadingStatusListener {
        fun onLoadingBegin()
        fun onLoadingProgress(percent: Int, netSpeed: Float)
        fun onLoadingEnd()
    }
}

enum class ErrorCode(val value: Int) { ERROR_SOURCE_NO_SCHEME(1) }

class ErrorInfo(val code: ErrorCode, val msg: String)

enum class InfoCode(val value: Int) { SEEK_POSITION(1) }

class InfoBean(val code: InfoCode, val extraValue: Long, val extraMsg: String)

class AliPlayer internal constructor() : IPlayer {
    companion object {
        const val VIDEO_WIDTH = 640
        const val VIDEO_HEIGHT = 360
        const val DURATION = 10_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var source: UrlSource? = null
    private var prepared = false
    private var rendered = false
    var surface: Surface? = null
        private set
    var traceId: String? = null
        private set
    var muted = false
        private set
    var hardwareDecoder = true
        private set
    var volume = 1f
    var scaleMode = IPlayer.ScaleMode.SCALE_ASPECT_FIT

    private var errorListener: IPlayer.OnErrorListener? = null
    private var preparedListener: IPlayer.OnPreparedListener? = null
    private var completionListener: IPlayer.OnCompletionListener? = null
    private var infoListener: IPlayer.OnInfoListener? = null
    private var loadingStatusListener: IPlayer.OnLoadingStatusListener? = null
    private var renderingStartListener: IPlayer.OnRenderingStartListener? = null
    private var videoSizeChangedListener: IPlayer.OnVideoSizeChangedListener? = null
    private var stateChangedListener: IPlayer.OnStateChangedListener? = null
    private var snapShotListener: IPlayer.OnSnapShotListener? = null

    fun setOnErrorListener(listener: IPlayer.OnErrorListener?) { errorListener = listener }
    fun setOnPreparedListener(listener: IPlayer.OnPreparedListener?) { preparedListener = listener }
    fun setOnCompletionListener(listener: IPlayer.OnCompletionListener?) { completionListener = listener }
    fun setOnInfoListener(listener: IPlayer.OnInfoListener?) { infoListener = listener }
    fun setOnLoadingStatusListener(listener: IPlayer.OnLoadingStatusListener?) { loadingStatusListener = listener }
    fun setOnRenderingStartListener(listener: IPlayer.OnRenderingStartListener?) { renderingStartListener = listener }
    fun setOnVideoSizeChangedListener(listener: IPlayer.OnVideoSizeChangedListener?) { videoSizeChangedListener = listener }
    fun setOnStateChangedListener(listener: IPlayer.OnStateChangedListener?) { stateChangedListener = listener }
    fun setOnSnapShotListener(listener: IPlayer.OnSnapShotListener?) { snapShotListener = listener }

    fun setTraceId(traceId: String) { this.traceId = traceId }
    fun setDataSource(source: UrlSource) { this.source = source }
    fun setSurface(surface: Surface?) { this.surface = surface }
    /**
     * The body is empty here. In the real engine, this call makes playback adapt to a resized
     * surface.
     */
    fun surfaceChanged() {}
    fun setMute(mute: Boolean) { muted = mute }
    fun enableHardwareDecoder(enable: Boolean) { hardwareDecoder = enable }

    fun prepare() {
        val uri = source?.uri
        prepared = false
        rendered = false
        if (uri == null || Uri.parse(uri).scheme == null) {
            handler.post { errorListener?.onError(ErrorInfo(ErrorCode.ERROR_SOURCE_NO_SCHEME, "no scheme in uri: $uri")) }
            return
        }
        handler.post {
            loadingStatusListener?.run {
                onLoadingBegin()
                onLoadingProgress(100, 0f)
                onLoadingEnd()
            }
            videoSizeChangedListener?.onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT)
            prepared = true
            stateChangedListener?.onStateChanged(IPlayer.PREPARED)
            preparedListener?.onPrepared()
        }
    }

    fun start() = handler.post {
        stateChangedListener?.onStateChanged(IPlayer.STARTED)
        if (prepared && !rendered && surface != null) {
            rendered = true
            renderingStartListener?.onRenderingStart()
        }
    }

    fun pause() = postState(IPlayer.PAUSED)

    fun stop() = postState(IPlayer.STOPPED)

    fun reset() {
        prepared = false
        postState(IPlayer.IDLE)
    }

    fun reload() = prepare()

    fun seekTo(position: Long) = handler.post {
        infoListener?.onInfo(InfoBean(InfoCode.SEEK_POSITION, position, "seek to $position"))
        if (position >= DURATION) {
            stateChangedListener?.onStateChanged(IPlayer.COMPLETION)
            completionListener?.onCompletion()
        }
    }

    fun snapshot() {
        // The request answers the listener set when it was made, so each request is answered once.
        val listener = snapShotListener
        handler.post {
            if (prepared) {
                val blank = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, Bitmap.Config.ARGB_8888)
                listener?.onSnapShot(blank, VIDEO_WIDTH, VIDEO_HEIGHT)
            } else {
                listener?.onSnapShot(null, 0, 0)
            }
        }
    }

    /**
     * This only drops the listeners: the stub stays usable, and reports already posted reach no
     * one. The real release frees the native player, which cannot be used afterwards.
     */
    fun release() {
        errorListener = null
        preparedListener = null
        completionListener = null
        infoListener = null
        loadingStatusListener = null
        renderingStartListener = null
        videoSizeChangedListener = null
        stateChangedListener = null
        snapShotListener = null
    }

    private fun postState(state: Int) = handler.post { stateChangedListener?.onStateChanged(state) }
}
