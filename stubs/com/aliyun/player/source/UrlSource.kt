/*
 * Stand-in for the player engine's url source, which no registry serves here; see AliPlayer.kt.
 */
package com.aliyun.player.source

class UrlSource {
    var uri: String? = null
}
