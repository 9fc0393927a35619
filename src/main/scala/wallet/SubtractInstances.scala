/*
 * The Subtract instance for Balance, subtracting field by field, e.g. Balance(5,3,2) minus
 * Balance(1,1,0) gives Balance(4,2,2); results may go negative.
 */
package wallet

object SubtractInstances {
  implicit val BalanceSubtract: Subtract[Balance] = new Subtract[Balance] {
    override def subtract(a: Balance, b: Balance): Balance = {
      Balance(
        a.total - b.total, a.available - b.available, a.unconfirmed - b.unconfirmed
      )
    }
  }
}
