package com.intellij.ssh.impl.sshj

import com.intellij.ssh.SftpChannelException
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException
import java.io.IOException

/**
 * The lstat attributes of a remote path, read on first use and kept until [clear]. A path known
 * not to exist ([surelyImaginary]) is not asked for until then.
 */
class SshjLazyLstatHolder(
  private val sftp: SFTPClient,
  private val path: String,
  private var attributes: FileAttributes?,
  private var surelyImaginary: Boolean,
) {
  @Synchronized
  private fun read(): FileAttributes? {
    if (attributes == null && !surelyImaginary) {
      try {
        attributes = wrapSlowOp(".sftp.lstat()") { sftp.lstat(path) }
      }
      catch (e: SFTPException) {
        if (e.statusCode != Response.StatusCode.NO_SUCH_FILE) throw SftpChannelException.create(e.statusCode.code, "File $path: ${e.message}", e)
        surelyImaginary = true
      }
      catch (e: IOException) {
        throw SftpChannelException.create(-1, "File $path: ${e.message}", e)
      }
    }
    return attributes
  }

  val isFileExist: Boolean get() = read() != null

  fun getOrThrow(): FileAttributes =
    read() ?: throw SftpChannelException.create(Response.StatusCode.NO_SUCH_FILE.code, "File $path does not exist", null)

  @Synchronized
  fun clear() {
    attributes = null
    surelyImaginary = false
  }
}
