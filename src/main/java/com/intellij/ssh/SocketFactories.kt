package com.intellij.ssh

import com.intellij.ssh.config.SshProxyConfig
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/** Where a proxied socket goes: the proxy, the destination behind it, and the proxy's credentials. */
class ProxySocketImpl(val proxy: Proxy, val endpoint: InetSocketAddress, val authCredentials: SshProxyConfig.Credentials?) {
  override fun toString() = "$endpoint through ${proxy.type()} proxy ${proxy.address()}"
}

/** Makes sockets that reach [destination] through an HTTP CONNECT or SOCKS proxy. */
class InetProxySocketFactory(
  private val proxy: Proxy,
  private val destination: InetSocketAddress,
  private val proxyAuthCredentials: SshProxyConfig.Credentials?,
) : SocketFactory() {
  override fun createSocket(): Socket = when (proxy.type()) {
    Proxy.Type.HTTP -> HttpProxySocket(ProxySocketImpl(proxy, destination, proxyAuthCredentials))
    else -> Socket(proxy)
  }

  override fun createSocket(host: String, port: Int): Socket = createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }
  override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
  override fun createSocket(host: InetAddress, port: Int): Socket = createSocket().apply { connect(InetSocketAddress(host, port)) }
  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int) = createSocket(address, port)
  override fun toString() = "InetProxySocketFactory($proxy to $destination)"
}

/**
 * Makes sockets whose streams are the standard input and output of [command], started on connect
 * with %h, %p and %r replaced by the host, the port and the remote [user], and %% by %.
 */
class ProxyCommandSocketFactory(private val command: String, private val user: String) : SocketFactory() {
  override fun createSocket(): Socket = ProxyCommandSocket(command, user)
  override fun createSocket(host: String, port: Int): Socket = createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }
  override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
  override fun createSocket(host: InetAddress, port: Int): Socket = createSocket().apply { connect(InetSocketAddress(host, port)) }
  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int) = createSocket(address, port)
  override fun toString() = "ProxyCommandSocketFactory($command)"
}

private class ProxyCommandSocket(private val command: String, private val user: String) : Socket() {
  private var process: Process? = null
  private var target: InetSocketAddress? = null

  override fun connect(endpoint: SocketAddress?, timeout: Int) {
    val address = endpoint as InetSocketAddress
    target = address
    val expanded = Regex("%[hpr%]").replace(command) {
      when (it.value) {
        "%h" -> address.hostString
        "%p" -> address.port.toString()
        "%r" -> user
        else -> "%"
      }
    }
    LOG.debug("Starting proxy command: $expanded")
    process = ProcessBuilder("/bin/sh", "-c", expanded).redirectError(ProcessBuilder.Redirect.INHERIT).start()
  }

  private fun started() = process ?: throw IOException("Proxy command is not started")

  override fun getInputStream(): InputStream = started().inputStream
  override fun getOutputStream(): OutputStream = started().outputStream
  override fun isConnected() = process != null
  override fun isClosed() = process?.isAlive == false
  override fun getInetAddress(): InetAddress? = target?.address
  override fun getPort() = target?.port ?: 0
  override fun setSoTimeout(timeout: Int) {}
  override fun setTcpNoDelay(on: Boolean) {}
  override fun setKeepAlive(on: Boolean) {}

  override fun close() {
    process?.apply {
      outputStream.close()
      destroy()
    }
  }

  override fun toString() = "ProxyCommandSocket($command)"
}
