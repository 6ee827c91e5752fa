/*
 * Feeds OpenSSH-style config text to applyJschBasedOpenSshConfig and checks the
 * SshConnectionConfig it returns for the host alias "example". The checks cover address, user,
 * port, timeout, auth methods, host key checking, proxy, environment variables and algorithm
 * lists, plus the private keys that addDefaultPrivateKeysIfNeeded adds. One test feeds a result
 * back in to see later settings override earlier ones.
 */
package com.intellij.ssh

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.AuthMethod.PublicKey.Agent
import com.intellij.ssh.config.EnvironmentVariable
import com.intellij.ssh.config.ServerAlive
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshProxyConfig
import com.intellij.ssh.config.addDefaultPrivateKeysIfNeeded
import com.intellij.ssh.config.applyJschBasedOpenSshConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Paths
import java.time.Duration

class OpenSshConfigTest {
  private val source = SshConnectionConfig("example")

  @Test
  fun appliesAnOpenSshConfigAndAddsDefaultKeys() {
    val config = applyJschBasedOpenSshConfig(source, """
      Host example
        HostName 127.0.0.2
        User alice
        Port 2222
        ConnectTimeout 7
        IdentityFile ~/keys/id_test
        IdentitiesOnly yes
        PreferredAuthentications password,publickey
        ServerAliveInterval 5
        StrictHostKeyChecking no
        ProxyJump bob@jump:2200
        SendEnv LANG LC_ALL -LANG
        SetEnv A=b=c FOO=bar NOEQUALS
    """.trimIndent())
    // Port 2222 is parsed to an Int and compared as one inside a mixed list.
    assertEquals(listOf("127.0.0.2", "alice", 2222), listOf(config.host, config.user, config.port))
    assertEquals(Duration.ofSeconds(7), config.connectTimeout)
    // The leading ~ expands to user.home, and IdentitiesOnly yes sets the agent mode to
    // ONLY_MENTIONED.
    val key = AuthMethod.PublicKey(listOf(Paths.get(System.getProperty("user.home"), "keys/id_test")), Agent.ONLY_MENTIONED)
    // PreferredAuthentications puts password before publickey, and keyboard-interactive, though
    // not listed, is still appended last.
    assertEquals(listOf(AuthMethod.Password, key, AuthMethod.KeyboardInteractive), config.authMethods)
    // ServerAliveInterval 5 gives 5 seconds with a count of 3, since no ServerAliveCountMax is
    // given.
    assertEquals(ServerAlive(Duration.ofSeconds(5), 3), config.serverAlive)
    assertEquals(StrictHostKeyChecking.NO, (config.hostKeyVerifier as OpenSshLikeHostKeyVerifier).strictHostKeyChecking)
    // ProxyJump user@host:port becomes a command with -l and -p, then -W %h:%p and the jump host.
    assertEquals(SshProxyConfig.Command("ssh -l bob -p 2200 -W %h:%p jump"), config.proxyConfig)
    // -LANG cancels the earlier LANG, leaving LC_ALL inherited. SetEnv splits at the first equals
    // sign, so A=b=c gives A and b=c, and the word without one is dropped.
    assertEquals(listOf(EnvironmentVariable.Inherit("LC_ALL"), EnvironmentVariable.Certain("A", "b=c"), EnvironmentVariable.Certain("FOO", "bar")),
                 config.environmentVariables)

    val withDefaults = config.addDefaultPrivateKeysIfNeeded()
    // The default key names are appended as one more PublicKey method at the end, in this fixed
    // order.
    assertEquals(listOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "id_xmss"),
                 (withDefaults.authMethods.last() as AuthMethod.PublicKey).privateKeys.map { it.fileName.toString() })
    val noKeys = config.copy(authMethods = listOf(AuthMethod.Password))
    // With no PublicKey method the same instance comes back, compared by identity.
    assertSame(noKeys, noKeys.addDefaultPrivateKeysIfNeeded())

    // without IdentityFile the one PublicKey method keeps its keys and takes IdentitiesOnly
    val keyed = source.copy(authMethods = listOf(AuthMethod.PublicKey(listOf(Paths.get("/k")), Agent.ALL)))
    // Password and KeyboardInteractive are appended after the single PublicKey method.
    assertEquals(listOf(AuthMethod.PublicKey(listOf(Paths.get("/k")), Agent.ONLY_MENTIONED), AuthMethod.Password, AuthMethod.KeyboardInteractive),
                 applyJschBasedOpenSshConfig(keyed, "Host example\n  IdentitiesOnly yes").authMethods)
  }

  @Test
  fun algorithmListsTakeAppendRemoveAndPrependInOrder() {
    // macs holds m1 twice, to show that -m1 removes every copy.
    val base = source.copy(ciphers = listOf("y", "z"), macs = listOf("m1", "m2", "m1"))
    val config = applyJschBasedOpenSshConfig(base, """
      Host example
        Ciphers ^x
        MACs -m1
        KexAlgorithms +extra
        HostKeyAlgorithms a, ,b
      Host *
        Ciphers -y
    """.trimIndent())
    // ^x prepends, giving x, y, z, and the later Host * block's -y still applies, leaving x, z.
    assertEquals(listOf("x", "z"), config.ciphers)
    assertEquals(listOf("m2"), config.macs)
    // +extra appends to the source's default list instead of replacing it.
    assertEquals(source.kexAlgorithms + "extra", config.kexAlgorithms)
    // The blank item between commas is dropped, leaving only a and b.
    assertEquals(listOf("a", "b"), config.hostKeyAlgorithms)
  }

  @Test
  fun gssApiAndUnknownValuesFollowTheirRules() {
    // Unknown values fall back: maybe gives ASK and the unparsable port gives 22.
    // GSSAPIAuthentication yes puts GssApi first.
    val yes = applyJschBasedOpenSshConfig(source, "Host example\n  GSSAPIAuthentication yes\n  StrictHostKeyChecking maybe\n  Port x")
    assertEquals(AuthMethod.GssApi, yes.authMethods.first())
    assertEquals(StrictHostKeyChecking.ASK, (yes.hostKeyVerifier as OpenSshLikeHostKeyVerifier).strictHostKeyChecking)
    assertEquals(22, yes.port)
    // Applied on top of the previous result: no removes GssApi, and ProxyCommand none leaves no
    // proxy.
    val no = applyJschBasedOpenSshConfig(yes, "Host example\n  GSSAPIAuthentication no\n  ProxyCommand none")
    assertFalse(AuthMethod.GssApi in no.authMethods)
    assertNull(no.proxyConfig)
  }
}
