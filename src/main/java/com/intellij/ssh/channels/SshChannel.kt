/*
 * Wraps an SSHJ SFTP client as a channel: file binds a path to a remote file object on that client
 * with the owner name, and close closes only the client.
 */
package com.intellij.ssh.channels

import com.intellij.ssh.RemoteFileObject
import com.intellij.ssh.impl.sshj.SshjRemoteFileObject
import net.schmizz.sshj.sftp.SFTPClient

/** A channel opened in an SSH session; closing it leaves the session open. */
interface SshChannel : AutoCloseable

/** An SFTP channel: gives the remote files by path. */
class SftpChannel internal constructor(private val sftp: SFTPClient, private val ownerName: String) : SshChannel {
  fun file(path: String): RemoteFileObject = SshjRemoteFileObject(sftp, path, ownerName)

  override fun close() = sftp.close()
}
