// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

/** A settings page. */
interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset()
}

/** Offers a settings page when it can be made. */
abstract class ConfigurableProvider {
  abstract fun createConfigurable(): Configurable?
  open fun canCreateConfigurable(): Boolean = true
}

/** A settings page built as a bound panel: apply, reset and isModified go to the panel's bindings. */
abstract class BoundConfigurable(private val displayName: String, val helpTopic: String? = null) : Configurable {
  private val panel by lazy { createPanel() }

  protected abstract fun createPanel(): DialogPanel

  override fun getDisplayName() = displayName

  override fun createComponent(): JComponent = panel.also { it.reset() }

  override fun isModified() = panel.isModified()

  override fun apply() = panel.apply()

  override fun reset() = panel.reset()
}
