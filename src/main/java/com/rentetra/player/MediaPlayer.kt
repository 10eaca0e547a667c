/*
 * Wraps an AliPlayer in a FrameLayout and renders it through one SurfaceView or TextureView child,
 * whose surface callbacks hand each new surface to whatever player the player field holds. Both
 * play and prepare go through prepareInner: it builds a player on the first non-empty url, reuses
 * a live one for a new url by stopping it, swapping the data source and preparing again, and does
 * nothing for the url already loaded. Player events are forwarded to an optional callback, and the
 * prepared listener decides whether to start. Changing the render type rebuilds the player, and
 * detaching can release it.
 */
package com.rentetra.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import com.aliyun.player.AliPlayer
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.aliyun.player.source.UrlSource
import java.util.UUID

private const val TAG = "MediaPlayer"

/**
 * The JvmOverloads constructor gives Java and layout inflation the one-, two- and three-argument
 * forms.
 */
class MediaPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class RenderType {
        SurfaceView,
        TextureView
    }

    /**
     * Because this starts as SurfaceView, the setRenderType(SurfaceView) call in init returns at
     * once, and only TextureView changes anything there.
     */
    private var currentRenderType = RenderType.SurfaceView
    private var autoPlay = false
    private var releaseAfterDetach = true
    private var videoUrl: String? = null
    private var player: AliPlayer? = null
    private var playerController: MediaController? = null
    private var playerCallback: IPlayerCallback? = null
    /**
     * Set by every prepareInner call that gets past its early return; true when play called it,
     * false when prepare did.
     */
    private var playAfterPrepare = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MediaPlayer)
        // Any value other than the SurfaceView ordinal picks TextureView, so both 1 and an
        // unexpected 5 give TextureView.
        val renderTypeOrdinal =
            typedArray.getInteger(R.styleable.MediaPlayer_renderType, RenderType.SurfaceView.ordinal)
        if (renderTypeOrdinal == RenderType.SurfaceView.ordinal) {
            setRenderType(RenderType.SurfaceView)
        } else {
            setRenderType(RenderType.TextureView)
        }
        autoPlay = typedArray.getBoolean(R.styleable.MediaPlayer_autoPlay, false)
        releaseAfterDetach = typedArray.getBoolean(R.styleable.MediaPlayer_releaseAfterDetach, true)

        val url = typedArray.getString(R.styleable.MediaPlayer_videoUrl)
        // Without a videoUrl attribute the url is null, so this builds no player.
        play(url)
        typedArray.recycle()
    }

    fun setRenderType(renderType: RenderType) {
        if (renderType == this.currentRenderType) {
            return
        }

        currentRenderType = renderType
        // With no player, only the type is stored, and the next createPlayer uses it. The rebuild
        // passes true, so playback starts even if the old player was only prepared. If the stored
        // url is empty, no new player is built.
        player?.let {
            it.release()
            player = null
            // Rebuild the player with the new render view for the current url
            prepareInner(videoUrl, true)
        }
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setReleaseAfterDetach(releaseAfterDetach: Boolean) {
        this.releaseAfterDetach = releaseAfterDetach
    }

    /**
     * The controller is bound to the live player now, and createPlayer binds it again to any later
     * player.
     */
    fun setMediaController(mediaController: MediaController?) {
        playerController = mediaController
        player?.let {
            playerController?.bindPlayer(it)
        }
    }

    fun setPlayerCallBack(playerCallBack: IPlayerCallback?) {
        this.playerCallback = playerCallBack
    }

    /**
     * Loads without starting unless autoPlay is set.
     */
    fun prepare(url: String?) {
        prepareInner(url)
    }

    fun play(url: String?) {
        // Only a different url, or no player, triggers a new prepare; the same url on a live
        // player just resumes start.
        if (player != null && TextUtils.equals(url, videoUrl)) {
            player?.start()
        } else {
            prepareInner(url, true)
        }
    }

    private fun prepareInner(url: String?, playAfterPrepare: Boolean = false) {
        // This early return also leaves playAfterPrepare unchanged, so prepare() on the loaded url
        // keeps a flag set by an earlier play().
        if (player != null && TextUtils.equals(url, videoUrl)) {
            return
        }

        videoUrl = url
        this.playAfterPrepare = playAfterPrepare

        // A null or empty url is still stored in videoUrl. The player stops but is not released,
        // so its render view stays.
        if (TextUtils.isEmpty(url)) {
            player?.stop()
        } else {

            val urlSource = UrlSource()
            urlSource.uri = videoUrl

            // The existing player and its render view are reused; it is stopped before its data
            // source is replaced.
            if (player != null) {
                player?.stop()
                player?.setDataSource(urlSource)
                player?.prepare()
            } else {
                val aliPlayer = createPlayer()

                aliPlayer.setDataSource(urlSource)

                aliPlayer.prepare()

                player = aliPlayer
            }
        }
    }

    private fun createPlayer(): AliPlayer {
        // Clearing the children first leaves only the render view added at the end of this method.
        this.removeAllViews()
        val aliPlayer: AliPlayer = AliPlayerFactory.createAliPlayer(context)
        // Each new player gets its own random trace id.
        aliPlayer.setTraceId(UUID.randomUUID().toString())
        aliPlayer.let {
            playerController?.bindPlayer(aliPlayer)

            aliPlayer.setOnErrorListener {
                this.playerCallback?.onError(it.code.value, it.msg)
            }

            aliPlayer.setOnPreparedListener {
                this.playerCallback?.onPrepared()
                // The latest play or prepare decides whether playback starts.
                if (autoPlay || playAfterPrepare) {
                    player?.start()
                }
            }

            aliPlayer.setOnCompletionListener {
                this.playerCallback?.onCompletion()
            }

            aliPlayer.setOnInfoListener {
                this.playerCallback?.onReceiveInfo(it.code.value, it.extraMsg, it.extraValue)
            }

            aliPlayer.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
                override fun onLoadingBegin() {
                    this@MediaPlayer.playerCallback?.onLoadingBegin()
                }

                override fun onLoadingProgress(percent: Int, netSpeed: Float) {
                    this@MediaPlayer.playerCallback?.onLoadingProgress(percent, netSpeed)
                }

                override fun onLoadingEnd() {
                    this@MediaPlayer.playerCallback?.onLoadingEnd()
                }
            })

            aliPlayer.setOnRenderingStartListener {
                this.playerCallback?.onRenderingStart()
            }

            aliPlayer.setOnVideoSizeChangedListener { width, height ->
                this.playerCallback?.onVideoSizeChanged(width, height)
            }

            aliPlayer.setOnStateChangedListener {
                this.playerCallback?.onStateChanged(it)
            }

            // The view is added after the listeners. Its surface arrives later through the
            // callbacks below, by which time prepareInner has stored this player in the field.
            if (currentRenderType == RenderType.SurfaceView) {
                this.addSurfaceView()
            } else {
                this.addTextureView()
            }
        }

        return aliPlayer
    }

    private fun addSurfaceView() {
        val surfaceView = SurfaceView(context)
        this.addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val holder = surfaceView.holder
        if (holder == null) return
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // This reads the field rather than a captured player, so a player rebuilt after a
                // render-type change gets the surface of its new view.
                player?.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                player?.surfaceChanged()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player?.setSurface(null)
            }

        })
    }

    private fun addTextureView() {
        val textureView = TextureView(context)
        this.addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The Surface wrapper is kept so that the destroy callback can release it.
            private var textureSurface: Surface? = null

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                textureSurface = Surface(surface)
                player?.setSurface(textureSurface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                player?.surfaceChanged()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                player?.setSurface(null)
                textureSurface?.release()
                // Returning true lets the TextureView release the SurfaceTexture.
                return true
            }

            // Nothing needs doing per frame.
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

        }
    }

    /**
     * videoUrl is kept, so a later play of the same url finds no player and prepares from scratch.
     */
    fun release() {
        player?.release()
        player = null
    }

    override fun onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow")
        super.onDetachedFromWindow()
        // When this is false, the player outlives detachment and the caller has to call release
        // itself.
        if (releaseAfterDetach) {
            release()
            playerController = null
            playerCallback = null
        }
    }
}
