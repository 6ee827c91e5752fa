/*
 * Holds the SSH login UI parts: a listener topic for connection events, licence and dialog
 * options, and SshPasswordPrompt. SshPasswordPrompt turns an authentication thread's question into
 * a login dialog on the Swing event thread. The asking thread passes a Request to handleRequest
 * and polls its latch, while whatever answers sets result and counts the latch down. Dialogs are
 * kept per user, host and port, reused while showing, and closed when AUTH_TOPIC reports that
 * authentication for that key finished.
 */
package com.intellij.ssh.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.LicenseCheck
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.ssh.SshSession
import com.intellij.util.messages.Topic
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

/** The client property that marks the content panel of each state of the login dialog. */
const val DIALOG_CONTENT_PANEL_PROPERTY = "SshLoginDialog.contentPanel"

/** Told when sessions are created and when an authentication attempt ends. */
interface SshConnectionStateListener {
  fun connectionCreated(session: SshSession) {}

  fun authenticationFinished(user: String, host: String?, port: Int) {}

  companion object {
    @JvmField
    val AUTH_TOPIC = Topic(SshConnectionStateListener::class.java)
  }
}

/** What the login dialog may offer. */
open class SshUiExtensions {
  /** Whether the dialog offers to stop asking for a host until the program restarts. */
  open fun allowIgnoreLoginUntilRestart(): Boolean = true
}

object SshUIUtil {
  /** Whether the licence allows the SSH features. */
  @JvmStatic
  fun isSshLegallyAvailable(): Boolean = LicenseCheck.isLicensed("ssh")
}

/**
 * Asks a person for passwords, passphrases and one-time codes in one login dialog per user, host
 * and port, shown on the event thread while the asking thread waits.
 */
class SshPasswordPrompt {
  /**
   * Compared by all three fields, so it can key both the dialog map and the ignored set.
   */
  data class UserHostPort(val user: String, val host: String, val port: Int)

  sealed class Request(val userHostPort: UserHostPort, val progressIndicator: ProgressIndicator?) {
    /** The answer; null for none. Set before [latch] is counted down. */
    val result = AtomicReference<String?>()
    val latch = CountDownLatch(1)

    class Password(userHostPort: UserHostPort, progressIndicator: ProgressIndicator?) : Request(userHostPort, progressIndicator)
    class Key(userHostPort: UserHostPort, progressIndicator: ProgressIndicator?, val keyFilePath: Path) : Request(userHostPort, progressIndicator)
    class KeyboardInteractive(userHostPort: UserHostPort, progressIndicator: ProgressIndicator?, val prompt: String, val visible: Boolean) :
      Request(userHostPort, progressIndicator)
  }

  /**
   * Read and written only inside invokeLater blocks, and so only on the event thread, which is why
   * a plain HashMap serves.
   */
  private val dialogs = HashMap<UserHostPort, SshLoginDialog>()
  /**
   * Concurrent because handleRequest reads it on the asking thread while the dialog's callback
   * adds to it.
   */
  private val ignored: MutableSet<UserHostPort> = ConcurrentHashMap.newKeySet()

  init {
    // Once the authentication of a host ends, its dialog, waiting in the connecting state, closes.
    ApplicationManager.getApplication().messageBus.subscribe(SshConnectionStateListener.AUTH_TOPIC, object : SshConnectionStateListener {
      override fun authenticationFinished(user: String, host: String?, port: Int) {
        SwingUtilities.invokeLater {
          // Filtering into a list first lets entries be removed without changing the key set
          // during its own iteration. A null host matches no key.
          dialogs.keys.filter { it.user == user && it.host == host && it.port == port }.forEach { dialogs.remove(it)?.close(0) }
        }
      }
    })
  }

  /** Shows the request in the dialog of its host and waits for the answer; null when there is none or no dialog can be shown. */
  fun handleRequest(project: Project?, request: Request): String? {
    val key = request.userHostPort
    // Without a display no dialog can be shown: the request is answered with nothing, as after Cancel.
    if (key in ignored || GraphicsEnvironment.isHeadless()) return null
    SwingUtilities.invokeLater {
      var dialog = dialogs[key]
      if (dialog == null || !dialog.isShowing) {
        // The lambda adds the key to ignored, after which handleRequest answers null at once for
        // that user, host and port.
        val created = SshLoginDialog(project, key) { ignored += key }
        dialogs[key] = created
        created.repaintOnRequest(request)
        created.show()
        // After show returns, the entry is removed only if it still maps to this dialog, so a
        // newer dialog registered meanwhile stays.
        if (dialogs[key] === created) dialogs.remove(key)
      }
      else {
        dialog.repaintOnRequest(request)
      }
    }
    // Polls every 100 ms so that a cancelled progress indicator can end the wait through
    // checkCanceled. Without an indicator, the wait lasts until the latch is counted down.
    while (!request.latch.await(100, TimeUnit.MILLISECONDS)) {
      request.progressIndicator?.checkCanceled()
    }
    return request.result.get()
  }

  companion object {
    @JvmStatic
    fun getInstance(): SshPasswordPrompt = service()
  }
}
