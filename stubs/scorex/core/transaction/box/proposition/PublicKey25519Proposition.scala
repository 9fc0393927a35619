// Stands in for scorex-core's PublicKey25519Proposition: the scorex-core version this code was written against is not served.
package scorex.core.transaction.box.proposition

import scorex.crypto.hash.Blake2b256
import scorex.util.encode.Base58

import scala.collection.mutable.WrappedArray
import scala.util.Try

/** A 32-byte public key, equal and hashed by its bytes. */
final case class PublicKey25519Proposition(pubKeyBytes: WrappedArray[Byte]) {
  import PublicKey25519Proposition._

  /** "Æx" then Base58 of the version byte, the key and the first bytes of Blake2b-256 over those two. */
  lazy val address: String = {
    val body = AddressVersion +: pubKeyBytes.array
    AddressPrefix + Base58.encode(body ++ checksum(body))
  }
}

object PublicKey25519Proposition {
  val AddressPrefix = "Æx"
  val AddressVersion: Byte = 1
  val KeyLength = 32
  val ChecksumLength = 4

  private def checksum(body: Array[Byte]): Array[Byte] = Blake2b256(body).take(ChecksumLength)

  def validPubKey(address: String): Try[PublicKey25519Proposition] = Try {
    require(address.startsWith(AddressPrefix), s"address $address has no prefix $AddressPrefix")
    val bytes = Base58.decode(address.drop(AddressPrefix.length)).get
    require(bytes.length == 1 + KeyLength + ChecksumLength && bytes.head == AddressVersion, s"malformed address $address")
    val (body, sum) = bytes.splitAt(1 + KeyLength)
    require(checksum(body) sameElements sum, s"wrong checksum of address $address")
    PublicKey25519Proposition(body.tail)
  }
}
