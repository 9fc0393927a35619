/*
 * Pairs a public-key proposition with an amount and orders inputs by amount alone, so two inputs
 * with equal values compare as equal.
 */
package wallet

import scorex.core.transaction.box.proposition.PublicKey25519Proposition

case class AeneasInput(proposition: PublicKey25519Proposition, value: Long)
  extends Ordered[AeneasInput] {
  def compare(that: AeneasInput) =
    this.value.compare(that.value)
}
