/*
 * Message types that carry saved seed strings or a sent transaction.
 */
package api.account

import commons.SimpleBoxTransaction

object NewAccountEvents {
  case class ReturnSavedSeeds(seeds: Seq[String])
  case class SentTx(tx: SimpleBoxTransaction)
}
