/*
 * Declares how SSH sessions, channels and remote files look to the rest of the program, and the
 * settings that one connection attempt is built from. SshConnectionService is obtained as an
 * application service. It carries a message topic on which requests for sessions and channels are
 * announced, and a factory that finds a local ssh-agent and pairs its connector with a readable
 * description.
 */
package com.intellij.ssh

import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.interaction.SshPasswordProvider
import com.intellij.util.EventDispatcher
import com.intellij.util.messages.Topic
import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import java.io.InputStream
import java.io.OutputStream

/**
 * What one connection attempt needs: the connection settings, who answers passwords, and what may
 * cancel or cut it.
 */
class SessionConfig @JvmOverloads constructor(
  val connectionConfig: SshConnectionConfig,
  val finalSshPasswordProvider: SshPasswordProvider,
  val progressIndicator: ProgressIndicator? = null,
  val disconnectTrigger: EventDispatcher<ForceDisconnectListener>? = null,
  val initialHost: String? = connectionConfig.host,
  val sshBackendLibrary: SshBackendLibrary = SshBackendLibrary.SSHJ,
)

/** Opens channels in one connected session. */
interface SshSessionChannelFactory {
  val isConnected: Boolean

  fun disconnect()

  /** Runs [channelCreator] on this session; a refused channel ends in [ChannelSshTransportException]. */
  @Throws(SshException::class)
  fun <R : SshChannel> openChannel(channelCreator: SshSessionChannelFactory.() -> R): R

  @Throws(SshException::class)
  fun createSftpChannel(): SftpChannel
}

/** A connected, authenticated SSH session. */
interface SshSession : SshSessionChannelFactory {
  val connectionConfig: SshConnectionConfig
}

/** A file or folder on the remote side. */
interface RemoteFileObject {
  fun exists(): Boolean
  fun isDir(): Boolean
  fun isSymbolicLink(): Boolean
  fun size(): Long
  fun path(): String
  fun name(): String
  fun getPermissions(): Int
  fun setPermissions(value: Int)
  fun getUId(): Int
  fun getGroupId(): Int
  fun getLastModifiedTime(): Long
  fun setLastModifiedTime(value: Long)
  fun child(name: String): RemoteFileObject
  fun list(): List<RemoteFileObject>
  fun mkdir()
  fun rm(): Boolean
  fun inputStream(): InputStream
  fun outputStream(append: Boolean): OutputStream
  fun canonicalPath(): String
  fun moveTo(newAbsolutePath: String)
  fun clearCachedData()
}

/** The program-wide SSH service: its topic and its access to the local SSH agent. */
class SshConnectionService {
  /** Told of each request for a session or channel. */
  fun interface Listener {
    fun sessionOrChannelRequested(user: String, host: String, port: Int)
  }

  /** Connects to the ssh-agent of SSH_AUTH_SOCK or of a given socket path. */
  class AgentProxyConnectorFactory {
    /**
     * Only a non-empty SSH_AUTH_SOCK is tried; when it is unset or empty the result is null and
     * nothing is logged.
     */
    fun get(): Pair<Connector, String>? = System.getenv("SSH_AUTH_SOCK")?.takeIf { it.isNotEmpty() }?.let { get(it) }

    fun get(path: String): Pair<Connector, String>? = try {
      // The second element of the pair describes where the agent was found. A path with no usable
      // agent socket gives null.
      if (SSHAgentConnector.isConnectorAvailable(path)) SSHAgentConnector(JNAUSocketFactory(), path) to "ssh-agent at $path" else null
    }
    catch (e: AgentProxyException) {
      // A failure to reach the agent is logged and then treated like no agent, so callers only
      // have to handle null.
      LOG.warn("SSH agent at $path is not available", e)
      null
    }
  }

  /**
   * One factory per service instance, shared by everyone who uses the service.
   */
  val agentProxyConnectorFactory = AgentProxyConnectorFactory()

  companion object {
    // @JvmField exposes TOPIC to Java callers as a static field; its messages are Listener calls.
    @JvmField
    val TOPIC = Topic(Listener::class.java)

    // @JvmStatic lets Java callers call getInstance on the class; the instance comes from the
    // application's service container.
    @JvmStatic
    fun getInstance(): SshConnectionService = service()
  }
}
