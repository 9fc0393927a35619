/*
 * A type class for taking one value of a type from another, plus a helper that finds the instance
 * implicitly.
 */
package wallet

trait Subtract[A] {
  def subtract(a: A, b: A): A
}

object Subtract {
  def subtract[A](a: A, b: A)(implicit subtract: Subtract[A]): A =
    subtract.subtract(a, b)
}
