/*
 * Tests connection pooling and authentication against a test server started lazily in a per-test
 * directory. Every connection comes from connection(), which records it so stop can dispose it
 * before the server closes. The cases cover password, keyboard-interactive, key file and agent
 * logins, failed logins and host-key checking modes. They also cover keep-alive and key exchange
 * settings, the order of auth methods, partial success, and how the pool reuses and replaces
 * sessions and retries a refused channel.
 */
package com.intellij.ssh

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.ServerAlive
import com.intellij.ssh.impl.SshConnection
import com.intellij.ssh.impl.sshj.SshjSshConnection
import com.intellij.ssh.interaction.ConstantPasswordProvider
import com.intellij.ssh.interaction.SshPasswordProvider
import com.intellij.openapi.progress.ProgressIndicator
import org.apache.sshd.core.CoreModuleProperties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

class SshConnectionTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy because dir is injected after construction.
   */
  private val server by lazy { TestSshServer(dir) }
  private val connections = mutableListOf<SshConnection>()

  private fun connection() = SshConnection(TestSshServer.USER, "127.0.0.1", server.port).also { connections += it }

  @AfterEach
  fun stop() {
    connections.forEach { it.dispose() }
    server.close()
  }

  @Test
  fun logsInWithPasswordKeyboardInteractiveKeyFileAndAgent() {
    assertTrue(connection().connect(server.session(server.config(AuthMethod.Password))).isConnected)
    val answers = ConstantPasswordProvider(interactive = { TestSshServer.PASSWORD })
    assertTrue(connection().connect(server.session(server.config(AuthMethod.KeyboardInteractive), answers)).isConnected)

    val key = server.authorizedKey("id_locked", "phrase")
    // Answers a passphrase only for this key's path.
    val passphrases = ConstantPasswordProvider(keys = { if (it == key) "phrase" else null })
    assertTrue(connection().connect(server.session(server.config(AuthMethod.PublicKey(listOf(key))), passphrases)).isConnected)

    val agentKey = server.authorizedKey("id_agent")
    assertNotNull(System.getenv("SSH_AUTH_SOCK"), "the tests need a running ssh-agent")
    assertEquals(0, ProcessBuilder("ssh-add", agentKey.toString()).inheritIO().start().waitFor())
    // There are no key files, so only keys held by the agent can succeed.
    val agentOnly = server.config(AuthMethod.PublicKey(emptyList(), AuthMethod.PublicKey.Agent.ALL))
    assertTrue(connection().connect(server.session(agentOnly, ConstantPasswordProvider())).isConnected)
  }

  @Test
  fun aWrongPasswordEndsInAuthFailure() {
    assertThrows(AuthFailSshTransportException::class.java) {
      connection().connect(server.session(server.config(AuthMethod.Password), ConstantPasswordProvider(unix = "wrong")))
    }
    // checkCanAuthenticate reports failure as false instead of throwing.
    assertFalse(connection().checkCanAuthenticate(server.session(server.config(AuthMethod.Password), ConstantPasswordProvider(unix = "wrong"))))
    assertTrue(connection().checkCanAuthenticate(server.session(server.config(AuthMethod.Password))))
    // the checked session is not pooled, so it is closed
    repeat(100) { if (server.server.activeSessions.isNotEmpty()) Thread.sleep(50) }
    assertEquals(0, server.server.activeSessions.size)
  }

  @Test
  fun hostKeysAreCheckedPerStrictHostKeyChecking() {
    // Both modes must refuse the unknown host key, and the error must not be an authentication
    // failure.
    for (refusing in listOf(StrictHostKeyChecking.YES, StrictHostKeyChecking.ASK)) {
      val e = assertThrows(SshException::class.java) { connection().connect(server.session(server.config(AuthMethod.Password, checking = refusing))) }
      assertFalse(e is AuthFailSshTransportException)
    }
    connection().connect(server.session(server.config(AuthMethod.Password, checking = StrictHostKeyChecking.ACCEPT_NEW)))
    // ACCEPT_NEW records the key in the bracketed host and port form.
    assertTrue(Files.readString(server.knownHosts).startsWith("[127.0.0.1]:${server.port} "))
    connection().connect(server.session(server.config(AuthMethod.Password, checking = StrictHostKeyChecking.YES)))

    // the same host name with the key of another server: a changed key
    TestSshServer(Files.createDirectories(dir.resolve("other"))).use { other ->
      SshConnection(TestSshServer.USER, "127.0.0.1", other.port).apply { connections += this }.connect(other.session(other.config(AuthMethod.Password)))
      // The other server made its own host key. Rewriting its port to this server's in both
      // spellings leaves known_hosts holding a different key for this host.
      Files.writeString(server.knownHosts, Files.readString(other.knownHosts).replace(":${other.port}]", ":${server.port}]").replace("]:${other.port} ", "]:${server.port} "))
    }
    // ACCEPT_NEW refuses the changed key, while NO connects anyway.
    assertThrows(SshException::class.java) { connection().connect(server.session(server.config(AuthMethod.Password, checking = StrictHostKeyChecking.ACCEPT_NEW))) }
    connection().connect(server.session(server.config(AuthMethod.Password, checking = StrictHostKeyChecking.NO)))
  }

  @Test
  fun keepAliveFollowsServerAliveAndAlgorithmsFollowTheConfig() {
    val alive = server.config(AuthMethod.Password).copy(serverAlive = ServerAlive(Duration.ofSeconds(7), 2))
    val session = connection().connect(server.session(alive)) as SshjSshConnection
    // The 7-second ServerAlive interval must reach the sshj keep-alive as 7.
    assertEquals(7, session.client.connection.keepAlive.keepAliveInterval)
    assertTrue(session.client.connection.keepAlive.isAlive)

    // An unknown name is skipped as long as one supported algorithm remains; with none left the
    // connection fails.
    val one = server.config(AuthMethod.Password).copy(kexAlgorithms = listOf("no-such-kex", "curve25519-sha256"))
    assertTrue(connection().connect(server.session(one)).isConnected)
    val none = server.config(AuthMethod.Password).copy(kexAlgorithms = listOf("no-such-kex"))
    assertThrows(SshException::class.java) { connection().connect(server.session(none)) }
  }

  @Test
  fun groupsAreTriedInPreferenceOrderAndAPartialSuccessGoesOn() {
    val asked = mutableListOf<String>()
    val recording = object : SshPasswordProvider {
      override fun getKeyPassphrase(privateKeyPath: Path, progressIndicator: ProgressIndicator?) = null
      override fun getUnixPassword(progressIndicator: ProgressIndicator?) = TestSshServer.PASSWORD.also { asked += "password" }
      override fun getKeyboardInteractive(name: String, instruction: String, prompt: Array<String>, echo: BooleanArray, progressIndicator: ProgressIndicator?) =
        arrayOf(TestSshServer.PASSWORD).also { asked += "keyboard-interactive" }
    }
    // Each connect stops at its first success, so each adds one entry, naming the method listed
    // first in its config.
    connection().connect(server.session(server.config(AuthMethod.KeyboardInteractive, AuthMethod.Password), recording))
    connection().connect(server.session(server.config(AuthMethod.Password, AuthMethod.KeyboardInteractive), recording))
    assertEquals(listOf("keyboard-interactive", "password"), asked)

    // The server now requires publickey and then password, so a password alone ends in
    // authentication failure.
    CoreModuleProperties.AUTH_METHODS.set(server.server, "publickey,password")
    val key = server.authorizedKey("id_both")
    assertTrue(connection().connect(server.session(server.config(AuthMethod.PublicKey(listOf(key)), AuthMethod.Password))).isConnected)
    assertThrows(AuthFailSshTransportException::class.java) { connection().connect(server.session(server.config(AuthMethod.Password))) }
  }

  @Test
  fun thePoolReusesSessionsDropsDeadOnesRetriesChannelsAndDisposes() {
    val connection = connection()
    val config = server.session(server.config(AuthMethod.Password))
    val first = connection.connect(config)
    // The same config gets the pooled session back until that session disconnects. Then a new
    // session replaces it and the dead one leaves the pool.
    assertSame(first, connection.connect(config))
    first.disconnect()
    val second = connection.connect(config)
    assertNotSame(first, second)
    assertEquals(listOf(second), connection.getSessions())

    val tried = mutableListOf<SshSessionChannelFactory>()
    // The first factory throws a channel error, and openChannel retries with another session's
    // factory. That gives two distinct factories and a pool of two.
    val channel: SftpChannel = connection.openChannel(config) {
      tried += this
      if (tried.size == 1) throw ChannelSshTransportException("refused", null)
      createSftpChannel()
    }
    channel.use { assertTrue(it.file("/").isDir()) }
    assertEquals(2, tried.toSet().size)
    assertEquals(2, connection.getSessions().size)

    // After dispose the pooled sessions are disconnected, and the connection refuses new connects.
    connection.dispose()
    assertFalse(second.isConnected)
    assertThrows(IllegalStateException::class.java) { connection.connect(config) }
  }
}
