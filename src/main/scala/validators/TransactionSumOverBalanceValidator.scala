/*
 * Checks whether a transaction's sender can cover its outgoing amount, given a known balance and
 * the unconfirmed transactions in the mempool. validate reads the sender from the first
 * publicKeyAccount entry, builds Balance values for the transaction and for the mempool, and
 * accepts only when the combined available amount stays non-negative.
 */
package validators

import api.account.OutlayRecord
import api.account.OutlayRecord.Addr
import commons.{SimpleBoxTransaction, SimpleBoxTransactionMemPool}
import scorex.core.transaction.box.proposition.PublicKey25519Proposition
import scorex.core.transaction.state.TransactionValidation
import scorex.core.utils.ScorexLogging
import wallet._
import wallet.AddInstances._
import wallet.AddOpts._

import scala.util.Try

case class TransactionSumOverBalanceValidator(memPool: SimpleBoxTransactionMemPool,
                                              balances: Map[PublicKey25519Proposition, OutlayRecord])
  extends TransactionValidation[PublicKey25519Proposition, SimpleBoxTransaction] with ScorexLogging {

  override def validate(tx: SimpleBoxTransaction): Try[Unit] = {
    //todo: make sure that transaction could not create money

    val senders: Option[PublicKey25519Proposition] = tx.publicKeyAccount.headOption.map(_._1)
    // The outgoing amount is the first negative entry in to, or 0 when there is none, placed in
    // Balance's middle field.
    val outSum = Balance(0, tx.to.find(_._2 < 0).map(e => e._2).getOrElse(0L), 0)
    val mp = memPool.unconfirmed.toMap.values
    // Pending spends are the mempool transactions signed by the same sender, each contributing its
    // first negative entry.
    val mpTx_sum_out = mp
      .filter(x => tx.publicKeyAccount.headOption.flatMap(d => x.publicKeyAccount.find(e => e._1 == d._1)).isDefined) // senders tx
      .foldLeft(Balance(0, 0, 0)) {case (b, t) =>
      b :+ Balance(0, t.to.find(_._2 < 0).map(e => e._2).getOrElse(0), 0)
    }
    val mpTx_sum_in = mp
      .filter(x => tx.publicKeyAccount.headOption.flatMap(d => x.to.find(e => e._1 == d._1 && e._2 >= 0)).isDefined) // txs to sender
      .foldLeft(Balance(0, 0, 0)) {case (b, t) =>
      // Only the sender's first non-negative entry of each incoming transaction is counted.
      b :+ Balance(0, t.to.find(e => senders.contains(e._1) && e._2 >= 0).map(e => e._2).getOrElse(0), 0)
    }

    // Pending incoming and outgoing amounts are combined so that unconfirmed activity counts
    // against the sender's balance.
    val mpTx_sum = mpTx_sum_in :+ mpTx_sum_out

    // All of these must hold: the sender exists, the sender's own entry is negative, exactly one
    // entry is negative, and entries sum to at most zero.
    val isValid = senders.isDefined && tx.to.exists(p => tx.publicKeyAccount.headOption.exists(d => d._1 == p._1 && p._2 < 0))  && tx.to.count(_._2 < 0) == 1 &&
      tx.to.map(e => BigInt(e._2)).sum <= 0 && balances.get(senders.head).exists{p =>
      log.debug(s"balance: ${p.balance}, mempool:${mpTx_sum}, tx out: $outSum")
      ((p.balance :+ mpTx_sum) :+ outSum).available >= 0 && outSum.available < 0
    }

    log.debug(s"outlay rec : ${if(senders.isDefined) balances.get(senders.head).map(_.balance) else None}, balances:${balances.size}")

    if (isValid) {
      Try(Unit)
    } else {
      // The failure carries the sender's address, the known balance (or an all-zero Balance when
      // the sender has none) and outSum.
      Try{ throw new OverSpendingTransaction(Addr @@ senders.head.address,
        balances.get(senders.head).fold[Balance](Balance(0,0,0))(_.balance),
        outSum)
      }

    }
  }
}
