/*
 * Tests that SSH sessions reach the test server through an HTTP proxy, a SOCKS proxy and a proxy
 * command, that proxy failures surface as readable messages, and that agent forwarding, X11
 * forwarding and GSS-API fallback behave as configured. The small proxies are built on loopback
 * sockets. proxy hands each accepted socket to a handler, and pipe copies bytes both ways to the
 * real server. Every socket, connection and display a test opens goes into closing. stop then
 * closes them, stops the server and clears the system properties the tests switch on.
 */
package com.intellij.ssh

import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshProxyConfig
import com.intellij.ssh.config.applyJschBasedOpenSshConfig
import com.intellij.ssh.impl.SshConnection
import org.apache.sshd.agent.SshAgent
import org.apache.sshd.agent.local.ProxyAgentFactory
import org.apache.sshd.common.channel.exception.SshChannelOpenException
import org.apache.sshd.common.SshConstants
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.session.helpers.AbstractConnectionService
import org.apache.sshd.server.auth.gss.GSSAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.junit.jupiter.api.AfterEach
import org.newsclub.net.unix.AFUNIXServerSocket
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread

/**
 * The server acts on forwarding as OpenSSH does: only on a session channel that asked for it, here
 * the one that carries SFTP.
 */
class ProxyAndForwardingTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy because dir is injected only after construction. The block adds GSS-API authentication,
   * agent proxying and acceptance of every forwarding request before the server starts.
   */
  private val server by lazy {
    TestSshServer(dir) {
      gssAuthenticator = GSSAuthenticator()
      agentFactory = ProxyAgentFactory()
      forwardingFilter = AcceptAllForwardingFilter.INSTANCE
    }
  }
  private val closing = mutableListOf<AutoCloseable>()

  @AfterEach
  fun stop() {
    // Close failures are ignored so that one broken resource does not stop the rest, and the
    // server and properties do not leak into the next test.
    closing.forEach { runCatching { it.close() } }
    server.close()
    listOf("ssh.over.proxy", "ssh.agent.forwarding", "ssh.x11.forwarding").forEach { System.clearProperty(it) }
  }

  /**
   * Each call makes a new connection registered for disposal, so no session is shared between
   * cases.
   */
  private fun connect(config: SshConnectionConfig): SshSession =
    SshConnection(config.user, config.host, config.port).also { closing += AutoCloseable { it.dispose() } }.connect(server.session(config))

  private fun pipe(a: Socket, b: Socket) {
    // Each direction copies until its input ends, then half-closes the other socket so that end of
    // stream crosses the tunnel. Errors from sockets closed mid-copy are dropped.
    thread(isDaemon = true) { runCatching { a.getInputStream().transferTo(b.getOutputStream()); b.shutdownOutput() } }
    thread(isDaemon = true) { runCatching { b.getInputStream().transferTo(a.getOutputStream()); a.shutdownOutput() } }
  }

  /** A proxy on 127.0.0.1 that hands each accepted socket to [handle]. */
  private fun proxy(handle: (Socket) -> Unit): Int {
    // Port 0 picks a free loopback port. Registering the listener lets stop close it, which makes
    // accept fail and ends the loop below.
    val listener = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).also { closing += it }
    // Each client gets its own daemon thread, so a blocking handler does not hold up later
    // connections.
    thread(isDaemon = true) { while (true) { val s = runCatching { listener.accept() }.getOrNull() ?: break; thread(isDaemon = true) { runCatching { handle(s) }.onFailure { it.printStackTrace() } } } }
    return listener.localPort
  }

  /** An HTTP proxy answering [status] to a CONNECT without the expected credentials, else 200 and a tunnel. */
  private fun httpProxy(status: String, seen: MutableList<String>) = proxy { client ->
    val input = client.getInputStream()
    val head = StringBuilder()
    // Reads byte by byte up to the blank line that ends the request head, so no tunnelled bytes
    // are consumed.
    while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
    seen += head.toString()
    // Only a request carrying the expected Basic credentials gets a tunnel. The tunnel goes to the
    // host and port after CONNECT, split at the colon.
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
    // A single recorded request means the credentials went with the first CONNECT rather than
    // after a 407 challenge.
    assertTrue(seen.single().startsWith("CONNECT 127.0.0.1:${server.port} HTTP/1.0\r\n"))

    // These proxies get no credentials, so each answers with its status, and the exception message
    // must contain the paired phrase.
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
      // Reads the version and skips the offered methods, whose count precedes them.
      input.readByte(); input.readFully(ByteArray(input.readUnsignedByte()))
      // a login with user name and password, as Dante's "socksmethod: username" asks
      out.write(byteArrayOf(5, 2))
      input.readByte()
      // The user name and then the password, each preceded by a one-byte length.
      val login = List(2) { String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }) }
      out.write(byteArrayOf(1, if (login == listOf("u", "p")) 0 else 1))
      // A wrong login closes the socket after the failure reply, which the client must report as
      // refused credentials.
      if (login != listOf("u", "p")) return@proxy client.close()
      val request = ByteArray(4).also { input.readFully(it) }
      // Address type 1 is read as four raw bytes, and any other type as a length-prefixed host
      // name. The port follows as two bytes.
      val host = if (request[3].toInt() == 1) java.net.InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                 else String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
      val upstream = Socket(host, input.readUnsignedShort())
      out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
      pipe(client, upstream)
    }
    assertTrue(connect(base.copy(proxyConfig = SshProxyConfig.SOCKS("127.0.0.1", socks, SshProxyConfig.Credentials("u", "p")))).isConnected)
    val refused = assertThrows(SshException::class.java) {
      connect(base.copy(proxyConfig = SshProxyConfig.SOCKS("127.0.0.1", socks, SshProxyConfig.Credentials("u", "x"))))
    }
    assertTrue(refused.message!!.contains("refused the user name and password"), refused.message)
    // The command connects only if %r expands to tester, so success shows the user, host and port
    // were all substituted. It needs nc on the path.
    assertTrue(connect(base.copy(proxyConfig = SshProxyConfig.Command("test %r = tester && nc %h %p"))).isConnected)
  }

  /** What the server set in the environment of the session channel that carries SFTP, on a forwarding request. */
  private fun sftpChannelEnv(name: String): String? =
    (server.server.activeSessions.single().getService(ConnectionService::class.java) as AbstractConnectionService).channels
      .filterIsInstance<ChannelSession>().single().environment.env[name]

  @Test
  fun forwardsTheAgentOnRequestAndRefusesWithoutOne() {
    System.setProperty("ssh.agent.forwarding", "true")
    val key = server.authorizedKey("id_forwarded")
    // Needs a running ssh-agent. The key's comment is what the forwarded agent must list.
    assertEquals(0, ProcessBuilder("ssh-add", key.toString()).start().waitFor())
    val config = applyJschBasedOpenSshConfig(server.config(AuthMethod.Password), "Host 127.0.0.1\n  ForwardAgent yes")
    assertTrue(config.forwardAgent)
    val session = connect(config)
    session.createSftpChannel().use {
      // Copies the socket that forwarding set in the channel environment into the server
      // properties under the same name, for agent() to connect through.
      server.server.properties[SshAgent.SSH_AUTHSOCKET_ENV_NAME] = sftpChannelEnv(SshAgent.SSH_AUTHSOCKET_ENV_NAME)
      // A function, so each call opens a fresh agent client.
      val agent = { server.server.agentFactory.createClient(server.server.activeSessions.single(), server.server) }
      val comments = agent().identities.map { it.value }
      assertTrue("id_forwarded" in comments, comments.toString())

      // With the local agent socket hidden there is nothing to forward to. The next agent request
      // must be refused as administratively prohibited while the session stays up, and finally
      // restores the socket.
      val socket = Paths.get(System.getenv("SSH_AUTH_SOCK"))
      val hidden = socket.resolveSibling("hidden")
      Files.move(socket, hidden)
      try {
        val refused = assertThrows(IOException::class.java) { agent() }
        assertEquals(SshConstants.SSH_OPEN_ADMINISTRATIVELY_PROHIBITED, (refused.cause as SshChannelOpenException).reasonCode)
      }
      finally {
        Files.move(hidden, socket)
      }
      assertTrue(session.isConnected)
    }
  }

  @Test
  fun tunnelsTheServersX11ConnectionsToTheDisplayOnRequestAndRefusesWhenItIsGone() {
    System.setProperty("ssh.x11.forwarding", "true")
    // A local display listens on its Unix socket, as Xvfb and Xorg do.
    val number = (600..699).first { !Files.exists(Paths.get("/tmp/.X11-unix/X$it")) }
    val path = Files.createDirectories(Paths.get("/tmp/.X11-unix")).resolve("X$number")
    val display = AFUNIXServerSocket.bindOn(path, true).also { closing += it; closing += AutoCloseable { Files.deleteIfExists(path) } }
    val source = server.config(AuthMethod.Password).copy(x11Forwarding = X11Forwarding(false, "xauth", ":$number.3"))
    val session = connect(applyJschBasedOpenSshConfig(source, "Host 127.0.0.1\n  ForwardX11 yes"))
    session.createSftpChannel().use {
      val serverDisplay = sftpChannelEnv("DISPLAY")!!
      assertTrue(serverDisplay.endsWith(".3"), serverDisplay)
      // The server's X port is 6000 plus the display number, so DISPLAY localhost:10.3 gives 6010.
      val xPort = 6000 + serverDisplay.substringAfter(':').substringBefore('.').toInt()
      // The timeouts turn a broken tunnel into a failure instead of a hang.
      display.soTimeout = 10_000
      Socket("localhost", xPort).use { xClient ->
        xClient.getOutputStream().write("hello X".toByteArray())
        // The connection to the server's X port must arrive at the local display socket, with
        // bytes passing both ways.
        display.accept().use { x ->
          assertEquals("hello X", String(x.getInputStream().readNBytes(7)))
          x.getOutputStream().write("hello client".toByteArray())
          xClient.soTimeout = 10_000
          assertEquals("hello client", String(xClient.getInputStream().readNBytes(12)))
        }
      }

      display.close()
      // With the display closed, a new X connection must be ended, which reads as end of stream,
      // while the session stays connected.
      Socket("localhost", xPort).use { xClient ->
        xClient.soTimeout = 10_000
        assertEquals(-1, xClient.getInputStream().read())
      }
      assertTrue(session.isConnected)
    }
  }

  @Test
  fun triesGssApiThenFallsBackWithoutATicketAndRestoresProperties() {
    // GssApi comes first. The test expects connect to succeed anyway and neither login property to
    // be left set.
    val config = applyJschBasedOpenSshConfig(server.config(AuthMethod.Password), "Host 127.0.0.1\n  GSSAPIAuthentication yes")
    assertEquals(AuthMethod.GssApi, config.authMethods.first())
    assertTrue(connect(config).isConnected)
    assertNull(System.getProperty("java.security.auth.login.config"))
    assertNull(System.getProperty("javax.security.auth.useSubjectCredsOnly"))
  }
}
