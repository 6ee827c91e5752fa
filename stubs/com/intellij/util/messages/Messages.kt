// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** A channel of calls to listeners of one interface. */
class Topic<L : Any>(val listenerClass: Class<L>)

/** Delivers a topic's calls to its subscribers. */
class MessageBus {
  private val subscribers = HashMap<Topic<*>, MutableList<Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
    // Subscriptions here are never removed, unlike the platform's, which end when their connection
    // is disconnected or disposed.
    synchronized(subscribers) { subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener) }
  }

  /** A listener that passes each call on to every subscriber of the topic at the time of the call. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val listeners = synchronized(subscribers) { subscribers.getOrPut(topic) { CopyOnWriteArrayList() } }
    return topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "publisher of " + topic.listenerClass.name
        else -> {
          for (listener in listeners) method.invoke(listener, *(args ?: emptyArray()))
          null
        }
      }
    })
  }
}
