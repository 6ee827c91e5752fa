package com.intellij.ssh.impl

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.ssh.AuthFailSshTransportException
import com.intellij.ssh.ChannelSshTransportException
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.Ssh
import com.intellij.ssh.SshBackendLibrary
import com.intellij.ssh.SshBundle
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshException
import com.intellij.ssh.SshSession
import com.intellij.ssh.SshSessionChannelFactory
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.impl.sshj.setUpSessionForSshJ
import com.intellij.ssh.ui.SshConnectionStateListener
import com.intellij.util.ExceptionUtil
import com.intellij.util.containers.ContainerUtil
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.JvmOverloads
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Represents a set of ssh connections to a server with the same [userName] and [host].
 */
class SshConnection(val userName: String, val host: String, val port: Int) {
  private val serveCriticalSection = LockCriticalSection(ServeCriticalSection())
  private val disposeCriticalSection = LockCriticalSection(DisposeState())

  // indicators of connections being established, so that dispose() can cancel them
  private val progressIndicatorOfInstantiatingConnections = Collections.newSetFromMap<ProgressIndicator>(
    ContainerUtil.createConcurrentWeakMap<ProgressIndicator, Boolean>())

  /**
   * Read without a lock in checkNotDisposed, so writes must be visible across threads.
   */
  @Volatile
  private var disposed = false

  private inner class LockCriticalSection<Hidden>(val _hidden: Hidden) {
    private val lock = ReentrantLock()

    // the block receives an object which should be used for modification of data protected by lock
    // modification of some other data may lead to data race
    inline operator fun <T> invoke(block: Hidden.() -> T): T {
      lock.withLock {
        return _hidden.block()
      }
    }

    inline fun <T> tryUse(timeout: Duration? = null, body: Hidden.() -> T): T? {
      // Without a timeout the lock is tried once and never waited for.
      val locked = timeout?.let { lock.tryLock(it.inWholeMilliseconds, TimeUnit.MILLISECONDS) } ?: lock.tryLock()
      if (!locked)
        return null
      try {
        return _hidden.body()
      }
      finally {
        lock.unlock()
      }
    }

    // the handler receives an object which should be used for modification of data protected by lock
    // modification of some other data may lead to data race
    // retries until the lock is acquired and the handler returns a non-null result
    inline fun <T> withLockInterruptible(progressIndicator: ProgressIndicator?, handler: Hidden.() -> T): T {
      // Polls in 500 ms slices so that disposal and cancellation are noticed while another thread
      // holds the lock.
      while (true) {
        checkNotDisposed()
        progressIndicator?.checkCanceled()
        val result = tryUse(500.milliseconds, handler)
        if (result != null) return result
      }
    }
  }

  private class ServeCriticalSection(val sessions: MutableList<ChannelFactoryWithSemaphore> = mutableListOf())

  private class DisposeState {
    val allSessions: MutableSet<SshSessionChannelFactory> = hashSetOf()
  }

  @Throws(SshException::class)
  fun <R : SshChannel> openChannel(sessionConfig: SessionConfig, channelCreator: SshSessionChannelFactory.() -> R): R = Ssh.wrapBlockingSshCall {
    ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionService.TOPIC).sessionOrChannelRequested(userName, host, port)
    checkNotDisposed()
    sessionConfig.progressIndicator?.checkCanceled()
    val faultySessions = mutableSetOf<SshSessionChannelFactory>()
    // Each pass skips sessions that already failed for this call, so the loop stops only when even
    // a freshly created session refuses the channel.
    while (true) {
      val (channel, wasPoolGrown) = openChannelInSession(sessionConfig, faultySessions) { sessionFactory ->
        tryOpenChannelOn(sessionFactory, channelCreator, faultySessions)
      }
      if (channel != null) {
        return@wrapBlockingSshCall channel
      }
      // the channel could not be opened even in a just created session
      if (wasPoolGrown) break
    }

    throw SshException("Failed to open SSH channel in a just created TCP session for $userName@$host:$port")
  }

  @Throws(SshException::class)
  fun connect(sessionConfig: SessionConfig): SshSession = getSshSession(sessionConfig)

  @Throws(SshException::class)
  fun getSshSession(sessionConfig: SessionConfig): SshSession = Ssh.wrapBlockingSshCall {
    ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionService.TOPIC).sessionOrChannelRequested(userName, host, port)
    // Returns the session plus whether it was just created, so the event below fires outside the
    // lock.
    val (channelFactory, isNewSession) = serveCriticalSection.withLockInterruptible(sessionConfig.progressIndicator) {
      val iterator = sessions.iterator()
      while (iterator.hasNext()) {
        val session = iterator.next()
        // Returns the first connected session; disconnected ones met before it are removed from
        // both the pool and the dispose set.
        if (session.channelFactory.isConnected) {
          return@withLockInterruptible session.channelFactory to false
        }
        // drop disconnected sessions from the pool
        iterator.remove()
        disposeCriticalSection {
          allSessions.remove(session.channelFactory)
        }
      }
      LOG.debug("No opened sessions to $userName@$host:$port found")
      createSessionIn(sessionConfig).channelFactory to true
    }
    // Only newly created sessions are announced; reused ones are not.
    if (isNewSession) {
      ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionStateListener.AUTH_TOPIC).connectionCreated(channelFactory as SshSession)
    }
    return@wrapBlockingSshCall channelFactory as SshSession
  }

  @JvmOverloads
  @Throws(SshException::class)
  fun checkCanAuthenticate(sessionConfig: SessionConfig, addToPool: Boolean = false): Boolean = Ssh.wrapBlockingSshCall {
    LOG.debug("Checking that can authenticate $userName@$host:$port")
    // An authentication failure yields false; any other SshException propagates to the caller.
    when (sessionConfig.sshBackendLibrary) {
      SshBackendLibrary.SSHJ -> run {
        val session = try {
          connectWithProgress(sessionConfig)
        }
        catch (e: AuthFailSshTransportException) {
          null
        }
        if (session != null && addToPool) {
          // the checked session is kept only if the pool is empty, otherwise it is disconnected
          fun registerSession() {
            val redundant = serveCriticalSection {
              if (sessions.isEmpty()) {
                sessions.add(ChannelFactoryWithSemaphore(session))
                false
              }
              else {
                true
              }
            }
            if (redundant) {
              // Disconnecting runs on a pooled thread so the caller does not block on network
              // teardown.
              ProcessIOExecutorService.INSTANCE.execute {
                try {
                  session.disconnect()
                }
                catch (e: Throwable) {
                  LOG.info("Error on disconnection while checked if can authenticate. Unlikely it's sufficient.", e)
                }
              }
            }
            else {
              ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionStateListener.AUTH_TOPIC).connectionCreated(session as SshSession)
            }
          }
          // registerSession takes the serve lock again; the lock is reentrant, so this nested
          // acquire succeeds, and tryUse returns non-null whenever the lock was free.
          if (serveCriticalSection.tryUse { registerSession() } == null) {
            // do not wait for the lock on the calling thread
            ProcessIOExecutorService.INSTANCE.execute { registerSession() }
          }
        }
        else if (session != null) {
          // a session checked without the pool is not kept
          disposeCriticalSection { allSessions.remove(session) }
          session.disconnect()
        }
        session != null
      }
    }
  }

  private fun connectWithProgress(sessionConfig: SessionConfig): SshSessionChannelFactory =
    Ssh.wrapBlockingSshCall(SshBundle.message("ssh.connecting.to.background.task.title", sessionConfig.connectionConfig.user, sessionConfig.connectionConfig.host)) {
      doSshjSshConnection(sessionConfig)
    }

  private fun doSshjSshConnection(sessionConfig: SessionConfig): SshSessionChannelFactory {
    val indicator = sessionConfig.progressIndicator ?: EmptyProgressIndicator()
    // A delegating wrapper gives each attempt its own entry in the weak set, even when callers
    // share an indicator or pass none.
    val progressIndicator = object : ProgressIndicator by indicator {}
    progressIndicatorOfInstantiatingConnections.add(progressIndicator)
    val connection = setUpSessionForSshJ(sessionConfig, progressIndicator)
    // Registering under the dispose lock after the disposed check ensures dispose() either sees
    // this session or this call disconnects it and throws.
    disposeCriticalSection {
      if (disposed) connection.disconnect()
      checkNotDisposed()
      allSessions.add(connection)
    }
    return connection
  }

  private data class ChannelFactoryWithSemaphore(
    val channelFactory: SshSessionChannelFactory,
    val channelOpenSemaphore: Semaphore = Semaphore(maxConcurrentChannelCreations()),
  )

  /**
   * Idempotent: the flag is set under the dispose lock, so only the first call cancels pending
   * connects and disconnects sessions.
   */
  fun dispose() {
    disposeCriticalSection {
      if (disposed) return@disposeCriticalSection
      disposed = true
      LOG.debug("Disconnecting SSH sessions to $userName@$host:$port")
      for (connectingIndicator in progressIndicatorOfInstantiatingConnections) {
        connectingIndicator.cancel()
      }
      for (session in allSessions) {
        session.disconnect()
      }
      allSessions.clear()
    }
  }

  /**
   * Picks a connected session from the pool which is not in [faultySessions] and has a free channel creation slot,
   * or creates a new session if there is none, then calls [invokeChannelFactory] on it.
   *
   * @return the result of [invokeChannelFactory] and whether a new session was created for it.
   */
  private fun <R : SshChannel> openChannelInSession(sessionConfig: SessionConfig,
                                                    faultySessions: Set<SshSessionChannelFactory>,
                                                    invokeChannelFactory: (SshSessionChannelFactory) -> R?): Pair<R?, Boolean> {
    // Lock order is the serve lock, then the dispose lock; dispose() takes only the dispose lock,
    // so keeping this order avoids deadlock.
    val (channelFactory, wasPoolExtended, channelOpenSemaphore) = serveCriticalSection.withLockInterruptible(sessionConfig.progressIndicator) {
      // Disconnected sessions leave both the pool and the dispose set, so dispose() does not
      // disconnect them again.
      sessions.removeAll { session ->
        if (session.channelFactory.isConnected) {
          false
        }
        else {
          disposeCriticalSection {
            allSessions.remove(session.channelFactory)
          }
          true
        }
      }
      // firstOrNull stops at the first match, so at most one permit is taken, and only from a
      // connected, non-faulty session.
      val workingChannelFactoryWithSemaphore = sessions
        .filter { factoryWithSemaphore -> !faultySessions.contains(factoryWithSemaphore.channelFactory) }
        .firstOrNull { factoryWithSemaphore -> factoryWithSemaphore.channelFactory.isConnected && factoryWithSemaphore.channelOpenSemaphore.tryAcquire() }
      if (workingChannelFactoryWithSemaphore != null)
        Triple(
          workingChannelFactoryWithSemaphore.channelFactory,
          false,
          workingChannelFactoryWithSemaphore.channelOpenSemaphore
        )
      else {
        if (LOG.isDebugEnabled)
          LOG.debug(
            "Not found a candidate for opening a channel. Faulty sessions number: ${faultySessions.size}, total active sessions number: ${sessions.size}")
        // extend the pool
        val newSession = createSessionIn(sessionConfig)
        // lock a slot for this channel creation
        newSession.channelOpenSemaphore.acquire()
        Triple(newSession.channelFactory, true, newSession.channelOpenSemaphore)
      }
    }
    // The permit taken above is returned whether the channel opens, returns null or throws.
    try {
      return invokeChannelFactory(channelFactory) to wasPoolExtended
    }
    finally {
      channelOpenSemaphore.release()
      // Listeners hear of a new session only after the first channel attempt on it and outside the
      // serve lock.
      if (wasPoolExtended)
        ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionStateListener.AUTH_TOPIC).connectionCreated(channelFactory as SshSession)
    }
  }

  private fun checkNotDisposed() {
    check(!disposed) { "SSH connection to $userName@$host:$port disposed" }
  }

  /**
   * Opens a channel in the given session. If the channel transport refuses to create a channel or the connection seems lost,
   * the session is added to [faultySessions].
   *
   * mutates [faultySessions] only if the returned channel is null
   *
   * @return null if such an exception was thrown during channel creation.
   */
  private fun <R : SshChannel> tryOpenChannelOn(sessionChannelFactory: SshSessionChannelFactory,
                                                channelCreator: SshSessionChannelFactory.() -> R,
                                                faultySessions: MutableSet<SshSessionChannelFactory>): R? {
    try {
      return sessionChannelFactory.openChannel(channelCreator)
    }
    catch (ex: SshException) {
      // Only channel refusals and errors caused by SocketException mark the session faulty; every
      // other SshException ends the whole openChannel call.
      when {
        ex is ChannelSshTransportException -> {
          LOG.debug("$sessionChannelFactory refused to create a new channel", ex)
        }
        ExceptionUtil.causedBy(ex, SocketException::class.java) -> {
          LOG.warn("Got error when tried to acquire a channel in session $sessionChannelFactory. Probably connection was lost.", ex)
        }

        else -> throw ex
      }
      faultySessions.add(sessionChannelFactory)
      return null
    }
  }

  /**
   * As an extension of the guarded state, it can only be called from inside a serve lock block.
   */
  @Throws(SshException::class)
  private fun ServeCriticalSection.createSessionIn(sessionConfig: SessionConfig): ChannelFactoryWithSemaphore = Ssh.wrapBlockingSshCall {
    LOG.debug("Establishing new SSH session to $userName@$host:$port")
    when (sessionConfig.sshBackendLibrary) {
      SshBackendLibrary.SSHJ -> ChannelFactoryWithSemaphore(connectWithProgress(sessionConfig)).also {
        LOG.debug("SSH session @${Integer.toHexString(it.channelFactory.hashCode())} established to $userName@$host:$port")
        // If dispose ran during the connect, this throws rather than adding the session to the
        // pool.
        checkNotDisposed()

        sessions.add(it)
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun getSessions(): List<SshSession> = serveCriticalSection {
    // Returns a new list, so later pool changes do not alter it.
    sessions.map { it.channelFactory } as List<SshSession>
  }

  companion object {
    private val LOG = Logger.getInstance(SshConnection::class.java)

    /**
     * Read once per session at creation, so a registry change affects only sessions created
     * afterwards.
     */
    private fun maxConcurrentChannelCreations(): Int = Registry.intValue("ssh.max.concurrent.channel.creations.per.session")
  }
}
