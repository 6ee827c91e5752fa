/*
 * Wraps one remote path reached through an sshj SFTP client as a RemoteFileObject. Attribute
 * queries read a lazily filled lstat holder, and every call that changes the remote file (mkdir,
 * rm, setattr, opening for write, rename) runs inside withLstatCleared, so the cached attributes
 * are dropped afterwards whether the call succeeds or throws. Each remote call goes through
 * wrapSlowOp. SFTP errors are logged at a level chosen by their status code and rethrown as
 * SftpChannelException carrying that code, and other IOExceptions are rethrown with code -1.
 * Children and listed entries share this object's client and owner name, and listed entries are
 * handed the attributes that ls returned.
 */
package com.intellij.ssh.impl.sshj

import com.intellij.ssh.RemoteFileObject
import com.intellij.ssh.SftpChannelException
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet

/**
 * The private constructor lets listings pass attributes they already hold; surelyImaginary is only
 * forwarded to the lstat holder.
 */
internal class SshjRemoteFileObject private constructor(
  private val sftp: SFTPClient,
  private val path: String,
  private val ownerName: String,
  fileAttributes: FileAttributes?,
  surelyImaginary: Boolean
) : RemoteFileObject {
  /**
   * Starts with null attributes, so filling in the attributes is left to the holder.
   */
  constructor(sftp: SFTPClient, path: String, ownerName: String, surelyImaginary: Boolean = false) : this(sftp, path, ownerName, null, surelyImaginary)

  /**
   * Seeded with the attributes from a directory listing, or null when the object is built from a
   * bare path.
   */
  private val lstat: SshjLazyLstatHolder = SshjLazyLstatHolder(sftp, path, fileAttributes, surelyImaginary)

  override fun exists() = lstat.isFileExist
  /**
   * isDir and isSymbolicLink compare the same cached type, so at most one of them is true for a
   * given snapshot.
   */
  override fun isDir(): Boolean = lstat.getOrThrow().type == FileMode.Type.DIRECTORY
  override fun isSymbolicLink() = lstat.getOrThrow().type == FileMode.Type.SYMLINK
  override fun size() = lstat.getOrThrow().size
  override fun path() = path
  override fun name() = posixBasename(path)

  override fun getPermissions() = lstat.getOrThrow().mode.mask
  override fun getUId() = lstat.getOrThrow().uid
  override fun child(name: String): RemoteFileObject = newChild(name, null)
  /**
   * Joins with a single slash and no normalisation, e.g. "/home/u" and "a" give "/home/u/a".
   */
  private fun newChild(name: String, attributes: FileAttributes?) =
    SshjRemoteFileObject(sftp, path + "/" + name, ownerName, attributes, false)

  override fun list(): List<RemoteFileObject> {
    return try {
      // The log label names the operation only, not the path.
      val infos: List<RemoteResourceInfo> = wrapSlowOp(".sftp.ls()") {
        sftp.ls(path)
      }
      SSHJ_LOG.debug("list() results:\n" + infos.joinToString(separator = "\n") { describe(it) })
      // toFileObjects may return drive roots instead of plain children when listing "/".
      infos.toFileObjects()
    }
    catch (e: SFTPException) {
      val message = "Failed to list files in path $path"
      // NO_SUCH_FILE is logged at info and FAILURE at warn, both without a stack trace unless
      // debug is on; any other code is logged at warn with its stack trace.
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      // Keeps the SFTP status code so callers can tell a missing path from other failures.
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = "Failed to list files in path $path"
      SSHJ_LOG.warn(message, e)
      // -1 marks an I/O failure that carries no SFTP status code.
      throw SftpChannelException.create(-1, message, e)
    }
  }

  private fun List<RemoteResourceInfo>.toFileObjects(): List<RemoteFileObject> {
    // Every entry must be a directory named by an uppercase letter and a colon, e.g. "C:". all()
    // is true for an empty list, but mapping an empty list still yields an empty result.
    if (path == "/" && all { it.isDirectory && it.name.length == 2 && it.name[0] in ('A'..'Z') && it.name[1] == ':' }) {
      // SFTP FS root on Windows: `/C:/`, `/D:/` etc.
      return map { SshjRemoteFileObject(sftp, path = "/" + it.name + "/", ownerName, it.attributes, surelyImaginary = false) }
    }
    return map { newChild(it.name, it.attributes) }
  }

  override fun mkdir() {
    try {
      withLstatCleared {
        wrapSlowOp(".mkdir()") {
          sftp.mkdir(path)
        }
      }
    }
    catch (e: SFTPException) {
      val message = fileErrorText(path, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = fileErrorText(path, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  /**
   * Tries file removal first and falls back to rmdir on any SFTP error. It returns true if either
   * call succeeds, and false if rmdir fails with NO_SUCH_FILE or FAILURE. Any other rmdir error
   * goes to the outer catch, which logs it and wraps it.
   */
  override fun rm(): Boolean {
    try {
      return withLstatCleared {
        try {
          try {
            wrapSlowOp(".sftp.rm()") {
              sftp.rm(path)
            }
          }
          catch (e: SFTPException) {
            // `rm` failed, the path may be a directory
            wrapSlowOp(".sftp.rmdir()") {
              // The error from the first rm is discarded; only the rmdir outcome decides the
              // result.
              sftp.rmdir(path)
            }
          }
          true
        }
        catch (e: SFTPException) {
          // The logged error is the one from rmdir.
          SSHJ_LOG.debug("${this}.rm(): Got error $e")
          when (e.statusCode) {
            Response.StatusCode.NO_SUCH_FILE,
            Response.StatusCode.FAILURE -> false
            else -> throw e
          }
        }
      }
    }
    catch (e: SFTPException) {
      val message = fileErrorText(path, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = fileErrorText(path, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  override fun inputStream(): InputStream {
    return try {
      val file = wrapSlowOp(".sftp.open()") { sftp.open(path) }
      // The argument is the number of read requests sshj may keep outstanding while reading ahead.
      val inputStream = file.ReadAheadRemoteFileInputStream(10)
      // closes the remote file together with the stream
      object : FilterInputStream(inputStream) {
        override fun close() {
          try {
            super.close()
          }
          finally {
            // Runs in finally, so the remote handle is released even if closing the stream throws.
            file.close()
          }
        }
      }
    }
    catch (e: SFTPException) {
      val message = fileErrorText(path, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = fileErrorText(path, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  /**
   * The builder starts empty, so setattr sends only the permission bits and leaves other
   * attributes unchanged.
   */
  override fun setPermissions(value: Int) = updateAttributes { withPermissions(value) }

  /**
   * Access and modification times are set together. The current atime is therefore read from the
   * cached attributes before the update, and sent back unchanged next to the new mtime.
   */
  override fun setLastModifiedTime(value: Long) = updateAttributes { withAtimeMtime(lstat.getOrThrow().atime, value) }

  /**
   * The block runs inside withLstatCleared but before setattr, so any attribute it reads comes
   * from the state before this update.
   */
  private fun updateAttributes(block: FileAttributes.Builder.() -> Unit) {
    try {
      withLstatCleared {
        FileAttributes.Builder().apply(block).build().also {
          // The attributes' string form goes into the slow-operation label.
          wrapSlowOp(".sftp.setattr($it)") {
            sftp.setattr(path, it)
          }
        }
      }
    } catch (e: SFTPException) {
      val message = fileErrorText(path, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = fileErrorText(path, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  override fun outputStream(append: Boolean): OutputStream {
    try {
      // For example, append=false gives CREAT, WRITE and TRUNC, which creates the file or
      // truncates it to zero length.
      val modes = EnumSet.of(OpenMode.CREAT, OpenMode.WRITE, if (append) OpenMode.APPEND else OpenMode.TRUNC)

      // The cache is cleared once the file is opened, not when the stream is written to or closed.
      return withLstatCleared {
        val file = wrapSlowOp(".sftp.open($modes)") { sftp.open(path, modes) }
        // Writes start at offset 0, and 10 is the number of unconfirmed writes sshj may keep in
        // flight.
        val outputStream = file.RemoteFileOutputStream(0, 10)
        // closes the remote file together with the stream
        object : FilterOutputStream(outputStream) {
          // FilterOutputStream's default bulk write sends one byte at a time, so arrays are passed
          // straight to the remote stream, in pieces of 32 KiB as in sshj's own transfers: each goes
          // out as one SFTP write, and OpenSSH's sftp-server drops a message of 256 KiB or more.
          override fun write(b: ByteArray, off: Int, len: Int) {
            // For off=0 and len=70000, this writes 32768 bytes at 0, 32768 at 32768 and 4464 at
            // 65536. When len is 0, nothing is written.
            for (start in off until off + len step 32 * 1024) out.write(b, start, minOf(32 * 1024, off + len - start))
          }

          override fun close() {
            try {
              // FilterOutputStream.close flushes and closes the remote stream before the file
              // handle is closed in finally.
              super.close()
            }
            finally {
              file.close()
            }
          }
        }
      }
    }
    catch (e: SFTPException) {
      val message = fileErrorText(path, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = fileErrorText(path, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  override fun getLastModifiedTime() = lstat.getOrThrow().mtime

  override fun getGroupId() = lstat.getOrThrow().gid

  override fun canonicalPath(): String {
    try {
      // The server resolves the path, so the result can differ from path, for example when links
      // are followed. The cache is not touched.
      return wrapSlowOp(".sftp.canonicalize()") { sftp.canonicalize(path()) }.also {
        SSHJ_LOG.debug("Canonical path of $path is $it")
      }
    }
    catch (e: SFTPException) {
      val message = fileErrorText(path, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    }
    catch (e: IOException) {
      val message = fileErrorText(path, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  override fun moveTo(newAbsolutePath: String) {
    // Error messages show both source and target.
    val displayPaths = "$path => $newAbsolutePath"
    try {
      // This object keeps its old path, so later attribute queries on it reload the attributes of
      // the old path.
      withLstatCleared {
        wrapSlowOp(".sftp.rename($newAbsolutePath)") {
          sftp.rename(path, newAbsolutePath)
        }
      }
    } catch (e: SFTPException) {
      val message = fileErrorText(displayPaths, e)
      when (e.statusCode) {
        Response.StatusCode.NO_SUCH_FILE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.info(message)
        }
        Response.StatusCode.FAILURE -> {
          if (SSHJ_LOG.isDebugEnabled) SSHJ_LOG.debug(message, e)
          SSHJ_LOG.warn(message)
        }
        else -> SSHJ_LOG.warn(message, e)
      }
      throw SftpChannelException.create(e.statusCode.code, message, e)
    } catch (e: IOException) {
      val message = fileErrorText(displayPaths, e)
      SSHJ_LOG.warn(message, e)
      throw SftpChannelException.create(-1, message, e)
    }
  }

  /**
   * Inline, so the handler's value is returned directly. The clear sits in finally, so it runs on
   * both normal and exceptional exit.
   */
  private inline fun <T> withLstatCleared(handler: () -> T) : T {
    try {
      return handler()
    } finally {
      lstat.clear()
    }
  }

  /**
   * Forces the next attribute query to go back to the holder for fresh attributes.
   */
  override fun clearCachedData() {
    lstat.clear()
  }

  override fun toString(): String {
    return "SshjRemoteFileObject@${hexId()}(path $path, owned by $ownerName)"
  }
}

/**
 * Used only for the debug listing in list(); the attributes appear in their own string form.
 */
private fun describe(info: RemoteResourceInfo): CharSequence {
  return "${info.name} ${info.attributes}"
}

/**
 * For example, a failed rename prints "File /a => /b: " followed by the cause's message.
 */
private fun fileErrorText(fileDisplayPath: String, cause: Exception): String {
  return "File $fileDisplayPath: ${cause.message}"
}
