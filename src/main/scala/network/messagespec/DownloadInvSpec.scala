package network.messagespec

import scorex.core.network.message.MessageSpec

/** Asks for modifiers: its content is (type id, ids). */
class DownloadInvSpec(maxInvObjects: Int) extends MessageSpec[(Byte, Seq[Array[Byte]])] {
  override val messageCode: Byte = 65
}
