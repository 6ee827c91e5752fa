/*
 * Supplies SSH credentials for one user, host and port. Stored values come from getter functions
 * first, and the user is asked only when they are missing or do not apply. Prompting needs
 * allowDialogs. For key passphrases and Unix passwords it also needs the registry flag
 * ide.show.ssh.auth.prompt, and the request goes to the injected SshPasswordPrompt or, failing
 * that, the shared instance. Keyboard-interactive questions are still asked with the flag off,
 * through a plain password dialog. The getters are called on every request.
 */
package com.intellij.ssh.interaction

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.SshBundle
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.util.text.nullize
import com.intellij.util.ui.UIUtil
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The Platform-wide implementation of [SshPasswordProvider].
 * When the Registry key is enabled, it hands the request over to an [SshPasswordPrompt]
 * via [SshPasswordPrompt.handleRequest].
 * Otherwise, it uses the [MessagesService] with a simple password dialog to ask a keyboard-interactive
 * password.
 */
class PlatformSshPasswordProvider @JvmOverloads constructor(private val host: String,
                                                            private val port: Int,
                                                            private val user: String,
                                                            private val keyPathGetter: () -> String,
                                                            private val keyPassphraseGetter: () -> String,
                                                            private val unixPasswordGetter: () -> String,
                                                            private val allowDialogs: Boolean = true,
                                                            private val passwordPrompt: SshPasswordPrompt? = null) : SshPasswordProvider {

  /**
   * Missing key file, passphrase or password become empty strings, which nullize below turns into
   * "absent".
   */
  constructor(remoteCredentials: RemoteCredentials, allowDialogs: Boolean = true, passwordPrompt: SshPasswordPrompt? = null) : this(
    remoteCredentials.host, remoteCredentials.port, remoteCredentials.userName ?: "",
    { remoteCredentials.privateKeyFile ?: "" },
    { remoteCredentials.passphrase ?: "" },
    { remoteCredentials.password ?: "" },
    allowDialogs, passwordPrompt
  )

  override fun getKeyPassphrase(privateKeyPath: Path, progressIndicator: ProgressIndicator?): String? {
    val keyPath = keyPathGetter().nullize()?.let { Paths.get(it) }
    val passphrase = keyPassphraseGetter().nullize()
    // The stored passphrase is returned directly only for the configured key; for another key it
    // is reached below only when prompting is off.
    if (keyPath == privateKeyPath && passphrase != null) return passphrase
    if (allowDialogs && Registry.`is`("ide.show.ssh.auth.prompt")) {
      val keyRequest = SshPasswordPrompt.Request.Key(SshPasswordPrompt.UserHostPort(user, host, port),
                                                     progressIndicator, privateKeyPath)
      val passwordPrompt = this.passwordPrompt ?: SshPasswordPrompt.getInstance()
      // Whatever the prompt answers is returned, even null, with no fallback to the stored
      // passphrase.
      return passwordPrompt.handleRequest(null, keyRequest)
    }
    return passphrase
  }

  override fun getUnixPassword(progressIndicator: ProgressIndicator?): String? {
    val showPrompts = allowDialogs && Registry.`is`("ide.show.ssh.auth.prompt")
    val password = unixPasswordGetter().nullize()
    // A stored password always wins; the prompt is shown only when none is stored.
    if (password == null && showPrompts) {
      val request = SshPasswordPrompt.Request.Password(SshPasswordPrompt.UserHostPort(user, host, port), progressIndicator)
      val passwordPrompt = this.passwordPrompt ?: SshPasswordPrompt.getInstance()
      return passwordPrompt.handleRequest(null, request)
    }
    return password
  }

  override fun getKeyboardInteractive(name: String, instruction: String,
                                      prompt: Array<String>, echo: BooleanArray,
                                      progressIndicator: ProgressIndicator?): Array<String>? {
    // With dialogs disallowed nothing is asked, so there is no answer.
    if (!allowDialogs) return null
    // Read once, so every question in this call takes the same route.
    val showPrompts = Registry.`is`("ide.show.ssh.auth.prompt")
    // Questions are asked lazily, so asking stops at the first null or empty answer. For example,
    // three prompts with an empty second answer leave one answer, the third is never asked, and
    // the size check returns null.
    return prompt
      .asSequence()
      .withIndex()
      .map { (i, question) ->
        if (showPrompts) {
          // echo must have at least as many entries as prompt.
          val keyboardInteractiveRequest =
            SshPasswordPrompt.Request.KeyboardInteractive(SshPasswordPrompt.UserHostPort(user, host, port), progressIndicator,
                                                          joinPromptParts(name, instruction, question), echo[i])
          val passwordPrompt = this.passwordPrompt ?: SshPasswordPrompt.getInstance()
          passwordPrompt.handleRequest(null, keyboardInteractiveRequest)
        }
        else {
          // invokeAndWaitIfNeeded runs the dialog on the UI thread and blocks the caller until it
          // is answered.
          invokeAndWaitIfNeeded(ModalityState.any()) {
            askPassword(name, instruction, question)
          }
        }
      }
      .takeWhile { it.isNullOrEmpty().not() }
      .filterNotNull()
      .toList()
      .toTypedArray().takeIf { it.size == prompt.size }
  }

  /**
   * A null result here ends the answers collected by getKeyboardInteractive.
   */
  private fun askPassword(name: String, instruction: String, question: String): String? {
    return MessagesService.getInstance().showPasswordDialog(
      null,
      joinPromptParts(name, instruction, question),
      SshBundle.message("ssh.connection.dialog.title.user.host", user, "$host:$port"),
      UIUtil.getQuestionIcon(), null)
  }

  /**
   * A separator is added whenever text exists so far. So name "Login", an empty instruction and
   * question "Password:" give "Login", four newlines, then "Password:".
   */
  private fun joinPromptParts(name: String, instruction: String, question: String): String {
    var result = ""
    if (name.isNotEmpty()) result += name
    if (result.isNotEmpty()) result += "\n\n"
    if (instruction.isNotEmpty()) result += instruction
    if (result.isNotEmpty()) result += "\n\n"
    if (question.isNotEmpty()) result += question
    return result
  }
}
