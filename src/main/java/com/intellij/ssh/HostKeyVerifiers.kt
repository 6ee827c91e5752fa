/*
 * Checks SSH host keys for sshj against OpenSSH known_hosts files. verify reads every existing
 * file again on each call. If any file matches, the key is accepted. Otherwise the KnownHosts
 * callbacks have recorded whether the host was missing or had another key, and
 * strictHostKeyChecking decides. A key that is accepted as new is appended by remember to the
 * first configured file, with the host name hashed when hashKnownHosts is set.
 */
package com.intellij.ssh

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts
import java.io.File
import java.security.PublicKey
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

/** How a connection checks the server's host key. */
sealed interface SshHostKeyVerifier

/** Accepts any host key. */
object PromiscuousSshHostKeyVerifier : SshHostKeyVerifier

/** Checks host keys against known_hosts files as OpenSSH does, by [strictHostKeyChecking]. */
data class OpenSshLikeHostKeyVerifier(
  val knownHostsFiles: List<File>,
  val strictHostKeyChecking: StrictHostKeyChecking,
  val hashKnownHosts: Boolean,
) : SshHostKeyVerifier

/**
 * A known key of the host passes. A changed key fails unless checking is off (NO). An unknown host
 * is added to the first file with ACCEPT_NEW or NO, and fails with YES or ASK, since nothing here
 * asks a person.
 */
class OpenSshLikeHostKeyVerifierImpl(private val settings: OpenSshLikeHostKeyVerifier) : HostKeyVerifier {
  /**
   * Turns sshj's callbacks into flags instead of decisions: both return false, so sshj's verify
   * fails, and verify below reads the flags afterwards.
   */
  private inner class KnownHosts(file: File) : OpenSSHKnownHosts(file) {
    var changed = false
    var unknown = false

    override fun hostKeyUnverifiableAction(hostname: String, key: PublicKey): Boolean {
      unknown = true
      return false
    }

    override fun hostKeyChangedAction(hostname: String, key: PublicKey): Boolean {
      changed = true
      return false
    }
  }

  /**
   * Files that don't exist are skipped, and with none left every host counts as unknown. Reading
   * the files again on each call means a key written by remember is found next time.
   */
  private fun knownHosts() = settings.knownHostsFiles.filter { it.isFile }.map { KnownHosts(it) }

  override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
    val files = knownHosts()
    // any stops at the first file that matches. When none matches, every file has been checked, so
    // the flags read next cover all of them.
    if (files.any { it.verify(hostname, port, key) }) return true
    val changed = files.any { it.changed }
    return when (settings.strictHostKeyChecking) {
      StrictHostKeyChecking.NO -> {
        // With NO a changed key is accepted but not written, so the file keeps the old key; an
        // unknown host is written.
        if (!changed) remember(hostname, port, key)
        true
      }
      // Example: an unknown host under ACCEPT_NEW is written and accepted, while a changed key
      // gives false and nothing is written.
      StrictHostKeyChecking.ACCEPT_NEW -> !changed && remember(hostname, port, key)
      StrictHostKeyChecking.YES, StrictHostKeyChecking.ASK -> {
        LOG.warn("Host key of $hostname:$port is ${if (changed) "changed" else "unknown"}; refused by StrictHostKeyChecking=${settings.strictHostKeyChecking}")
        false
      }
    }
  }

  override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
    knownHosts().flatMap { it.findExistingAlgorithms(hostname, port) }.distinct()

  /** Appends the host's key to the first known_hosts file. */
  private fun remember(hostname: String, port: Int, key: PublicKey): Boolean {
    // With no file configured, the key is accepted without being stored.
    val file = settings.knownHostsFiles.firstOrNull() ?: return true
    // Example: port 22 gives the plain host name, and port 2222 gives "[host]:2222", the form
    // known_hosts uses for other ports.
    val host = if (port == 22) hostname else "[$hostname]:$port"
    val name = if (settings.hashKnownHosts) hash(host) else host
    // The key is stored in its SSH wire encoding, Base64-encoded, after the key type name.
    val blob = net.schmizz.sshj.common.Buffer.PlainBuffer().putPublicKey(key).compactData
    file.parentFile?.mkdirs()
    file.appendText("$name ${KeyType.fromKey(key)} ${Base64.getEncoder().encodeToString(blob)}\n")
    return true
  }

  private fun hash(host: String): String {
    // Each entry gets a new random 20-byte salt. The line holds the salt and the HMAC-SHA1 of the
    // host name keyed by that salt, so a reader recomputes the HMAC with the stored salt to
    // compare.
    val salt = ByteArray(20).also { SecureRandom().nextBytes(it) }
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(salt, "HmacSHA1")) }
    val encoder = Base64.getEncoder()
    return "|1|${encoder.encodeToString(salt)}|${encoder.encodeToString(mac.doFinal(host.toByteArray()))}"
  }
}
