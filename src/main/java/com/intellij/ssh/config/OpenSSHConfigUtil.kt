/*
 * Turns OpenSSH config values into plain structures. ProxyJump strings become hops, and hops
 * become a ProxyCommand line again. Forward specs become ForwardInfo, and the default known_hosts
 * files are listed. Everything is string handling with no shared state, apart from resolving names
 * against the home SSH directory.
 */
package com.intellij.ssh.config

import com.intellij.ssh.Ssh
import java.nio.file.Path

object OpenSSHConfigUtil {
  /** One hop of a ProxyJump: [user@]host[:port]. */
  data class Jump(val user: String?, val host: String, val port: Int?)

  /** ~/.ssh/known_hosts and ~/.ssh/known_hosts2, as OpenSSH reads them by default. */
  @JvmStatic
  fun getDefaultKnownHostsFiles(): List<Path> = listOf("known_hosts", "known_hosts2").map { Ssh.getHomeSshDirectory().resolve(it) }

  /** The hops of a ProxyJump value, or null for "none" or a value without hops. */
  @JvmStatic
  fun parseJump(value: String): List<Jump>? {
    // "none" in any letter case means no jump at all, so " NONE " gives null.
    if (value.trim().equals("none", ignoreCase = true)) return null
    return value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { hop ->
      val spec = hop.removePrefix("ssh://")
      val user = spec.substringBefore('@', "").ifEmpty { null }
      val hostPort = spec.substringAfter('@')
      val bracketed = hostPort.startsWith("[")
      // A bracketed host such as "[::1]:22" keeps its inner colons and gives host ::1.
      val host = if (bracketed) hostPort.substringAfter('[').substringBefore(']') else hostPort.substringBefore(':')
      // A missing or non-numeric port becomes null rather than failing.
      val port = (if (bracketed) hostPort.substringAfter("]:", "") else hostPort.substringAfter(':', "")).toIntOrNull()
      Jump(user, host, port)
    }.ifEmpty { null }
  }

  /**
   * The command that reaches %h:%p through the hops, as OpenSSH does it: the last hop runs
   * "ssh -W", and the ones before it are its -J list.
   */
  @JvmStatic
  fun toProxyCommand(jumps: List<Jump>): String? {
    val last = jumps.lastOrNull() ?: return null
    fun Jump.spec() = (user?.let { "$it@" } ?: "") + host + (port?.let { ":$it" } ?: "")
    val before = jumps.dropLast(1).joinToString(",") { it.spec() }
    return buildString {
      append("ssh")
      if (before.isNotEmpty()) append(" -J ").append(before)
      last.user?.let { append(" -l ").append(it) }
      last.port?.let { append(" -p ").append(it) }
      // Example: hops a@j1:2200 then j2 give "ssh -J a@j1:2200 -W %h:%p j2", and an empty list
      // gives null.
      append(" -W %h:%p ").append(last.host)
    }
  }

  /** A LocalForward or RemoteForward value: "[bind_address:]port host:hostport". */
  @JvmStatic
  fun parseOpenSshConfigForwardInfo(value: String): ForwardInfo {
    val (bind, target) = value.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val bindAddress = bind.substringBeforeLast(':', "").ifEmpty { null }
    val bindPort = bind.substringAfterLast(':').toInt()
    return ForwardInfo(bindAddress, bindPort, target.substringBeforeLast(':'), target.substringAfterLast(':').toInt())
  }
}
