// Stands in for scorex-core's messages: the scorex-core version this code was written against is not served.
package scorex.core.network.message

import akka.actor.ActorRef

trait MessageSpec[Content] {
  val messageCode: Byte
}

case class Message[Content](spec: MessageSpec[Content], input: Either[Array[Byte], Content], source: Option[ActorRef])
