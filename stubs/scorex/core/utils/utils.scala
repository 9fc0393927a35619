// Stands in for scorex-core's utils: the scorex-core version this code was written against is not served.
package scorex.core

package object utils {
  type ScorexLogging = scorex.util.ScorexLogging
}

package utils {
  trait ActorHelper
}
