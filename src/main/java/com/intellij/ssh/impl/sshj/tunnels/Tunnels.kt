package com.intellij.ssh.impl.sshj.tunnels

import com.intellij.ssh.impl.sshj.SSHJ_LOG
import net.schmizz.sshj.connection.channel.Channel
import net.schmizz.sshj.transport.Transport
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

/** Whether the failure comes from a lost connection rather than from a fault. */
val IOException.causedByConnectionLoss: Boolean
  get() {
    var t: Throwable? = this
    while (t != null) {
      if (t is SocketException || t is EOFException || t is net.schmizz.sshj.common.SSHException && t.disconnectReason != net.schmizz.sshj.common.DisconnectReason.UNKNOWN) return true
      t = t.cause
    }
    return false
  }

/**
 * Joins a local socket and an SSH channel in both directions until either side ends, then closes
 * both. [soTimeout] is the socket's read timeout in milliseconds, 0 for none.
 */
fun singleTunnelBroker(name: String, transport: Transport, socketProvider: () -> Socket, channelProvider: () -> Channel, soTimeout: Int) {
  val socket = socketProvider()
  val channel = channelProvider()
  socket.soTimeout = soTimeout
  fun closeBoth() {
    runCatching { channel.close() }
    runCatching { socket.close() }
  }
  val toSocket = thread(name = "$name: channel to socket", isDaemon = true) {
    try {
      channel.inputStream.transferTo(socket.getOutputStream())
      socket.shutdownOutput()
    }
    catch (e: IOException) {
      SSHJ_LOG.debug("$name: channel to socket ended", e)
    }
  }
  try {
    // Each piece goes on at once: the channel's stream holds what is written until it is flushed.
    val piece = ByteArray(32 * 1024)
    val input = socket.getInputStream()
    while (true) {
      val count = input.read(piece)
      if (count < 0) break
      channel.outputStream.apply { write(piece, 0, count); flush() }
    }
    toSocket.join()
  }
  catch (e: IOException) {
    if (transport.isRunning && !e.causedByConnectionLoss) SSHJ_LOG.warn("$name: tunnel failed", e)
  }
  finally {
    closeBoth()
  }
}
