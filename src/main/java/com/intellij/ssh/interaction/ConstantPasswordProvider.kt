/*
 * Supplies SSH credentials from values fixed at construction, each defaulting to no answer.
 */
package com.intellij.ssh.interaction

import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

class ConstantPasswordProvider @JvmOverloads constructor(
  private val keys: (Path) -> String? = { null },
  private val unix: String? = null,
  private val interactive: (String) -> String? = { null }

) : SshPasswordProvider {

  override fun getKeyPassphrase(privateKeyPath: Path, progressIndicator: ProgressIndicator?) = keys(privateKeyPath)

  override fun getUnixPassword(progressIndicator: ProgressIndicator?) = unix

  override fun getKeyboardInteractive(name: String, instruction: String, prompt: Array<String>,
                                      echo: BooleanArray, progressIndicator: ProgressIndicator?): Array<String>? {
    // Any unanswered prompt makes the whole result null: three prompts with one null answer leave
    // two, which fails the size check.
    return prompt.mapNotNull { interactive(it) }.takeIf { it.size == prompt.size }?.toTypedArray()
  }
}
