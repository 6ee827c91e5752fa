// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

/** Makes one instance of each service class, on first request. */
object ServiceManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * This makes any class here, while the platform makes only declared services.
   */
  @JvmStatic
  fun <T : Any> getService(type: Class<T>): T = type.cast(services.computeIfAbsent(type) { type.getDeclaredConstructor().newInstance() })
}

inline fun <reified T : Any> service(): T = ServiceManager.getService(T::class.java)
