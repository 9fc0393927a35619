/*
 * Declares Value, a tagged Long used for amounts in transactions.
 */
import supertagged.TaggedType

package object commons {
  object Value extends TaggedType[Long]
  type Value = Value.Type
}
