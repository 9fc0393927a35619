/*
 * Gives any value a :- operator that delegates to the Subtract instance in scope; Balance callers
 * must also import SubtractInstances.
 */
package wallet

object SubtractOpts {
  implicit class SubOpts[A](a: A) {
    def :-(b: A)(implicit subtract: Subtract[A]): A =
      subtract.subtract(a, b)
  }
}
