// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.util.lang

/** Several failures at once. */
class CompoundRuntimeException(val exceptions: List<Throwable>) : RuntimeException(exceptions.joinToString { it.toString() }) {
  init {
    exceptions.forEach { addSuppressed(it) }
  }

  companion object {
    /** Throws nothing for no failures, the failure itself for one, else all of them together. */
    @JvmStatic
    fun throwIfNotEmpty(exceptions: List<Throwable>?) {
      if (exceptions.isNullOrEmpty()) return
      val single = exceptions.singleOrNull()
      if (single is RuntimeException) throw single
      if (single is Error) throw single
      throw CompoundRuntimeException(exceptions)
    }
  }
}
