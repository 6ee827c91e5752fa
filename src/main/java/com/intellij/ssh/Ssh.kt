/*
 * Holds the pieces that the SSH code shares: the logger, helpers that turn an IOException from a
 * blocking call into SshException, the path of the local .ssh directory, message lookup, and the
 * exception types that callers catch. SshException keeps an optional Attachment with diagnostic
 * data next to its message and cause. The subclasses mark a failed login and a refused channel,
 * and SftpChannelException, an IOException, carries an SFTP status code.
 */
package com.intellij.ssh

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.text.MessageFormat
import java.util.ResourceBundle

@PublishedApi
internal val LOG = Logger.getInstance("#com.intellij.ssh")

object Ssh {
  /**
   * Runs a blocking SSH call; I/O failures leave it as [SshException].
   */
  @Throws(SshException::class)
  inline fun <T> wrapBlockingSshCall(block: () -> T): T {
    // Only IOException is wrapped; other exceptions, an SshException thrown by the block among
    // them, pass through unchanged.
    try {
      return block()
    }
    catch (e: IOException) {
      throw SshException(e, null)
    }
  }

  /**
   * The same, for a call that a person would see as a background task with this title.
   */
  @Throws(SshException::class)
  inline fun <T> wrapBlockingSshCall(title: String, block: () -> T): T {
    // Here the title only goes to the debug log before the call runs.
    LOG.debug(title)
    return wrapBlockingSshCall(block)
  }

  // The path is built from the user.home property, and the directory is not checked for existence.
  @JvmStatic
  fun getHomeSshDirectory(): Path = Paths.get(System.getProperty("user.home"), ".ssh")
}

object SshBundle {
  /**
   * The bundle is loaded at the first message, so a missing bundle fails at that lookup, not when
   * the class loads.
   */
  private val bundle by lazy { ResourceBundle.getBundle("messages.SshBundle") }

  /**
   * The params fill MessageFormat placeholders such as {0}; an unknown key throws
   * MissingResourceException.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}

enum class SshBackendLibrary { SSHJ }

open class SshException : Exception {
  val attachment: Attachment?

  constructor(message: String) : super(message) {
    attachment = null
  }

  /**
   * The message is taken from the cause, or from its toString when the cause has none, so it is
   * never null.
   */
  constructor(cause: Throwable, attachment: Attachment?) : super(cause.message ?: cause.toString(), cause) {
    this.attachment = attachment
  }

  constructor(message: String, cause: Throwable?, attachment: Attachment?) : super(message, cause) {
    this.attachment = attachment
  }
}

/** The server refused every way of logging in that was tried. */
class AuthFailSshTransportException(message: String, cause: Throwable?, attachment: Attachment?) : SshException(message, cause, attachment)

/** A session refused to open a channel. */
class ChannelSshTransportException(message: String, cause: Throwable?) : SshException(message, cause, null)

/** An SFTP operation failed; [statusCode] is the SFTP status, or -1 when there is none. */
class SftpChannelException private constructor(val statusCode: Int, message: String, cause: Throwable?) : IOException(message, cause) {
  companion object {
    /**
     * The constructor is private, so both Java and Kotlin callers build the exception through this
     * static factory.
     */
    @JvmStatic
    fun create(statusCode: Int, message: String, cause: Throwable?) = SftpChannelException(statusCode, message, cause)
  }
}

/** Told to drop a connection at once. */
fun interface ForceDisconnectListener {
  fun forceDisconnect()
}
