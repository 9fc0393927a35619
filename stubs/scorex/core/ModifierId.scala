// Stands in for scorex-core's ModifierId: the scorex-core version this code was written against is not served.
package scorex.core

import scala.collection.mutable.WrappedArray
import scala.language.implicitConversions

/** An id that is used as bytes and compared by value: two ids of the same bytes are equal and hash alike. */
final case class ModifierId(bytes: WrappedArray[Byte]) extends AnyVal

object ModifierId {
  implicit def toBytes(id: ModifierId): Array[Byte] = id.bytes.array
}
