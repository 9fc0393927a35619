/*
 * Tests three actors in the TestKit system. The dead-letters listener must turn a download request
 * sent to dead letters into a FailedHistory for the view holder. The two informers must subscribe
 * when they start and republish what they receive on the broadcast hubs. Broadcasts mixes in both
 * broadcast traits with this test's system and settings, and the system shuts down after all
 * tests.
 */
import akka.NotUsed
import akka.actor.{ActorIdentity, ActorRef, ActorSystem, Identify, Props}
import akka.stream.scaladsl.{Sink, Source}
import akka.testkit.{TestKit, TestProbe}
import api.account.NewAccountEvents.{ReturnSavedSeeds, SentTx}
import api.account.OutlayRecord.Addr
import api.account._
import history.TestChain._
import mining.Miner.{SavedSeedsInformatorSubscribe, UiBalancesInformatorSubscribe}
import network.BlockchainDownloader.FailedHistory
import network.messagespec.DownloadInvSpec
import org.scalatest.BeforeAndAfterAll
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import scorex.core.network.message.{Message, MessageSpec}
import scorex.core.settings.NetworkSettings
import settings.AeneasSettings
import wallet.Balance

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

class ActorsSpec extends TestKit(ActorSystem("actors")) with AnyWordSpecLike with Matchers with BeforeAndAfterAll {
  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  class Broadcasts(val loginActor: ActorRef)(implicit val system: ActorSystem, val executionContext: ExecutionContext)
    extends BalanceBroadcast with SavedSeedsBroadcast {
    /**
     * read loads the configuration, so the test resources must hold an aeneas.staticFiles section
     * or building Broadcasts throws.
     */
    val aeneasSettings: AeneasSettings = AeneasSettings.read()
  }

  /** The hub admits a consumer asynchronously, so the element is published again until the consumer sees it. */
  private def reaches[T](hub: Source[T, NotUsed], element: T)(publish: => Unit): Unit = {
    val consumer = TestProbe()
    hub.runWith(Sink.foreach(consumer.ref ! _))
    // Each try publishes once and waits up to 300 ms for the element. awaitAssert repeats the try
    // until it passes or 5 seconds have gone.
    awaitAssert({ publish; consumer.expectMsg(300.millis, element) }, 5.seconds)
  }

  "DeadLettersListener" should {
    "report the first id of a dead-lettered download request to the view holder" in {
      val viewHolder = TestProbe()
      val listener = system.actorOf(Props(new DeadLettersListener(viewHolder.ref, NetworkSettings(100))))
      // The Identify reply comes only after the listener has started, so whatever it sets up at
      // start is in place before anything reaches dead letters.
      listener.tell(Identify(None), testActor)
      expectMsgType[ActorIdentity]
      val spec = new DownloadInvSpec(100)
      // A second spec with another message code shows that only download requests are reported.
      val other = new MessageSpec[(Byte, Seq[Array[Byte]])] { val messageCode: Byte = 1 }

      // Two ids, 7 and 8, are requested, and only the first, 7, is expected in FailedHistory.
      system.deadLetters ! Message(spec, Right((1: Byte, Seq(Array[Byte](7), Array[Byte](8)))), None)
      viewHolder.expectMsgPF() { case FailedHistory(id) => id.toSeq shouldBe Seq(7) }
      // An empty id list, a message of the other spec and a plain string must all produce nothing
      // within 300 ms.
      system.deadLetters ! Message(spec, Right((1: Byte, Seq.empty[Array[Byte]])), None)
      system.deadLetters ! Message(other, Right((1: Byte, Seq(Array[Byte](7)))), None)
      system.deadLetters ! "other"
      viewHolder.expectNoMessage(300.millis)
    }
  }

  "BalancesInformatorActor" should {
    "subscribe at start and publish balances, user transactions and sent transactions" in {
      val (login, nodeView) = (TestProbe(), TestProbe())
      val broadcasts = new Broadcasts(login.ref)(system, system.dispatcher)
      val informer = system.actorOf(Props(new BalancesInformatorActor(login.ref, nodeView.ref, broadcasts)))
      login.expectMsg(UiBalancesInformatorSubscribe)
      // The informer must subscribe to both the login actor and the node view.
      nodeView.expectMsg(UiBalancesInformatorSubscribe)

      val records = List(OutlayRecordDto(Addr @@ alice.address, Balance(0, 5, 0), List("b"), 1, 1, 0))
      // Each message kind goes to its own hub: records to balanceProducer, UserTxs to
      // balanceAddrProducer and SentTx to sentTxProducer; the second element of each pair is the
      // Source that reaches subscribes to.
      reaches(broadcasts.balanceProducer._2, records)(informer ! records)
      val userTxs = UserTxs(Addr @@ alice.address, Nil)
      reaches(broadcasts.balanceAddrProducer._2, userTxs)(informer ! userTxs)
      val sent = SentTx(pay(alice, bob, 5))
      reaches(broadcasts.sentTxProducer._2, sent)(informer ! sent)
    }
  }

  "SavedSeedsInformatorActor" should {
    "subscribe at start and publish saved seeds" in {
      val login = TestProbe()
      val broadcasts = new Broadcasts(login.ref)(system, system.dispatcher)
      // SavedSeedsInformatorActor is an inner class of Broadcasts, so it is built through the
      // broadcasts instance.
      val informer = system.actorOf(Props(new broadcasts.SavedSeedsInformatorActor(login.ref, broadcasts)))
      login.expectMsg(SavedSeedsInformatorSubscribe)
      val seeds = ReturnSavedSeeds(Seq("seed"))
      reaches(broadcasts.savedSeedsProducer._2, seeds)(informer ! seeds)
    }
  }
}
