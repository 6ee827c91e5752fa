/*
 * Supplies sockets that reach an SSH server indirectly: through an HTTP or SOCKS proxy, or through
 * a shell command whose standard streams stand in for the socket. InetProxySocketFactory chooses
 * the socket class by proxy type and by whether credentials are given. Each createSocket overload
 * that takes a host and port makes an unconnected socket and connects it, ignoring any local
 * address. Socks5ProxySocket performs the SOCKS5 handshake itself, and ProxyCommandSocket starts
 * its process on connect and stops it on close.
 */
package com.intellij.ssh

import com.intellij.ssh.config.SshProxyConfig
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import javax.net.SocketFactory

/** Where a proxied socket goes: the proxy, the destination behind it, and the proxy's credentials. */
class ProxySocketImpl(val proxy: Proxy, val endpoint: InetSocketAddress, val authCredentials: SshProxyConfig.Credentials?) {
  /**
   * The proxied sockets use this as their text, so log messages show both the destination and the
   * proxy.
   */
  override fun toString() = "$endpoint through ${proxy.type()} proxy ${proxy.address()}"
}

/** Makes sockets that reach [destination] through an HTTP CONNECT or SOCKS proxy. */
class InetProxySocketFactory(
  private val proxy: Proxy,
  private val destination: InetSocketAddress,
  private val proxyAuthCredentials: SshProxyConfig.Credentials?,
) : SocketFactory() {
  override fun createSocket(): Socket = when (proxy.type()) {
    // HTTP proxies always go through HttpProxySocket, with or without credentials.
    Proxy.Type.HTTP -> HttpProxySocket(ProxySocketImpl(proxy, destination, proxyAuthCredentials))
    // The JDK's SOCKS client takes credentials only from the program-wide Authenticator.
    else -> if (proxyAuthCredentials != null) Socks5ProxySocket(ProxySocketImpl(proxy, destination, proxyAuthCredentials)) else Socket(proxy)
  }

  /**
   * An unresolved address leaves the name lookup to the proxy, so the local machine need not
   * resolve the destination.
   */
  override fun createSocket(host: String, port: Int): Socket = createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }
  /**
   * The local address and port are ignored.
   */
  override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
  override fun createSocket(host: InetAddress, port: Int): Socket = createSocket().apply { connect(InetSocketAddress(host, port)) }
  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int) = createSocket(address, port)
  override fun toString() = "InetProxySocketFactory($proxy to $destination)"
}

/** Reaches the endpoint through a SOCKS5 proxy that is given a user name and password (RFC 1928 and 1929). */
private class Socks5ProxySocket(private val impl: ProxySocketImpl) : Socket() {
  private val address = impl.proxy.address()

  /**
   * The endpoint argument goes unused: the socket connects to the proxy's own address and then
   * asks for impl.endpoint, the destination fixed by the factory.
   */
  override fun connect(endpoint: SocketAddress?, timeout: Int) {
    // Connects to the proxy, which is asked for the endpoint after the login.
    super.connect(address, timeout)
    val input = DataInputStream(inputStream)
    // The factory makes this socket only when credentials are given, so the value is present here.
    val credentials = impl.authCredentials!!
    // The greeting is SOCKS version 5, one method offered, and method 2, which is user name and
    // password.
    outputStream.write(byteArrayOf(5, 1, 2))
    // The reply must be version 5 and choose method 2; a proxy that picks another method or
    // refuses them all fails here.
    if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 2) throw SocketException("Proxy server at $address refused the user name and password login")
    val user = credentials.userName.toByteArray()
    val password = credentials.password.toByteArray()
    // The login sub-negotiation is version 1, then the user name and the password, each preceded
    // by a one-byte length, so each must fit in 255 bytes.
    outputStream.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(password.size.toByte()) + password)
    // Status 0 is success, and any other status means the login was refused.
    if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) throw SocketException("Proxy server at $address refused the user name and password")
    // hostString gives the name as given, without a lookup, so the proxy resolves it.
    val host = impl.endpoint.hostString.toByteArray()
    val port = impl.endpoint.port
    // The CONNECT request is version 5, command 1 (connect), a reserved 0 and address type 3
    // (domain name) with its length, followed by the port in big-endian order. Example: port 2222
    // is sent as the bytes 8 and 174.
    outputStream.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf((port shr 8).toByte(), port.toByte()))
    val reply = ByteArray(4).also { input.readFully(it) }
    // Byte 1 of the reply is the status, and byte 3 is the type of the address the proxy bound: 4
    // bytes for IPv4, 16 for IPv6, otherwise a length byte and a name. That address and its 2 port
    // bytes are read and dropped, so the stream then starts at the SSH data.
    if (reply[1].toInt() != 0) throw SocketException("Proxy server at $address failed to connect to ${impl.endpoint} (SOCKS reply ${reply[1]})")
    // The address the proxy bound, then its port, are not needed.
    input.readFully(ByteArray(when (reply[3].toInt()) { 1 -> 4; 4 -> 16; else -> input.readUnsignedByte() } + 2))
  }

  /**
   * Reports the destination's port, not the proxy's.
   */
  override fun getPort() = impl.endpoint.port

  override fun toString() = impl.toString()
}

/**
 * Makes sockets whose streams are the standard input and output of [command], started on connect
 * with %h, %p and %r replaced by the host, the port and the remote [user], and %% by %.
 */
class ProxyCommandSocketFactory(private val command: String, private val user: String) : SocketFactory() {
  /**
   * The command is stored unexpanded, because the host and port are known only at connect.
   */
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
    // The endpoint must be an InetSocketAddress; any other type throws ClassCastException. The
    // timeout is not used.
    val address = endpoint as InetSocketAddress
    target = address
    // Each token is replaced in one pass, so a % produced from %% is not read again: "%%h" becomes
    // a literal "%h". Example: "nc %h %p" with host h and port 22 becomes "nc h 22".
    val expanded = Regex("%[hpr%]").replace(command) {
      when (it.value) {
        "%h" -> address.hostString
        "%p" -> address.port.toString()
        "%r" -> user
        else -> "%"
      }
    }
    LOG.debug("Starting proxy command: $expanded")
    // Running through /bin/sh -c lets the command use shell syntax, and its error output goes to
    // this program's stderr.
    process = ProcessBuilder("/bin/sh", "-c", expanded).redirectError(ProcessBuilder.Redirect.INHERIT).start()
  }

  /**
   * Asking for a stream before connect throws IOException.
   */
  private fun started() = process ?: throw IOException("Proxy command is not started")

  override fun getInputStream(): InputStream = started().inputStream
  override fun getOutputStream(): OutputStream = started().outputStream
  /**
   * The socket counts as connected once the process has started, even if the process has since
   * exited.
   */
  override fun isConnected() = process != null
  /**
   * Closed means the process has exited, so before connect this is false.
   */
  override fun isClosed() = process?.isAlive == false
  override fun getInetAddress(): InetAddress? = target?.address
  override fun getPort() = target?.port ?: 0
  /**
   * Socket options mean nothing for a pipe to a process, so they are accepted and ignored.
   */
  override fun setSoTimeout(timeout: Int) {}
  override fun setTcpNoDelay(on: Boolean) {}
  override fun setKeepAlive(on: Boolean) {}

  override fun close() {
    process?.apply {
      // Closing the command's input first lets it see end of input before it is destroyed.
      outputStream.close()
      destroy()
    }
  }

  override fun toString() = "ProxyCommandSocket($command)"
}
