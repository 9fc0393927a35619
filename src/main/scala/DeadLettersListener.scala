/*
 * Listens for dead letters on the actor system's event stream, logs each one and, when an
 * undelivered message carries the download-inventory message code, sends its first element to the
 * view holder as a failed history. The subscription starts in preStart and ends in postStop, and
 * the empty restart hooks keep one subscription across restarts.
 */
import akka.actor.{Actor, ActorRef, DeadLetter}
import network.BlockchainDownloader.FailedHistory
import network.messagespec.DownloadInvSpec
import scorex.util.ScorexLogging
import scorex.core.network.message.Message
import scorex.core.settings.NetworkSettings

class DeadLettersListener(viewHolder: ActorRef, networkSettings: NetworkSettings)
    extends Actor
    with ScorexLogging {

  val invSpec = new DownloadInvSpec(networkSettings.maxInvObjects)

  private val eventStream = context.system.eventStream
  private val maxCount = context.system.settings.LogDeadLetters

  override def preStart(): Unit = {
    eventStream.subscribe(self, classOf[DeadLetter])
  }

  override def postRestart(reason: Throwable): Unit = {
    // don't call preStart, only subscribe once
  }

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    // don't call postStop, keep the subscription
  }

  override def postStop(): Unit = {
    eventStream.unsubscribe(self)
  }

  override def receive: Actor.Receive = {
    case DeadLetter(message, snd, _) ⇒
      // Logs the element count when the message is an Iterable, otherwise "()".
      log.error(s"Dead letter : sender : $snd, message : ${message match {
        case coll: Iterable[Any] ⇒ coll.size
        case _                   ⇒ ()
      }}")
      message match {
        // Erasure makes the Seq element type unchecked, so only the message code comparison below
        // tells inventory messages apart.
        case Message(spec, Right((_, elems: Seq[Array[Byte]] @unchecked)), _) =>
          if (invSpec.messageCode == spec.messageCode) {
            log.debug("InvSpec dead letter")
            // Only the first element is reported; an empty list sends nothing.
            elems.headOption.foreach(x => viewHolder ! FailedHistory(x))
          }
        case _ =>
      }
  }
}
