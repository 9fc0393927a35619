/*
 * Actor that answers a list of account keys with a map from each listed key to its record. The
 * records are recomputed from the whole history on every request, and an empty history gives an
 * empty map.
 */
package api.account

import akka.actor.{Actor, ActorRef, Props}
import history.AeneasHistory
import scorex.core.transaction.box.proposition.PublicKey25519Proposition

/** Answers a list of accounts with their records, computed by BalanceExplorer from the history. */
class BalancesHolderActor(history: AeneasHistory) extends Actor {
  override def receive: Receive = {
    // Type erasure lets any List match here, since the element type is not checked at run time.
    case accounts: List[PublicKey25519Proposition @unchecked] =>
      val balances = if (history.isEmpty) Map.empty[PublicKey25519Proposition, OutlayRecord]
                     else BalanceExplorer(history).calcBalances()
      // Listed keys missing from the computed map are simply absent from the reply.
      sender() ! balances.filter { case (acc, _) => accounts.contains(acc) }
  }
}

object BalancesHolderActor {
  type BalancesHolder = ActorRef

  def props(history: AeneasHistory): Props = Props(new BalancesHolderActor(history))
}
