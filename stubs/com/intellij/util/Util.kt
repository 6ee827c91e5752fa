// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.util

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

object EnvironmentUtil {
  @JvmStatic
  fun getValue(name: String): String? = System.getenv(name)
}

object SystemProperties {
  /** Sets the property, or clears it for a null value. */
  @JvmStatic
  fun setProperty(key: String, value: String?) {
    if (value == null) System.clearProperty(key) else System.setProperty(key, value)
  }
}

object ExceptionUtil {
  /** Whether the throwable or one of its causes is of the class. */
  @JvmStatic
  fun causedBy(e: Throwable?, type: Class<*>): Boolean {
    var t = e
    while (t != null) {
      if (type.isInstance(t)) return true
      t = if (t.cause === t) null else t.cause
    }
    return false
  }
}

/** A list made for few elements. */
class SmartList<T> : ArrayList<T>()

/** An immutable map: plus gives a new map with one more entry. */
class SmartFMap<K, V> private constructor(private val entries: Map<K, V>) {
  fun plus(key: K, value: V): SmartFMap<K, V> = SmartFMap(LinkedHashMap(entries).apply { put(key, value) })
  fun get(key: K): V? = entries[key]
  val keys: Set<K> get() = entries.keys

  companion object {
    @JvmStatic
    fun <K, V> emptyMap(): SmartFMap<K, V> = SmartFMap(kotlin.collections.emptyMap())
  }
}

/** Keeps listeners of one interface; the multicaster passes each call on to all of them. */
class EventDispatcher<T : Any> private constructor(private val type: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  val multicaster: T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args?.get(0)
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> "multicaster of " + type.name
      else -> {
        for (listener in listeners) method.invoke(listener, *(args ?: emptyArray()))
        null
      }
    }
  })

  companion object {
    @JvmStatic
    fun <T : Any> create(type: Class<T>): EventDispatcher<T> = EventDispatcher(type)
  }
}
