/*
 * Rebuilds per-account statistics (signed balance, transaction ids, in/out counts, mined blocks
 * and blocks holding the account's transactions) from the proof-of-work chain. calcBalances
 * follows parent links from the best block, flattens the blocks into (block, transaction) pairs
 * and folds each pair through calcRec into one mutable map keyed by public key. calcVal builds the
 * updated record for one side of a transaction. addBlToBalance applies a single block on top of an
 * existing immutable map.
 */
package api.account

import api.account.OutlayRecord.Addr
import block.{AeneasBlock, PowBlock}
import commons.{SimpleBoxTransaction, Value}
import history.AeneasHistory
import scorex.core._
import scorex.core.transaction.box.proposition.PublicKey25519Proposition
import scorex.core.utils.ScorexLogging
import scorex.util.encode.Base58
import supertagged.TaggedType
import wallet.Balance

import scala.annotation.tailrec
import scala.collection.mutable

/**
  *
  * @param publicKey25519Proposition address
  * @param balance current value
  * @param blocks blocks from this address
  * @param txsInCount count IN tx
  * @param txsOutCount count OUT tx
  * @param txsBlocks blocks which contain IN or OUT tx
  */
final case class OutlayRecord(publicKey25519Proposition: PublicKey25519Proposition,
                        balance: Balance,
                        txsids: Set[ModifierId],
                        blocks: List[String],
                        txsInCount: Int,
                        txsOutCount: Int,
                        txsBlocks: List[ModifierId])

object OutlayRecord {
  /**
   * Tagging keeps an address distinct from a plain String at compile time while it stays a String
   * at runtime.
   */
  object Addr extends TaggedType[String]
  type Addr = Addr.Type
}

/**
  * helper class
  * @param addr address
  * @param balance current balance
  * @param blocksIds blocks from this address
  * @param blocksCount the length of blocks set
  * @param txsInCount count of IN tx
  * @param txsOutCount count of OUT tx
  */
final case class OutlayRecordDto(addr: Addr,
                           balance: Balance,
                           blocksIds: List[String],
                           blocksCount: Long,
                           txsInCount: Int,
                           txsOutCount: Int)

/**
  * User transaction
  * @param txid id of transaction
  * @param from sender
  * @param to receiver
  * @param value amount
  * @param fee fee
  * @param blockid id of block tx in
  * @param timestamp timestamp tx
  */
final case class JsonTx(txid: String,
                  from: Option[Addr],
                  to: Addr,
                  value: Value,
                  fee: Long,
                  blockid: Option[String],
                  timestamp: Long)


final case class UserTxs(addr: Addr, txs: List[JsonTx])


case class BalanceExplorer[PM <: AeneasBlock](history: AeneasHistory) extends ScorexLogging {

  private type Txs = Seq[SimpleBoxTransaction]
  private type Recs = mutable.Map[PublicKey25519Proposition, OutlayRecord]
  private type Acc = PublicKey25519Proposition

  @tailrec
  private def transactionsRunning(block: PowBlock, acc: Recs, txs: Txs): Recs =
    txs match {
      case Nil ⇒ acc
      case tx +: xs ⇒
        acc ++= calcRec(block, tx.id, tx.publicKeyAccount, tx.to, tx.publicKeyAccount, acc)
        transactionsRunning(block, acc, xs)
    }

  @tailrec
  private def hisRead(blocks: Vector[PowBlock], id: ModifierId): Vector[PowBlock] =
    // An empty history gives no blocks; otherwise collection stops at the first id that is missing
    // or not a PowBlock, so the result runs newest first back towards genesis.
    if(history.isEmpty)
      Vector()
    else
      history.modifierById(id) match {
        case Some(block: PowBlock) ⇒
          if(block.number % 1000 == 0) log.debug(s"recalc for ${block.number} block")
          hisRead(blocks :+ block, block.parentId)
        case _ ⇒ blocks
      }

  @tailrec
  private def deepReadHistory(blocks: Map[String, PowBlock], id: String, outlayRecs: Recs): Map[PublicKey25519Proposition, OutlayRecord] =
    // Same backward walk as hisRead, but over blocks keyed by Base58 id, applying each block's
    // transactions as it goes; an empty map returns an empty result even if outlayRecs holds
    // entries.
    if(blocks.isEmpty)
      Map.empty
    else
      blocks.get(id) match {
        case Some(block: PowBlock) ⇒
          if(block.number % 1000 == 0) log.debug(s"recalc for ${block.number} block")
          outlayRecs ++= transactionsRunning(block, outlayRecs, block.transactions)
          deepReadHistory(blocks, Base58.encode(block.parentId), outlayRecs)
        case _ ⇒ outlayRecs.toMap
      }

  private def calcVal(txId: ModifierId, acc: Acc,
                      rec: OutlayRecord,
                      txVal: Value,
                      block: PowBlock,
                      in: Boolean):  OutlayRecord = {
    // txVal is signed, so a sending side with available 100 and value -30 ends at 70, while a
    // receiving side adds its value.
    val copiedBalance = rec.balance.copy(available = rec.balance.available + txVal)
    // Only the block's beneficiary gets the block in blocks; txsBlocks below takes every block
    // with a transaction touching this account.
    val blocks = if (acc == block.beneficiaryAddress) block.encodedId :: rec.blocks else rec.blocks
    val txBlocks = block.id :: rec.txsBlocks
    val txsids = rec.txsids + txId
    rec.copy(balance = copiedBalance,
      txsids = txsids,
      blocks = blocks,
      txsInCount = if(in) rec.txsInCount + 1 else rec.txsInCount,
      txsOutCount = if(!in) rec.txsOutCount + 1 else rec.txsOutCount,
      txsBlocks = txBlocks)
  }

  // a non-negative output is the receiving side, a negative one the sending side
  private def calcRec(block: PowBlock,
                      txid: ModifierId,
                      from: Seq[(Acc, Value)],
                      to: Seq[(Acc, Value)],
                      pubAccount: Seq[(Acc, Value)],
                      outlayRecs: Recs): mutable.Map[PublicKey25519Proposition, OutlayRecord] = {
    // Only the first non-negative and first negative outputs are used; with no non-negative
    // output, inVal.head throws NoSuchElementException.
    val inVal = to.find(_._2 >= 0)
    val outVal = to.find(_._2 < 0)

    val in = calcVal(txid, inVal.head._1,
      outlayRecs.getOrElse(inVal.head._1, OutlayRecord(inVal.head._1, Balance(0L, 0L, 0L), Set(), Nil, 0, 0, Nil)),
      inVal.head._2, block, in = true)

    val out: Option[(PublicKey25519Proposition, OutlayRecord)] = outVal
      .map { outVal ⇒
          // With exactly one public-key account, that account is the sender; otherwise the
          // negative output's account is.
          val outAcc = if(pubAccount.length == 1) pubAccount.head._1 else outVal._1
        outAcc → calcVal(txid, outAcc,
          outlayRecs.getOrElse(outAcc, OutlayRecord(outAcc, Balance(0L, 0L, 0L), Set(), Nil, 0, 0, Nil)),
          outVal._2, block, in = false)
      }

    // Both records were built from the state before this transaction and are written into the same
    // map that is returned.
    outlayRecs += inVal.head._1 → in
    if(out.isDefined) outlayRecs += out.head

    outlayRecs
  }

  def calcBalances(): Map[PublicKey25519Proposition, OutlayRecord] = {
    // Blocks arrive newest first, so the list fields built by prepending end up with the oldest
    // block at the head.
    val all = hisRead(Vector(), history.bestBlock.id)
      .flatMap(x ⇒ x.transactions.map(tx ⇒ (x, tx)))

    log.debug(s"all:${all.size}")

    flatTxsCalc(all, mutable.Map()).toMap
  }

  def flatTxsCalc(txs: Vector[(PowBlock, SimpleBoxTransaction)],
                  acc: Recs): Recs = {
    @tailrec
    def loop(n: Int, xs: Vector[(PowBlock, SimpleBoxTransaction)]): Unit =
      if(xs.nonEmpty) {
        val a = xs.head
        // n counts pairs, not blocks, so this logs once per 1000 transactions.
        if(n % 1000 == 0) log.debug(s"recalc for ${a._1.number} block")
        acc ++= calcRec(a._1, a._2.id, a._2.publicKeyAccount, a._2.to, a._2.publicKeyAccount, acc)
        loop(n+1, xs.tail)
      }
    loop(0, txs)
    acc
  }

  def addBlToBalance(block: PowBlock, balances: Map[PublicKey25519Proposition, OutlayRecord]) : Map[PublicKey25519Proposition, OutlayRecord] = {

    balances ++ block.transactions
      .foldLeft(balances) { case (recs, tx) ⇒
        // Each step copies the running map into a fresh mutable map, so the caller's balances is
        // never mutated; the fold result already holds every key of balances, so the outer ++
        // keeps the updated records.
        val r: Recs = mutable.Map() ++= recs
        calcRec(block, tx.id, tx.publicKeyAccount, tx.to, tx.publicKeyAccount, r)
          .toMap
      }
  }
}
