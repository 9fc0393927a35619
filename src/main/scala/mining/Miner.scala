/*
 * Subscribe messages that the informer actors send when they start.
 */
package mining

object Miner {
  case object UiBalancesInformatorSubscribe
  case object SavedSeedsInformatorSubscribe
}
