/*
 * Message carrying one id as raw bytes, sent by the dead-letters listener.
 */
package network

object BlockchainDownloader {
  case class FailedHistory(id: Array[Byte])
}
