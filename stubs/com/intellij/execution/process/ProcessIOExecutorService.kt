// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs blocking I/O tasks on pooled daemon threads. */
object ProcessIOExecutorService {
  @JvmField
  val INSTANCE: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "I/O pool").apply { isDaemon = true }
  }
}
