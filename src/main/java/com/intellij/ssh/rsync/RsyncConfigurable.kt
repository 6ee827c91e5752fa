/*
 * Builds the rsync settings page, binding text fields for the rsync executable, its arguments and
 * the shell executable to the RsyncService properties, which are applied and reset through
 * BoundConfigurable. A link restores the arguments to "-zar", and a button validates the current
 * unapplied field values and shows the outcome in a small label. Document listeners hide that
 * label once inputs change and keep the reset link's enabled state in step with the arguments
 * text. On Windows, a further listener refills empty path fields from the service after the rsync
 * path changes. The lateinit fields are set by the row builders inside createPanel, so listeners
 * can only be attached after those rows are built.
 */
package com.intellij.ssh.rsync

import com.intellij.icons.AllIcons
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.SystemInfo
import com.intellij.ssh.SshBundle
import com.intellij.ssh.ui.SshUIUtil
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.event.DocumentEvent

class RsyncConfigurable: BoundConfigurable(SshBundle.message("configurable.RsyncConfigurable.display.name"), "reference.settings.tools.rsync") {
  class Provider : ConfigurableProvider() {
    override fun createConfigurable(): Configurable = RsyncConfigurable()
    /**
     * The page is only offered when this check passes.
     */
    override fun canCreateConfigurable(): Boolean = SshUIUtil.isSshLegallyAvailable()
  }

  /**
   * Set by buildRsyncPathRow; reading it before createPanel runs throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var rsyncPathTextField: TextFieldWithBrowseButton
  private lateinit var shellPathTextField: TextFieldWithBrowseButton
  private val optionsTextField = RawCommandLineEditor()
  private val testConnectionJBLabel = JBLabel()
  /**
   * Set by buildArgumentsRow, which must run before OptionsListener is constructed with it.
   */
  private lateinit var resetLink: ActionLink

  @Suppress("DialogTitleCapitalization")
  override fun createPanel(): DialogPanel  {
    return panel {
      row(SshBundle.message("rsync.settings.label.rsync.executable.path")) {
        buildRsyncPathRow(this)
      }
      row(SshBundle.message("rsync.settings.label.rsync.arguments")) {
        buildArgumentsRow(this)
      }
      row(SshBundle.message("rsync.settings.label.shell.executable.path")) {
        buildShellPathRow(this)
      }
      row {
        buildTestConnectionRow(this)
      }
      row {
        buildTestLabelRow(this)
      }

      // Placed after the row builders because rsyncPathTextField and resetLink are only
      // initialized by them.
      rsyncPathTextField.textField.document?.addDocumentListener(RsyncPathListener(this@RsyncConfigurable))
      optionsTextField.textField?.document?.addDocumentListener(OptionsListener(resetLink, this@RsyncConfigurable))

      // The Windows listener also needs shellPathTextField, which is built by the shell row above.
      if (SystemInfo.isWindows) {
        rsyncPathTextField.textField.document?.addDocumentListener(WindowsPathListener(rsyncPathTextField, shellPathTextField))

        row {
          buildCygwinHintRow(this)
        }
      }
    }.withBorder(JBUI.Borders.emptyTop(12)) as DialogPanel
  }

  private fun buildRsyncPathRow(row: Row) {
    rsyncPathTextField = row.textFieldWithBrowseButton(SshBundle.message("rsync.settings.browsing.dialog.title.rsync.executable.path"))
      .bindText(RsyncService.getInstance()::rsyncPath)
      .align(AlignX.FILL)
      .component
  }

  private fun buildArgumentsRow(row: Row) {
    // The value is saved trimmed, so " -zar " is stored as "-zar", while reset writes the stored
    // value back into the editor unchanged.
    row.cell(optionsTextField)
      .comment(SshBundle.message("rsync.settings.label.rsync.man"))
      .resizableColumn()
      .align(AlignX.FILL)
      .gap(RightGap.SMALL)
      .bind({ it.text.trim() }, RawCommandLineEditor::setText, (RsyncService.getInstance()::options).toMutableProperty())
    // Setting the text fires OptionsListener, which then disables this link because the text
    // equals "-zar".
    resetLink = row.link(SshBundle.message("rsync.settings.reset")) {
      optionsTextField.text = "-zar"
    }.applyToComponent {
      // With auto-hide off, the link stays visible but greyed out when the arguments already match
      // "-zar".
      setAutoHideOnDisable(false)
      // Only the initial state; OptionsListener updates it on every edit afterwards.
      isEnabled = optionsTextField.text != "-zar"
    }.component
  }

  private fun buildShellPathRow(row: Row) {
    shellPathTextField =  row.textFieldWithBrowseButton(SshBundle.message("rsync.settings.browsing.dialog.title.shell.executable.path"))
      .bindText(RsyncService.getInstance()::shellPath)
      .comment(SshBundle.message("rsync.settings.shell.executable.hint"))
      .align(AlignX.FILL)
      .component
  }

  private fun buildTestConnectionRow(row: Row) {
    // Validates what is typed in the fields, which may differ from the stored RsyncService
    // settings until Apply.
    row.button(SshBundle.message("rsync.test.connection")) {
      updateTestConnectionLabel(rsyncPathTextField.text, shellPathTextField.text, optionsTextField.text)
    }
  }

  private fun buildTestLabelRow(row: Row) {
    row.cell(testConnectionJBLabel).applyToComponent {
      setFontColor(UIUtil.FontColor.BRIGHTER)
      setComponentStyle(UIUtil.ComponentStyle.SMALL)
      // Stays hidden until the first test; later edits hide it again so an outdated result is not
      // shown.
      isVisible = false
    }
  }

  private fun buildCygwinHintRow(row: Row) {
    row.icon(AllIcons.General.Information)
      .align(AlignY.TOP)
      .gap(RightGap.SMALL)
    row.comment(SshBundle.message("text.recommended.setup.cygwin.with.rsync.openssh.packages.installed"))
  }

  /**
   * Hides the last test result once the rsync path is edited, because that result no longer
   * describes the current path.
   */
  private class RsyncPathListener(private val configurable: RsyncConfigurable?): DocumentAdapter() {
    override fun textChanged(event: DocumentEvent) {
      configurable?.testConnectionJBLabel?.isVisible = false
    }
  }

  private class OptionsListener(private val resetLink: ActionLink?, private val configurable: RsyncConfigurable?): DocumentAdapter() {
    override fun textChanged(event: DocumentEvent) {
      // Compares trimmed text, so "-zar " also disables the reset link.
      resetLink?.isEnabled = configurable?.optionsTextField?.text?.trim() != "-zar"
      configurable?.testConnectionJBLabel?.isVisible = false
    }
  }

  // On Windows, a changed rsync path may point to another Cygwin installation, so empty paths are filled in again
  private class WindowsPathListener(private val rsyncPathTextField: TextFieldWithBrowseButton, private val shellPathTextField: TextFieldWithBrowseButton): DocumentAdapter() {
    override fun textChanged(event: DocumentEvent) {
      // The service state is reset first so that the values read below reflect the changed Cygwin
      // setup.
      RsyncService.getInstance().resetAfterCygwinChanged()
      // Only empty fields are refilled, so a path the user has already typed is never overwritten.
      if (shellPathTextField.text.isNullOrEmpty()) {
        shellPathTextField.text = RsyncService.getInstance().shellPath
      }

      if (rsyncPathTextField.text.isNullOrEmpty()) {
        rsyncPathTextField.text = RsyncService.getInstance().rsyncPath
      }
    }
  }

  /**
   * Null field texts are turned into empty strings before validation.
   */
  private fun updateTestConnectionLabel(path: String?, shell: String?, options: String?) {
    val rsyncPath = path ?: ""
    val shellPath = shell ?: ""
    // validateRsyncCommand yields an error message, or null when the check passes, in which case
    // the success text is shown.
    val status = RsyncStatusService.validateRsyncCommand(rsyncPath, options, shellPath, true) ?: SshBundle.message("rsync.test.connection.successful")
    testConnectionJBLabel.text = status
    testConnectionJBLabel.isVisible = true
  }
}
