/*
 * Gives an SSH session what it needs to forward X11: the local display name from DISPLAY, a socket
 * to the local X server, the screen number and an authorisation cookie. tryConnect and screen both
 * parse the display name, taking the part after the last colon as the display number, optionally
 * followed by a dot and a screen number.
 */
package com.intellij.ssh

import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

/** Forwarding of X11 connections from the server to the local display [displayName]. */
data class X11Forwarding(val trusted: Boolean, val xAuthLocation: String, val displayName: String?) {
  companion object {
    const val defaultXAuthLocation = "/usr/bin/xauth"
  }
}

/** Tells the local display name. */
class X11DisplayNameGetter private constructor() {
  /**
   * DISPLAY is read on each access and is null when unset.
   */
  val display: String? get() = System.getenv("DISPLAY")

  companion object {
    private val instance = X11DisplayNameGetter()

    @JvmStatic
    fun getInstance() = instance
  }
}

/**
 * Connects to the local X server of the display: ":N[.S]" and "unix:N[.S]" are its Unix socket
 * /tmp/.X11-unix/XN on this machine, and "host:N[.S]" is TCP port 6000 + N of the host.
 */
@Throws(IOException::class)
fun X11Forwarding.tryConnect(): Socket {
  val display = displayName ?: throw IOException("No X11 display to forward to")
  // Example: "host:10.0" gives host "host" and display 10, so TCP port 6010, while ":0" gives an
  // empty host and the socket /tmp/.X11-unix/X0. A name with no colon is taken whole as the host
  // and then fails to parse as a number.
  val host = display.substringBeforeLast(':')
  val number = display.substringAfterLast(':').substringBefore('.').toIntOrNull()
               ?: throw IOException("Malformed X11 display name $display")
  if (host.isEmpty() || host == "unix") return AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(File("/tmp/.X11-unix/X$number")))
  // The connect waits at most 10 seconds.
  return Socket().apply { connect(InetSocketAddress(host, 6000 + number), 10_000) }
}

/** The screen number of the display, 0 when its name gives none. */
val X11Forwarding.screen: Int get() = displayName?.substringAfterLast(':')?.substringAfter('.', "")?.toIntOrNull() ?: 0

/**
 * The authorisation protocol and cookie of the display, as `xauth list` at [X11Forwarding.xAuthLocation]
 * tells them, else a random MIT-MAGIC-COOKIE-1.
 */
fun X11Forwarding.authCookie(): Pair<String, String> {
  val listed = runCatching {
    // xauth's error output is discarded, and any failure to run it gives empty text, which leads
    // to the random cookie.
    ProcessBuilder(xAuthLocation, "list", displayName).redirectError(ProcessBuilder.Redirect.DISCARD).start().inputStream.bufferedReader().readText()
  }.getOrDefault("").lineSequence().map { it.trim().split(Regex("\\s+")) }.firstOrNull { it.size == 3 }
  // Each line of xauth list holds the display, the protocol and the hex cookie; the first line
  // with exactly three fields is used.
  if (listed != null) return listed[1] to listed[2]
  val cookie = ByteArray(16).also { SecureRandom().nextBytes(it) }
  // 16 random bytes become 32 lowercase hex digits; %02x formats a negative byte by its unsigned
  // value, so -1 becomes "ff".
  return "MIT-MAGIC-COOKIE-1" to cookie.joinToString("") { "%02x".format(it) }
}
