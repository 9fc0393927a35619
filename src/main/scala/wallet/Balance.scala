/*
 * Holds three Long amounts; nothing here checks that they are non-negative or that any one of them
 * bounds another.
 */
package wallet

case class Balance (
                   total: Long,
                   available: Long,
                   unconfirmed: Long
                   )
