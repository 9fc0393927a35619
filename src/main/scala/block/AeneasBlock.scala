/*
 * Defines the shape of a block and a proof-of-work block whose id is a Blake2b-256 hash of its
 * header fields and its transaction ids, so blocks with equal content get equal ids. encodedId
 * gives that id in Base58.
 */
package block

import java.nio.ByteBuffer

import commons.SimpleBoxTransaction
import scorex.core.ModifierId
import scorex.core.transaction.box.proposition.PublicKey25519Proposition
import scorex.crypto.hash.Blake2b256
import scorex.util.encode.Base58

abstract class AeneasBlock {
  def id: ModifierId
  def parentId: ModifierId
  def version: Byte
  def number: Long
  def timestamp: Long
  def transactions: Seq[SimpleBoxTransaction]

  lazy val encodedId: String = Base58.encode(id)
}

case class PowBlock(parentId: ModifierId,
                    version: Byte,
                    number: Long,
                    timestamp: Long,
                    beneficiaryAddress: PublicKey25519Proposition,
                    transactions: Seq[SimpleBoxTransaction]) extends AeneasBlock {

  /** Blake2b-256 of the content. */
  lazy val id: ModifierId = {
    // Size is parent id bytes, one version byte, two 8-byte longs, the key bytes and 32 per
    // transaction id; with 32-byte parent and key and 4 transactions that is 32+1+8+8+32+128 =
    // 209.
    val buf = ByteBuffer.allocate(parentId.bytes.length + 1 + 8 + 8 + beneficiaryAddress.pubKeyBytes.length + 32 * transactions.size)
      .put(parentId).put(version).putLong(number).putLong(timestamp).put(beneficiaryAddress.pubKeyBytes.array)
    // Transactions are hashed in order, so reordering them changes the block id.
    transactions.foreach(tx => buf.put(tx.id))
    ModifierId(Blake2b256(buf.array))
  }
}
