/*
 * Declares how SSH authentication asks its caller for secrets: a private key's passphrase, the
 * account password, or answers to keyboard-interactive prompts, each call taking an optional
 * progress indicator.
 */
package com.intellij.ssh.interaction

import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

/** Answers what logging in asks: key passphrases, the password, keyboard-interactive prompts. Null is no answer. */
interface SshPasswordProvider {
  fun getKeyPassphrase(privateKeyPath: Path, progressIndicator: ProgressIndicator?): String?

  fun getUnixPassword(progressIndicator: ProgressIndicator?): String?

  fun getKeyboardInteractive(name: String, instruction: String, prompt: Array<String>, echo: BooleanArray,
                             progressIndicator: ProgressIndicator?): Array<String>?
}
