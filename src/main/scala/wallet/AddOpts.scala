/*
 * Gives any value a :+ operator that delegates to the Add instance in implicit scope; Balance
 * callers must also import AddInstances.
 */
package wallet

object AddOpts {
  implicit class Opts[A](a: A) {
    def :+(b: A)(implicit add: Add[A]): A =
      add.add(a, b)
  }
}
