// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.remote

/** Stored credentials of a remote host. */
interface RemoteCredentials {
  val host: String
  val port: Int
  val userName: String?
  val password: String?
  val privateKeyFile: String?
  val passphrase: String?
}

class SshConnectionConfigPatch {
  class HostKeyVerifier {
    /** The OpenSSH option of the same name. */
    enum class StrictHostKeyChecking { YES, ACCEPT_NEW, NO, ASK }
  }
}
