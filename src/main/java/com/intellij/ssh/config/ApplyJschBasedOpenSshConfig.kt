/*
 * Applies an OpenSSH-style config text to an existing SshConnectionConfig. JSch's OpenSSHConfig
 * parses the text, the entry matching source.host is looked up, and each supported key either
 * replaces or merges with the matching field of the source, which supplies the fallbacks. The
 * private helpers at the bottom decode the key formats: algorithm lists with +, - and ^ prefixes,
 * yes/no flags, StrictHostKeyChecking words and quoted paths. addDefaultPrivateKeysIfNeeded is a
 * separate step that appends the standard key files under the home SSH directory when
 * findPublicKey finds a PublicKey method.
 */
@file:Suppress("SSBasedInspection")
@file:JvmName("ApplyJschBasedOpenSshConfig")

package com.intellij.ssh.config

import com.intellij.openapi.diagnostic.Logger
import com.jcraft.jsch.ConfigRepository
import com.jcraft.jsch.OpenSSHConfig
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.Ssh
import com.intellij.ssh.X11DisplayNameGetter
import com.intellij.ssh.X11Forwarding
import com.intellij.ssh.config.AuthMethod.GssApi
import com.intellij.ssh.config.AuthMethod.KeyboardInteractive
import com.intellij.ssh.config.AuthMethod.Password
import com.intellij.ssh.config.AuthMethod.PublicKey
import com.intellij.ssh.config.AuthMethod.PublicKey.Agent
import com.intellij.ssh.config.SshProxyConfig.Command
import com.intellij.ssh.impl.sshj.argvSplit
import com.intellij.util.SmartFMap

import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import java.time.Duration
import java.util.Locale

import org.jetbrains.annotations.VisibleForTesting

/**
 * The logger is keyed to SshConnectionConfig and records an invalid IdentityFile or an unexpected
 * StrictHostKeyChecking value.
 */
private val LOG = Logger.getInstance(SshConnectionConfig::class.java)
/**
 * Keys are lowercase because parseStrictHostKeyChecking lowercases its input before lookup, so
 * "Yes" matches too; "off" and "false" both mean NO.
 */
private val strictHostKeyCheckingMap: SmartFMap<String, StrictHostKeyChecking> = SmartFMap.emptyMap<String, StrictHostKeyChecking>()
  .plus("yes", StrictHostKeyChecking.YES)
  .plus("accept-new", StrictHostKeyChecking.ACCEPT_NEW)
  .plus("no", StrictHostKeyChecking.NO)
  .plus("off", StrictHostKeyChecking.NO)
  .plus("ask", StrictHostKeyChecking.ASK)
  .plus("true", StrictHostKeyChecking.YES)
  .plus("false", StrictHostKeyChecking.NO)

/**
 * Returns a new config; a key missing from the matched entry usually keeps the source's value, but
 * Password is always appended and forwardings are added to the source's lists.
 */
fun applyJschBasedOpenSshConfig(source: SshConnectionConfig, config: String): SshConnectionConfig {
  val parsed = OpenSSHConfig.parse(config)
  val confList = parsed.getConfig(source.host)

  val hostname = confList.getValue("HostName") ?: source.host
  val user = confList.getValue("User") ?: source.user
  // A non-numeric Port such as "abc" yields null and keeps source.port.
  val port = confList.getValue("Port")?.toIntOrNull() ?: source.port
  // "none" clears the timeout; a non-numeric value keeps the source timeout. OpenSSHConfig gives the
  // value in milliseconds.
  val timeout = when (val value = confList.getValue("ConnectTimeout")) {
    "none" -> null
    else -> value?.toLongOrNull()?.let {
      Duration.ofMillis(it)
    } ?: source.connectTimeout
  }
  // Kept as raw text and resolved further down, together with the source's host key verifier.
  val strictHostKeyChecking = confList.getValue("StrictHostKeyChecking")

  // Any value other than yes or no is treated as unset and keeps the source's flag.
  val compression = parseBoolean(confList, "Compression") ?: source.compression
  // Each KexAlgorithms value is applied in turn, starting from the source list; with source [a,
  // b], "+c" gives [a, b, c].
  val kexAlgorithms = splitAll(confList.getValues("KexAlgorithms"), ',', source.kexAlgorithms)
  val publicKeyAlgs = splitAll(confList.getValues("HostKeyAlgorithms"), ',', source.hostKeyAlgorithms)
  val ciphers = splitAll(confList.getValues("Ciphers"), ',', source.ciphers)
  val macs = splitAll(confList.getValues("MACs"), ',', source.macs)

  val delay = confList.getValue("ServerAliveInterval")
  // In milliseconds too, from OpenSSHConfig.
  val parsedDelay = delay?.toLongOrNull()?.takeIf { it > 0 }?.let { Duration.ofMillis(it) }

  val maxRetries = confList.getValue("ServerAliveCountMax")
  val parsedMaxRetries = maxRetries?.toIntOrNull()?.takeIf { it > 0 }

  // With an interval but no count, the source's countMax is used, else 3. A count with no interval
  // changes only an existing source ServerAlive; if the source has none, the result stays null.
  val serverAlive = when {
    parsedDelay != null && parsedMaxRetries != null -> ServerAlive(parsedDelay, parsedMaxRetries)
    parsedDelay != null -> ServerAlive(parsedDelay, source.serverAlive?.countMax ?: 3)
    parsedMaxRetries != null -> source.serverAlive?.copy(countMax = parsedMaxRetries)
    else -> source.serverAlive
  }

  // With the registry flag off, X11 forwarding is null whatever ForwardX11 says.
  val x11Forwarding = when (Registry.`is`("ssh.x11.forwarding")) {
    true -> when (confList.getValue("ForwardX11")?.lowercase(Locale.getDefault())) {
      "yes" -> {
        // Precedence is config, then source, then false; the display name always comes from the
        // source or the local display getter.
        val trusted = parseBoolean(confList, "ForwardX11Trusted") ?: source.x11Forwarding?.trusted ?: false
        val xauthLocation = confList.getValue("XAuthLocation") ?: source.x11Forwarding?.xAuthLocation ?: X11Forwarding.defaultXAuthLocation
        val displayName = source.x11Forwarding?.displayName ?: X11DisplayNameGetter.getInstance().display

        X11Forwarding(trusted, xauthLocation, displayName)
      }
      else -> null
    }
    else -> null
  }

  val agentForwarding = when (Registry.`is`("ssh.agent.forwarding")) {
    // Only "yes", in any case, turns on agent forwarding, and only when the registry flag is set.
    true -> confList.getValue("ForwardAgent")?.lowercase(Locale.getDefault()) == "yes"
    else -> false
  }

  val identityAgent = confList.getValue("IdentityAgent")?.let { IdentityAgent(it) }

  val hostKeyVerifier = source.hostKeyVerifier as? OpenSshLikeHostKeyVerifier

  val checking = when {
    // An unrecognised value is logged and becomes ASK inside parseStrictHostKeyChecking.
    strictHostKeyChecking != null -> parseStrictHostKeyChecking(strictHostKeyChecking) ?: hostKeyVerifier?.strictHostKeyChecking ?: StrictHostKeyChecking.ASK
    else -> hostKeyVerifier?.strictHostKeyChecking ?: StrictHostKeyChecking.ASK
  }
  val knownHostsFiles = run {
    // Each blank-separated entry has its home prefix expanded; entries that fail to become a File
    // are dropped.
    confList.getValue("UserKnownHostsFile")
      ?.split(' ')
      ?.filter { it.isNotBlank() }
      ?.mapNotNull {
        runCatching { File(OSAgnosticPathUtil.expandUserHome(it.trim())) }.getOrNull()
      }
      ?: hostKeyVerifier?.knownHostsFiles
      ?: OpenSSHConfigUtil.getDefaultKnownHostsFiles().map { it.toFile() }
  }
  val hashKnownHosts = parseBoolean(confList, "HashKnownHosts") ?: hostKeyVerifier?.hashKnownHosts ?: false

  // An empty file list keeps the source verifier as it is, so the config's checking and hashing
  // values are not applied.
  val verifier = if (knownHostsFiles.isNotEmpty()) {
    OpenSshLikeHostKeyVerifier(knownHostsFiles, checking, hashKnownHosts)
  }
  else source.hostKeyVerifier

  // ProxyCommand wins, unless it is empty or "none", in which case ProxyJump is tried. After that,
  // only a Command proxy from the source survives; any other source proxy type gives no proxy.
  val sshProxy = run {
    confList.getValue("ProxyCommand")
      ?.let {
        unquote(it)?.takeIf { cmd ->
          cmd.isNotEmpty() && cmd.lowercase(Locale.getDefault()) != "none"
        }
      }
    ?: confList.getValue("ProxyJump")
      ?.let {
        OpenSSHConfigUtil.parseJump(it)
      }
      ?.let {
        OpenSSHConfigUtil.toProxyCommand(it)
      }
    ?: source.proxyConfig.let {
      when (it) {
        is Command -> it.command
        else -> null
      }
    }
  }
    .let { command ->
      command?.let { Command(it) }
    }

  // Each entry is unquoted and has its home prefix expanded; a path the file system rejects is
  // logged and skipped.
  val identityFiles = confList.getValues("IdentityFile")
    ?.mapNotNull {
      try {
        val unquoted = unquote(it)
        Paths.get(OSAgnosticPathUtil.expandUserHome(unquoted))
      }
      catch (e: InvalidPathException) {
        LOG.warn("Wrong IdentityFile $it")
        null
      }
    }
    .orEmpty()

  val identitiesOnly = parseBoolean(confList, "IdentitiesOnly")

  // The PublicKey method is put back at its old index, or appended if there was none. IdentityFile
  // entries replace its keys; without them its keys stay. Agent NO always stays NO. Otherwise
  // IdentitiesOnly yes gives ONLY_MENTIONED, no gives ALL, and an unset value keeps the previous
  // agent mode.
  val authMethods = findPublicKeyWithIndex(source.authMethods)
    .let { pair ->
      val authMethods = source.authMethods.toMutableList()

      // The old PublicKey is removed first so its index can be reused for the replacement.
      if (pair != null) {
        authMethods.removeAt(pair.first)
      }

      val index = pair?.first ?: authMethods.size
      val agent = when (pair?.second?.agent) {
        null -> Agent.ALL
        Agent.NO -> Agent.NO
        Agent.ONLY_MENTIONED, Agent.ALL -> when (identitiesOnly) {
          true -> Agent.ONLY_MENTIONED
          false -> Agent.ALL
          null -> pair.second.agent
        }
      }

      // Example: source [Password, PublicKey([k1], ALL)] with IdentityFile k2 and IdentitiesOnly
      // yes gives PublicKey([k2], ONLY_MENTIONED) back at index 1.
      authMethods.add(index, PublicKey(identityFiles.ifEmpty { pair?.second?.privateKeys.orEmpty() }, agent))

      authMethods
    }
    .also {
      // Password is appended unconditionally, even when the source already listed it.
      it.add(Password)
      // KeyboardInteractive is added unless ChallengeResponseAuthentication is explicitly no.
      if (parseBoolean(confList, "ChallengeResponseAuthentication") != false) {
        it.add(KeyboardInteractive)
      }

      // If unset, the list is left alone; yes puts GssApi first, and no removes one GssApi entry.
      when (parseBoolean(confList, "GSSAPIAuthentication")?: return@also) {
        true -> it.add(0, GssApi)
        false -> it.remove(GssApi)
      }
    }
    .also { authMethods ->
      confList.getValue("PreferredAuthentications")
        ?.let { splitValues(it, ',') }
        ?.let { preferred ->
          if (authMethods.size <= 1) return@let

          // Shifting by Int.MAX_VALUE + 1 keeps listed methods in their order and puts unlisted ones (-1) last.
          authMethods.sortWith(kotlin.Comparator { o1, o2 ->
            val first = preferred.indexOf(o1.openSshLabel) + Int.MAX_VALUE + 1
            // With preferred [password, publickey], indices 0 and 1 overflow to Int.MIN_VALUE and
            // MIN_VALUE+1, while unlisted -1 becomes Int.MAX_VALUE; sortWith is stable, so
            // unlisted methods keep their relative order.
            val second = preferred.indexOf(o2.openSshLabel) + Int.MAX_VALUE + 1

            first.compareTo(second)
          })
        }
    }
    .let {
      AuthMethods.create(it)
    }

  // ClearAllForwardings yes drops only the config's LocalForward and RemoteForward entries; the
  // source's initial forwardings remain.
  val clearAllForwardings = parseBoolean(confList, "ClearAllForwardings") ?: false

  val localTcp = when {
    clearAllForwardings -> source.initialLocalTcpForwardings
    else -> source.initialLocalTcpForwardings +
            (confList.getValues("LocalForward")
              ?.map { forward -> OpenSSHConfigUtil.parseOpenSshConfigForwardInfo(forward) }
              ?: emptyList())
  }

  val remoteTcp = when {
    clearAllForwardings -> source.initialRemoteTcpForwardings
    else -> source.initialRemoteTcpForwardings +
            (confList.getValues("RemoteForward")
              ?.map { forward -> OpenSSHConfigUtil.parseOpenSshConfigForwardInfo(forward) }
            ?: emptyList())
  }

  val variables = run {
    // SendEnv lines are split like shell arguments; text that argvSplit cannot split contributes
    // nothing.
    val sendEnv = confList.getValues("SendEnv")?.toList() ?: emptyList()
    val envs = LinkedHashSet<String>()

    sendEnv.flatMap { text ->
      argvSplit(text, true) ?: emptyList()
    }.forEach {
      // "-NAME" removes an earlier exact NAME, so "A B" followed by "-A" leaves B; the
      // LinkedHashSet keeps first-seen order and drops duplicates.
      if (it.startsWith("-")) envs.remove(it.substringAfter("-"))
      else envs.add(it)
    }

    // Inherited variables come first, and SetEnv values are appended after them.
    val variables = envs.mapTo(mutableListOf<EnvironmentVariable>()) {
      EnvironmentVariable.Inherit(it)
    }

    val setEnv = confList.getValues("SetEnv")?.toList() ?: emptyList()
    val set = setEnv.flatMap { text ->
      argvSplit(text, true) ?: emptyList()
    }

    set.mapNotNull { variable ->
        val split = variable.split('=', limit = 2)
        when {
          split.size == 2 -> EnvironmentVariable.Certain(split[0], split[1])
          else -> null
        }
      }
      .also { variables.addAll(it) }

    variables
  }

  // Arguments are positional, so their order must match the SshConnectionConfig constructor.
  return SshConnectionConfig(
    AuthMethods.create(authMethods),

    ciphers,
    compression,
    timeout,
    agentForwarding,
    variables,

    hostname,
    publicKeyAlgs,
    verifier,
    identityAgent,

    localTcp,
    remoteTcp,
    kexAlgorithms,
    macs,
    port,
    sshProxy,
    serverAlive,
    user,
    x11Forwarding,
  )
}

@VisibleForTesting
fun SshConnectionConfig.addDefaultPrivateKeysIfNeeded(): SshConnectionConfig {
  return findPublicKey(authMethods)?.let {
    // These five names under the home SSH directory are added whether or not the files exist.
    val defaultPairs = sequenceOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "id_xmss")
    val sshDirectory = Ssh.getHomeSshDirectory().toFile()
    val defaultPrivateKeys = defaultPairs
      .map { File(sshDirectory, it) }
      .map { it.toPath() }
      .toList()

    // A second PublicKey, built with the one-argument constructor, is appended after the existing
    // methods; without a PublicKey method the config is returned unchanged.
    copy(authMethods = authMethods + PublicKey(defaultPrivateKeys))
  } ?: this
}

/**
 * Folds every value over the fallback in order; a null or empty array returns the fallback
 * untouched.
 */
private fun splitAll(value: Array<String>?, splitChar: Char, fallback: List<String>): List<String> {
  var result = fallback

  (value ?: emptyArray()).forEach {
    result = result.parseList(splitChar, it)
  }

  return result
}

/**
 * Blank input keeps the list. The prefixed forms parse the rest as a plain list and then merge it
 * with the current list.
 */
private fun List<String>.parseList(splitChar: Char, value: String?): List<String> {
  return when {
    value.isNullOrBlank() -> this
    // On [a, b]: "+c,d" gives [a, b, c, d], "-b" gives [a], and "^c" gives [c, a, b]; trimStart
    // removes every leading copy of the prefix.
    value.startsWith("+") -> this + emptyList<String>().parseList(splitChar, value.trimStart('+'))
    value.startsWith("-") -> this - emptyList<String>().parseList(splitChar, value.trimStart('-'))
    value.startsWith("^") -> emptyList<String>().parseList(splitChar, value.trimStart('^')).plus(this)
    else -> {
      // A plain list replaces the current one, but a value with no names, such as ",,", keeps it.
      splitValues(value, splitChar).ifEmpty { this }
    }
  }
}

/**
 * Trims each piece and drops empty ones, so " a, ,b " gives [a, b].
 */
private fun splitValues(value: String, splitChar: Char): List<String> {
  return value
    .split(splitChar)
    .map { it.trim() }
    .filter { it.isNotEmpty() }
}

/**
 * Only yes and no are recognised, in any case; "true" or a missing key gives null.
 */
private fun parseBoolean(config: ConfigRepository.Config, key: String): Boolean? {
  return when (config.getValue(key)?.lowercase(Locale.getDefault())) {
    "yes" -> true
    "no" -> false
    else -> null
  }
}

private fun parseStrictHostKeyChecking(strictHostKeyCheckingValue: String): StrictHostKeyChecking? {
  // An empty value skips the warning and, like any unknown value, ends as ASK.
  if (strictHostKeyCheckingValue.isNotEmpty()) {
    strictHostKeyCheckingMap.get(strictHostKeyCheckingValue.lowercase(Locale.getDefault()))?.let {
      return it
    }
    LOG.warn("Unexpected StrictHostKeyChecking=" + strictHostKeyCheckingValue + ". Accepted values are: " +
             strictHostKeyCheckingMap.keys.joinToString() + ".")
  }
  return StrictHostKeyChecking.ASK
}

/**
 * Removes surrounding double quotes through StringUtil; unquoted text is returned as it is.
 */
private fun unquote(value: String): String {
  return StringUtil.unquoteString(value, '\"')
}
