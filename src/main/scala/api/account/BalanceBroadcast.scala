/*
 * Feeds three kinds of account updates to any number of stream subscribers: balance record lists,
 * per-address transaction sets, and sent transactions. Each kind has a bounded queue running into
 * a BroadcastHub. Publishers offer into the queue, and consumers attach to the hub's source.
 * BalancesInformatorActor sends subscribe messages to the login and node-view actors when it
 * starts. It then routes each incoming message by type to the matching publish method.
 */
package api.account

import akka.actor.{Actor, ActorRef, ActorSystem}
import akka.stream.scaladsl._
import akka.stream.{ActorMaterializer, OverflowStrategy, QueueOfferResult}
import mining.Miner.UiBalancesInformatorSubscribe
import scorex.core.utils.{ActorHelper, ScorexLogging}
import settings.AeneasSettings
import api.account.NewAccountEvents._

import scala.concurrent.{ExecutionContext, Future}

trait BalanceBroadcast extends ActorHelper {
  protected def loginActor: ActorRef

  protected def aeneasSettings: AeneasSettings

  protected implicit def system: ActorSystem

  protected implicit def executionContext: ExecutionContext

  private implicit val materializer = ActorMaterializer()

  /**
   * When a queue holds 256 pending elements, dropHead discards the oldest one, so publishers are
   * never backpressured.
   */
  private val bufferSize = 256
  private val overflowStrategy = OverflowStrategy.dropHead

  private val source = Source.queue[List[OutlayRecordDto]](bufferSize, overflowStrategy)
  private val sourceUserTxs = Source.queue[UserTxs](bufferSize, overflowStrategy)
  private val sourceSentTx = Source.queue[SentTx](bufferSize, overflowStrategy)

  /**
   * Keep.both materializes a pair: _1 is the queue that receives offers, and _2 is the hub source
   * that subscribers attach to.
   */
  private val queueUserTxs = sourceUserTxs.toMat(BroadcastHub.sink(bufferSize = bufferSize))(Keep.both)
  private val queueSentTx = sourceSentTx.toMat(BroadcastHub.sink(bufferSize = bufferSize))(Keep.both)
  private val queue = source.toMat(BroadcastHub.sink(bufferSize = bufferSize))(Keep.both)

  /**
   * Each graph is run exactly once, when the trait initializes. All later subscribers share these
   * three hubs.
   */
  val balanceProducer = queue.run()
  val balanceAddrProducer = queueUserTxs.run()
  val sentTxProducer = queueSentTx.run()

  // Ensure that the Broadcast output is dropped if there are no listening parties.
  // If this dropping Sink is not attached, then the broadcast hub will not drop any
  // elements itself when there are no active subscribers but instead will just buffer
  // elements up to the specified limit and backpressure.
  balanceProducer._2.runWith(Sink.ignore)
  balanceAddrProducer._2.runWith(Sink.ignore)
  sentTxProducer._2.runWith(Sink.ignore)

  /**
   * The returned future reports the outcome of the enqueue. A full buffer evicts the oldest
   * element rather than rejecting this one.
   */
  def publishBalances(pb: List[OutlayRecordDto]): Future[QueueOfferResult] = {
    balanceProducer._1.offer(pb)
  }

  def publishAddrBalance(userTxs: UserTxs): Future[QueueOfferResult] = {
    balanceAddrProducer._1.offer(userTxs)
  }

  def publishSentTx(tx: SentTx): Future[QueueOfferResult] = {
    sentTxProducer._1.offer(tx)
  }
}

class BalancesInformatorActor(val loginActorRef: ActorRef, nodeViewRef: ActorRef,
                              balanceBroadcast: BalanceBroadcast
                             ) extends Actor with ScorexLogging{

  /**
   * The subscribe message is sent to both refs after the parent preStart. The cases below handle
   * whatever arrives in response.
   */
  override def preStart(): Unit = {
    super.preStart()
    loginActorRef ! UiBalancesInformatorSubscribe
    nodeViewRef ! UiBalancesInformatorSubscribe
  }

  override def receive: Receive = {
    // The log line counts all block ids across the records before the list is published.
    case pb:List[OutlayRecordDto] =>
      log.info(s"balances records len:${pb.flatMap(_.blocksIds).length}")
      balanceBroadcast.publishBalances(pb)

    case userTxs:UserTxs =>
      log.info(s"balance for address ${userTxs.addr} with transactions ${userTxs.txs}")
      balanceBroadcast.publishAddrBalance(userTxs)

    case msg:SentTx =>
      log.info(s"sent tx ${msg.tx.publicKeyAccount.headOption}")
      balanceBroadcast.publishSentTx(msg)

    // Any other message is logged at debug level and otherwise ignored.
    case x => log.debug(s"undefined info : $x")
  }
}
