// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import javax.swing.SwingUtilities

/** The running program. */
class Application internal constructor() {
  val messageBus = MessageBus()
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

/** The program's version. */
class ApplicationInfo private constructor() {
  /**
   * A fixed string here, while the platform gives a BuildNumber.
   */
  val build: String = "1.0"

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic
    fun getInstance() = instance
  }
}

/** The program's names. */
class ApplicationNamesInfo private constructor() {
  val productName: String = "GraphSsh"
  val fullProductNameWithEdition: String = "GraphSsh"

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic
    fun getInstance() = instance
  }
}

/** Which modal dialogs a task may run under. */
class ModalityState private constructor() {
  companion object {
    private val any = ModalityState()

    @JvmStatic
    fun any() = any
  }
}

/** Runs the computation on the event thread and waits for its result. */
fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  // The modality state is ignored here, while the platform runs the call under it.
  if (SwingUtilities.isEventDispatchThread()) return runnable()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}
