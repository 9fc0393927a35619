/*
 * Fans out ReturnSavedSeeds messages to any number of stream consumers through a bounded queue
 * that feeds a broadcast hub, materialized once when the trait initializes. The inner actor
 * subscribes to the login actor on start and pushes each seeds message it receives into that
 * queue. Because the materializer is created during trait initialization, the mixing class must
 * have its implicit system ready by then.
 */
package api.account

import akka.NotUsed
import akka.actor.{Actor, ActorRef, ActorSystem}
import akka.stream.scaladsl._
import akka.stream.{ActorMaterializer, OverflowStrategy, QueueOfferResult}
import api.account.NewAccountEvents.ReturnSavedSeeds
import scorex.core.utils.{ActorHelper, ScorexLogging}
import settings.AeneasSettings

import scala.concurrent.{ExecutionContext, Future}

trait SavedSeedsBroadcast extends ActorHelper {

  protected def loginActor: ActorRef

  protected def aeneasSettings: AeneasSettings

  implicit protected def system: ActorSystem

  implicit protected def executionContext: ExecutionContext

  import mining.Miner.SavedSeedsInformatorSubscribe

  implicit private val materializer = ActorMaterializer()

  private val bufferSize: Int = 256
  /**
   * When 256 elements are waiting, the oldest is dropped to admit the newest.
   */
  private val overflowStrategy: OverflowStrategy = akka.stream.OverflowStrategy.dropHead

  private val source: Source[ReturnSavedSeeds, SourceQueueWithComplete[ReturnSavedSeeds]] = Source.queue[ReturnSavedSeeds](bufferSize, overflowStrategy)

  private val queue: RunnableGraph[(SourceQueueWithComplete[ReturnSavedSeeds], Source[ReturnSavedSeeds, NotUsed])] =
    source.toMat(BroadcastHub.sink(bufferSize = bufferSize))(Keep.both)

  val savedSeedsProducer: (SourceQueueWithComplete[ReturnSavedSeeds], Source[ReturnSavedSeeds, NotUsed]) =
    // The queue (_1) accepts offers; each consumer of the hub source (_2) sees only elements
    // published after it attaches.
    queue.run()

  // keep the hub drained while no other consumer is attached
  savedSeedsProducer._2.runWith(Sink.ignore)

  def publishSavedSeeds(rec: ReturnSavedSeeds): Future[QueueOfferResult] = {
    savedSeedsProducer._1.offer(rec)
  }

  class SavedSeedsInformatorActor(val loginActorRef: ActorRef, savedSeedsBroadcast: SavedSeedsBroadcast)
    extends Actor with ScorexLogging {

    override def preStart(): Unit = {
      super.preStart()
      // subscribe to saved seeds from the login actor
      loginActorRef ! SavedSeedsInformatorSubscribe
    }

    override def receive: Receive = {
      case savedSeeds@ReturnSavedSeeds(_) => {
        log.info("savedSeeds received")
        savedSeedsBroadcast.publishSavedSeeds(savedSeeds)
      }
      case x => log.debug("undefined info : {}", x)

    }
  } //end class

}
