/*
 * Declares player event callbacks, each with an empty default body, so an implementer overrides
 * only the events it needs.
 */
package com.rentetra.player

interface IPlayerCallback {
    fun onPrepared() {}
    fun onVideoSizeChanged(width: Int, height: Int) {}
    fun onRenderingStart() {}
    fun onReceiveInfo(code: Int, msg: String, extraValue: Long) {}
    fun onLoadingBegin() {}
    fun onLoadingProgress(percent: Int, kbps: Float) {}
    fun onLoadingEnd() {}
    fun onStateChanged(newState: Int) {}
    fun onCompletion() {}
    fun onError(errorCode: Int, errorMsg: String) {}
}
