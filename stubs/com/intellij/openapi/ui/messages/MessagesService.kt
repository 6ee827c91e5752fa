// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.BoxLayout

/** Asks a person in simple dialogs. */
class MessagesService private constructor() {
  /** The password typed, or null when the dialog was cancelled. */
  fun showPasswordDialog(project: Project?, message: String, title: String, icon: Icon?, validator: Any?): String? {
    val field = JPasswordField(20)
    val content = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      message.lines().forEach { add(JLabel(it)) }
      add(field)
    }
    // The validator and project are ignored here, so OK is accepted for any text, while the
    // platform checks the text first.
    val answer = JOptionPane.showConfirmDialog(null, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
    return if (answer == JOptionPane.OK_OPTION) String(field.password) else null
  }

  companion object {
    private val instance = MessagesService()

    @JvmStatic
    fun getInstance() = instance
  }
}
