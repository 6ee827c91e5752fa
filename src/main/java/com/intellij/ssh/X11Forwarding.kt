package com.intellij.ssh

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Forwarding of X11 connections from the server to the local display [displayName]. */
data class X11Forwarding(val trusted: Boolean, val xAuthLocation: String, val displayName: String?) {
  companion object {
    const val defaultXAuthLocation = "/usr/bin/xauth"
  }
}

/** Tells the local display name. */
class X11DisplayNameGetter private constructor() {
  val display: String? get() = System.getenv("DISPLAY")

  companion object {
    private val instance = X11DisplayNameGetter()

    @JvmStatic
    fun getInstance() = instance
  }
}

/**
 * Connects to the local X server of the display: "host:N[.S]" is TCP port 6000 + N of the host, and
 * ":N" the same on this machine.
 */
@Throws(IOException::class)
fun X11Forwarding.tryConnect(): Socket {
  val display = displayName ?: throw IOException("No X11 display to forward to")
  val host = display.substringBeforeLast(':').ifEmpty { "127.0.0.1" }
  val number = display.substringAfterLast(':').substringBefore('.').toIntOrNull()
               ?: throw IOException("Malformed X11 display name $display")
  return Socket().apply { connect(InetSocketAddress(host, 6000 + number), 10_000) }
}
