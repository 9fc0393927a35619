/*
 * Validation errors with ready messages: a transaction id already known, shown in Base58, and an
 * address spending over its balance, where the message prints outSum.available negated as the
 * excess.
 */
package validators

import api.account.OutlayRecord.Addr
import scorex.core.ModifierId
import scorex.util.encode.Base58
import wallet.Balance

abstract class ValidatorException(message: String) extends Exception(message)

case class DoubleTransaction(id: ModifierId) extends ValidatorException(s"transaction ${Base58.encode(id)} is already known")

case class OverSpendingTransaction(addr: Addr, balance: Balance, outSum: Balance)
  extends ValidatorException(s"$addr spends ${-outSum.available} over its balance $balance")
