/*
 * Runs an Apache MINA SSHD server with SFTP on loopback for the tests, keeping its files, keys and
 * host key in the given directory. Tests call config and session to build client settings for it,
 * and authorizedKey to add key pairs the server accepts. close stops it at once.
 */
package com.intellij.ssh

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.interaction.ConstantPasswordProvider
import com.intellij.ssh.interaction.SshPasswordProvider
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.nio.file.Files
import java.nio.file.Path

/** An SSH and SFTP server on 127.0.0.1 for the tests: user "tester", password "secret", and the keys in authorized_keys. */
class TestSshServer(val dir: Path, configure: SshServer.() -> Unit = {}) : AutoCloseable {
  val files: Path = Files.createDirectories(dir.resolve("files"))
  // Created empty if absent, since keys are appended to it later.
  val authorizedKeys: Path = dir.resolve("authorized_keys").also { if (!Files.exists(it)) Files.createFile(it) }
  // Not created here; it is written only on the client side, by the host key verifier that config
  // sets up.
  val knownHosts: Path = dir.resolve("known_hosts")

  val server: SshServer = SshServer.setUpDefaultServer().apply {
    host = "127.0.0.1"
    // Port 0 lets the system choose a port, and port reads the real one after start.
    port = 0
    // The generated host key is kept in the directory, so a server started there again keeps the
    // same key.
    keyPairProvider = SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser"))
    setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
    keyboardInteractiveAuthenticator = DefaultKeyboardInteractiveAuthenticator()
    publickeyAuthenticator = AuthorizedKeysAuthenticator(authorizedKeys)
    subsystemFactories = listOf(SftpSubsystemFactory())
    fileSystemFactory = VirtualFileSystemFactory(files)
    // Runs after the defaults, so a test can override them, and before start.
    configure()
    start()
  }

  val port: Int get() = server.port

  /** A config for this server that accepts its new host key and tries only the given methods. */
  fun config(vararg methods: AuthMethod, checking: StrictHostKeyChecking = StrictHostKeyChecking.ACCEPT_NEW) =
    SshConnectionConfig("127.0.0.1").copy(
      user = USER, port = port, authMethods = methods.toList(),
      hostKeyVerifier = OpenSshLikeHostKeyVerifier(listOf(knownHosts.toFile()), checking, false))

  fun session(config: SshConnectionConfig, passwords: SshPasswordProvider = ConstantPasswordProvider(unix = PASSWORD)) =
    SessionConfig(config, passwords)

  /** Makes an ed25519 key pair with ssh-keygen and authorizes it. */
  fun authorizedKey(name: String, passphrase: String = ""): Path {
    val key = dir.resolve(name)
    val keygen = ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", passphrase, "-C", name, "-f", key.toString()).inheritIO().start()
    // check throws if ssh-keygen fails. Only then is the public key appended.
    check(keygen.waitFor() == 0)
    Files.writeString(authorizedKeys, Files.readString(dir.resolve("$name.pub")), java.nio.file.StandardOpenOption.APPEND)
    return key
  }

  override fun close() = server.stop(true)

  companion object {
    const val USER = "tester"
    const val PASSWORD = "secret"
  }
}
