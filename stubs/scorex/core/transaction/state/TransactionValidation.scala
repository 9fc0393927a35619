// Stands in for scorex-core's TransactionValidation: the scorex-core version this code was written against is not served.
package scorex.core.transaction.state

import scala.util.Try

trait TransactionValidation[P, TX] {
  def validate(tx: TX): Try[Unit]
}
