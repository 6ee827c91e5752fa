package com.intellij.ssh

import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshProxyConfig
import com.intellij.ssh.config.applyJschBasedOpenSshConfig
import com.intellij.ssh.impl.SshConnection
import org.apache.sshd.agent.local.AgentForwardedChannel
import org.apache.sshd.common.io.IoSession
import org.apache.sshd.common.SshConstants
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.server.auth.gss.GSSAuthenticator
import org.apache.sshd.server.x11.ChannelForwardedX11
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The refusals are read from the reason code: sshj sends CHANNEL_OPEN_FAILURE without the language
 * tag that MINA's own parsing of it expects, so MINA's open future would never complete.
 */
class ProxyAndForwardingTest {
  @TempDir
  lateinit var dir: Path
  private val server by lazy { TestSshServer(dir) { gssAuthenticator = GSSAuthenticator() } }
  private val closing = mutableListOf<AutoCloseable>()

  @AfterEach
  fun stop() {
    closing.forEach { runCatching { it.close() } }
    server.close()
    listOf("ssh.over.proxy", "ssh.agent.forwarding", "ssh.x11.forwarding").forEach { System.clearProperty(it) }
  }

  private fun connect(config: SshConnectionConfig): SshSession =
    SshConnection(config.user, config.host, config.port).also { closing += AutoCloseable { it.dispose() } }.connect(server.session(config))

  private fun pipe(a: Socket, b: Socket) {
    thread(isDaemon = true) { runCatching { a.getInputStream().transferTo(b.getOutputStream()); b.shutdownOutput() } }
    thread(isDaemon = true) { runCatching { b.getInputStream().transferTo(a.getOutputStream()); a.shutdownOutput() } }
  }

  /** A proxy on 127.0.0.1 that hands each accepted socket to [handle]. */
  private fun proxy(handle: (Socket) -> Unit): Int {
    val listener = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).also { closing += it }
    thread(isDaemon = true) { while (true) { val s = runCatching { listener.accept() }.getOrNull() ?: break; thread(isDaemon = true) { runCatching { handle(s) }.onFailure { it.printStackTrace() } } } }
    return listener.localPort
  }

  /** An HTTP proxy answering [status] to a CONNECT without the expected credentials, else 200 and a tunnel. */
  private fun httpProxy(status: String, seen: MutableList<String>) = proxy { client ->
    val input = client.getInputStream()
    val head = StringBuilder()
    while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
    seen += head.toString()
    if ("Proxy-Authorization: Basic dTpw" in head) {
      val target = head.toString().substringAfter("CONNECT ").substringBefore(" ")
      val upstream = Socket(target.substringBefore(':'), target.substringAfter(':').toInt())
      client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".toByteArray())
      pipe(client, upstream)
    }
    else client.use { it.getOutputStream().write("$status\r\nContent-Length: 4\r\n\r\nnope".toByteArray()) }
  }

  @Test
  fun connectsThroughHttpSocksProxyCommandAndStatesProxyFailures() {
    System.setProperty("ssh.over.proxy", "true")
    val base = server.config(AuthMethod.Password)
    val seen = mutableListOf<String>()
    val http = httpProxy("HTTP/1.1 407 Proxy Authentication Required", seen)
    assertTrue(connect(base.copy(proxyConfig = SshProxyConfig.HTTP("127.0.0.1", http, SshProxyConfig.Credentials("u", "p")))).isConnected)
    assertTrue(seen.single().startsWith("CONNECT 127.0.0.1:${server.port} HTTP/1.0\r\n"))

    for ((status, message) in listOf("HTTP/1.1 407 Proxy Authentication Required" to "requires authentication",
                                     "HTTP/1.1 401 Unauthorized" to "Incorrect authentication parameters",
                                     "garbage" to "Incorrect response", "HTTP/1.0 502 Bad Gateway" to "Failed to connect to proxy")) {
      val failing = base.copy(proxyConfig = SshProxyConfig.HTTP("127.0.0.1", httpProxy(status, seen)))
      val e = assertThrows(SshException::class.java) { connect(failing) }
      assertTrue(e.message!!.contains(message), e.message)
    }

    val socks = proxy { client ->
      val input = DataInputStream(client.getInputStream())
      val out = client.getOutputStream()
      input.readByte(); input.readFully(ByteArray(input.readUnsignedByte()))
      out.write(byteArrayOf(5, 0))
      val request = ByteArray(4).also { input.readFully(it) }
      val host = if (request[3].toInt() == 1) java.net.InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                 else String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
      val upstream = Socket(host, input.readUnsignedShort())
      out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
      pipe(client, upstream)
    }
    assertTrue(connect(base.copy(proxyConfig = SshProxyConfig.SOCKS("127.0.0.1", socks))).isConnected)
    assertTrue(connect(base.copy(proxyConfig = SshProxyConfig.Command("test %r = tester && nc %h %p"))).isConnected)
  }

  @Test
  fun forwardsTheAgentAndRefusesWithoutOne() {
    System.setProperty("ssh.agent.forwarding", "true")
    val key = server.authorizedKey("id_forwarded")
    assertEquals(0, ProcessBuilder("ssh-add", key.toString()).start().waitFor())
    val config = applyJschBasedOpenSshConfig(server.config(AuthMethod.Password), "Host 127.0.0.1\n  ForwardAgent yes")
    assertTrue(config.forwardAgent)
    connect(config)
    val connections = server.server.activeSessions.single().getService(ConnectionService::class.java)
    val channel = AgentForwardedChannel("auth-agent@openssh.com").also { connections.registerChannel(it) }
    channel.open().verify(Duration.ofSeconds(10))
    val comments = channel.agent.identities.map { it.value }
    assertTrue("id_forwarded" in comments, comments.toString())

    val socket = Paths.get(System.getenv("SSH_AUTH_SOCK"))
    val hidden = socket.resolveSibling("hidden")
    Files.move(socket, hidden)
    try {
      val refused = CompletableFuture<Int>()
      object : AgentForwardedChannel("auth-agent@openssh.com") {
        override fun handleOpenFailure(buffer: Buffer) { refused.complete(buffer.int) }
      }.also { connections.registerChannel(it) }.open()
      assertEquals(SshConstants.SSH_OPEN_ADMINISTRATIVELY_PROHIBITED, refused.get(10, TimeUnit.SECONDS))
    }
    finally {
      Files.move(hidden, socket)
    }
  }

  @Test
  fun joinsAnX11ChannelToTheDisplayAndRejectsAnUnreachableOne() {
    System.setProperty("ssh.x11.forwarding", "true")
    val display = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).also { closing += it }
    val source = server.config(AuthMethod.Password).copy(x11Forwarding = X11Forwarding(false, "xauth", "127.0.0.1:${display.localPort - 6000}"))
    connect(applyJschBasedOpenSshConfig(source, "Host 127.0.0.1\n  ForwardX11 yes"))
    val connections = server.server.activeSessions.single().getService(ConnectionService::class.java)
    val xClient = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IoSession::class.java)) { _, method, _ ->
      if (method.name == "getRemoteAddress") InetSocketAddress("127.0.0.1", 5000) else null
    } as IoSession
    val channel = ChannelForwardedX11(xClient).also { connections.registerChannel(it) }
    channel.open().verify(Duration.ofSeconds(10))
    display.soTimeout = 10_000
    display.accept().use { x ->
      channel.invertedIn.apply { write("hello X".toByteArray()); flush() }
      assertEquals("hello X", String(x.getInputStream().readNBytes(7)))
    }

    display.close()
    val rejected = CompletableFuture<Int>()
    object : ChannelForwardedX11(xClient) {
      override fun handleOpenFailure(buffer: Buffer) { rejected.complete(buffer.int) }
    }.also { connections.registerChannel(it) }.open()
    assertEquals(SshConstants.SSH_OPEN_CONNECT_FAILED, rejected.get(10, TimeUnit.SECONDS))
  }

  @Test
  fun triesGssApiThenFallsBackWithoutATicketAndRestoresProperties() {
    val config = applyJschBasedOpenSshConfig(server.config(AuthMethod.Password), "Host 127.0.0.1\n  GSSAPIAuthentication yes")
    assertEquals(AuthMethod.GssApi, config.authMethods.first())
    assertTrue(connect(config).isConnected)
    assertNull(System.getProperty("java.security.auth.login.config"))
    assertNull(System.getProperty("javax.security.auth.useSubjectCredsOnly"))
  }
}
