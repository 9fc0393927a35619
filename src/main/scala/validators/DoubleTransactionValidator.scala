/*
 * Rejects a transaction whose id already sits in the memory pool or in any account's outlay
 * record, returning a Failure holding DoubleTransaction, otherwise Success.
 */
package validators

import api.account._
import commons.{SimpleBoxTransaction, SimpleBoxTransactionMemPool}
import scorex.core.transaction.box.proposition.PublicKey25519Proposition
import scorex.core.transaction.state.TransactionValidation
import scorex.core.utils.ScorexLogging

import scala.util.Try

case class DoubleTransactionValidator(memPool: SimpleBoxTransactionMemPool,
                                      balances: Map[PublicKey25519Proposition, OutlayRecord])
                                      extends TransactionValidation[PublicKey25519Proposition, SimpleBoxTransaction] with ScorexLogging {
  override def validate(tx: SimpleBoxTransaction): Try[Unit] = {

    val id = tx.id

    // Ids from every account's record are flattened into one list, so each call scans all recorded
    // ids.
    if (!memPool.contains(id) && !(balances.values.flatMap(_.txsids).toList.contains(id))) {
      Try {log.debug("no double sending")}
    } else {
      log.debug("double sending found")
      // Wrapping the throw in Try returns Failure rather than propagating the exception.
      Try(throw new DoubleTransaction(id))
    }
  }

  /**
   * Lets callers invoke the validator as a function.
   */
  def apply(tx : SimpleBoxTransaction): Try[Unit] = validate(tx)

}
