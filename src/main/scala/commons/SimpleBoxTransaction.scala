package commons

import java.nio.ByteBuffer

import scorex.core.ModifierId
import scorex.core.transaction.box.proposition.PublicKey25519Proposition
import scorex.crypto.hash.Blake2b256

/**
  * @param publicKeyAccount senders
  * @param to outputs: a sender's entry is negative, a receiver's non-negative
  */
case class SimpleBoxTransaction(publicKeyAccount: IndexedSeq[(PublicKey25519Proposition, Value)],
                                to: IndexedSeq[(PublicKey25519Proposition, Value)],
                                timestamp: Long) {

  /** Blake2b-256 of the content, so two transactions built alike have equal ids. */
  lazy val id: ModifierId = {
    val entries = publicKeyAccount ++ to
    val buf = ByteBuffer.allocate(4 + entries.map(_._1.pubKeyBytes.length + 8).sum + 8).putInt(publicKeyAccount.size)
    entries.foreach { case (key, value) => buf.put(key.pubKeyBytes.array).putLong(value) }
    ModifierId(Blake2b256(buf.putLong(timestamp).array))
  }
}

case class SimpleBoxTransactionMemPool(unconfirmed: Map[ModifierId, SimpleBoxTransaction]) {
  def contains(id: ModifierId): Boolean = unconfirmed.contains(id)
}
