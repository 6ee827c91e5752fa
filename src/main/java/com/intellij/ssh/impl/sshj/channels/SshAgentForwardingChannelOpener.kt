package com.intellij.ssh.impl.sshj.channels

import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.impl.sshj.SSHJ_LOG
import com.intellij.ssh.impl.sshj.forwardOneQuery
import com.intellij.ssh.impl.sshj.rejectChannel
import com.intellij.ssh.impl.sshj.tunnels.causedByConnectionLoss
import com.jcraft.jsch.agentproxy.Connector
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.connection.channel.OpenFailException
import net.schmizz.sshj.connection.channel.forwarded.AbstractForwardedChannel
import net.schmizz.sshj.connection.channel.forwarded.ForwardedChannelOpener
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService

internal class SshAgentForwardingChannelOpener(private val sshClient: SSHClient,
                                      private val threadPoolExecutor: ExecutorService,
                                      private val label: String): ForwardedChannelOpener {
  override fun getChannelType(): String {
    return "auth-agent@openssh.com"
  }

  override fun handleOpen(buf: SSHPacket) {
    // Read in the order of an SSH channel-open request: sender channel id, initial window size,
    // then maximum packet size; reordering these reads would misparse the packet.
    val remoteId = buf.readUInt32AsInt()
    val remoteWinSize = buf.readUInt32()
    val remoteMaxPacketSize = buf.readUInt32()
    val transport = sshClient.connection
    // The agent channel has no originating address, so none is passed on
    val sshChannel = object : AbstractForwardedChannel(transport, channelType, remoteId, remoteWinSize, remoteMaxPacketSize, "", 0) {}

    // The factory result is destructured below into a connector and an agent type, or is null when
    // no agent can be reached.
    val agentResult = SshConnectionService.getInstance().agentProxyConnectorFactory.get()
    if (agentResult == null) {
      SSHJ_LOG.debug("Rejecting SSH agent forwarding for $label: No SSH agent is available")
      sshClient.transport.rejectChannel(sshChannel, OpenFailException.Reason.ADMINISTRATIVELY_PROHIBITED, "open failed")
    } else {
      val (connector, agentType) = agentResult
      SSHJ_LOG.debug("Confirming SSH agent forwarding for $label to $agentType")
      // The channel is confirmed before the relay starts, and the relay runs on the executor, so
      // handleOpen does not block until the channel closes.
      sshChannel.confirm()
      threadPoolExecutor.execute { forwardAgent(connector, sshChannel) }
    }
  }

  private fun forwardAgent(agent: Connector, channel: AbstractForwardedChannel) {
    try {
      channel.use {
        val dataInputStream = DataInputStream(channel.inputStream)
        val dataOutputStream = DataOutputStream(channel.outputStream)
        // Each call handles one agent request and its reply; the loop stops once the channel is no
        // longer open.
        while (channel.isOpen) forwardOneQuery(agent, dataInputStream, dataOutputStream)
      }
      SSHJ_LOG.debug("SSH agent forwarding for $label has been successfully closed")
    } catch (t: Throwable) {
      // Failures after the channel closed, or IOExceptions caused by connection loss, are logged
      // at info level as an abrupt close; anything else is logged as an error.
      if (channel.isOpen && (t !is IOException || !t.causedByConnectionLoss)) {
        SSHJ_LOG.error("Unexpected error in SSH agent forwarding for $label", t)
      } else {
        SSHJ_LOG.info("SSH agent forwarding for $label has been suddenly closed: $t")
      }
    }
  }
}
