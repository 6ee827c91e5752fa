/*
 * Runs the SSH password providers, the login dialog and the rsync settings page against a
 * TestSshServer in a temporary directory. Connections start off the test thread through
 * connectLater, while answerDialog polls the windows on the event thread for the login dialog,
 * fills its first text field and clicks a button by its label, acting as the user. After each test
 * the connections are disposed, the server is closed and the ide.show.ssh.auth.prompt property is
 * cleared, because one test sets this process-wide property.
 */
package com.intellij.ssh

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.impl.SshConnection
import com.intellij.ssh.interaction.ConstantPasswordProvider
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import com.intellij.ssh.rsync.RsyncConfigurable
import com.intellij.ssh.rsync.RsyncService
import com.intellij.ssh.ui.DIALOG_CONTENT_PANEL_PROPERTY
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** The password providers, the login dialog (needs a display) and the rsync settings page. */
class PromptsAndSettingsTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy because dir is injected only after construction, so the server must not start in an
   * initializer.
   */
  private val server by lazy { TestSshServer(dir) }
  private val connections = mutableListOf<SshConnection>()

  @AfterEach
  fun stop() {
    connections.forEach { it.dispose() }
    server.close()
    System.clearProperty("ide.show.ssh.auth.prompt")
  }

  /**
   * Each secret is passed as a lambda and read only when the provider asks, and the host, port and
   * user are fixed to the test server.
   */
  private fun provider(keyPath: String = "", passphrase: String = "", password: String = "", prompt: SshPasswordPrompt? = null, dialogs: Boolean = true) =
    PlatformSshPasswordProvider("127.0.0.1", server.port, TestSshServer.USER, { keyPath }, { passphrase }, { password }, dialogs, prompt)

  private fun connectLater(config: SshConnectionConfig, passwords: PlatformSshPasswordProvider) = CompletableFuture.supplyAsync {
    // Runs on the common pool so the test thread stays free to answer a dialog, and each
    // connection is kept so stop can dispose of it.
    SshConnection(config.user, config.host, config.port).also { connections += it }.connect(server.session(config, passwords))
  }

  /**
   * Flattens a container depth-first, each child before its own descendants.
   */
  private fun Container.tree(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.tree() ?: emptyList()) }

  private inline fun <reified T : Component> Container.all(): List<T> = tree().filterIsInstance<T>()

  /**
   * invokeAndWait blocks until the task has run on the event thread, so the future is complete and
   * get returns at once.
   */
  private fun <T> onEdt(task: () -> T): T = CompletableFuture<T>().also { f -> SwingUtilities.invokeAndWait { f.complete(task()) } }.get()

  /** Waits for the shown login dialog to ask, then types [answer] and presses Next, or presses the button named [press]. */
  private fun answerDialog(answer: String? = null, press: String = "Next"): JDialog {
    // Polls up to 200 times, 50 ms apart, about ten seconds, for a showing dialog whose title
    // starts with "Log in".
    repeat(200) {
      onEdt {
        Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title.startsWith("Log in") }?.takeIf { dialog ->
          val content = dialog.contentPane.all<JComponent>().single { it.getClientProperty(DIALOG_CONTENT_PANEL_PROPERTY) == true }
          val field = content.all<JTextField>().firstOrNull() ?: return@takeIf false
          answer?.let { field.text = it }
          // single requires exactly one button with the label, otherwise it throws.
          dialog.contentPane.all<AbstractButton>().single { it.text == press }.doClick()
          true
        }
      }?.let { return it }
      Thread.sleep(50)
    }
    // fail throws, so its result only satisfies the declared type.
    return fail("no login dialog asked")
  }

  @Test
  fun platformProviderLogsInWithStoredSecretsAndTheLoginDialogAsksTheRest() {
    val key = server.authorizedKey("id_locked", passphrase = "phrase")
    val stored = listOf(
      server.config(AuthMethod.Password) to provider(password = TestSshServer.PASSWORD),
      server.config(AuthMethod.PublicKey(listOf(key), AuthMethod.PublicKey.Agent.NO)) to provider(keyPath = key.toString(), passphrase = "phrase"))
    // A stored password and a stored key passphrase each log in without any dialog, and the 30 s
    // timeout turns a hang into a failure.
    for ((config, passwords) in stored) assertTrue(connectLater(config, passwords).get(30, TimeUnit.SECONDS).isConnected)

    for (method in listOf(AuthMethod.Password, AuthMethod.KeyboardInteractive)) {
      // With nothing stored, both methods ask through the login dialog, where the test types the
      // server's password.
      val asking = connectLater(server.config(method), provider())
      answerDialog(TestSshServer.PASSWORD)
      assertTrue(asking.get(30, TimeUnit.SECONDS).isConnected)
    }
  }

  @Test
  fun cancelAnswersNothingAndIgnoreUntilRestartStopsAskingForTheHost() {
    val cancelled = connectLater(server.config(AuthMethod.Password), provider())
    // Cancel leaves the provider without an answer, so the connection fails with some exception.
    answerDialog(press = "Cancel")
    assertThrows(Exception::class.java) { cancelled.get(30, TimeUnit.SECONDS) }

    val prompt = SshPasswordPrompt()
    val where = SshPasswordPrompt.UserHostPort(TestSshServer.USER, "127.0.0.1", server.port)
    // handleRequest blocks until the dialog is answered, so it runs on another thread while
    // answerDialog replies.
    val first = CompletableFuture.supplyAsync { prompt.handleRequest(null, SshPasswordPrompt.Request.Password(where, null)) }
    val dialog = answerDialog("one")
    assertEquals("one", first.get(10, TimeUnit.SECONDS))
    // The next request for the same user, host and port is asked in the same dialog.
    val second = CompletableFuture.supplyAsync { prompt.handleRequest(null, SshPasswordPrompt.Request.Password(where, null)) }
    // Ignore until restart answers null, and any later request for that user, host and port
    // returns null without asking.
    assertSame(dialog, answerDialog(press = "Ignore until restart"))
    assertNull(second.get(10, TimeUnit.SECONDS))
    assertNull(prompt.handleRequest(null, SshPasswordPrompt.Request.Password(where, null)))
  }

  @Test
  fun storedPassphraseOnlyForItsKeyAndANullAnswerEmptiesTheResult() {
    val ignoring = SshPasswordPrompt()
    val passwords = provider(keyPath = "/keys/a", passphrase = "phrase", prompt = ignoring)
    // Puts this prompt into ignore mode for the test server's user, host and port, so the provider
    // sharing it shows no dialog below.
    CompletableFuture.supplyAsync { ignoring.handleRequest(null, SshPasswordPrompt.Request.Password(
      SshPasswordPrompt.UserHostPort(TestSshServer.USER, "127.0.0.1", server.port), null)) }
    answerDialog(press = "Ignore until restart")
    // The stored passphrase belongs to /keys/a only, and for /keys/b the ignoring prompt gives
    // null.
    assertEquals("phrase", passwords.getKeyPassphrase(Paths.get("/keys/a"), null))
    assertNull(passwords.getKeyPassphrase(Paths.get("/keys/b"), null))
    // Keyboard-interactive questions also get null from the ignoring prompt.
    assertNull(passwords.getKeyboardInteractive("", "", arrayOf("code", "pin"), booleanArrayOf(false, false), null))
    // With the property set to false, the stored passphrase is returned even for another key path.
    System.setProperty("ide.show.ssh.auth.prompt", "false")
    assertEquals("phrase", passwords.getKeyPassphrase(Paths.get("/keys/b"), null))
    val noDialogs = provider(dialogs = false)
    // With dialogs off the answer is null. The call runs on another thread with a timeout, so a
    // dialog that did appear would fail the test rather than block it.
    assertNull(CompletableFuture.supplyAsync { noDialogs.getKeyboardInteractive("", "", arrayOf("code"), booleanArrayOf(false), null) }.get(10, TimeUnit.SECONDS))

    // Answers only "code", so once "pin" is asked as well, the one unanswered question makes the
    // whole result null.
    val halfAnswered = ConstantPasswordProvider(interactive = { if (it == "code") "42" else null })
    assertArrayEquals(arrayOf("42"), halfAnswered.getKeyboardInteractive("", "", arrayOf("code"), booleanArrayOf(false), null))
    assertNull(halfAnswered.getKeyboardInteractive("", "", arrayOf("code", "pin"), booleanArrayOf(false, false), null))
  }

  @Test
  fun settingsPageAppliesTheRsyncPathTestsTheCommandAndResetsTheArguments() {
    // canCreateConfigurable is expected to be false here, yet the page is still built directly.
    assertFalse(RsyncConfigurable.Provider().canCreateConfigurable())
    val page = RsyncConfigurable()
    val panel = onEdt { page.createComponent() as Container }
    val rsyncPath = panel.all<TextFieldWithBrowseButton>().first()
    val options = panel.all<RawCommandLineEditor>().single()
    val status = panel.all<JBLabel>().single()
    val reset = panel.all<ActionLink>().single()
    val test = panel.all<AbstractButton>().single { it.text == "Test" }
    // The current path, kept so the last apply can restore it for later tests.
    val real = RsyncService.getInstance().rsyncPath

    fun check(path: String, arguments: String) = onEdt { rsyncPath.text = path; options.text = arguments; test.doClick(); status.text }
    // A missing program yields a status starting with "Cannot run" and the path, and the page
    // counts as modified.
    assertTrue(check("$dir/missing-rsync", "-zar").startsWith("Cannot run $dir/missing-rsync"))
    assertTrue(onEdt { status.isVisible && page.isModified() })
    // apply stores the field's path in RsyncService, which is checked straight after.
    onEdt { page.apply() }
    assertEquals("$dir/missing-rsync", RsyncService.getInstance().rsyncPath)
    // An unknown option makes rsync reject the arguments and enables the reset link.
    assertTrue(check(real, "-zar --bogus").startsWith("Rsync rejects the arguments"))
    assertTrue(onEdt { reset.isEnabled })
    // With -zar plus a trailing space the check succeeds and reset is disabled again, so the
    // trailing space does not count as a change.
    assertEquals("Rsync and the shell are ready.", check(real, "-zar "))
    assertFalse(onEdt { reset.isEnabled })
    onEdt { page.apply() }
  }

  /** The SSH start with no display and nothing stored: the login fails at once instead of waiting for a dialog. */
  @Test
  fun withoutADisplayTheStartsLoginFailsInsteadOfWaiting() {
    val home = dir.resolve("home")
    // A fresh home whose only SSH config accepts new host keys for the test host, so host key
    // checking does not stop the login.
    Files.writeString(Files.createDirectories(home.resolve(".ssh")).resolve("config"), "Host 127.0.0.1\n  StrictHostKeyChecking accept-new\n")
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
    // A separate headless JVM on the same class path, so no dialog can be shown; user.home points
    // at the fresh home.
    val start = ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=$home", "-cp", System.getProperty("java.class.path"),
                               "com.intellij.ssh.SshListExample", "${TestSshServer.USER}@127.0.0.1:${server.port}")
      .redirectErrorStream(true).also { it.environment().keys.removeAll(listOf("SSH_PASSWORD", "SSH_AUTH_SOCK")) }.start()
    // Read on another thread while the process runs, so a full pipe cannot stall the child.
    val output = CompletableFuture.supplyAsync { String(start.inputStream.readAllBytes()) }
    try {
      assertTrue(start.waitFor(60, TimeUnit.SECONDS), "the login still waits")
    }
    finally {
      // Kills the child in every case, including one still waiting after the timeout.
      start.destroyForcibly()
    }
    // The whole output doubles as the failure message.
    assertTrue("AuthFailSshTransportException" in output.get(), output.get())
  }
}
