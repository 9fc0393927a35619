package network

import java.time.{Instant, ZoneId, ZoneOffset, ZonedDateTime}
import java.time.temporal.ChronoUnit

import akka.pattern.ask
import akka.util.Timeout
import api.account.BalancesHolderActor.BalancesHolder
import api.account.OutlayRecord
import block.{AeneasBlock, PowBlock}
import commons.{SimpleBoxTransaction, Value}
import history.AeneasHistory
import scorex.core.transaction.box.proposition.PublicKey25519Proposition
import scorex.core.utils.ScorexLogging
import scorex.util.encode.Base58
import validators.ValidatorException
import wallet.AddInstances._
import wallet.AddOpts._
import wallet.Balance
import wallet.SubtractInstances._
import wallet.SubtractOpts._

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class BestBlocksComparator(bholder: BalancesHolder, history: AeneasHistory) extends ScorexLogging {

  /**
    * check incoming pow-block by bestPowFilters is valid
    * */
  def checkBlock[B <: AeneasBlock](block: B): Future[Either[Throwable, B]] = {

    val acc = block.transactions.flatMap(_.publicKeyAccount.map(_._1)).toList

    implicit val timeout = Timeout(10 seconds)

    (bholder ? acc).mapTo[Map[PublicKey25519Proposition, OutlayRecord]].map { bal =>
      verifyPow(bal, Seq(block), history) match {
        case None => Left(new ValidatorException("validation error"){})
        case Some(block) => Right(block)
      }
    }
  }

  /**
    * This method gives verification block and return it, if co-set of valid blocks are empty => return None
    *
    * @param balances - balances
    * @param blocks   - block
    * @param history  - history
    * @return
    */
  private def verifyPow[B <: AeneasBlock](balances: Map[PublicKey25519Proposition, OutlayRecord],
                                          blocks: Seq[B], history: AeneasHistory): Option[B] = {
    if (blocks.isEmpty) None else {
      // get best block id
      val bestBlockId = history.bestBlock.id
      //making filtering chain
      val f = FilterChain[B](
        // accept only blocks of version 2
        new Filter[B] {
          override def apply(x: B): Boolean = x.version == 2
        },
        // block must be built on top of the current best block
        new Filter[B] {
          override def apply(x: B): Boolean = Base58.encode(x.parentId) == Base58.encode(bestBlockId)
        },
        // count of transactions without sender must equal the service transactions count
        new Filter[B] {
          override def apply(x: B): Boolean =
            x.transactions.count(_.publicKeyAccount.isEmpty) == TransactionsCountFilter.serviceTransactionCount
        },
        TransactionsCountFilter[B](),
        DoubleTransactions[B](balances),
        SummaryTransactionsOverBalance[B](balances),
        UnspentBalanceFilter[B](balances),
        ServiceTransactionsFoundFilter[B]()
      )
      // applying filters to Seq of blocks
      val filteredBlocks = blocks filter f
      // Get blocks one by one (if head blocks equivalents get one with more transactions in it) ...:
      filterByTimeStamp(filterByTransactions(filterByHash(filteredBlocks, bestBlockId, history))).headOption
    }
  }

  /**
    * Keeps the blocks with the most leading 'a' characters in their encoded id
    *
    * @param blocks      - blocks
    * @param bestBlockId - best block id
    * @param history     - history
    * @return
    */
  private def filterByHash[B <: AeneasBlock](blocks: Seq[B], bestBlockId: Array[Byte], history: AeneasHistory): Seq[B] = {
    log.debug("current best block id: {}, height:{}", Base58.encode(bestBlockId), history.height)
    log.debug("current best block parentid: {}", Base58.encode(history.bestBlock.parentId))
    blocks.foreach(x => {
      log.debug(
        s"""
              |x = {${x.parentId}, ${x.encodedId}, ${x.version}, ${x.number}} ;
              |txs = ${x.transactions.size}
              |pid = ${Base58.encode(x.parentId)}
            """.stripMargin)
    }
    )
    blocks.groupBy(b => calcHashHeadPow(b.encodedId, 0)).toSeq match {
      case Nil => Nil
      case s => s.maxBy(_._1)._2
    }
  }

  private def filterByTransactions[B <: AeneasBlock](blocks: Seq[B]): Seq[B] = {
    blocks.groupBy(_.transactions.size).toSeq match {
      case Nil => Nil
      case s => s.maxBy(_._1)._2
    }
  }

  private def filterByTimeStamp[B <: AeneasBlock](blocks: Seq[B]): Seq[B] = {
    blocks.groupBy(_.timestamp).toSeq match {
      case Nil => Nil
      case s => s.maxBy(_._1)._2
    }
  }

  /**
    * counts the leading 'a' characters of the hash
    */
  @tailrec
  private def calcHashHeadPow(hash: String, count: Int): Int = {
    if (hash.head == 'a') calcHashHeadPow(hash.tail, count + 1) else count
  }

}

case object StopReceivingBlocks

case class FilterChain[A](filters: Filter[A]*) extends (A => Boolean) {
  override def apply(v1: A): Boolean = {
    filters.collectFirst { case f if f(v1) == false => false }.getOrElse(true)
  }
}

trait Filter[A] extends (A => Boolean) {
  override def apply(v1: A): Boolean
}

object util {
  def checkTimestamp(timestamp: Long):Boolean = {
    val dt: ZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.ofOffset("UTC", ZoneOffset.UTC)).truncatedTo(ChronoUnit.MINUTES)
    val cur: ZonedDateTime = ZonedDateTime.now(ZoneId.ofOffset("UTC", ZoneOffset.UTC)).truncatedTo(ChronoUnit.MINUTES)
    // Within the current minute or the two before it, across hour, day, month and year changes.
    !dt.isBefore(cur.minusMinutes(2)) && !dt.isAfter(cur)
  }
}
/**
  * Filter for transactions count, checks that the number of transactions with a single output equals serviceTransactionCount
  */
case class TransactionsCountFilter[B <: AeneasBlock]() extends Filter[B] with ScorexLogging {
  override def apply(v1: B): Boolean = {
    log.debug(s"v1.transactions.count(_.from.isEmpty):${v1.transactions.count(_.to.size == 1)}")
    v1.transactions.count(_.to.size == 1) == TransactionsCountFilter.serviceTransactionCount
  }
}

object TransactionsCountFilter{
  val serviceTransactionCount: Int = 4
  val fundAddress: PublicKey25519Proposition = PublicKey25519Proposition.validPubKey("Æx4PSzf7PUD4ME3ju6PR6PkotYWisaUsZEYw6SpKe2zNeNXdmExu").get
  val mastersRewardAddress: PublicKey25519Proposition = PublicKey25519Proposition.validPubKey("Æx4dDrkaU51umZ79wyyseYzvuVr8RVJYyENo9Cs7XQhc73FZdyZW").get
  val ownerSupportAddress: PublicKey25519Proposition = PublicKey25519Proposition.validPubKey("Æx3iR6oLazw3P9K5oFzRBHzayaQJVeWiHDPziJZU63b9ShoVi9iB").get
  val minerValue: Value = Value @@ 8000000000L
  val fundValue: Value = Value @@ 1000000000L
  val mastersRewardValue: Value = Value @@ 800000000L
  val ownerSupportValue: Value = Value @@ 200000000L
}

/**
  * Filter for double transactions in case when transaction already mined and in block
  */
case class DoubleTransactions[B <: AeneasBlock](balances: Map[PublicKey25519Proposition, OutlayRecord]) extends Filter[B] with ScorexLogging {
  override def apply(v1: B): Boolean = {
    //filter double existed transacitons from blocks
    v1.transactions.filter(_.publicKeyAccount.nonEmpty) match {
      case s if s.isEmpty => true
      case s =>
        !s.map(_.id).exists(balances.values.flatMap(_.txsids).toList.contains(_)) // exclude double transactions from db
    }
  }
}

/**
  * Filter by: If block contains transactions that spend more, than sender have?
  */
case class SummaryTransactionsOverBalance[B <: AeneasBlock](balances: Map[PublicKey25519Proposition, OutlayRecord]) extends Filter[B] with ScorexLogging {
  def isValid(tx: SimpleBoxTransaction, block: B): Boolean = {
    val senders = tx.publicKeyAccount.headOption.map(_._1)
    val outSum: Balance = Balance(0L, tx.to.find(_._1 == senders.head).map(_._2).getOrElse(0L), 0L)

    val mp = block.transactions.filter(_.id != tx.id)

    //sum all outcoming transaction from sender in mempool
    val memPoolTxSumOut = mp.filter(x => tx.publicKeyAccount.headOption.flatMap(d => x.publicKeyAccount.find(_._1 == d._1)).isDefined)
      .foldLeft(Balance(0L, 0L, 0L)) { (b: Balance, t: SimpleBoxTransaction) => b :+ Balance(0L, t.to.find(_._2 < 0).map(_._2).getOrElse(0L), 0L) }

    //sum all incoming transactions from sender in mempool
    val memPoolTxSumIn = mp.filter(x => tx.publicKeyAccount.headOption.flatMap(d => x.to.find(y => y._1 == d._1 && y._2 >= 0)).isDefined)
      .foldLeft(Balance(0L, 0L, 0L)) { (b: Balance, t: SimpleBoxTransaction) => b :+ Balance(0L, t.to.find(y => senders.contains(y._1) && y._2 >= 0).map(_._2).getOrElse(0L), 0L) }

    val memPool_tx_sum: Balance =
      memPoolTxSumIn :+ memPoolTxSumOut

    senders.isDefined &&
      tx.to.exists(r => tx.publicKeyAccount.headOption.exists(p => p._1 == r._1 && r._2 < 0)) &&
      tx.to.count(_._2 < 0) == 1 &&
      balances.get(senders.head).exists { p =>
        log.debug(s"balance + mempool: ${p.balance :+ memPool_tx_sum}, mempool: $memPool_tx_sum, transaction: $outSum")
        log.debug(s"${(p.balance :+ memPool_tx_sum) :+ outSum}")
        (p.balance :+ memPool_tx_sum :+ outSum).available >= 0 && outSum.available < 0
      }
  }

  override def apply(v1: B): Boolean = {
    v1.transactions.filter(_.publicKeyAccount.nonEmpty).forall(isValid(_, v1))
  }
}

/**
  * Filter checks that some sender transaction of the block leaves the sender a positive available balance
  */
case class UnspentBalanceFilter[B <: AeneasBlock](balances: Map[PublicKey25519Proposition, OutlayRecord]) extends Filter[B] with ScorexLogging {
  override def apply(v1: B): Boolean = v1.transactions.filter(_.publicKeyAccount.nonEmpty) match {
    case s if s.isEmpty => true
    case s =>
      s.exists(x =>
        balances.get(x.publicKeyAccount.head._1).exists { p =>
          (p.balance :- Balance(0L, -x.to.head._2, 0L)).available > 0
        })
  }
}

/**
  * Filter check that all service transactions corrects
  */
case class ServiceTransactionsFoundFilter[B <: AeneasBlock]() extends Filter[B] with ScorexLogging {
  override def apply(v: B): Boolean = v match {
    case v1: PowBlock =>
      val fundTx: Boolean = v1.transactions.exists(_.to.exists { case (prep, value) =>
        log.debug(s"prep:${prep.address}, ${prep.equals(TransactionsCountFilter.fundAddress)}, ${value == TransactionsCountFilter.fundValue}")
        prep.equals(TransactionsCountFilter.fundAddress) && value == TransactionsCountFilter.fundValue
      })
      val minerTx = v1.transactions.exists(_.to.exists { case (prep, value) => prep.equals(v1.beneficiaryAddress) && value == TransactionsCountFilter.minerValue })
      val masterRTx = v1.transactions.exists(_.to.exists { case (prep, value) => prep.equals(TransactionsCountFilter.mastersRewardAddress) && value == TransactionsCountFilter.mastersRewardValue})
      val ownerSupTx = v1.transactions.exists(_.to.exists { case (prep, value) => prep.equals(TransactionsCountFilter.ownerSupportAddress) && value == TransactionsCountFilter.ownerSupportValue})
      log.debug(s"$fundTx && $minerTx && $masterRTx && $ownerSupTx")
      fundTx && minerTx && masterRTx && ownerSupTx
  }
}
