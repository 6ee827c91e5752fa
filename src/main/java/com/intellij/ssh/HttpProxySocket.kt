/*
 * Opens a socket to an HTTP proxy and asks it, with a CONNECT request, to tunnel to the target
 * host. connect first reaches the proxy. It then writes the request, built from the target
 * endpoint and optional Basic credentials, and reads the response headers byte by byte. Only
 * status 200 returns normally; any other status, or an empty reply, throws SocketException. All
 * bytes read from the proxy collect in one buffer, which is traced in every case.
 */
package com.intellij.ssh

import com.intellij.ssh.impl.sshj.escapeLikeStrace
import net.schmizz.sshj.common.IOUtils
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.util.Base64

internal class HttpProxySocket(val impl: ProxySocketImpl) : Socket() {
  private val address = impl.proxy.address()

  override fun connect(endpoint: SocketAddress?, timeout: Int) {
    // The endpoint argument is not used: the socket dials the proxy, and the tunnel target is
    // taken from impl.endpoint inside the request.
    super.connect(impl.proxy.address(), timeout)
    if (LOG.isTraceEnabled) {
      LOG.trace("Establishing connection to proxy server at $address")
    }
    outputStream.write(buildConnectRequest().toByteArray(IOUtils.UTF8))
    checkAndFlushProxyResponse()
  }

  private fun checkAndFlushProxyResponse() {
    val buffer = StringBuilder()
    try {
      readResponseHeaders(buffer)
      if (buffer.toString().isEmpty()) throw SocketException("Proxy server at $address not responding")

      val extractResponseHeader = buffer.toString().split("\r\n")
      // For "HTTP/1.1 407 Proxy Authentication Required" this yields "407", while a first line not
      // matching the pattern yields null, reported as an incorrect response.
      val resultCode = Regex("^HTTP/1\\.[01] ([1-5]\\d\\d)").find(extractResponseHeader[0])?.groups?.get(1)?.value
      if (resultCode == "200") {
        if (LOG.isTraceEnabled) {
          LOG.trace("Connection to $address successfully established")
        }
      } else {
        val contentLengthRegex = Regex("Content-Length: (\\d+)", RegexOption.IGNORE_CASE)
        val contentLenValue = extractResponseHeader.asSequence()
          .mapNotNull { contentLengthRegex.find(it) }
          .mapNotNull { it.groups[1]?.value?.toInt() }
          .firstOrNull()

        if (contentLenValue != null) {
          // The error body is read only so that it shows in the trace, at most 4096 bytes, each
          // byte turned into one char.
          buffer.append(inputStream
                          .readNBytes(minOf(contentLenValue, 4096))
                          .let { bytes -> CharArray(bytes.size) { bytes[it].toInt().toChar() } }
                          .let { chars -> String(chars) }
          )
        }
        val errorMessage = when (resultCode) {
          "407" -> "Proxy server at $address requires authentication"
          "401" -> "Incorrect authentication parameters for proxy server at $address"
          null -> "Incorrect response from proxy server at $address"
          else -> "Failed to connect to proxy server at $address"
        }
        throw SocketException(errorMessage)
      }
    } finally {
      if (LOG.isTraceEnabled) {
        LOG.trace("Collected traffic trace from proxy server at $address:\n ${escapeLikeStrace(buffer.toString().toByteArray())}")
      }
    }
  }

  /**
   * The final "\r\n" element plus CRLF joining ends the request with a blank line, so without
   * credentials it is "CONNECT host:22 HTTP/1.0\r\n\r\n".
   */
  private fun buildConnectRequest() = buildList {
    this += "CONNECT ${impl.endpoint.hostName}:${impl.endpoint.port} HTTP/1.0"
    impl.authCredentials?.let {
      this += "Proxy-Authorization: Basic ${encodeBase64("${it.userName}:${it.password}").toString(Charsets.ISO_8859_1)}"
    }
    this += "\r\n"
  }.joinToString("\r\n")

  private fun encodeBase64(input: String): ByteArray = Base64.getEncoder().encode(input.encodeToByteArray())

  // Reads the response until the blank line (CR LF CR LF) that ends the headers, or until the stream ends
  private fun readResponseHeaders(stringBuilder: StringBuilder) {
    var matchIndex = 0
    val finishSequence = intArrayOf(13, 10, 13, 10)
    do {
      val nextByte = inputStream.read()
      if (nextByte < 0) return
      stringBuilder.append(nextByte.toChar())
      // matchIndex counts consecutive bytes matching the terminator, and any other byte resets it
      // to 0.
      matchIndex = if (nextByte == finishSequence[matchIndex]) matchIndex + 1 else 0
    } while (matchIndex < finishSequence.size)
  }

  override fun getPort() = impl.endpoint.port

  override fun toString() = impl.toString()
}
