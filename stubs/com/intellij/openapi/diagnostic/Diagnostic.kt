// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Marks exceptions that steer control (cancellation) and are not errors. */
interface ControlFlowException

/** Extra text attached to an error report. */
class Attachment(val name: String, val content: String)

/** Logs through JDK logging; debug is FINE, trace is FINER. */
class Logger private constructor(private val log: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = log.isLoggable(Level.FINER)

  fun trace(message: String) = log.log(Level.FINER, message)
  fun debug(message: String, t: Throwable? = null) = log.log(Level.FINE, message, t)
  fun info(message: String, t: Throwable? = null) = log.log(Level.INFO, message, t)
  fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)
  /**
   * This only logs here, while the platform's error also reports the failure and, in tests,
   * throws.
   */
  fun error(message: String, t: Throwable? = null) = log.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(type: Class<*>): Logger = getInstance("#" + type.name)
  }
}
