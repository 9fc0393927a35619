// Stands in for scorex-core's NetworkSettings: the scorex-core version this code was written against is not served.
package scorex.core.settings

case class NetworkSettings(maxInvObjects: Int)
