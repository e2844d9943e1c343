/*
 * Serializes a region request (file URLs, chromosome, start, end) into JSON bytes with a
 * caller-supplied Jackson mapper.
 */
package calvevex.lambda

import java.io.ByteArrayOutputStream

import com.fasterxml.jackson.databind.ObjectMapper

case class VCFRangeQuery(urls: Seq[String], chr: String, start: Int, end: Int) {
  def asByteArray(mapper: ObjectMapper): Array[Byte] = {
    val baos = new ByteArrayOutputStream()
    try {
      mapper.writeValue(baos, this)
    } finally {
      baos.close()
    }
    // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable here.
    baos.toByteArray
  }
}
