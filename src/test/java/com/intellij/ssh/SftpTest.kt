/*
 * Exercises the SFTP file API on a channel opened from a pooled session against a fresh test
 * server. It covers creating a folder, writing and appending, reading a 1 MiB file, permissions,
 * times, renaming, canonical paths and errors for missing paths. The use block closes the channel,
 * finally disposes the connection, and the server closes when the test ends.
 */
package com.intellij.ssh

import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.impl.SshConnection
import net.schmizz.sshj.sftp.Response
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class SftpTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun remoteFilesWorkThroughAPooledSessionsSftpChannel() {
    TestSshServer(dir).use { server -> check(server) }
  }

  private fun check(server: TestSshServer) {
    val connection = SshConnection(TestSshServer.USER, "127.0.0.1", server.port)
    try {
      connection.openChannel(server.session(server.config(AuthMethod.Password))) { createSftpChannel() }.use { sftp ->
        val folder = sftp.file("/d")
        assertFalse(folder.exists())
        folder.mkdir()
        assertTrue(folder.exists() && folder.isDir())
        val file = folder.child("a.txt")
        file.outputStream(false).use { it.write("hello".toByteArray()) }
        // true appends, so the contents become hello world, 11 bytes.
        file.outputStream(true).use { it.write(" world".toByteArray()) }
        assertEquals("hello world", file.inputStream().use { String(it.readBytes()) })
        assertEquals(11, file.size())
        assertEquals(listOf("a.txt"), folder.list().map { it.name() })
        // The bytes cycle through all 256 values, so any dropped or reordered block shows in the
        // comparison.
        val big = ByteArray(1024 * 1024) { it.toByte() }
        folder.child("big").outputStream(false).use { it.write(big) }
        assertArrayEquals(big, folder.child("big").inputStream().use { it.readBytes() })
        assertTrue(folder.child("big").rm())

        file.setPermissions("640".toInt(8))
        // Octal 640 is 416. Masking with octal 777 drops any type bits the server adds.
        assertEquals("640".toInt(8), file.getPermissions() and "777".toInt(8))
        file.setLastModifiedTime(1_000_000)
        assertEquals(1_000_000, file.getLastModifiedTime())
        file.moveTo("/d/b.txt")
        assertFalse(file.exists())
        assertTrue(sftp.file("/d/b.txt").exists())
        assertEquals("/d", sftp.file("/d/../d").canonicalPath())

        assertTrue(sftp.file("/d/b.txt").rm())
        assertTrue(folder.rm())
        // The exception carries the SFTP status code of the failed request.
        val missing = assertThrows(SftpChannelException::class.java) { sftp.file("/nope").list() }
        assertEquals(Response.StatusCode.NO_SUCH_FILE.code, missing.statusCode)
        assertThrows(SftpChannelException::class.java) { sftp.file("/nope").inputStream() }
      }
    }
    finally {
      connection.dispose()
    }
  }
}
