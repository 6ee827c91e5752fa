/*
 * Describes one SSH connection as immutable values that the SSHJ setup reads field by field. The
 * host-only constructor supplies defaults, and setUpSessionForSshJ diffs a real config against it
 * so its log lists only the changed settings. toPairs names every field, and the diff zips two
 * such lists by position, so both rely on toPairs covering every field in the same order. The
 * default auth list tries agent keys first, then keyboard-interactive, then password, and the user
 * comes from the user.name system property. The sealed types below are matched without an else
 * branch by the SSHJ setup, so a new subtype needs a new branch there.
 */
package com.intellij.ssh.config

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.SshHostKeyVerifier
import com.intellij.ssh.X11Forwarding
import java.nio.file.Path
import java.time.Duration

/** Everything that says how to connect to one SSH server; the names follow the OpenSSH options. */
data class SshConnectionConfig(
  val authMethods: List<AuthMethod>,
  val ciphers: List<String>,
  val compression: Boolean,
  val connectTimeout: Duration?,
  val forwardAgent: Boolean,
  val environmentVariables: List<EnvironmentVariable>,
  val host: String,
  val hostKeyAlgorithms: List<String>,
  val hostKeyVerifier: SshHostKeyVerifier,
  val identityAgent: IdentityAgent?,
  val initialLocalTcpForwardings: List<ForwardInfo>,
  val initialRemoteTcpForwardings: List<ForwardInfo>,
  val kexAlgorithms: List<String>,
  val macs: List<String>,
  val port: Int,
  val proxyConfig: SshProxyConfig?,
  val serverAlive: ServerAlive?,
  val user: String,
  val x11Forwarding: X11Forwarding?,
) {
  /** The defaults for a host: port 22, the local user, keys from the agent, then password and keyboard-interactive. */
  constructor(host: String) : this(
    authMethods = listOf(AuthMethod.PublicKey(emptyList(), AuthMethod.PublicKey.Agent.ALL), AuthMethod.KeyboardInteractive, AuthMethod.Password),
    ciphers = listOf("chacha20-poly1305@openssh.com", "aes128-ctr", "aes192-ctr", "aes256-ctr", "aes128-gcm@openssh.com", "aes256-gcm@openssh.com"),
    compression = false,
    connectTimeout = null,
    forwardAgent = false,
    environmentVariables = emptyList(),
    host = host,
    hostKeyAlgorithms = listOf("ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521", "rsa-sha2-512", "rsa-sha2-256", "ssh-rsa"),
    hostKeyVerifier = OpenSshLikeHostKeyVerifier(OpenSSHConfigUtil.getDefaultKnownHostsFiles().map { it.toFile() }, StrictHostKeyChecking.ASK, false),
    identityAgent = null,
    initialLocalTcpForwardings = emptyList(),
    initialRemoteTcpForwardings = emptyList(),
    kexAlgorithms = listOf("curve25519-sha256", "curve25519-sha256@libssh.org", "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521",
                           "diffie-hellman-group-exchange-sha256", "diffie-hellman-group16-sha512", "diffie-hellman-group18-sha512", "diffie-hellman-group14-sha256",
                           "ext-info-c", "kex-strict-c-v00@openssh.com"),
    macs = listOf("hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com", "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1"),
    port = 22,
    proxyConfig = null,
    serverAlive = null,
    user = System.getProperty("user.name"),
    x11Forwarding = null,
  )
}

/** Each setting with its value, in declaration order. */
fun SshConnectionConfig.toPairs(): List<Pair<String, Any?>> = listOf(
  "authMethods" to authMethods, "ciphers" to ciphers, "compression" to compression, "connectTimeout" to connectTimeout,
  "forwardAgent" to forwardAgent, "environmentVariables" to environmentVariables, "host" to host, "hostKeyAlgorithms" to hostKeyAlgorithms,
  "hostKeyVerifier" to hostKeyVerifier, "identityAgent" to identityAgent, "initialLocalTcpForwardings" to initialLocalTcpForwardings,
  "initialRemoteTcpForwardings" to initialRemoteTcpForwardings, "kexAlgorithms" to kexAlgorithms, "macs" to macs, "port" to port,
  "proxyConfig" to proxyConfig, "serverAlive" to serverAlive, "user" to user, "x11Forwarding" to x11Forwarding,
)

/** The settings whose values differ, as (name, old value, new value). */
fun sshConnectionConfigDiff(old: SshConnectionConfig, new: SshConnectionConfig): List<Triple<String, Any?, Any?>> =
  old.toPairs().zip(new.toPairs()).filter { (a, b) -> a.second != b.second }.map { (a, b) -> Triple(a.first, a.second, b.second) }

/** A way of logging in, with its name in OpenSSH's PreferredAuthentications. */
sealed class AuthMethod(val openSshLabel: String) {
  /**
   * The singleton methods compare by identity, so AuthMethods.create keeps at most one of each.
   */
  object Password : AuthMethod("password")
  object KeyboardInteractive : AuthMethod("keyboard-interactive")
  object GssApi : AuthMethod("gssapi-with-mic")

  /** Keys from [privateKeys] files, and from the agent as [agent] says. */
  data class PublicKey(val privateKeys: List<Path>, val agent: Agent = Agent.NO) : AuthMethod("publickey") {
    /**
     * NO skips the agent. ONLY_MENTIONED uses only agent keys whose public key matches one of
     * privateKeys. ALL uses every agent key and orders the matched ones by file position.
     */
    enum class Agent { NO, ONLY_MENTIONED, ALL }
  }

  /**
   * The singleton methods print as their OpenSSH label, as in the debug dump of all settings.
   */
  override fun toString(): String = openSshLabel
}

/**
 * distinct keeps each first occurrence at its position; two PublicKey entries merge only when both
 * their key lists and their agent modes are equal.
 */
object AuthMethods {
  /** The methods in order, each once. */
  @JvmStatic
  fun create(methods: List<AuthMethod>): List<AuthMethod> = methods.distinct()
}

/**
 * Example: [Password, PublicKey(k)] gives 1 to PublicKey(k). Only the first key method is found,
 * and a list without one gives null.
 */
fun findPublicKeyWithIndex(methods: List<AuthMethod>): Pair<Int, AuthMethod.PublicKey>? =
  methods.withIndex().firstOrNull { it.value is AuthMethod.PublicKey }?.let { it.index to it.value as AuthMethod.PublicKey }

fun findPublicKey(methods: List<AuthMethod>): AuthMethod.PublicKey? = findPublicKeyWithIndex(methods)?.second

/** A proxy to reach the server through. */
sealed class SshProxyConfig {
  /**
   * Credentials is not a proxy itself; the HTTP and SOCKS proxies carry it for proxy
   * authentication.
   */
  data class Credentials(val userName: String, val password: String)
  /**
   * The command is run through ProxyCommandSocketFactory together with the connection user.
   */
  data class Command(val command: String) : SshProxyConfig()
  /**
   * HTTP and SOCKS proxies take effect only when the ssh.over.proxy registry key is set; otherwise
   * the default socket factory connects directly.
   */
  data class HTTP(val host: String, val port: Int, val authCredentials: Credentials? = null) : SshProxyConfig()
  data class SOCKS(val host: String, val port: Int, val authCredentials: Credentials? = null) : SshProxyConfig()
}

/**
 * The OpenSSH IdentityAgent value: "none", "SSH_AUTH_SOCK" or "\$NAME" for an environment variable,
 * else a socket path ("~" expanded).
 */
data class IdentityAgent(val value: String) {
  enum class Type { NONE, PATH, ENVIRONMENT_VARIABLE }

  /**
   * Order matters here. "none" is matched first and in any letter case, "SSH_AUTH_SOCK" only in
   * exact case, and any value starting with $ counts as a variable.
   */
  val type: Type = when {
    value.equals("none", ignoreCase = true) -> Type.NONE
    value == "SSH_AUTH_SOCK" || value.startsWith("$") -> Type.ENVIRONMENT_VARIABLE
    else -> Type.PATH
  }

  /**
   * Example: "${MY_SOCK}" and "$MY_SOCK" both give MY_SOCK, and "SSH_AUTH_SOCK" stays as it is. A
   * path has its home reference expanded, and NONE keeps the raw value.
   */
  val argument: String = when (type) {
    Type.ENVIRONMENT_VARIABLE -> value.removePrefix("$").removeSurrounding("{", "}")
    Type.PATH -> com.intellij.openapi.util.io.OSAgnosticPathUtil.expandUserHome(value)
    Type.NONE -> value
  }
}

/** Keep-alive requests every [interval]; the connection ends after [countMax] unanswered ones. */
data class ServerAlive(val interval: Duration, val countMax: Int)

/** A variable sent to the server: inherited from this environment, or with a given value. */
sealed class EnvironmentVariable {
  data class Inherit(val name: String) : EnvironmentVariable()
  data class Certain(val name: String, val value: String) : EnvironmentVariable()
}

/** A TCP forwarding: [bindAddress]:[bindPort] to [host]:[hostPort]. */
data class ForwardInfo(val bindAddress: String?, val bindPort: Int, val host: String, val hostPort: Int)
