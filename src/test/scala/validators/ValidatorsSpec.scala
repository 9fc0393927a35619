/*
 * Tests the two transaction validators against a pool of pending transactions and balances
 * computed from a two-block chain in which alice has paid bob 1000000000. One validator refuses a
 * transaction whose id is pending or already mined. The other refuses a spend beyond the sender's
 * balance as raised or lowered by pending transactions.
 */
package validators

import api.account.BalanceExplorer
import commons.{SimpleBoxTransaction, SimpleBoxTransactionMemPool, Value}
import history.TestChain._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import scala.util.{Failure, Success}

class ValidatorsSpec extends AnyWordSpec with Matchers {
  private val mined = pay(alice, bob, 1000000000L)
  /** Alice holds 7000000000 after her payment in the second block. */
  private val balances = BalanceExplorer(chainOf(first, powBlock(first.id, 2, miner, mined))).calcBalances()

  /**
   * The pool is keyed by transaction id, as the duplicate check looks transactions up by id.
   */
  private def pool(txs: SimpleBoxTransaction*) = SimpleBoxTransactionMemPool(txs.map(tx => tx.id -> tx).toMap)

  "DoubleTransactionValidator" should {
    "pass a new transaction and refuse one pending or already mined" in {
      val pending = pay(alice, bob, 5L)
      val validator = DoubleTransactionValidator(pool(pending), balances)
      // Amount 6 differs from the pending 5, so its id differs and it passes.
      validator.validate(pay(alice, bob, 6L)) shouldBe Success(())
      validator.validate(pending) shouldBe Failure(DoubleTransaction(pending.id))
      // A freshly built payment with the mined one's fields has the same id, so it is refused as
      // mined.
      validator.validate(pay(alice, bob, 1000000000L)) shouldBe Failure(DoubleTransaction(mined.id))
    }
  }

  "TransactionSumOverBalanceValidator" should {
    "pass a spend within the balance and refuse one over it" in {
      val validator = TransactionSumOverBalanceValidator(pool(), balances)
      // Exactly the balance of 7000000000 passes, and one more fails.
      validator.validate(pay(alice, bob, 7000000000L)) shouldBe a[Success[_]]
      validator.validate(pay(alice, bob, 7000000001L)) should matchPattern { case Failure(OverSpendingTransaction(_, _, _)) => }
      // Outputs in swapped order still pass, while an input of 5 with no outputs is refused.
      validator.validate(SimpleBoxTransaction(IndexedSeq(alice -> Value @@ 5L), IndexedSeq(bob -> Value @@ 5L, alice -> Value @@ -5L), 1L)) shouldBe a[Success[_]]
      validator.validate(SimpleBoxTransaction(IndexedSeq(alice -> Value @@ 5L), IndexedSeq(), 1L)) shouldBe a[Failure[_]]
    }
    "lower the balance by pending spends and raise it by pending payments to the sender" in {
      // A pending 4000000000 spend leaves 3000000000, so 3500000000 is over.
      TransactionSumOverBalanceValidator(pool(pay(alice, bob, 4000000000L)), balances)
        .validate(pay(alice, miner, 3500000000L)) should matchPattern { case Failure(OverSpendingTransaction(_, _, _)) => }
      // A pending 3000000000 payment to alice raises her to 10000000000, so 9000000000 fits.
      TransactionSumOverBalanceValidator(pool(pay(bob, alice, 3000000000L)), balances)
        .validate(pay(alice, miner, 9000000000L)) shouldBe a[Success[_]]
      val bobPaysMinerAndAlice = SimpleBoxTransaction(IndexedSeq(bob -> Value @@ 500000001L),
        IndexedSeq(bob -> Value @@ -500000001L, miner -> Value @@ 500000000L, alice -> Value @@ 1L), 1L)
      // The pending 1 to alice raises her to 7000000001, so 7000000002 is one over.
      TransactionSumOverBalanceValidator(pool(bobPaysMinerAndAlice), balances)
        .validate(pay(alice, miner, 7000000002L)) should matchPattern { case Failure(OverSpendingTransaction(_, _, _)) => }
    }
  }
}
