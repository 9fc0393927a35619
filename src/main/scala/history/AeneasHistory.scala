/*
 * Holds blocks in memory, keyed by id, and takes the most recently appended block as the best.
 * Appends are synchronized.
 */
package history

import block.AeneasBlock
import scorex.core.ModifierId

/** The chain of blocks, held in memory. */
class AeneasHistory {
  @volatile private var blocks = Map.empty[ModifierId, AeneasBlock]
  @volatile private var best: Option[AeneasBlock] = None

  def isEmpty: Boolean = best.isEmpty

  /**
   * Counts distinct ids, so appending a block that is already held does not raise it.
   */
  def height: Int = blocks.size

  /** The last block added. */
  def bestBlock: AeneasBlock = best.get

  def modifierById(id: ModifierId): Option[AeneasBlock] = blocks.get(id)

  def append(block: AeneasBlock): AeneasHistory = synchronized {
    blocks += block.id -> block
    best = Some(block)
    this
  }
}
