// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.util.containers

import java.util.Collections
import java.util.WeakHashMap

/**
 * The map is synchronized here, not concurrent, so iterating it needs the map's lock.
 */
object ContainerUtil {
  /** A thread-safe map whose keys are held weakly. */
  @JvmStatic
  fun <K, V> createConcurrentWeakMap(): MutableMap<K, V> = Collections.synchronizedMap(WeakHashMap())
}
