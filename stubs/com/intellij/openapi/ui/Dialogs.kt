// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.LayoutManager
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants
import javax.swing.border.Border

/** A panel whose bound fields apply to, reset from and are compared with their settings. */
open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  private class Binding(val apply: () -> Unit, val reset: () -> Unit, val isModified: () -> Boolean)

  private val bindings = mutableListOf<Binding>()

  fun registerBinding(apply: () -> Unit, reset: () -> Unit, isModified: () -> Boolean) {
    bindings += Binding(apply, reset, isModified)
  }

  fun apply() = bindings.forEach { it.apply() }
  fun reset() = bindings.forEach { it.reset() }
  fun isModified(): Boolean = bindings.any { it.isModified() }

  fun withBorder(border: Border): JComponent = apply { this.border = border }
}

/** A modal dialog with a center panel, an optional panel at the bottom left, and OK and Cancel. */
abstract class DialogWrapper(project: Project?) {
  /**
   * The dialog has no owner here because the project is ignored, while the platform places the
   * dialog over the project's window.
   */
  private val dialog = JDialog(null as java.awt.Window?, "", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
  private val okButton = JButton("OK")

  val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent?) = doOKAction()
  }
  private val cancelAction: Action = object : AbstractAction("Cancel") {
    override fun actionPerformed(e: ActionEvent?) = doCancelAction()
  }

  var exitCode = CANCEL_EXIT_CODE
    private set

  var title: String
    get() = dialog.title
    set(value) {
      dialog.title = value
    }

  var isResizable: Boolean
    get() = dialog.isResizable
    set(value) {
      dialog.isResizable = value
    }

  val isOK: Boolean get() = exitCode == OK_EXIT_CODE
  val isShowing: Boolean get() = dialog.isShowing

  protected abstract fun createCenterPanel(): JComponent?
  protected open fun createSouthAdditionalPanel(): JPanel? = null
  open fun getPreferredFocusedComponent(): JComponent? = null

  fun setOKButtonText(text: String) {
    okAction.putValue(Action.NAME, text)
  }

  /** Builds the dialog's content; subclasses call it once their parts exist. */
  protected fun init() {
    okButton.action = okAction
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(okButton)
      add(JButton(cancelAction))
    }
    val south = JPanel(BorderLayout()).apply {
      createSouthAdditionalPanel()?.let { add(it, BorderLayout.WEST) }
      add(buttons, BorderLayout.EAST)
    }
    dialog.contentPane.layout = BorderLayout()
    createCenterPanel()?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    dialog.contentPane.add(south, BorderLayout.SOUTH)
    dialog.rootPane.defaultButton = okButton
    dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    dialog.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent?) = doCancelAction()
    })
    dialog.pack()
  }

  /** Sizes the dialog to its content: the second pass measures wrapped text at the width that the first one gave. */
  fun pack() {
    dialog.pack()
    dialog.pack()
  }

  /** Shows the dialog; returns when it is closed. */
  fun show() {
    dialog.setLocationRelativeTo(null)
    getPreferredFocusedComponent()?.let { focused -> dialog.addWindowListener(object : WindowAdapter() {
      override fun windowOpened(e: WindowEvent?) {
        focused.requestFocusInWindow()
      }
    }) }
    dialog.isVisible = true
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog.dispose()
  }

  protected open fun doOKAction() {
    if (okAction.isEnabled) close(OK_EXIT_CODE)
  }

  open fun doCancelAction() {
    close(CANCEL_EXIT_CODE)
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
