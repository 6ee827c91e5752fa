/*
 * Drives an SSH login as a sequence of prompts inside one non-resizable dialog, swapping its
 * center content between password, key-passphrase, keyboard-interactive and loading states. A
 * request handed to repaintOnRequest on the event dispatch thread becomes the pending request and
 * picks the input state. OK stores the typed text in that request's result and then counts down
 * its latch, which releases the waiting side, and shows the loading state again. Cancel either
 * releases a pending request with a null result or cancels the latest progress indicator.
 */
package com.intellij.ssh.ui

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ssh.SshBundle
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.AsyncProcessIcon
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StartupUiUtil
import java.awt.Dimension
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import org.jetbrains.annotations.Nls

internal class SshLoginDialog(
  val project: Project?,
  private val userHostPort: SshPasswordPrompt.UserHostPort,
  private val onIgnoreConnection: () -> Unit
) : DialogWrapper(project) {
  /**
   * Holds the shown content, its input field and whether OK is enabled; it is assigned only
   * through replaceState.
   */
  private lateinit var state: State

  private val panel = DialogPanel(VerticalLayout(0))
  private val southPanel = JPanel().apply {
    // The link is added only when the extension service allows it; it runs the callback and then
    // cancels, so a pending request is still released with null.
    if (service<SshUiExtensions>().allowIgnoreLoginUntilRestart()) {
      add(ActionLink(SshBundle.message("ssh.connection.ignore.until.restart")) {
        onIgnoreConnection()
        doCancelAction()
      })
    }
  }

  /**
   * Request whose latch the other side may be waiting on; it is null when no prompt is awaiting an
   * answer.
   */
  private var currentRequest: SshPasswordPrompt.Request? = null
  /**
   * Kept when a null request arrives, so cancel can still stop the connection between prompts.
   */
  private var latestProgressIndicator: ProgressIndicator? = null

  init {
    title = SshBundle.message("ssh.connection.dialog.login.title", userHostPort.user, userHostPort.host, userHostPort.port.toString())
    isResizable = false
    setOKButtonText(SshBundle.message("ssh.connection.dialog.button.next"))
    init()
  }

  override fun createCenterPanel(): JComponent = panel

  override fun createSouthAdditionalPanel(): JPanel = southPanel

  override fun doCancelAction() {
    val currentRequest = currentRequest
    if (currentRequest != null) {
      // unblock a background thread possibly waiting on the latch
      currentRequest.result.set(null)
      currentRequest.latch.countDown()
    }
    else {
      // With no prompt pending, nothing waits on a latch, so cancellation goes through the
      // indicator instead.
      latestProgressIndicator?.cancel()
    }
    replaceState { loadingState }
    super.doCancelAction()
  }

  override fun getPreferredFocusedComponent() = state.textField

  private fun replaceState(createNewState: () -> State) {
    // Order matters: old content is removed, the new state is marked as dialog content and packed,
    // and only then are OK enablement and focus applied to it.
    panel.removeAll()
    state = createNewState()
    state.panel.putClientProperty(DIALOG_CONTENT_PANEL_PROPERTY, true)
    panel.add(state.panel)
    // The dialog is not resizable, so pack is what fits the window to each new state.
    pack()
    okAction.isEnabled = state.okButtonEnabled
    panel.revalidate()
    panel.repaint()
    state.textField?.requestFocusInWindow()
  }

  private fun createPasswordState(): State {
    return createTextInputState(JPasswordField()) {
      label(SshBundle.message("ssh.connection.dialog.password.textfield"))
    }
  }

  private fun createKeyState(keyFilePath: Path): State {
    return createTextInputState(JPasswordField()) {
      readOnlyTextArea(SshBundle.message("ssh.connection.dialog.passphrase.label", keyFilePath.toString()))
    }
  }

  private fun createOtpState(@Nls prompt: String, isVisible: Boolean): State {
    val inputField = if (isVisible) JTextField() else JPasswordField()
    return createTextInputState(inputField) {
      readOnlyTextArea(prompt)
    }
  }

  // Common layout: user/host line, prompt row, input field row and a fixed-width spacer
  private inline fun createTextInputState(inputField: JTextField, crossinline promptBuilder: Row.() -> Unit): State {
    val dialogPanel = panel {
      row {
        readOnlyTextArea("${userHostPort.user}@${userHostPort.host}")
      }
      row {
        promptBuilder()
      }
      row {
        cell(inputField)
      }
      horizontalStrictSpace()
    }
    return State(dialogPanel, inputField)
  }

  /**
   * Scales with the default font size; at 13 the width is 30 * 13 + 0.5 = 390.5, truncated to 390,
   * and the height below is 104.
   */
  private fun getPanelWidth() = (30 * UISettings.defFontSize + 0.5).toInt()

  private fun getPanelHeight() = (8 * UISettings.defFontSize + 0.5).toInt()

  private fun Row.readOnlyTextArea(@Nls message: String) {
    val textArea = JBTextArea().apply {
      background = panel.background
      // Set before the caret: setting the text moves the caret to its end.
      text = message
      // Keeps the start of a long prompt in view instead of its end.
      caret.dot = 0
      caret.isVisible = false
      font = StartupUiUtil.getLabelFont()
      isEditable = false
      lineWrap = true
    }
    val scrollPane = JBScrollPane(textArea).apply {
      border = JBUI.Borders.empty()
      // Caps the prompt area at the panel size; longer text scrolls inside it.
      maximumSize = Dimension(getPanelWidth(), getPanelHeight())
    }

    cell(scrollPane).align(AlignX.FILL)
  }

  private fun Panel.horizontalStrictSpace() {
    row {
      val spacePanel = JPanel()
      // The zero-height spacer gives every state the same minimum width.
      spacePanel.preferredSize = Dimension(getPanelWidth(), 0)
      cell(spacePanel)
    }
  }

  private class State(val panel: JComponent,
                      val textField: JTextField?,
                      val okButtonEnabled: Boolean = true)

  /**
   * Each access builds a fresh panel; OK is disabled and there is no text field, so replaceState
   * skips the focus request.
   */
  private val loadingState: State
    get() = State(panel {
      horizontalStrictSpace()
      row {
        cell(AsyncProcessIcon("Connecting "))
        label(SshBundle.message("ssh.connection.dialog.loading.label"))
      }
    }, null, false)

  internal fun repaintOnRequest(request: SshPasswordPrompt.Request?) {
    ThreadingAssertions.assertEventDispatchThread()
    this.currentRequest = request
    // A null request clears the pending one but keeps the previous indicator and content.
    if (request != null) {
      this.latestProgressIndicator = request.progressIndicator
    }
    // Request types other than these three leave the shown content unchanged.
    when (request) {
      is SshPasswordPrompt.Request.Password -> {
        replaceState(::createPasswordState)
      }
      is SshPasswordPrompt.Request.Key -> {
        replaceState { createKeyState(request.keyFilePath) }
      }
      is SshPasswordPrompt.Request.KeyboardInteractive -> {
        replaceState { createOtpState(request.prompt, request.visible) }
      }
      else -> {}
    }
  }

  override fun doOKAction() {
    // Enter can reach this while the loading state has OK disabled; then nothing is sent.
    if (!okAction.isEnabled) {
      return
    }
    val pendingRequest = currentRequest ?: return
    // Cleared before releasing, so a later cancel cannot write null over the answer just sent.
    currentRequest = null
    // we MUST set result strictly before latch countdown
    pendingRequest.result.set(state.textField?.text ?: "")
    pendingRequest.latch.countDown()
    replaceState { loadingState }
  }
}
