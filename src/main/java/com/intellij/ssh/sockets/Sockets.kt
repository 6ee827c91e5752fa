/*
 * Keeps closeable items so that a forced disconnect can close them all, and maps IPv6 addresses
 * that carry an IPv4 address back to that address. ItemHolder collects items through add. On
 * forceDisconnect it closes each one with its close function and then empties itself.
 */
package com.intellij.ssh.sockets

import com.intellij.ssh.ForceDisconnectListener
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** Holds items, such as sockets, that a forced disconnect closes. */
class ItemHolder<T>(private val close: (T) -> Unit) : ForceDisconnectListener {
  private val items = CopyOnWriteArrayList<T>()

  fun add(item: T) {
    items.add(item)
  }

  override fun forceDisconnect() {
    // An IOException from one item is logged at debug level and the loop goes on, so the other
    // items are still closed.
    for (item in items) {
      try {
        close(item)
      }
      catch (e: IOException) {
        com.intellij.ssh.LOG.debug("Failed to close $item", e)
      }
    }
    items.clear()
  }

  companion object {
    @JvmStatic
    fun createDefaultSocketHolder(): ItemHolder<Socket> = ItemHolder { it.close() }
  }
}

object SocketUtils {
  /** The IPv4 address that an IPv4-mapped or IPv4-compatible IPv6 address stands for; null for any other. */
  @JvmStatic
  fun getProperAddressIfNeeded(address: InetAddress): InetAddress? {
    if (address !is Inet6Address) return null
    val bytes = address.address
    val prefixZero = bytes.copyOfRange(0, 10).all { it.toInt() == 0 }
    val marker = bytes[10].toInt() and 0xff
    val mapped = prefixZero && marker == 0xff && bytes[11].toInt() and 0xff == 0xff
    val compatible = prefixZero && marker == 0 && bytes[11].toInt() == 0 && !address.isLoopbackAddress && !address.isAnyLocalAddress
    return if (mapped || compatible) Inet4Address.getByAddress(address.hostName, bytes.copyOfRange(12, 16)) else null
  }
}
