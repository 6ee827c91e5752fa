// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

/** Thrown by checkCanceled once the work was cancelled. */
class ProcessCanceledException : RuntimeException("Cancelled"), ControlFlowException

/** Tells a long task that it was cancelled. */
interface ProgressIndicator {
  val isCanceled: Boolean
  fun cancel()
  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

/** An indicator that shows nothing and can be cancelled. */
open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile
  override var isCanceled: Boolean = false
    protected set

  override fun cancel() {
    isCanceled = true
  }
}
