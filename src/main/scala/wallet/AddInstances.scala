/*
 * The Add instance for Balance, summing each of the three fields separately, e.g. Balance(5,3,2)
 * plus Balance(1,1,0) gives Balance(6,4,2).
 */
package wallet

object AddInstances {
  implicit val BalanceAdd: Add[Balance] = new Add[Balance] {
    override def add(a: Balance, b: Balance): Balance = {
      Balance(
        a.total + b.total, a.available + b.available, a.unconfirmed + b.unconfirmed
      )
    }
  }
}
