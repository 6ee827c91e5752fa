/*
 * Builds an authenticated SSHJ client from a SessionConfig. setUpSessionForSshJ sets algorithms,
 * keep-alive, host key checking, the socket factory, compression and X11 and agent forwarding, and
 * expands each configured AuthMethod into SSHJ methods. It then connects and authenticates on a
 * pooled thread while the caller polls for cancellation. A shared StringBuilder, briefInfo, passes
 * through every step and collects a readable trace; the trace is logged and attached to thrown
 * exceptions. authenticate groups methods by name and follows the server's allowed list, and
 * cleanups registered by the GSSAPI setup always run at the end.
 */
package com.intellij.ssh.impl.sshj

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.ssh.AuthFailSshTransportException
import com.intellij.ssh.ForceDisconnectListener
import com.intellij.ssh.InetProxySocketFactory
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.OpenSshLikeHostKeyVerifierImpl
import com.intellij.ssh.PromiscuousSshHostKeyVerifier
import com.intellij.ssh.ProxyCommandSocketFactory
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshException
import com.intellij.ssh.X11Forwarding
import com.intellij.ssh.tryConnect
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.IdentityAgent
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshProxyConfig
import com.intellij.ssh.config.sshConnectionConfigDiff
import com.intellij.ssh.config.toPairs
import com.intellij.ssh.impl.sshj.channels.SshAgentForwardingChannelOpener
import com.intellij.ssh.impl.sshj.tunnels.singleTunnelBroker
import com.intellij.ssh.interaction.SshPasswordProvider
import com.intellij.ssh.sockets.ItemHolder
import com.intellij.ssh.sockets.SocketUtils
import com.intellij.ssh.ui.SshConnectionStateListener
import com.intellij.util.EnvironmentUtil
import com.intellij.util.EventDispatcher
import com.intellij.util.SmartList
import com.intellij.util.SystemProperties
import com.intellij.util.lang.CompoundRuntimeException
import com.jcraft.jsch.agentproxy.Identity
import com.jcraft.jsch.agentproxy.sshj.AuthAgent
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.file.Path
import java.security.AccessController
import java.security.PrivilegedAction
import java.security.PublicKey
import java.security.Security
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.SocketFactory
import javax.security.auth.login.Configuration
import javax.security.auth.login.LoginContext
import javax.security.auth.login.LoginException
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.SSHRuntimeException
import net.schmizz.sshj.connection.channel.Channel
import net.schmizz.sshj.connection.channel.OpenFailException
import net.schmizz.sshj.transport.Transport
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.keyprovider.KeyFormat
import net.schmizz.sshj.userauth.keyprovider.KeyProviderUtil
import net.schmizz.sshj.userauth.method.AbstractAuthMethod
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive
import net.schmizz.sshj.userauth.method.AuthNone
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.ChallengeResponseProvider
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import org.ietf.jgss.Oid
import net.schmizz.sshj.userauth.method.AuthMethod as Method

/**
 * Returns a textual identification of the authentication method to be mentioned in logs.
 */
private val Method.descriptiveName: String
  get() = when (this) {
    is PlatformAuthPublickey -> "$name $privateKey"
    is PlatformAuthAgent -> toString()
    else -> name
  }

/**
 * The list of authentication methods that are always tried after explicitly provided ones. These methods being given lower priority makes
 * it possible to sometimes skip doubtful methods or those not accepted by SSH server configuration (according to the most recently received
 * SSH_MSG_USERAUTH_FAILURE message in the authentication chain).
 */
private val defaultPreferredAuthentications = listOf(
  "gssapi-with-mic",
  "hostbased",
  "publickey",
  "keyboard-interactive",
  "password",
  "none")

/**
 * Connects to and authenticates at the SSH server described by [sessionConfig] using SSHJ.
 *
 * @return a ready-to-use [SshjSshConnection] to work with a newly connected SSH server.
 * @throws AuthFailSshTransportException if the authentication failed.
 * @throws SshException if connecting failed for another reason.
 */
fun setUpSessionForSshJ(
  sessionConfig: SessionConfig,
  progressIndicator: ProgressIndicator
): SshjSshConnection {
  // The anonymous subclass sets the logger factory in its initializer, which runs after the
  // DefaultConfig constructor and before the apply block below.
  val config = object : DefaultConfig() {
    init {
      loggerFactory = DimmedLogger.Factory
    }
  }.apply {
    // This check runs only with assertions enabled. It confirms that the factory set in the
    // initializer is still in effect.
    assert(loggerFactory === DimmedLogger.Factory)
    // Prefixes the library's own version string with the product name and build, so the client
    // identification sent to the server names the IDE.
    version = "IntelliJ__${ApplicationNamesInfo.getInstance().productName}_${ApplicationInfo.getInstance().build}__${version}"
  }
  // connectionConfig is read throughout. sessionConfig also supplies the password provider, the
  // disconnect trigger and the initial host.
  val connectionConfig = sessionConfig.connectionConfig
  // connectSocket, publicKeyAuthMethods and authenticate all append to briefInfo. It is logged at
  // info level on success and attached as connection_info.txt on failure.
  val briefInfo = StringBuilder("SSH connection to ${connectionConfig.user}@${connectionConfig.host}:${connectionConfig.port}")
  if (SSHJ_LOG.isDebugEnabled) {
    SSHJ_LOG.debug(connectionConfig.toPairs().joinToString(
      separator = "\n",
      prefix = "Full connection config:\n",
    ) { (k, v) -> "  $k: $v" })
  }
  // Diffing against a config that has only the host set lists only the settings that differ from
  // the defaults.
  briefInfo.append(sshConnectionConfigDiff(SshConnectionConfig(connectionConfig.host), connectionConfig).joinToString(
    separator = "\n",
    prefix = "\n * With altered connection settings:\n",
  ) { (k, _, new) -> "  - $k: $new" })

  with(config) {
    // Each list is narrowed to the configured names in configured order. An algorithm the library
    // lacks is dropped without notice, and an empty config list leaves none of that kind.
    keyExchangeFactories = keyExchangeFactories.sortByNames(connectionConfig.kexAlgorithms)
    keyAlgorithms = keyAlgorithms.sortByNames(connectionConfig.hostKeyAlgorithms)
    cipherFactories = cipherFactories.sortByNames(connectionConfig.ciphers)
    macFactories = macFactories.sortByNames(connectionConfig.macs)
    // The interval is whole seconds with a floor of one: a 500 ms Duration gives toSeconds 0,
    // which is raised to 1. Without ServerAlive no keep-alive runs.
    keepAliveProvider = connectionConfig.serverAlive?.let { alive ->
      ConfigurableKeepAliveProvider(
        threadGroupName = "SSHJ keep-alive ${connectionConfig.user}@${connectionConfig.host}:${connectionConfig.port}",
        interval = alive.interval.toSeconds().toInt().coerceAtLeast(1),
        countMax = alive.countMax,
      )
    } ?: DisabledKeepAliveProvider()
  }
  val client = PlatformSSHClient(config)
  // One provider answers the password, keyboard-interactive and key passphrase prompts for all
  // methods built below.
  val passwordFinder = sessionConfig.finalSshPasswordProvider
  // Known-hosts checking goes through OpenSshLikeHostKeyVerifierImpl, while the promiscuous choice
  // maps to SSHJ's PromiscuousVerifier, which accepts any host key.
  client.addHostKeyVerifier(when (val verifier = connectionConfig.hostKeyVerifier) {
    is OpenSshLikeHostKeyVerifier -> OpenSshLikeHostKeyVerifierImpl(verifier)
    is PromiscuousSshHostKeyVerifier -> PromiscuousVerifier()
  })
  // Cleanups registered while building methods; the finally block below runs them after
  // connecting, whatever the outcome.
  val postActions = mutableListOf<() -> Unit>()

  // Methods keep the config order. One PublicKey entry may expand to several methods or to none,
  // and GssApi yields none when its login context cannot be created.
  val authMethods = connectionConfig.authMethods.flatMap { authMethod ->
    when (authMethod) {
      is AuthMethod.PublicKey -> publicKeyAuthMethods(
        sshClient = client,
        connectionConfig = connectionConfig,
        authMethod = authMethod,
        sshPasswordProvider = passwordFinder,
        briefInfo = briefInfo,
        progressIndicator = progressIndicator,
      )
      // Password and keyboard-interactive each become exactly one method that makes one attempt.
      AuthMethod.Password -> listOf(passwordAuthMethod(passwordFinder, progressIndicator))
      AuthMethod.KeyboardInteractive -> listOf(keyboardInteractiveAuthMethod(passwordFinder, progressIndicator))
      // Creating the GSSAPI method changes process-wide properties and registers their restore in
      // postActions.
      AuthMethod.GssApi -> listOfNotNull(gssApiAuthMethod(postActions))
    }
  }

  // The Duration becomes int milliseconds; without a timeout the client keeps its own default.
  connectionConfig.connectTimeout?.let { client.connectTimeout = it.toMillis().toInt() }
  // connectSocket compares against exactly the default factory to decide whether to try each
  // resolved address itself, so only a null or disabled proxy gets per-address attempts.
  client.socketFactory = when (val proxy = connectionConfig.proxyConfig) {
    is SshProxyConfig.Command -> ProxyCommandSocketFactory(proxy.command, connectionConfig.user)
    is SshProxyConfig.HTTP -> if (Registry.`is`("ssh.over.proxy")) {
      // The destination is created unresolved, so the server's host name goes to the proxy factory
      // instead of a locally looked-up address.
      InetProxySocketFactory(
        proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, proxy.port)),
        destination = InetSocketAddress.createUnresolved(connectionConfig.host, connectionConfig.port),
        proxyAuthCredentials = proxy.authCredentials,
      )
    }
    else SocketFactory.getDefault()
    is SshProxyConfig.SOCKS -> if (Registry.`is`("ssh.over.proxy")) {
      InetProxySocketFactory(
        proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxy.host, proxy.port)),
        destination = InetSocketAddress.createUnresolved(connectionConfig.host, connectionConfig.port),
        proxyAuthCredentials = proxy.authCredentials,
      )
    }
    else SocketFactory.getDefault()
    null -> SocketFactory.getDefault()
  }
  if (connectionConfig.compression) {
    client.useCompression()
  }

  // The cached pool serves X11 and agent forwarding, and on success it is handed to the connection
  // as x11handlingThreads.
  val threadPool = Executors.newCachedThreadPool()
  connectionConfig.x11Forwarding?.apply {
    // Registered before connecting, so X11 channels that the server opens later reach
    // startX11Forwarding with the configured display settings.
    client.registerX11Forwarder { forwarded ->
      threadPool.startX11Forwarding(client.transport, this@apply, forwarded)
    }
  }
  if (connectionConfig.forwardAgent) {
    // Attached to the connection so that agent-forwarding channel requests from the server are
    // accepted; the opener is given the shared pool.
    client.connection.attach(SshAgentForwardingChannelOpener(client, threadPool,
                                                             "${connectionConfig.user}@${connectionConfig.host}:${connectionConfig.port}"))
  }

  // mutableSetOf keeps first-appearance order and merges repeated public-key entries into a single
  // "publickey".
  val preferredAuthentications = connectionConfig.authMethods.mapTo(mutableSetOf()) { method ->
    when (method) {
      is AuthMethod.PublicKey -> "publickey"
      AuthMethod.Password -> "password"
      AuthMethod.KeyboardInteractive -> "keyboard-interactive"
      AuthMethod.GssApi -> "gssapi-with-mic"
    }
  }

  try {
    // Connecting and authenticating run off the calling thread so cancellation is noticed within a
    // second. After cancellation the catch block disconnects the client.
    CompletableFuture.runAsync({
      // The socket connection must finish first, because authentication uses the transport that
      // connectSocket sets up.
      connectSocket(client, connectionConfig.host, connectionConfig.port, sessionConfig.disconnectTrigger, briefInfo)
      authenticate(client, connectionConfig.user, sessionConfig.initialHost, connectionConfig.port, authMethods,
                   preferredAuthentications, briefInfo, progressIndicator)
    }, ProcessIOExecutorService.INSTANCE).get(progressIndicator)

    SSHJ_LOG.info("Authentication log: $briefInfo")

    val user = connectionConfig.user
    // On success the client and the thread pool are handed over to SshjSshConnection.
    return SshjSshConnection(
      connectionConfig = connectionConfig,
      client = client,
      user = user,
      x11handlingThreads = threadPool,
    )
  }
  catch (@Suppress("IncorrectCancellationExceptionHandling") e: Exception) {
    // The ControlFlowException is wrapped only for this log call; the unwrapped one is what gets
    // rethrown below.
    SSHJ_LOG.warn("Failed to connect. Brief info: $briefInfo", if (e is ControlFlowException) RuntimeException(e) else e)
    try {
      // Every failure, cancellation included, disconnects the half-open transport before the
      // exception leaves.
      client.disconnect()
    }
    catch (closingFailure: Exception) {
      // The close failure is attached as suppressed so that the original failure remains the one
      // thrown.
      e.addSuppressed(closingFailure)
    }
    // Authentication failures, including ones already wrapped as AuthFailSshTransportException,
    // are wrapped again with the trace attached.
    when (e) {
      is ControlFlowException -> { // cancellations or progress indicators
        // Cancellation passes through unchanged so the progress framework recognizes it.
        throw e
      }
      is UserAuthException, is AuthFailSshTransportException -> {  // potentially recoverable failures
        // Authentication failures become AuthFailSshTransportException so callers can tell them
        // apart from other connection failures.
        throw AuthFailSshTransportException(e.message ?: "Authentication failed.", e,
                                            Attachment("connection_info.txt", briefInfo.toString()))
      }
      else -> {
        val app = ApplicationManager.getApplication()
        // authenticate notifies listeners on its own exits. This covers failures that happen
        // before authentication, or that escape it, so listeners still hear that the attempt
        // ended.
        app.messageBus.syncPublisher(SshConnectionStateListener.AUTH_TOPIC).authenticationFinished(connectionConfig.user,
                                                                                                   connectionConfig.host,
                                                                                                   connectionConfig.port)
        // Every other failure is wrapped in SshException with the trace attached.
        throw SshException(e, Attachment("connection_info.txt", briefInfo.toString()))
      }
    }
  }
  finally {
    // Every cleanup action runs; their failures are collected and rethrown together.
    var errors: MutableList<Throwable>? = null
    // Cleanups run in reverse registration order. This finally block runs on success and failure
    // alike, and a failure thrown here replaces any exception already in flight.
    for (action in postActions.asReversed()) {
      try {
        action()
      }
      catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
        (errors ?: SmartList<Throwable>().also { errors = it }).add(e)
      }
    }
    // errors stays null when every action succeeded; otherwise the collected failures are thrown
    // as one exception.
    CompoundRuntimeException.throwIfNotEmpty(errors)
  }
}

/**
 * Waits for this future, checking [progressIndicator] for cancellation every [timeoutMs] milliseconds.
 * A failed computation rethrows its cause.
 */
private fun <T> CompletableFuture<T>.get(progressIndicator: ProgressIndicator, timeoutMs: Long = 1000L): T {
  // Example: a connect that takes 3.5 s gives three timed waits of 1000 ms, each followed by a
  // cancellation check, and the fourth wait returns the result.
  while (true) {
    // Checking before the first wait means an already cancelled indicator never waits at all.
    progressIndicator.checkCanceled()
    try {
      // This calls the JDK's timed get, not this extension, because the argument types differ.
      return get(timeoutMs, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      // not done yet, check for cancellation and wait again
    }
    catch (e: ExecutionException) {
      // The cause is unwrapped so callers see UserAuthException and similar exceptions directly;
      // the `when` in setUpSessionForSshJ depends on this when it classifies failures.
      throw e.cause ?: e
    }
  }
}

/**
 * SSHJ authentication approaches applying a public key.
 *
 * @param authMethod the public key authentication settings to apply.
 * @return a list of applicable [AuthMethod] objects.
 */
private fun publicKeyAuthMethods(
  sshClient: PlatformSSHClient,
  connectionConfig: SshConnectionConfig,
  authMethod: AuthMethod.PublicKey,
  sshPasswordProvider: SshPasswordProvider,
  briefInfo: StringBuilder,
  progressIndicator: ProgressIndicator
): List<AbstractAuthMethod> {
  // Key files are read only if an agent identity actually needs matching. NONE is used because
  // everything runs on the calling thread.
  val lazyPublicKeyPairsFromFiles = lazy(LazyThreadSafetyMode.NONE) { authMethod.publicKeyPairs() }
  // keyMatcher returns whether to use an agent identity and which configured file, if any, holds
  // the same public key. A null matcher means the agent is not consulted.
  val keyMatcher = when (authMethod.agent) {
    AuthMethod.PublicKey.Agent.NO -> null
    AuthMethod.PublicKey.Agent.ONLY_MENTIONED -> {
      { identity: Identity -> lazyPublicKeyPairsFromFiles.matchIdentityToKeyFile(identity) }
    }
    AuthMethod.PublicKey.Agent.ALL -> {
      { identity: Identity -> lazyPublicKeyPairsFromFiles.acceptIdentity(identity) }
    }
  }
  // Starts as all configured key files. Entries covered by agent identities are set to null, and
  // the rest become file-based methods.
  val pathsFromAgent = authMethod.privateKeys.toMutableList<Path?>()
  val agentMethods = mutableListOf<Pair<AuthAgent, Int>>()

  if (keyMatcher != null) {
    val connectorAndName = when (connectionConfig.identityAgent?.type) {
      // Without an IdentityAgent setting the factory's default connector is used.
      null -> {
        SshConnectionService.getInstance().agentProxyConnectorFactory.get()
      }
      // IdentityAgent none disables the agent even in ALL mode, and only the key files remain.
      IdentityAgent.Type.NONE -> null
      IdentityAgent.Type.PATH -> {
        // A PATH argument has already been home-expanded by IdentityAgent.
        SshConnectionService.getInstance().agentProxyConnectorFactory.get(connectionConfig.identityAgent!!.argument)
      }
      IdentityAgent.Type.ENVIRONMENT_VARIABLE -> {
        SSHJ_LOG.debug("Getting path to ssh agent socket from environment variable ${connectionConfig.identityAgent!!.argument}")
        // The variable's value, read through EnvironmentUtil, is used as the agent socket path.
        val environmentVariable = EnvironmentUtil.getValue(connectionConfig.identityAgent!!.argument)
        // An unset or empty variable means no agent is used; only the key files are tried.
        if (environmentVariable.isNullOrEmpty()) {
          SSHJ_LOG.warn("Unable to resolve environment variable ${connectionConfig.identityAgent!!.argument}")
          null
        }
        else {
          SshConnectionService.getInstance().agentProxyConnectorFactory.get(environmentVariable)
        }
      }
    }
    // A null connector leaves agentMethods empty; this happens for IdentityAgent none or an
    // unresolved variable.
    if (connectorAndName != null) {
      // The connector name appears in briefInfo and in the error log below.
      val (connector, connectorName) = connectorAndName
      try {
        briefInfo.append("\n * With auth agent $connectorName")
        val agentProxy = PlatformAgentProxy(connector)
        // Listing identities talks to the agent, so cancellation is checked just before.
        progressIndicator.checkCanceled()
        for (identity in agentProxy.identities) {
          // In ALL mode keyFound is always true; only ONLY_MENTIONED can reject an identity.
          val (keyFound, sourceFile) = keyMatcher(identity)
          // Example: files [a, b] and an agent key matching b give index 1 and leave [a, null]. A
          // later identity that matches b again no longer finds it and gets -1.
          val sourceFileIndex = sourceFile?.let(pathsFromAgent::indexOf) ?: -1
          // A key file covered by an agent identity is cleared here so it is not loaded again as a
          // file-based method below. indexOf clears only the first occurrence of a duplicated
          // path.
          if (sourceFileIndex >= 0) pathsFromAgent[sourceFileIndex] = null

          if (!keyFound) {
            // The comment comes from the agent, so it is escaped before it enters the log.
            val escapedComment = escapeLikeStrace(identity.comment)
            // Skipped identities are recorded only in the trace, not in the log.
            briefInfo.append("\n * Skipping a key from the agent: $escapedComment")
            continue
          }
          // The sum overflows on purpose: keys matched to a file keep the order of the files, keys without a file go last
          val priority = sourceFileIndex + Int.MAX_VALUE + 1
          // Worked numbers: a key from the first file gets 0 + Int.MAX_VALUE + 1 = Int.MIN_VALUE,
          // from the third file Int.MIN_VALUE + 2, and a key with no file (-1) gets Int.MAX_VALUE,
          // so it sorts after every file-matched key.
          agentMethods += PlatformAuthAgent(agentProxy, identity) to priority
        }
      }
      catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
        // A failing agent is logged; the keys from files are still tried.
        if (e is ControlFlowException) throw e
        SSHJ_LOG.error("Got an error trying to retrieve keys from $connectorName", e)
        // Errors are rethrown after logging. Other exceptions end the agent loop, and the methods
        // collected before the failure are kept.
        if (e is Error) throw e
      }
    }
  }

  // Key files not covered by an agent identity become methods in config order.
  val privateKeysHelper = pathsFromAgent.filterNotNull().mapNotNull { privateKey ->
    try {
      PlatformAuthPublickey(sshClient, privateKey) {
        progressIndicator.checkCanceled()
        sshPasswordProvider.getKeyPassphrase(privateKey, progressIndicator)
      }
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
      // Any other throwable, cancellation included, propagates and aborts building the method
      // list.
      when (e) {
        is FileNotFoundException -> { // Skip this in order not to wake up the user; still, the user should know about it.
          SSHJ_LOG.debug("Failed to initialize key $privateKey: $e")
        }
        is IOException, is SSHRuntimeException -> { // possibly unsupported type of key
          SSHJ_LOG.warn("Failed to initialize key $privateKey", e)
        }
        else -> throw e
      }
      // A key that fails to initialize is dropped from the list.
      null
    }
  }

  // Example: with files [a, b, c], an agent key matching c and an unmatched agent key k, the order
  // is agent c (Int.MIN_VALUE + 2), then k (Int.MAX_VALUE), then the file methods a and b.
  return (agentMethods.apply {
                // The sort is stable, so agent keys with equal priority, such as all unmatched
                // ones, keep the order the agent listed them in.
                if (size > 1) sortWith(compareBy { (_, priority) -> priority })
              }.map { it.first } + privateKeysHelper)
}

/**
 * Builds a password method that asks the provider whenever SSHJ requests a password, checking for
 * cancellation first.
 */
private fun passwordAuthMethod(
  sshPasswordProvider: SshPasswordProvider,
  progressIndicator: ProgressIndicator
): AuthPassword {
  return AuthPassword(
    object : PasswordFinder {
      override fun reqPassword(resource: Resource<*>?): CharArray {
        progressIndicator.checkCanceled()
        // A null password is sent as an empty one. With no retry, each password method makes one
        // attempt.
        return sshPasswordProvider.getUnixPassword(progressIndicator)?.toCharArray() ?: charArrayOf()
      }

      override fun shouldRetry(resource: Resource<*>?) = false
    })
}

/**
 * An implementation of [AuthKeyboardInteractive] delegating to [sshPasswordProvider].
 */
private fun keyboardInteractiveAuthMethod(
  sshPasswordProvider: SshPasswordProvider,
  progressIndicator: ProgressIndicator,
): AuthKeyboardInteractive {
  // Builds a keyboard-interactive method that answers each server prompt separately through the
  // provider.
  return AuthKeyboardInteractive(
    object : ChallengeResponseProvider {
      // init fills name and instruction from the server's request, and they are passed with every
      // prompt of that round. Both start empty.
      private var name = ""
      private var instruction = ""

      override fun getSubmethods(): List<String> {
        // An empty list leaves the choice of submethods to the server.
        return ArrayList()
      }

      override fun init(resource: Resource<*>, name: String, instruction: String) {
        this.name = name
        this.instruction = instruction
      }


      // Only the first answer in the returned array is used; null or an empty array sends an empty
      // response.
      override fun getResponse(prompt: String, echo: Boolean): CharArray {
        progressIndicator.checkCanceled()
        return sshPasswordProvider.getKeyboardInteractive(
          name,
          instruction,
          arrayOf(prompt),
          booleanArrayOf(echo),
          progressIndicator,
        )?.firstOrNull()?.toCharArray() ?: charArrayOf()
      }

      // With no retry, a rejected round ends this method's attempt.
      override fun shouldRetry(): Boolean = false
    })
}

/**
 * Prepares GSSAPI with MIC. It sets the JAAS-related properties, registers their restore in
 * postActions, and returns the method, or null when no LoginContext can be made.
 */
private fun gssApiAuthMethod(postActions: MutableList<() -> Unit>): PlatformAuthGssApiWithMic? {
  val useSubjectCredsKey = "javax.security.auth.useSubjectCredsOnly"
  val defaultCallbackKey = "auth.login.defaultCallbackHandler"
  val jaasConfigKey = "java.security.auth.login.config"
  // The previous values are read before anything is set, so the cleanup can put them back.
  val oldUseSubjectCreds = System.getProperty(useSubjectCredsKey)
  // Security.setProperty rejects null, so a missing value is stored as "" and restored as "".
  val oldDefaultCallback = Security.getProperty(defaultCallbackKey) ?: ""
  val oldJaasConfig = System.getProperty(jaasConfigKey)
  // A JAAS configuration that is already set is left in place and not cleared afterwards. Only the
  // bundled one is installed and removed again.
  val jaasConfigPath = if (oldJaasConfig != null) {
    // In this case GSSAPI runs with the configuration the process already has, and the entry named
    // below must exist there.
    SSHJ_LOG.info("Already set custom GSSAPI configuration file to $oldJaasConfig. It may alter GSSAPI authentication.")
    null
  }
  else {
    // The bundled configuration must be on the classpath; toExternalForm turns its URL into the
    // string form the property takes.
    PlatformSSHClient::class.java.getResource("/com/intellij/ssh/SshjJaas.conf")!!.toExternalForm()
  }

  // With false, the GSS mechanism may obtain credentials itself rather than only from the current
  // Subject.
  System.setProperty(useSubjectCredsKey, "false")
  // LoginContext below gets a null callback handler, so JAAS falls back to this default handler
  // class.
  Security.setProperty(defaultCallbackKey, NoPasswordCallbackHandler::class.java.canonicalName)
  if (jaasConfigPath != null) {
    // Point JAAS to the bundled configuration
    System.setProperty(jaasConfigKey, jaasConfigPath)
  }

  // The cleanup is registered before LoginContext can fail, so the process-wide properties are
  // restored even when GSSAPI is dropped.
  postActions += {
    SystemProperties.setProperty(useSubjectCredsKey, oldUseSubjectCreds)
    if (jaasConfigPath != null) {
      // The property is cleared only when it was set here, so an existing configuration is left as
      // it was.
      System.clearProperty(jaasConfigKey)
    }
    Security.setProperty(defaultCallbackKey, oldDefaultCallback)
  }

  // The name must match an entry in the active JAAS configuration. Any LoginException drops GSSAPI
  // from the method list instead of failing the connection.
  val loginContext = try {
    // The configuration is fetched in a privileged block, and no subject is passed, so
    // LoginContext creates a new one.
    LoginContext("SshjJaas", null, null, AccessController.doPrivileged(PrivilegedAction<Configuration> { Configuration.getConfiguration() }))
  }
  catch (e: LoginException) {
    SSHJ_LOG.warn("Failed to initialize login context", e)
    // Returning null drops GSSAPI, but the cleanup above is already registered and still runs.
    return null
  }
  // The method is offered with a single mechanism OID.
  return PlatformAuthGssApiWithMic(loginContext, listOf(Oid("1.2.840.113554.1.2.2")))
}

/**
 * Authenticates at the server using the provided authentication methods, grouped by their names.
 *
 * Groups are tried in the order of [preferredAuthentications] followed by the remaining [defaultPreferredAuthentications],
 * restricted to the methods the server currently allows. A partial success does not end the process.
 *
 * @param possibleAuthMethods the ordered list of authentication methods to try out.
 *
 * @throws UserAuthException if all methods have failed; no exception if authentication succeeded.
 */
private fun authenticate(
  sshClient: SSHClient,
  username: String,
  initialHost: String?,
  port: Int,
  possibleAuthMethods: List<Method>,
  preferredAuthentications: Collection<String>,
  briefInfo: StringBuilder,
  progressIndicator: ProgressIndicator,
) {
  // Explicitly preferred methods go first, then the remaining default ones
  val orderedPreferredAuthentications: MutableList<String> = ArrayList()
  // Example: preferences {password, publickey} give password, publickey, gssapi-with-mic,
  // hostbased, keyboard-interactive, none.
  orderedPreferredAuthentications.addAll(preferredAuthentications)
  // Default names already in the preferences are skipped, so each name appears once.
  defaultPreferredAuthentications.forEach {
    if (!preferredAuthentications.contains(it))
      orderedPreferredAuthentications.add(it)
  }

  // Group the available authentication methods by their name
  val servedAuthentications: MutableSet<String> = LinkedHashSet()
  // Lookup only: the order of attempts comes from orderedPreferredAuthentications, so the
  // HashMap's iteration order never matters.
  val groupedAuthMethods: MutableMap<String, AuthMethodGroup> = HashMap()
  val none = AuthNone()
  // Only "none" is served at first, so the first round always sends "none" and the server's
  // failure reply supplies the real allowed list.
  groupedAuthMethods[none.name] = AuthMethodGroup(false).also { it.add(none) }
  servedAuthentications += none.name
  // The publickey group exists even when no key method was built.
  groupedAuthMethods["publickey"] = AuthMethodGroup(true)
  // Methods join their group by SSHJ name in list order, so agent keys stay ahead of key files
  // within publickey.
  for (method in possibleAuthMethods) {
    val group = groupedAuthMethods
      .computeIfAbsent(method.name) { AuthMethodGroup(false) }
    group.add(method)
  }

  // Makes the actual authorization attempts
  briefInfo.append("\n * Starting authentication")
  val app = ApplicationManager.getApplication()
  // The publisher tells listeners when authentication ends, whether it succeeded or failed.
  val authTopic = app.messageBus.syncPublisher(SshConnectionStateListener.AUTH_TOPIC)
  // The loop ends on SUCCESS, when no served name has a group left, or when all groups are gone.
  while (true) {
    // Takes the first preferred method that the server allows and that still has a group to try.
    val (method, group) = orderedPreferredAuthentications.asSequence()
                            .filter { it in servedAuthentications }
                            .map { it to groupedAuthMethods[it] }
                            .firstOrNull { it.second != null } ?: break
    // Cancellation is checked before every round trip to the server.
    progressIndicator.checkCanceled()
    // Non-null because the search above skips names without a group.
    val authResult = group!!.authenticate(briefInfo, sshClient, username)
    when (authResult) {
      // An exhausted group is dropped and never retried. A partial success keeps its group, so its
      // remaining methods can still be used in later steps.
      AuthMethodGroup.AuthResult.FAILURE, AuthMethodGroup.AuthResult.WASTED ->
        groupedAuthMethods.remove(method)
      AuthMethodGroup.AuthResult.PARTIAL_SUCCESS, AuthMethodGroup.AuthResult.SUCCESS -> {}
    }
    // A WASTED attempt leaves the served set unchanged because no new server reply is consulted.
    if (authResult == AuthMethodGroup.AuthResult.PARTIAL_SUCCESS ||
        authResult == AuthMethodGroup.AuthResult.FAILURE) {
      // Example: after a failure the server allows [publickey, password], so only those groups
      // stay eligible, even if keyboard-interactive methods exist.
      val allowed = sshClient.userAuth.allowedMethods
      // An empty allowed list falls back to the configured preferences rather than ending the
      // loop. In that case default-only methods are no longer eligible.
      val newServed = allowed.toList().ifEmpty { preferredAuthentications }
      servedAuthentications.clear()
      servedAuthentications.addAll(newServed)
    }

    // Only SUCCESS ends the loop with a normal return.
    if (authResult == AuthMethodGroup.AuthResult.SUCCESS) {
      authTopic.authenticationFinished(username, initialHost, port)
      return
    }
    // With every group removed nothing is left to try, so the loop ends in failure.
    if (groupedAuthMethods.isEmpty()) {
      break
    }
  }

  // Listeners hear that the attempt ended before the failure is thrown.
  authTopic.authenticationFinished(username, initialHost, port)
  throw UserAuthException("Authentication failed.")
}

/**
 * Attempt to create a socket connection using the configured [sshClient] socket factory.
 * For the case of default socket factory,
 * [SSHClient.connect] is tried for each IP address of [hostname] in turn.
 */
private fun connectSocket(
  sshClient: SSHClient,
  hostname: String,
  port: Int,
  disconnectTrigger: EventDispatcher<ForceDisconnectListener>?,
  briefInfo: StringBuilder
) {
  // Only the default factory gets per-address attempts. Proxy and command factories receive the
  // unresolved hostname.
  if (sshClient.socketFactory == SocketFactory.getDefault()) {
    // Mapping through getByAddress keeps the hostname without a new lookup. The LinkedHashSet
    // drops addresses that become equal after adjustment and keeps the resolver's order.
    val distinctAddresses = InetAddress.getAllByName(hostname).mapTo(LinkedHashSet()) {
      // Each address is replaced by the one SocketUtils adjusts it to, or kept as resolved when
      // that returns null.
      InetAddress.getByAddress(hostname, (SocketUtils.getProperAddressIfNeeded(it) ?: it).address)
    }
    val iterator = distinctAddresses.iterator()
    // An empty result is reported as an unknown host before any connect attempt.
    if (!iterator.hasNext()) {
      throw UnknownHostException(hostname)
    }

    // Looping over the iterator itself lets the catch block call hasNext to tell whether this was
    // the last address.
    for (inetAddress in iterator) {
      try {
        sshClient.connect(inetAddress, port)
        // The first address that connects ends the search.
        break
      }
      catch (e: UnknownHostException) {
        // UnknownHostException is an IOException, so it is caught first and ends the attempts at
        // once.
        throw e
      }
      catch (e: IOException) {
        briefInfo.append("\n * Failed to connect to $inetAddress port $port")
        try {
          // A known remote host means the transport got further than the socket; such a failure is final.
          sshClient.transport.remoteHost
          // Failures after the transport learned its remote host are rethrown without trying
          // further addresses.
          throw e
        }
        catch (npe: NullPointerException) {
          // NPE if no connection was established: the next address is tried, unless this was the last one
          if (!iterator.hasNext()) throw e
        }
      }
    }
  }
  else {
    SSHJ_LOG.debug("Delegating connection to non-default socket factory ${sshClient.socketFactory}")
    // A single connect by host name; the factory decides how the name is reached.
    sshClient.connect(hostname, port)
  }
  // Non-null here because one of the connect calls above returned normally.
  val socket = sshClient.socket!!
  // The trace records the socket actually used, which shows which of several addresses worked.
  briefInfo.append("\n * Connected: $socket")
  // Registers the socket so that a forced disconnect closes it.
  disconnectTrigger?.addListener(ItemHolder.createDefaultSocketHolder().apply { add(socket) })
}

/**
 * Returns the public key for the key file [path]: the file itself if its name ends with `.pub`,
 * otherwise the `.pub` file next to an OpenSSH private key.
 */
private fun loadPublicKey(path: Path): PublicKey? {
  // The public key lets agent identities be matched to key files; for example, id_ed25519 is
  // paired with id_ed25519.pub in the same directory.
  return if (path.fileName.toString().endsWith(".pub")) {
    // Reads the second whitespace-separated field of the first line that has one, e.g. the Base64
    // part of "ssh-ed25519 AAAA… comment". A decoding failure propagates to the caller.
    path.readPublicKeyFile()
  }
  else {
    // Only OpenSSH formats look for a sibling .pub file; other formats yield null and cannot be
    // matched to agent keys.
    when (KeyProviderUtil.detectKeyFileFormat(path.toFile())) {
      KeyFormat.OpenSSH, KeyFormat.OpenSSHv1 -> {
        path.resolveSibling(path.fileName.toString() + ".pub").readPublicKeyFile()
      }
      else -> null
    }
  }
}

/**
 * Supposes that this path is a UTF-8 text file in a traditional public key file format. Attempts to read a Base64 field of that file.
 */
private fun Path.readPublicKeyFile(): PublicKey? = toFile().useLines { lines ->
  lines
    .mapNotNull { line -> line.trim { it <= ' ' }.split(Regex("\\s+")).getOrNull(1) }
    .map { Buffer.PlainBuffer(Base64.getDecoder().decode(it)).readPublicKey() }
    .firstOrNull()
}

/**
 * Decodes the public key of this agent [Identity], or returns null if it cannot be decoded.
 */
private fun Identity.toPublicKeyObject(): PublicKey? {
  return try {
    // The blob holds the key type string followed by the key data in that type's format.
    Buffer.PlainBuffer(blob).let { buffer -> KeyType.fromString(buffer.readString()).readPubKeyFromBuffer(buffer) }
  }
  catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
    // An undecodable agent key is only logged and skipped.
    SSHJ_LOG.warn("Failed to decode an agent key ${utf8ReplacingDecoder.decode(ByteBuffer.wrap(comment))}", e)
    // Null makes both matchers treat the identity as having no file.
    null
  }
}

/**
 * Connects to the local X server for [x11forwarding] and tunnels the forwarded [channel] to it through [sshjTransport]
 * on this executor. The channel is rejected if the local connection fails.
 */
private fun Executor.startX11Forwarding(
  sshjTransport: Transport,
  x11forwarding: X11Forwarding,
  channel: Channel.Forwarded,
) {
  // A failed local connection is logged and becomes a rejected channel below.
  val localSocket = try {
    x11forwarding.tryConnect()
  }
  catch (e: IOException) {
    SSHJ_LOG.warn("Failed to connect to $x11forwarding", e)
    null
  }
  if (localSocket != null) {
    // The tunnel is handed to the executor before the channel is confirmed. If the local
    // connection failed, the channel is rejected instead.
    execute {
      // The broker runs on a pool thread, so the X11 callback returns at once and can confirm the
      // channel.
      singleTunnelBroker("$x11forwarding $channel", sshjTransport, { localSocket }, { channel }, 0)
    }
    channel.confirm()
  }
  else {
    // The rejection tells the server the channel could not be opened, with a message naming the
    // product.
    sshjTransport.rejectChannel(channel, OpenFailException.Reason.CONNECT_FAILED,
                                "${ApplicationNamesInfo.getInstance().fullProductNameWithEdition} failed to create X11 forwarding")
  }
}

/**
 * Attempt to match the given [identity] from a key agent with an on-disk private key file.
 *
 * Obviously, there is no way to retrieve that key file from the agent directly; the key file is taken to match the stored identity with the
 * same public key based on the indexed [publicKeyPairs] for locally found private keys.
 *
 * @return a pair(keyFoundFlag, keyFilePathOrNull)
 */
private fun Lazy<List<Pair<PublicKey, Path>>>.matchIdentityToKeyFile(identity: Identity): Pair<Boolean, Path?> {
  // When several files hold the same public key, the first one wins. An undecodable agent key
  // counts as not found.
  val identityPath = identity.toPublicKeyObject()?.let { agentKey -> value.find { (key) -> agentKey == key }?.second }
  // The key counts as found exactly when a file path was matched.
  return (identityPath != null) to identityPath
}

/**
 * Accepts any [identity] from a key agent and attempts to find the path of its key file.
 *
 * @return a pair(keyFoundFlag, keyFilePathOrNull)
 */
private fun Lazy<List<Pair<PublicKey, Path>>>.acceptIdentity(identity: Identity): Pair<Boolean, Path?> {
  // Always accepted; a path is returned only when a file holds the same public key.
  return true to identity.toPublicKeyObject()?.let { agentKey -> value.find { (key) -> agentKey == key }?.second }
}

/**
 * Pairs of public keys and the private key files they belong to, for the files whose public key can be read.
 */
private fun AuthMethod.PublicKey.publicKeyPairs(): List<Pair<PublicKey, Path>> = privateKeys.mapNotNull { privateKey ->
  try {
    // A file whose public key cannot be read is left out, so agent matching in ONLY_MENTIONED mode
    // never picks it.
    loadPublicKey(privateKey)?.let { it to privateKey }
  }
  catch (e: FileNotFoundException) { // Skip this in order not to wake up the user; still, the user should know about it.
    SSHJ_LOG.debug("Got error in reading a public key of $privateKey: $e")
    null
  }
  catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
    // Any other failure, such as a malformed .pub file, is logged as a warning and the file is
    // left out.
    SSHJ_LOG.warn("Got error in reading a public key of $privateKey", e)
    null
  }
}

/**
 * Applied to every algorithm list in the SSHJ config to impose the configured choice and order.
 */
private fun <T> List<Factory.Named<T>>.sortByNames(names: Iterable<String>): List<Factory.Named<T>> {
  // Maps each configured name to its position for the filter and the sort below.
  val orderByName: Map<String, Int> = names.withIndex().associateBy({ (_, name) -> name }, { (index, _) -> index })
  // Keeps only the algorithms named in the config, in that order. Example: names [b, a] over
  // factories [a, b, c] give [b, a]. With no names the list is empty. For a duplicated name the
  // last index wins, so [a, b, a] gives [b, a].
  return filter { it.name in orderByName }.sortedBy { orderByName[it.name] }
}
