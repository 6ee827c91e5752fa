/*
 * Shows the rsync settings page in a modal dialog when its provider can create it, then prints the
 * stored rsync path, options and shell path.
 */
@file:JvmName("RsyncSettingsExample")

package com.intellij.ssh.rsync

import com.intellij.openapi.ui.DialogWrapper
import javax.swing.SwingUtilities

/**
 * Start of the rsync settings page, doing the host's part and no more: asks the page's provider
 * whether it can be made, and shows it in a dialog whose OK applies it when it can.
 */
fun main() {
  val provider = RsyncConfigurable.Provider()
  if (!provider.canCreateConfigurable()) {
    println("The rsync settings page is not available.")
    return
  }
  val page = provider.createConfigurable()!!
  // invokeAndWait blocks until the dialog closes, so the print below sees any change that was
  // applied.
  SwingUtilities.invokeAndWait {
    val dialog = object : DialogWrapper(null) {
      init {
        title = page.getDisplayName()
        init()
      }

      override fun createCenterPanel() = page.createComponent()
    }
    // The page is applied only after OK, and only when it reports changes.
    if (dialog.showAndGet() && page.isModified()) page.apply()
  }
  val settings = RsyncService.getInstance()
  println("rsync: ${settings.rsyncPath} ${settings.options}, shell: ${settings.shellPath}")
}
