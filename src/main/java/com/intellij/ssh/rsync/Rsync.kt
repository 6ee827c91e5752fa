/*
 * Keeps the rsync executable path, the shell executable path and the rsync options, and checks a
 * chosen setup by running the programs. RsyncService looks the executables up on the PATH when it
 * is created and again on reset. RsyncStatusService.validateRsyncCommand starts each executable
 * once, then runs a local rsync dry run between two empty temporary directories. It reports the
 * first failure as a message.
 */
package com.intellij.ssh.rsync

import com.intellij.openapi.components.service
import com.intellij.openapi.util.SystemInfo
import com.intellij.ssh.SshBundle
import com.intellij.ssh.impl.sshj.argvSplit
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The rsync settings: the rsync executable, its arguments, and the shell it reaches the remote side with. */
class RsyncService {
  var rsyncPath: String = defaultRsyncPath()
  var options: String = DEFAULT_OPTIONS
  var shellPath: String = defaultShellPath()

  /** Takes the executables again from the current Cygwin setup (on Windows) or the PATH. */
  fun resetAfterCygwinChanged() {
    rsyncPath = defaultRsyncPath()
    shellPath = defaultShellPath()
  }

  private fun defaultRsyncPath() = find("rsync")
  private fun defaultShellPath() = find("ssh")

  /** The executable's full path when it is on the PATH, else its bare name. */
  private fun find(name: String): String {
    val fileName = if (SystemInfo.isWindows) "$name.exe" else name
    // Takes the first PATH entry that holds an executable file of that name. For example, with
    // PATH /usr/local/bin:/usr/bin and rsync only in /usr/bin, the result is /usr/bin/rsync.
    // Without a match the bare name is returned.
    return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar)
             .map { File(it, fileName) }.firstOrNull { it.canExecute() }?.path ?: name
  }

  companion object {
    const val DEFAULT_OPTIONS = "-zar"

    @JvmStatic
    fun getInstance(): RsyncService = service()
  }
}

object RsyncStatusService {
  /**
   * Checks that rsync runs and accepts [options] (in a local dry run), and with [checkShell] that the
   * shell executable runs. Null when all is well, else the message to show.
   */
  @JvmStatic
  fun validateRsyncCommand(rsyncPath: String, options: String?, shellPath: String, checkShell: Boolean): String? {
    // Each check returns at its first failure, so a shell problem is reported only when rsync
    // itself starts.
    run(listOf(rsyncPath, "--version"))?.let { return SshBundle.message("rsync.validation.not.runnable", rsyncPath, it) }
    if (checkShell) run(listOf(shellPath, "-V"))?.let { return SshBundle.message("rsync.validation.not.runnable", shellPath, it) }
    // A null from argvSplit means the options could not be split; the raw option string goes into
    // the message.
    val arguments = argvSplit(options.orEmpty(), true) ?: return SshBundle.message("rsync.validation.options.rejected", options)
    val source = Files.createTempDirectory("rsync-check")
    val target = Files.createTempDirectory("rsync-check")
    try {
      // The trailing slashes make rsync sync the directories' contents, and --dry-run keeps the
      // empty target empty.
      return run(listOf(rsyncPath) + arguments + listOf("--dry-run", "$source/", "$target/"))
        ?.let { SshBundle.message("rsync.validation.options.rejected", it) }
    }
    finally {
      Files.deleteIfExists(source)
      Files.deleteIfExists(target)
    }
  }

  /** Runs the command; null when it ends with 0, else what went wrong. */
  private fun run(command: List<String>): String? = try {
    // Merging stderr into stdout lets one reader drain both, so the reported reason can come from
    // either stream.
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      "timed out"
    }
    else if (process.exitValue() == 0) null
    else output.trim().lineSequence().firstOrNull { it.isNotBlank() } ?: "exit code ${process.exitValue()}"
  }
  catch (e: java.io.IOException) {
    e.message ?: e.toString()
  }
}
