/*
 * A type class for combining two values of one type, plus a helper that finds the instance
 * implicitly.
 */
package wallet

trait Add[A] {
  def add(a: A, b: A): A
}

object Add {
  def add[A](a: A, b: A)(implicit add: Add[A]): A =
    add.add(a, b)
}
