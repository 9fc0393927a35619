/*
 * Builds test fixtures: keys of 32 equal bytes, a payment that lists the payer as input and as a
 * negative output, and proof-of-work blocks. Each block starts with four service transactions,
 * paying the beneficiary and three reward addresses, before any given transactions. chainOf
 * appends blocks in order to a fresh history, so the last one becomes the best.
 */
package history

import block.PowBlock
import commons.{SimpleBoxTransaction, Value}
import network.TransactionsCountFilter._
import scorex.core.ModifierId
import scorex.core.transaction.box.proposition.PublicKey25519Proposition

/** Accounts, transactions and blocks built as the node builds them. */
object TestChain {
  def key(n: Int): PublicKey25519Proposition = PublicKey25519Proposition(Array.fill(32)(n.toByte))

  val alice: PublicKey25519Proposition = key(1)
  val bob: PublicKey25519Proposition = key(2)
  val miner: PublicKey25519Proposition = key(3)

  def pay(from: PublicKey25519Proposition, to: PublicKey25519Proposition, amount: Long, timestamp: Long = 1L): SimpleBoxTransaction =
    SimpleBoxTransaction(IndexedSeq(from -> Value @@ amount), IndexedSeq(from -> Value @@ -amount, to -> Value @@ amount), timestamp)

  def serviceTxs(beneficiary: PublicKey25519Proposition, number: Long): Seq[SimpleBoxTransaction] =
    // Service transactions have no inputs and take the block number as timestamp, so the same
    // beneficiary and number always give the same ids.
    Seq(beneficiary -> minerValue, fundAddress -> fundValue, mastersRewardAddress -> mastersRewardValue, ownerSupportAddress -> ownerSupportValue)
      .map(output => SimpleBoxTransaction(IndexedSeq(), IndexedSeq(output), number))

  def powBlock(parent: ModifierId, number: Long, beneficiary: PublicKey25519Proposition, txs: SimpleBoxTransaction*): PowBlock =
    // Version is 2 and the block timestamp is set to its number.
    PowBlock(parent, 2, number, number, beneficiary, serviceTxs(beneficiary, number) ++ txs)

  /** Alice mines the first block, so she holds minerValue. */
  val first: PowBlock = powBlock(ModifierId(new Array[Byte](32)), 1, alice)

  def chainOf(blocks: PowBlock*): AeneasHistory = blocks.foldLeft(new AeneasHistory)(_ append _)
}
