/*
 * Connects over SSH to the first argument and prints a remote folder, by default ".", with one
 * line per entry sorted by name. The target's user, host and port are merged with the
 * ~/.ssh/config text, or with empty text when that file is missing, before the session and its
 * SFTP channel are opened.
 */
@file:JvmName("SshListExample")

package com.intellij.ssh

import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.addDefaultPrivateKeysIfNeeded
import com.intellij.ssh.config.applyJschBasedOpenSshConfig
import com.intellij.ssh.impl.SshConnection
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Start of the SSH layer: `user@host[:port] [folder]` connects with ~/.ssh/config applied and the
 * default keys added, logs in with keys or the password in SSH_PASSWORD, asking in the login dialog
 * for what is not stored, and lists the folder through SFTP.
 */
fun main(args: Array<String>) {
  val target = args.firstOrNull() ?: run {
    System.err.println("usage: user@host[:port] [folder]")
    exitProcess(2)
  }
  val user = target.substringBefore('@')
  val host = target.substringAfter('@').substringBefore(':')
  // For "u@h:2222" the user is u, the host h and the port 2222; without a colon the port is 22,
  // and a non-numeric port makes toInt throw.
  val port = target.substringAfter('@').substringAfter(':', "22").toInt()
  val userConfig = Ssh.getHomeSshDirectory().resolve("config")
  val configText = if (Files.isRegularFile(userConfig)) Files.readString(userConfig) else ""
  val config = applyJschBasedOpenSshConfig(SshConnectionConfig(host).copy(user = user, port = port), configText)
    .addDefaultPrivateKeysIfNeeded()
  val connection = SshConnection(config.user, config.host, config.port)
  try {
    // The password supplier yields SSH_PASSWORD, or an empty string when that variable is unset.
    val passwords = PlatformSshPasswordProvider(config.host, config.port, config.user, { "" }, { "" }, { System.getenv("SSH_PASSWORD").orEmpty() })
    val session = connection.connect(SessionConfig(config, passwords))
    session.createSftpChannel().use { sftp ->
      val folder = sftp.file(args.getOrElse(1) { "." })
      println("${folder.canonicalPath()}:")
      for (file in folder.list().sortedBy { it.name() }) {
        println(String.format("%s %10d  %s", if (file.isDir()) "d" else "-", file.size(), file.name()))
      }
    }
  }
  finally {
    // This is reached after success or failure alike, so the connection is disposed either way.
    connection.dispose()
  }
}
