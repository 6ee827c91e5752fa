package com.intellij.ssh.impl.sshj

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ssh.ChannelSshTransportException
import com.intellij.ssh.SshException
import com.intellij.ssh.SshSession
import com.intellij.ssh.SshSessionChannelFactory
import com.intellij.ssh.authCookie
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.screen
import com.jcraft.jsch.agentproxy.AgentProxy
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.Identity
import com.jcraft.jsch.agentproxy.sshj.AuthAgent
import net.schmizz.keepalive.KeepAlive
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.keepalive.KeepAliveRunner
import net.schmizz.sshj.Config
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.Service
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.LoggerFactory
import net.schmizz.sshj.connection.Connection
import net.schmizz.sshj.connection.ConnectionException
import net.schmizz.sshj.connection.ConnectionImpl
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.connection.channel.direct.SessionChannel
import net.schmizz.sshj.connection.channel.direct.SessionFactory
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPEngine
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthGssApiWithMic
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import org.ietf.jgss.Oid
import org.slf4j.Marker
import org.slf4j.event.Level
import org.slf4j.helpers.LegacyAbstractLogger
import org.slf4j.helpers.MessageFormatter
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import javax.security.auth.callback.Callback
import javax.security.auth.callback.CallbackHandler
import javax.security.auth.callback.UnsupportedCallbackException
import javax.security.auth.login.LoginContext

/** A connected and authenticated session of an [SSHClient]. */
class SshjSshConnection(
  override val connectionConfig: SshConnectionConfig,
  val client: SSHClient,
  val user: String,
  private val x11handlingThreads: ExecutorService,
) : SshSession {
  override val isConnected: Boolean get() = client.isConnected && client.isAuthenticated

  override fun disconnect() {
    try {
      client.disconnect()
    }
    finally {
      x11handlingThreads.shutdownNow()
    }
  }

  override fun <R : SshChannel> openChannel(channelCreator: SshSessionChannelFactory.() -> R): R = try {
    channelCreator()
  }
  catch (e: ChannelSshTransportException) {
    throw e
  }
  catch (e: SshException) {
    (e.cause as? ConnectionException)?.let { throw ChannelSshTransportException(it.message ?: "Channel refused", it) }
    throw e
  }
  catch (e: ConnectionException) {
    throw ChannelSshTransportException(e.message ?: "Channel refused", e)
  }
  catch (e: IOException) {
    throw SshException(e, null)
  }

  override fun createSftpChannel(): SftpChannel = try {
    SftpChannel(SFTPClient(SFTPEngine(forwardingSessions).init()), "$user@${connectionConfig.host}:${connectionConfig.port}")
  }
  catch (e: IOException) {
    throw SshException(e, null)
  }

  /**
   * Starts the session channels that carry SFTP. A server opens agent and X11 channels only on a
   * session that asked for them, so each one asks for the forwarding that the config wants.
   */
  private val forwardingSessions = object : SessionFactory {
    override fun startSession(): Session = ForwardingSessionChannel(client.connection, client.remoteCharset).apply {
      open()
      if (connectionConfig.forwardAgent) reqAgentForwarding()
      connectionConfig.x11Forwarding?.takeIf { it.displayName != null }?.let { x11 ->
        val (protocol, cookie) = x11.authCookie()
        try {
          reqX11Forwarding(protocol, cookie, x11.screen)
        }
        catch (e: ConnectionException) {
          SSHJ_LOG.warn("The server refused X11 forwarding for ${this@SshjSshConnection}", e)
        }
      }
    }

    override fun getRemoteSocketAddress(): InetSocketAddress = client.remoteSocketAddress
  }

  override fun toString() = "SshjSshConnection@${hexId()}($user@${connectionConfig.host}:${connectionConfig.port})"
}

/** A session channel that can also ask for the local SSH agent to be forwarded, as OpenSSH does: without a reply. */
private class ForwardingSessionChannel(connection: Connection, charset: Charset) : SessionChannel(connection, charset) {
  fun reqAgentForwarding() {
    sendChannelRequest("auth-agent-req@openssh.com", false, Buffer.PlainBuffer())
  }
}

/** The SSH client of this program. */
class PlatformSSHClient(config: Config) : SSHClient(config)

/** Passes sshj's log on one level quieter: its info is debug here, its debug is trace. */
class DimmedLogger(private val log: Logger, private val loggerName: String) : LegacyAbstractLogger() {
  object Factory : LoggerFactory {
    override fun getLogger(name: String): org.slf4j.Logger = DimmedLogger(Logger.getInstance("#sshj.$name"), name)
    override fun getLogger(clazz: Class<*>): org.slf4j.Logger = getLogger(clazz.name)
  }

  override fun getName() = loggerName
  override fun isTraceEnabled() = log.isTraceEnabled
  override fun isDebugEnabled() = log.isTraceEnabled
  override fun isInfoEnabled() = log.isDebugEnabled
  override fun isWarnEnabled() = true
  override fun isErrorEnabled() = true
  override fun getFullyQualifiedCallerName(): String? = null

  override fun handleNormalizedLoggingCall(level: Level, marker: Marker?, messagePattern: String?, arguments: Array<out Any?>?, throwable: Throwable?) {
    val message = MessageFormatter.basicArrayFormat(messagePattern, arguments)
    when (level) {
      Level.TRACE, Level.DEBUG -> log.trace(message)
      Level.INFO -> log.debug(message, throwable)
      Level.WARN -> log.warn(message, throwable)
      Level.ERROR -> log.error(message, throwable)
    }
  }
}

/** Sends keep-alive requests every [interval] seconds and ends the connection after [countMax] unanswered ones. */
class ConfigurableKeepAliveProvider(private val threadGroupName: String, private val interval: Int, private val countMax: Int) : KeepAliveProvider() {
  override fun provide(connection: ConnectionImpl): KeepAlive = (KEEP_ALIVE.provide(connection) as KeepAliveRunner).apply {
    name = threadGroupName
    keepAliveInterval = interval
    maxAliveCount = countMax
  }
}

/** Sends no keep-alive requests. */
class DisabledKeepAliveProvider : KeepAliveProvider() {
  override fun provide(connection: ConnectionImpl): KeepAlive = HEARTBEAT.provide(connection).apply { keepAliveInterval = 0 }
}

/** Logs in with the key in [privateKey], asking [passphrase] when the key is encrypted. */
class PlatformAuthPublickey(sshClient: SSHClient, val privateKey: Path, passphrase: () -> String?) :
  AuthPublickey(sshClient.loadKeys(privateKey.toString(), object : PasswordFinder {
    override fun reqPassword(resource: Resource<*>?): CharArray? = passphrase()?.toCharArray()
    override fun shouldRetry(resource: Resource<*>?) = false
  }))

/** The local SSH agent, reached through [connector]. */
class PlatformAgentProxy(connector: Connector) : AgentProxy(connector)

/** Logs in with a key that the agent holds. */
class PlatformAuthAgent(agentProxy: AgentProxy, private val identity: Identity) : AuthAgent(agentProxy, identity) {
  override fun toString() = "$name from agent: ${utf8ReplacingDecoder.decode(java.nio.ByteBuffer.wrap(identity.comment))}"
}

/** Logs in with Kerberos through GSSAPI. */
class PlatformAuthGssApiWithMic(loginContext: LoginContext, supportedOids: List<Oid>) : AuthGssApiWithMic(loginContext, supportedOids)

/** Answers no callback, so a login never asks for a password. */
class NoPasswordCallbackHandler : CallbackHandler {
  override fun handle(callbacks: Array<out Callback>) {
    callbacks.firstOrNull()?.let { throw UnsupportedCallbackException(it, "No password is asked") }
  }
}

/**
 * Authentication methods of one name, tried in the order they were added; methods that were tried
 * are not tried again.
 */
class AuthMethodGroup(private val isPublicKey: Boolean) {
  enum class AuthResult { SUCCESS, PARTIAL_SUCCESS, FAILURE, WASTED }

  private val methods = ArrayDeque<net.schmizz.sshj.userauth.method.AuthMethod>()

  fun add(method: net.schmizz.sshj.userauth.method.AuthMethod) {
    methods.addLast(method)
  }

  /**
   * Tries the remaining methods until one is accepted or partly accepted. WASTED when there was
   * nothing to try. A key that cannot be used (an unreadable or wrongly unlocked file) is skipped;
   * for the other methods such an error fails the group.
   */
  fun authenticate(briefInfo: StringBuilder, client: SSHClient, username: String): AuthResult {
    if (methods.isEmpty()) return AuthResult.WASTED
    while (methods.isNotEmpty()) {
      val method = methods.removeFirst()
      briefInfo.append("\n * Trying ${method.name}")
      val accepted = try {
        client.userAuth.authenticate(username, client.connection as Service, method, client.transport.timeoutMs)
      }
      catch (e: UserAuthException) {
        briefInfo.append(": ${e.message}")
        if (!isPublicKey) return AuthResult.FAILURE
        false
      }
      if (accepted) return AuthResult.SUCCESS
      if (client.userAuth.hadPartialSuccess()) return AuthResult.PARTIAL_SUCCESS
    }
    return AuthResult.FAILURE
  }
}
