/*
 * Tests BalanceExplorer and BestBlocksComparator on a two-block chain. Alice mines the first
 * block, and the second block, mined by miner, carries her payment of 1000000000 to bob.
 * checkBlock runs against a balances actor over the given chain. It must accept a well-formed
 * child of the best block and refuse a wrong parent, a missing service transaction, overspending
 * and a repeat of a mined transaction.
 */
package network

import akka.actor.ActorSystem
import akka.testkit.TestKit
import api.account.{BalanceExplorer, BalancesHolderActor}
import block.PowBlock
import commons.{SimpleBoxTransaction, Value}
import history.TestChain._
import org.scalatest.BeforeAndAfterAll
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import wallet.Balance

import scala.concurrent.Await
import scala.concurrent.duration._

class BlocksSpec extends TestKit(ActorSystem("blocks")) with AnyWordSpecLike with Matchers with BeforeAndAfterAll {
  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  private val payment = pay(alice, bob, 1000000000L)
  private val second = powBlock(first.id, 2, miner, payment)

  "BalanceExplorer" should {
    "compute each account's record from the history, and add a block to it" in {
      val balances = BalanceExplorer(chainOf(first, second)).calcBalances()
      // 7000000000 is what the test expects to remain of alice's first-block reward after her
      // 1000000000 payment, which puts that reward at 8000000000.
      balances(alice).balance.available shouldBe 7000000000L
      (balances(alice).txsInCount, balances(alice).txsOutCount) shouldBe ((1, 1))
      balances(alice).blocks shouldBe List(first.encodedId)
      balances(bob).balance.available shouldBe 1000000000L
      balances(bob).txsInCount shouldBe 1
      balances(miner).blocks shouldBe List(second.encodedId)
      balances(alice).txsids should contain(payment.id)

      // Two separate explorers: adding the second block to the first chain's balances must give
      // the same balances as computing over both blocks.
      val added = BalanceExplorer(chainOf(first)).addBlToBalance(second, BalanceExplorer(chainOf(first)).calcBalances())
      added.mapValues(_.balance) shouldBe balances.mapValues(_.balance)
    }
  }

  "BestBlocksComparator.checkBlock" should {
    def check(candidate: PowBlock, blocks: PowBlock*): Either[Throwable, PowBlock] = {
      val chain = chainOf(blocks: _*)
      // Each check builds a fresh history and balances actor and waits up to 5 seconds for the
      // verdict.
      Await.result(new BestBlocksComparator(system.actorOf(BalancesHolderActor.props(chain)), chain).checkBlock(candidate), 5.seconds)
    }

    "accept a valid block" in {
      check(second, first) shouldBe Right(second)
    }
    "refuse a wrong parent or a missing service transaction" in {
      // The candidate's parent is the first block while the chain's best is the second.
      check(powBlock(second.parentId, 2, miner, payment), second) shouldBe a[Left[_, _]]
      // Dropping the head removes the beneficiary's service transaction.
      check(second.copy(transactions = second.transactions.tail), first) shouldBe a[Left[_, _]]
    }
    "refuse spends over the balance, alone or together" in {
      // 9000000000 is more than alice holds after the first block.
      check(powBlock(first.id, 2, miner, pay(alice, bob, 9000000000L)), first) shouldBe a[Left[_, _]]
      // Each 5000000000 spend fits alice's reward alone, but together they exceed it.
      check(powBlock(first.id, 2, miner, pay(alice, bob, 5000000000L), pay(alice, miner, 5000000000L)), first) shouldBe a[Left[_, _]]
      val minerPaysBobAndAlice = SimpleBoxTransaction(IndexedSeq(miner -> Value @@ 5000000001L),
        IndexedSeq(miner -> Value @@ -5000000001L, bob -> Value @@ 5000000000L, alice -> Value @@ 1L), 3L)
      // Alice holds 7000000000 after the second block, and the 1 that miner sends her in the same
      // candidate still leaves her 9000000000 spend over it.
      check(powBlock(second.id, 3, miner, minerPaysBobAndAlice, pay(alice, bob, 9000000000L)), first, second) shouldBe a[Left[_, _]]
    }
    "refuse a transaction already mined" in {
      // Same payer, payee, amount and default timestamp as the mined payment, so its id is equal.
      check(powBlock(second.id, 3, miner, pay(alice, bob, 1000000000L)), first, second) shouldBe a[Left[_, _]]
    }
  }
}
