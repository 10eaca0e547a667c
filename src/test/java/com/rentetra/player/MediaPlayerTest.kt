/*
 * Tests the MediaPlayer view against the engine stub under Robolectric. Each test builds a view
 * from attributes, drives it through play, prepare, release, render type changes or a bound
 * MediaController, and then compares the strings that the shared callback recorded. The stub posts
 * every report to the main looper, so nothing is recorded until idle() drains it. The view's
 * private engine is read by reflection to check which engine instance exists and what settings it
 * holds.
 */
package com.rentetra.player

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.view.ViewGroup
import com.aliyun.player.AliPlayer
import com.aliyun.player.IPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Both URLs have a scheme, so the stub's prepare succeeds for them; a URL without a scheme takes
 * its error path instead.
 */
private const val URL = "https://example.com/a.mp4"
private const val OTHER_URL = "https://example.com/b.mp4"
/**
 * This is the exact order that the stub's posted prepare block reports in: loading begin, progress
 * 100, loading end, size 640x360, state PREPARED (2), then onPrepared. Comparisons are list
 * equality, so the order matters.
 */
private val PREPARED = listOf("loading begin", "loading 100", "loading end", "size 640x360",
    "state ${IPlayer.PREPARED}", "prepared")
private val STARTED = "state ${IPlayer.STARTED}"

@RunWith(RobolectricTestRunner::class)
class MediaPlayerTest {
    /**
     * One list serves every view built in a test, because they all share this callback.
     */
    private val events = mutableListOf<String>()
    /**
     * Each event becomes one string. onReceiveInfo keeps only extraValue, so a seek shows as "info
     * <position>" and its code and message are dropped.
     */
    private val callback = object : IPlayerCallback {
        override fun onPrepared() { events += "prepared" }
        override fun onVideoSizeChanged(width: Int, height: Int) { events += "size ${width}x$height" }
        override fun onRenderingStart() { events += "rendering" }
        override fun onReceiveInfo(code: Int, msg: String, extraValue: Long) { events += "info $extraValue" }
        override fun onLoadingBegin() { events += "loading begin" }
        override fun onLoadingProgress(percent: Int, kbps: Float) { events += "loading $percent" }
        override fun onLoadingEnd() { events += "loading end" }
        override fun onStateChanged(newState: Int) { events += "state $newState" }
        override fun onCompletion() { events += "completion" }
        override fun onError(errorCode: Int, errorMsg: String) { events += "error $errorCode $errorMsg" }
    }

    /**
     * Each pair is an attribute resource id and its string value. The callback is set after
     * construction, but a videoUrl attribute still has its events recorded, because the stub only
     * posts them and nothing runs before idle().
     */
    private fun view(vararg attrs: Pair<Int, String>): MediaPlayer {
        val set = Robolectric.buildAttributeSet()
        attrs.forEach { set.addAttribute(it.first, it.second) }
        return MediaPlayer(RuntimeEnvironment.getApplication(), set.build()).apply { setPlayerCallBack(callback) }
    }

    /**
     * The name must match MediaPlayer's declared field, or getDeclaredField throws. The result is
     * null when the view holds no engine.
     */
    private fun MediaPlayer.player() = MediaPlayer::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(this) as AliPlayer?

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The list is copied before it is cleared, so each assertion sees only what was posted since
     * the previous drain.
     */
    private fun idleEvents(): List<String> {
        idle()
        return events.toList().also { events.clear() }
    }

    /**
     * The attributes alone pick the TextureView child and start playback, with no play call.
     */
    @Test
    fun declaredViewBuildsItsRenderViewAndPlaysItsVideoUrl() {
        val view = view(R.attr.renderType to "TextureView", R.attr.videoUrl to URL)
        assertTrue(view.getChildAt(0) is TextureView)
        assertEquals(PREPARED + STARTED, idleEvents())
    }

    /**
     * Playing the URL that is already prepared only starts the engine again, so no second loading
     * or prepare sequence is recorded.
     */
    @Test
    fun playPreparesAndStartsAndTheSameUrlStartsAgain() {
        val view = view()
        view.play(URL)
        assertEquals(PREPARED + STARTED, idleEvents())
        view.play(URL)
        assertEquals(listOf(STARTED), idleEvents())
    }

    /**
     * release drops the engine, so the same URL needs a new engine and a full prepare. Only that
     * sequence shows, because the released engine's listeners were cleared before idle().
     */
    @Test
    fun playAfterReleaseBuildsANewPlayerForTheSameUrl() {
        val view = view()
        view.play(URL)
        view.release()
        view.play(URL)
        assertEquals(PREPARED + STARTED, idleEvents())
    }

    /**
     * Without autoPlay, prepare stops after PREPARED. Changing the URL first stops the running
     * engine. An empty URL only stops and prepares nothing.
     */
    @Test
    fun prepareStartsOnlyWithAutoPlayAndAnEmptyUrlStops() {
        val view = view()
        view.prepare(URL)
        assertEquals(PREPARED, idleEvents())
        view.setAutoPlay(true)
        view.prepare(OTHER_URL)
        assertEquals(listOf("state ${IPlayer.STOPPED}") + PREPARED + STARTED, idleEvents())
        view.prepare("")
        assertEquals(listOf("state ${IPlayer.STOPPED}"), idleEvents())
    }

    /**
     * Whether playback starts follows the most recent call, not the first call that set up the
     * view.
     */
    @Test
    fun theLatestPlayOrPrepareDecidesWhetherToStart() {
        val played = view()
        played.play(URL)
        idleEvents()
        played.prepare(OTHER_URL)
        assertFalse(STARTED in idleEvents())
        val prepared = view()
        prepared.prepare(URL)
        idleEvents()
        prepared.play(OTHER_URL)
        assertTrue(STARTED in idleEvents())
    }

    /**
     * Seeking to DURATION (10000) makes the stub report the seek info first, then state COMPLETION
     * and onCompletion.
     */
    @Test
    fun playerEventsReachTheCallback() {
        val view = view()
        val controller = MediaController()
        view.setMediaController(controller)
        view.play(URL)
        idle()
        controller.seekTo(AliPlayer.DURATION)
        assertEquals(PREPARED + listOf(STARTED, "info ${AliPlayer.DURATION}", "state ${IPlayer.COMPLETION}",
            "completion"), idleEvents())
        // "clip.mp4" has no scheme, so the stub's prepare posts only an error, with code 1 and its
        // message. No loading events are recorded.
        view.play("clip.mp4")
        assertEquals(listOf("state ${IPlayer.STOPPED}", "error 1 no scheme in uri: clip.mp4"), idleEvents())
    }

    /**
     * The default render view is a SurfaceView that has registered exactly one holder callback.
     */
    @Test
    fun renderTypeSwapsTheViewAndRebuildsThePlayerThatGetsTheSurface() {
        val view = view()
        view.play(URL)
        val surfaceView = view.getChildAt(0) as SurfaceView
        assertEquals(1, shadowOf(surfaceView).fakeSurfaceHolder.callbacks.size)
        val first = view.player()
        // Switching the render type replaces the single child and builds a new engine. That engine
        // prepares and starts again, because a URL was already playing.
        view.setRenderType(MediaPlayer.RenderType.TextureView)
        assertEquals(1, view.childCount)
        val textureView = view.getChildAt(0) as TextureView
        assertNotSame(first, view.player())
        assertEquals(PREPARED + STARTED, idleEvents())

        // The engine gets a surface only when the texture becomes available. Until then, the stub
        // never reports rendering.
        val surfaceTexture = SurfaceTexture(0)
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture, 1, 1)
        assertNotNull(view.player()!!.surface)
        view.play(URL)
        // With a prepared engine and a surface, the stub reports rendering once, right after
        // STARTED.
        assertEquals(listOf(STARTED, "rendering"), idleEvents())
        // The listener returns true from onSurfaceTextureDestroyed, and the engine's surface is
        // set back to null.
        assertTrue(textureView.surfaceTextureListener!!.onSurfaceTextureDestroyed(surfaceTexture))
        assertNull(view.player()!!.surface)
    }

    /**
     * An unbound controller does nothing: the start and seek below record no events.
     */
    @Test
    fun controllerPlaybackCallsActOnTheBoundPlayerOnly() {
        val view = view()
        view.play(URL)
        idleEvents()
        val controller = MediaController()
        controller.start()
        controller.seekTo(1)
        assertEquals(listOf<String>(), idleEvents())
        view.setMediaController(controller)
        controller.pause()
        controller.start()
        controller.stop()
        controller.seekTo(5)
        controller.reset()
        controller.reload()
        // Each call after binding maps to one engine report, in call order. seekTo(5) reports only
        // "info 5", since 5 is below DURATION. After the IDLE from reset, reload prepares again,
        // and a start follows.
        assertEquals(listOf("state ${IPlayer.PAUSED}", STARTED, "state ${IPlayer.STOPPED}", "info 5",
            "state ${IPlayer.IDLE}") + PREPARED + STARTED, idleEvents())
    }

    /**
     * Mute, volume, scale type and decoder settings made on an unbound controller are applied to
     * the engine that play creates later.
     */
    @Test
    fun settingsMadeBeforeBindingAreReplayed() {
        val controller = MediaController()
        controller.setMute(true)
        controller.setVolume(0.5f)
        controller.setScaleType(MediaController.ScaleType.SCALE_TO_FILL)
        controller.enableHardwareDecoder(false)
        val view = view()
        view.setMediaController(controller)
        view.play(URL)
        val player = view.player()!!
        assertTrue(player.muted)
        assertEquals(0.5f, player.volume)
        assertEquals(IPlayer.ScaleMode.SCALE_TO_FILL, player.scaleMode)
        assertFalse(player.hardwareDecoder)
    }

    /**
     * Before binding, a snapshot request is answered at once with null, 0 and 0. The assertion
     * runs before any idle().
     */
    @Test
    fun snapShotCallsBackOncePerRequest() {
        val controller = MediaController()
        val results = mutableListOf<String>()
        controller.snapShot { bitmap, width, height -> results += "$bitmap $width $height" }
        assertEquals(listOf("null 0 0"), results)
        results.clear()
        val view = view()
        view.setMediaController(controller)
        view.play(URL)
        idle()
        // Each request is answered once, by its own callback, with the stub's blank 640x360
        // bitmap. Two requests therefore give exactly two results.
        controller.snapShot { bitmap, width, height -> results += "${bitmap!!.width} $width $height" }
        controller.snapShot { _, width, _ -> results += "$width" }
        idle()
        assertEquals(listOf("640 640 360", "640"), results)
    }

    @Test
    fun releaseAndDetachReleaseThePlayerOnlyWhenAsked() {
        // kept sets releaseAfterDetach to false; released uses the default.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val kept = view(R.attr.releaseAfterDetach to "false", R.attr.videoUrl to URL)
        val released = view(R.attr.videoUrl to URL)
        activity.setContentView(kept)
        (kept.parent as ViewGroup).addView(released)
        (kept.parent as ViewGroup).removeAllViews()
        assertNotNull(kept.player())
        assertNull(released.player())
        kept.release()
        assertNull(kept.player())
        // Both engines were released before idle(), and the stub's release clears their listeners.
        // Their posted prepare reports therefore reach no callback.
        assertEquals(listOf<String>(), idleEvents())
    }
}
