/*
 * Tests Balance addition and subtraction field by field, the ordering of AeneasInput by value, and
 * checkTimestamp, which must accept now and refuse times an hour or a day in the past.
 */
package wallet

import history.TestChain._
import network.util.checkTimestamp
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import wallet.AddInstances._
import wallet.AddOpts._
import wallet.SubtractInstances._
import wallet.SubtractOpts._

class WalletSpec extends AnyWordSpec with Matchers {
  "the wallet rules" should {
    "add and subtract balances field by field" in {
      Balance(1, 2, 3) :+ Balance(10, 20, 30) :+ Balance(100, 200, 300) shouldBe Balance(111, 222, 333)
      // Subtraction may go negative: 3 - 5 gives -2 in the second field.
      Balance(5, 3, 1) :- Balance(1, 5, 1) shouldBe Balance(4, -2, 0)
    }
    "order inputs by value alone" in {
      List(AeneasInput(alice, 3), AeneasInput(bob, 1), AeneasInput(miner, 2)).sorted.map(_.value) shouldBe List(1, 2, 3)
      // Inputs of equal value compare as 0 even with different keys.
      AeneasInput(alice, 1).compare(AeneasInput(bob, 1)) shouldBe 0
    }
  }

  "checkTimestamp" should {
    "accept the present and refuse an hour or a day ago" in {
      checkTimestamp(System.currentTimeMillis()) shouldBe true
      checkTimestamp(System.currentTimeMillis() - 3600 * 1000) shouldBe false
      checkTimestamp(System.currentTimeMillis() - 24 * 3600 * 1000) shouldBe false
    }
  }
}
